/*
 * Drives a four-thread concurrency test over test objects of type L1_L2_S2__S1__S2__S2_Test, with
 * one IIII_Result per object. It first runs a one-shot API check and a resource check. The
 * resource check measures allocation and time through TestResourceEstimator so the config can set
 * its stride count. internalRun then starts four CounterThreads, and each one calls its own actor
 * method over shared arrays of objects. The threads pace each stride on a shared WorkerSync, and
 * each thread consumes a quarter of the indices into its own Counter. The run stops when the
 * runner sets control.stopping and a WorkerSync built after that carries the flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

                         /**
                          * Runner for a test with four actors and an IIII_Result outcome. The four
                          * worker classes below are inner classes, not static ones, because they
                          * read this runner's config, control and workerSync.
                          */
                         public final class L1_L2_S2__S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {
                         
                             /**
                              * Volatile because internalRun writes it and the worker thread that
                              * wins tryStartUpdate rewrites it, while every worker reads it at the
                              * top of each pass. Each worker copies it to a local once per pass,
                              * so one pass always uses one sync even if the field changes partway
                              * through.
                              */
                             volatile WorkerSync workerSync;
                         
                             /**
                              * Holds no state of its own beyond the inherited config; workerSync
                              * stays null until internalRun builds the first sync.
                              */
                             public L1_L2_S2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
                                 super(config);
                             }
                         
                             /*
                              * ==========================================
                              * Sanity checks.
                              * ==========================================
                              */
                         
                             @Override
                             public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
                                 // Validate API
                                 evbelix_sanityCheck_API(counter);
                         
                                 // Validate resources
                                 evbelix_sanityCheck_Resource(counter);
                         
                             }
                         
                             /*
                              * ==========================================
                              * API checks.
                              * ==========================================
                              */
                         
                             private static class EvbelixThread_APICheck_actor1 extends VoidThread {
                                 /**
                                  * t is passed as null by evbelix_sanityCheck_API, so only s and r
                                  * are used; s and r are the single object and result shared by
                                  * all four API-check threads.
                                  */
                                 L1_L2_S2__S1__S2__S2_Test t;
                                 L1_L2_S2__S1__S2__S2_Test s;
                                 IIII_Result r;
                         
                                 /**
                                  * Stores the references only; nothing runs until start() leads to
                                  * internalRun on the new thread.
                                  */
                                 public EvbelixThread_APICheck_actor1(L1_L2_S2__S1__S2__S2_Test t, L1_L2_S2__S1__S2__S2_Test s, IIII_Result r) {
                                     super("EvbelixThread_APICheck_actor1");
                                     this.t = t;
                                     this.s = s;
                                     this.r = r;
                                 }
                         
                                 /**
                                  * actor1 is the only actor method that takes the result object,
                                  * so this thread is the only one that passes r in.
                                  */
                                 @Override
                                 public void internalRun() {
                                     s.actor1(r);
                                 }
                         
                                 /**
                                  * Drops the references after the join so the thread object no
                                  * longer keeps the test object and result reachable.
                                  */
                                 @Override
                                 public void purge() {
                                     t = null;
                                     s = null;
                                     r = null;
                                 }
                             }
                         
                             /**
                              * Same shape as the first API-check thread, but actor2 takes no
                              * arguments, so r is stored and never read.
                              */
                             private static class EvbelixThread_APICheck_actor2 extends VoidThread {
                                 L1_L2_S2__S1__S2__S2_Test t;
                                 L1_L2_S2__S1__S2__S2_Test s;
                                 IIII_Result r;
                         
                                 public EvbelixThread_APICheck_actor2(L1_L2_S2__S1__S2__S2_Test t, L1_L2_S2__S1__S2__S2_Test s, IIII_Result r) {
                                     super("EvbelixThread_APICheck_actor2");
                                     this.t = t;
                                     this.s = s;
                                     this.r = r;
                                 }
                         
                                 @Override
                                 public void internalRun() {
                                     // Runs once on the shared object s, at the same time as the
                                     // other three actors.
                                     s.actor2();
                                 }
                         
                                 @Override
                                 public void purge() {
                                     t = null;
                                     s = null;
                                     r = null;
                                 }
                             }
                         
                             /**
                              * API-check thread for actor3; like the actor2 thread, it keeps r
                              * only so that purge has something to clear.
                              */
                             private static class EvbelixThread_APICheck_actor3 extends VoidThread {
                                 L1_L2_S2__S1__S2__S2_Test t;
                                 L1_L2_S2__S1__S2__S2_Test s;
                                 IIII_Result r;
                         
                                 public EvbelixThread_APICheck_actor3(L1_L2_S2__S1__S2__S2_Test t, L1_L2_S2__S1__S2__S2_Test s, IIII_Result r) {
                                     super("EvbelixThread_APICheck_actor3");
                                     this.t = t;
                                     this.s = s;
                                     this.r = r;
                                 }
                         
                                 @Override
                                 public void internalRun() {
                                     s.actor3();
                                 }
                         
                                 @Override
                                 public void purge() {
                                     t = null;
                                     s = null;
                                     r = null;
                                 }
                             }
                         
                             /**
                              * API-check thread for actor4, built and purged in the same way as
                              * the other three.
                              */
                             private static class EvbelixThread_APICheck_actor4 extends VoidThread {
                                 L1_L2_S2__S1__S2__S2_Test t;
                                 L1_L2_S2__S1__S2__S2_Test s;
                                 IIII_Result r;
                         
                                 public EvbelixThread_APICheck_actor4(L1_L2_S2__S1__S2__S2_Test t, L1_L2_S2__S1__S2__S2_Test s, IIII_Result r) {
                                     super("EvbelixThread_APICheck_actor4");
                                     this.t = t;
                                     this.s = s;
                                     this.r = r;
                                 }
                         
                                 @Override
                                 public void internalRun() {
                                     s.actor4();
                                 }
                         
                                 @Override
                                 public void purge() {
                                     t = null;
                                     s = null;
                                     r = null;
                                 }
                             }
                         
                             /**
                              * Runs each actor exactly once, in parallel, on one fresh object,
                              * then the arbiter, and records the single outcome. Any exception an
                              * actor throws is rethrown here, so a failing actor method fails the
                              * sanity check before the timed run.
                              */
                             private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
                                 // A single object and result are shared by all four threads,
                                 // unlike the timed run, which uses one pair per index.
                                 L1_L2_S2__S1__S2__S2_Test s = new L1_L2_S2__S1__S2__S2_Test();
                                 IIII_Result r = new IIII_Result();
                         
                                 // The first constructor argument is null because the API-check
                                 // threads only need the shared object s.
                                 VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
                                 VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
                                 VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
                                 VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
                         
                                 // All four threads start before any join, so the actors can
                                 // overlap as they would in the real run.
                                 t1.start();
                                 t2.start();
                                 t3.start();
                                 t4.start();
                         
                                 // Joins go in actor order; if an earlier thread threw, its
                                 // throwable is rethrown at once and later threads are neither
                                 // checked nor purged.
                                 t1.join();
                                 if (t1.throwable() != null) {
                                     throw t1.throwable();
                                 }
                                 t1.purge();
                         
                                 t2.join();
                                 if (t2.throwable() != null) {
                                     throw t2.throwable();
                                 }
                                 t2.purge();
                         
                                 t3.join();
                                 if (t3.throwable() != null) {
                                     throw t3.throwable();
                                 }
                                 t3.purge();
                         
                                 t4.join();
                                 if (t4.throwable() != null) {
                                     throw t4.throwable();
                                 }
                                 t4.purge();
                         
                                 // The arbiter runs only after all four joins, so it reads the
                                 // state that every actor has finished writing.
                                 s.arbiter(r);
                         
                                 // Records the one outcome with a count of 1 in the caller's
                                 // counter.
                                 counter.record(r, 1);
                             }
                         
                             /*
                              * ==========================================
                              * Resource checks.
                              * ==========================================
                              */
                         
                             private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
                                 /**
                                  * ss and rs are the arrays shared by all four resource-check
                                  * threads; size is how many leading indices of them to run.
                                  */
                                 L1_L2_S2__S1__S2__S2_Test[] ss;
                                 IIII_Result[] rs;
                                 int size;
                         
                                 /**
                                  * Stores the shared arrays and the count; the thread reads them
                                  * only inside internalRun.
                                  */
                                 public EvbelixThread_ResourceCheck_actor1(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
                                     super("EvbelixThread_ResourceCheck_actor1");
                                     this.ss = ss;
                                     this.rs = rs;
                                     this.size = size;
                                 }
                         
                                 @Override
                                 public long internalRun() {
                                     // Reads the allocation counter before the loop and subtracts
                                     // after it, so the returned long is the bytes allocated while
                                     // actor1 ran over size indices. For example, readings of 1000
                                     // and 1640 give 640.
                                     long base = AllocProfileSupport.getAllocatedBytes();
                                     evbelix_check_actor1(ss, rs, size);
                                     return AllocProfileSupport.getAllocatedBytes() - base;
                                 }
                         
                                 /**
                                  * Runs actor1 on each index from 0 to size-1, pairing object c
                                  * with result c.
                                  */
                                 private void evbelix_check_actor1(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
                                     for (int c = 0; c < size; c++) {
                                         ss[c].actor1(rs[c]);
                                     }
                                 }
                         
                                 /**
                                  * Only the arrays are cleared; size is a primitive and holds
                                  * nothing reachable.
                                  */
                                 @Override
                                 public void purge() {
                                     ss = null;
                                     rs = null;
                                 }
                             }
                         
                             /**
                              * Resource-check thread for actor2; it measures allocation the same
                              * way, but the actor takes no result.
                              */
                             private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
                                 L1_L2_S2__S1__S2__S2_Test[] ss;
                                 IIII_Result[] rs;
                                 int size;
                         
                                 public EvbelixThread_ResourceCheck_actor2(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
                                     super("EvbelixThread_ResourceCheck_actor2");
                                     this.ss = ss;
                                     this.rs = rs;
                                     this.size = size;
                                 }
                         
                                 @Override
                                 public long internalRun() {
                                     long base = AllocProfileSupport.getAllocatedBytes();
                                     evbelix_check_actor2(ss, rs, size);
                                     return AllocProfileSupport.getAllocatedBytes() - base;
                                 }
                         
                                 private void evbelix_check_actor2(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
                                     for (int c = 0; c < size; c++) {
                                         // Calls actor2 on each of the first size objects.
                                         ss[c].actor2();
                                     }
                                 }
                         
                                 @Override
                                 public void purge() {
                                     ss = null;
                                     rs = null;
                                 }
                             }
                         
                             /**
                              * Resource-check thread for actor3, shaped like the actor2 one.
                              */
                             private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
                                 L1_L2_S2__S1__S2__S2_Test[] ss;
                                 IIII_Result[] rs;
                                 int size;
                         
                                 public EvbelixThread_ResourceCheck_actor3(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
                                     super("EvbelixThread_ResourceCheck_actor3");
                                     this.ss = ss;
                                     this.rs = rs;
                                     this.size = size;
                                 }
                         
                                 @Override
                                 public long internalRun() {
                                     long base = AllocProfileSupport.getAllocatedBytes();
                                     evbelix_check_actor3(ss, rs, size);
                                     return AllocProfileSupport.getAllocatedBytes() - base;
                                 }
                         
                                 private void evbelix_check_actor3(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
                                     for (int c = 0; c < size; c++) {
                                         ss[c].actor3();
                                     }
                                 }
                         
                                 @Override
                                 public void purge() {
                                     ss = null;
                                     rs = null;
                                 }
                             }
                         
                             /**
                              * Resource-check thread for actor4, shaped like the actor2 one.
                              */
                             private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
                                 L1_L2_S2__S1__S2__S2_Test[] ss;
                                 IIII_Result[] rs;
                                 int size;
                         
                                 public EvbelixThread_ResourceCheck_actor4(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
                                     super("EvbelixThread_ResourceCheck_actor4");
                                     this.ss = ss;
                                     this.rs = rs;
                                     this.size = size;
                                 }
                         
                                 @Override
                                 public long internalRun() {
                                     long base = AllocProfileSupport.getAllocatedBytes();
                                     evbelix_check_actor4(ss, rs, size);
                                     return AllocProfileSupport.getAllocatedBytes() - base;
                                 }
                         
                                 private void evbelix_check_actor4(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
                                     for (int c = 0; c < size; c++) {
                                         ss[c].actor4();
                                     }
                                 }
                         
                                 @Override
                                 public void purge() {
                                     ss = null;
                                     rs = null;
                                 }
                             }
                         
                             /**
                              * Estimator handed to config.adjustStrideCount. Each runWith call
                              * allocates size object/result pairs, runs all four actors over them
                              * on separate threads, runs the arbiter, and records outcomes. It
                              * adds bytes to res[0] and elapsed nanoseconds to res[1].
                              */
                             private static class TestResourceEstimator implements ResourceEstimator {
                                 /**
                                  * Outcomes recorded during estimation go to the same counter that
                                  * the sanity check was given.
                                  */
                                 final Counter<IIII_Result> counter;
                         
                                 public TestResourceEstimator(Counter<IIII_Result> counter) {
                                     this.counter = counter;
                                 }
                         
                                 @Override
                                 public void runWith(int size, long[] res) {
                                     // Time and allocation readings start before the arrays are
                                     // built, so the cost of allocating size pairs is included in
                                     // both totals.
                                     long t0 = System.nanoTime();
                                     long a0 = AllocProfileSupport.getAllocatedBytes();
                         
                                     // One object and one result per index, as in internalRun, so
                                     // the estimate reflects the memory shape of a real pass.
                                     L1_L2_S2__S1__S2__S2_Test[] ss = new L1_L2_S2__S1__S2__S2_Test[size];
                                     IIII_Result[] rs = new IIII_Result[size];
                         
                                     // allocate stuff
                                     for (int c = 0; c < size; c++) {
                                         // Each index gets a fresh object and result; no index
                                         // shares state with another.
                                         L1_L2_S2__S1__S2__S2_Test s = new L1_L2_S2__S1__S2__S2_Test();
                                         IIII_Result r = new IIII_Result();
                                         ss[c] = s;
                                         rs[c] = r;
                                     }
                         
                                     // All four threads get the same arrays and size, and each one
                                     // calls only its own actor method on every index.
                                     LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
                                     LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
                                     LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
                                     LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
                         
                                     // All threads start before any join so the actors overlap on
                                     // each object.
                                     t1.start();
                                     t2.start();
                                     t3.start();
                                     t4.start();
                         
                                     // If the join is interrupted, this thread's allocation is not
                                     // added and it is not purged; the estimate then lacks that
                                     // share.
                                     try {
                                         t1.join();
                                         // Adds the bytes that this actor thread measured around
                                         // its own loop.
                                         res[0] += t1.result();
                                         t1.purge();
                                     } catch (InterruptedException ignore) {
                                         // nothing, interrupted
                                     }
                         
                                     try {
                                         t2.join();
                                         res[0] += t2.result();
                                         t2.purge();
                                     } catch (InterruptedException ignore) {
                                         // nothing, interrupted
                                     }
                         
                                     try {
                                         t3.join();
                                         res[0] += t3.result();
                                         t3.purge();
                                     } catch (InterruptedException ignore) {
                                         // nothing, interrupted
                                     }
                         
                                     try {
                                         t4.join();
                                         res[0] += t4.result();
                                         t4.purge();
                                     } catch (InterruptedException ignore) {
                                         // nothing, interrupted
                                     }
                         
                                     // The arbiter runs only after all joins, so each object holds
                                     // the final writes of every actor.
                                     for (int c = 0; c < size; c++) {
                                         ss[c].arbiter(rs[c]);
                                     }
                         
                                     // One record per index, so a call with size 5 adds 5 to the
                                     // counter's total.
                                     for (int c = 0; c < size; c++) {
                                         counter.record(rs[c], 1);
                                     }
                         
                                     // Readings are taken after arbitration and recording, so that
                                     // work counts toward the totals too.
                                     long time1 = System.nanoTime();
                                     long a1 = AllocProfileSupport.getAllocatedBytes();
                         
                                     // The total allocation delta is added to res[0] on top of the
                                     // per-thread sums added above; res[1] gets the wall time of
                                     // the whole call.
                                     res[0] += (a1 - a0);
                                     res[1] += time1 - t0;
                                 }
                             }
                         
                             /**
                              * Lets the config tune strideCount by running the estimator; this
                              * runs during sanityCheck, before internalRun computes its size.
                              */
                             private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
                                 // The estimator gets the caller's counter, so outcomes from
                                 // estimation runs are recorded there.
                                 config.adjustStrideCount(new TestResourceEstimator(counter));
                             }
                         
                             /*
                              * ==========================================
                              * Infrastructure.
                              * ==========================================
                              */
                         
                             @Override
                             public ArrayList<CounterThread<IIII_Result>> internalRun() {
                                 // Total number of test objects. For example, a strideSize of 50
                                 // and a strideCount of 4 give 200 indices, split into 4 strides
                                 // per pass.
                                 int size = config.strideSize * config.strideCount;
                                 // Every index has its own object and result, and all four worker
                                 // threads share these same two arrays.
                                 L1_L2_S2__S1__S2__S2_Test[] ss = new L1_L2_S2__S1__S2__S2_Test[size];
                                 IIII_Result[] rs = new IIII_Result[size];
                         
                                 // allocate stuff
                                 for (int c = 0; c < size; c++) {
                                     // The objects and results are created fresh; later passes
                                     // reuse them after evbelix_consume_reinit resets them.
                                     ss[c] = new L1_L2_S2__S1__S2__S2_Test();
                                     rs[c] = new IIII_Result();
                                 }
                         
                                 // The first sync starts with stopping false and a party count of
                                 // 4, one for each worker thread started below.
                                 workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
                                 // Cleared before any worker starts, so a sync built during the
                                 // run cannot pick up a leftover true from an earlier run.
                                 control.stopping = false;
                         
                                 // Binds the calling thread when local affinity is on; any
                                 // exception is ignored and the run goes on unbound.
                                 if (config.localAffinity) {
                                     try {
                                         AffinitySupport.tryBind();
                                     } catch (Exception e) {
                                     }
                                 }
                         
                                 // Capacity 4 matches the four actor threads added next.
                                 ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
                                 // The third argument is null, so the t each worker passes on to
                                 // the consume methods is always null here.
                                 threads.add(new EvbelixThread_actor1(ss, rs, null));
                                 threads.add(new EvbelixThread_actor2(ss, rs, null));
                                 threads.add(new EvbelixThread_actor3(ss, rs, null));
                                 threads.add(new EvbelixThread_actor4(ss, rs, null));
                                 // Threads start in actor order, and they meet at the first
                                 // checkpoint of the first sync.
                                 for (CounterThread<IIII_Result> t : threads) {
                                     t.start();
                                 }
                         
                                 // With time of zero or less, stopping is set at once, so any sync
                                 // built after this carries stopping true.
                                 if (config.time > 0) {
                                     try {
                                         // An interrupt only cuts the wait short; the stop flag is
                                         // still set below.
                                         TimeUnit.MILLISECONDS.sleep(config.time);
                                     } catch (InterruptedException ignore) { }
                                 }
                                 // Setting this does not halt the workers directly; it only
                                 // decides the stopping value of the next WorkerSync that a worker
                                 // builds.
                                 control.stopping = true;
                                 // Returns while the workers may still be running; each worker's
                                 // Counter is its return value from internalRun.
                                 return threads;
                             }
                         
                             /**
                              * Unlike evbelix_consume_reinit, this method leaves every field as
                              * the last pass set it, because no further pass follows.
                              */
                             public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2__S2_Test t, int size, int i) {
                                 // Thread i takes indices from size*i/4 up to, but not including,
                                 // size*(i+1)/4. With a size of 10 that gives 0..2, 2..5, 5..7 and
                                 // 7..10, so the ranges never overlap and together cover every
                                 // index, as long as size*4 fits in an int.
                                 int start = ( size * i) / 4;
                                 int end   = (size * (i + 1)) / 4;
                                 // Each index is visited by exactly one thread, because the four
                                 // ranges are disjoint.
                                 for (int c = start; c < end; c++) {
                                     IIII_Result r = rs[c];
                                     // The arbiter runs before recording, so the outcome includes
                                     // what the arbiter writes into r.
                                     ss[c].arbiter(r);
                                     // Adds one observation per index into the calling thread's
                                     // own counter, which is not shared.
                                     counter.record(r, 1);
                                 }
                             }
                         
                             /**
                              * Runs between passes on the calling thread's quarter of the indices.
                              * It records each outcome and then returns the fields to zero, so the
                              * next pass starts every object and result from the same state.
                              */
                             public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2__S2_Test t, int size, int i) {
                                 // This uses the same split as evbelix_ni_consume_final, so a
                                 // pass consumed here and the last pass consumed there divide the
                                 // indices among the threads in the same way. The divisor 4 must
                                 // match the actor count handed to WorkerSync.
                                 int start = ( size * i) / 4;
                                 // With a size of 8, thread 3 gets start 6 and end 8, and thread 0
                                 // gets 0 to 2.
                                 int end   = (size * (i + 1)) / 4;
                         
                                 // Consume + reset
                                 for (int c = start; c < end; c++) {
                                     IIII_Result r = rs[c];
                                     L1_L2_S2__S1__S2__S2_Test s = ss[c];
                                     // The arbiter runs while x1 and x2 still hold what the pass
                                     // left, before the reset below.
                                     s.arbiter(r);
                                     // Only x1 and x2 are reset on the test object; any other
                                     // state it has is not touched here.
                                     s.x1 = 0;
                                     s.x2 = 0;
                                     // Recording comes before the result fields are zeroed, so the
                                     // counter sees this pass's values of r1 to r4.
                                     counter.record(r, 1);
                                     // All four result slots go back to zero so the next pass
                                     // writes into a clean result.
                                     r.r1 = 0;
                                     r.r2 = 0;
                                     r.r3 = 0;
                                     r.r4 = 0;
                                 }
                             }
                         
                             /**
                              * Worker for actor1. It runs actor1 over every index in each pass,
                              * then consumes quarter 0 of the indices and uses affinity slot 0.
                              */
                             public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
                                 /**
                                  * These are the same arrays that internalRun allocated and that
                                  * the other three workers use; t is null as constructed there.
                                  */
                                 L1_L2_S2__S1__S2__S2_Test[] ss;
                                 IIII_Result[] rs;
                                 L1_L2_S2__S1__S2__S2_Test t;
                         
                                 /**
                                  * Keeps references to the shared arrays; nothing is copied.
                                  */
                                 public EvbelixThread_actor1(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2__S2_Test t) {
                                     super("EvbelixThread_actor1");
                                     this.ss = ss;
                                     this.rs = rs;
                                     this.t = t;
                                 }
                         
                                 /**
                                  * The returned Counter holds the outcomes of quarter 0 from every
                                  * pass.
                                  */
                                 @Override
                                 public Counter<IIII_Result> internalRun() {
                                     return evbelix_iteration_actor1();
                                 }
                         
                                 /**
                                  * Loops over passes until a pass runs on a sync whose stopping
                                  * flag is true. Each pass walks all strides, waits at a
                                  * checkpoint after every stride, consumes and resets its quarter,
                                  * and helps build the next sync.
                                  */
                                 private Counter<IIII_Result> evbelix_iteration_actor1() {
                                     int start;
                                     // Recomputed from config rather than taken from ss.length; it
                                     // equals the size used in internalRun.
                                     int size = config.strideSize * config.strideCount;
                                     int stride_size = config.strideSize;
                         
                                     // Each worker has its own counter, so recording never touches
                                     // another thread's counter.
                                     Counter<IIII_Result> counter = new Counter<>();
                         
                                     if (config.localAffinity) {
                                         // Binds this worker to the first entry of the affinity
                                         // map, so the map needs at least four entries when local
                                         // affinity is on.
                                         AffinitySupport.bind(config.localAffinityMap[0]);
                                     }
                         
                                     // Each iteration is one full pass over all size indices.
                                     while (true) {
                                         // The field is read once per pass; a sync swapped in
                                         // during the pass takes effect only from the next pass.
                                         WorkerSync sync = workerSync;
                                         // The checkpoint value restarts at zero each pass,
                                         // because every pass uses a fresh WorkerSync.
                                         int stride1 = 0;
                         
                                         start = 0;
                                         // Walks strides of stride_size. For example, a size of 6
                                         // with a stride size of 3 gives strides 0..3 and 3..6 and
                                         // checkpoints 4 and 8; start lands exactly on size
                                         // because size is a multiple of stride_size.
                                         while (start < size) {
                                             evbelix_stride_actor1(start, start + stride_size);
                                             start += stride_size;
                         
                                             // Grows by 4 per stride, the same value the other
                                             // three workers reach after the same stride, so all
                                             // four wait on the same number.
                                             stride1 += 4;
                                             // Every worker waits at each stride's checkpoint
                                             // before running the next stride.
                                             sync.awaitCheckpoint(stride1);
                                         }
                         
                                         // The stop flag is tested only after a full pass, and
                                         // only on the sync that pass used. The final pass
                                         // therefore skips the reset and is consumed once by
                                         // evbelix_ni_consume_final.
                                         if (sync.stopping) break;
                         
                                         // Consume & reinit
                                         L1_L2_S2__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, size, 0);
                         
                                         // Only the worker for which tryStartUpdate returns true
                                         // builds the next sync; the others skip straight to
                                         // postUpdate.
                                         if (sync.tryStartUpdate()) {
                                             // The new sync copies control.stopping as it is now.
                                             // Once the runner has set it, the pass that uses this
                                             // sync is the last one.
                                             workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                                         }
                                         // Called by every worker after its consume step, whether
                                         // or not it built the new sync.
                                         sync.postUpdate();
                                     }
                         
                                     // Final consume
                                     L1_L2_S2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, size, 0);
                         
                                     // Holds every outcome this worker recorded for quarter 0,
                                     // from the reinit passes and the final pass.
                                     return counter;
                                 }
                         
                                 /**
                                  * Runs actor1 on indices stride_start up to stride_end, pairing
                                  * object c with result c.
                                  */
                                 private void evbelix_stride_actor1(int stride_start, int stride_end) {
                                     // The field is copied to a local for the loop; purge sets the
                                     // field to null only after the run.
                                     L1_L2_S2__S1__S2__S2_Test[] ss = this.ss;
                                     IIII_Result[]  rs = this.rs;
                                     for (int c = stride_start; c < stride_end; c++) {
                                         L1_L2_S2__S1__S2__S2_Test s = ss[c];
                                         IIII_Result r = rs[c];
                                         int t = r.evbelix_trap;
                                         // Only actor1 gets the result object; the other three
                                         // actors take no argument.
                                         s.actor1(r);
                                     }
                                 }
                         
                                 /**
                                  * Clears the shared references once the run is over.
                                  */
                                 @Override
                                 public void purge() {
                                     ss = null;
                                     rs = null;
                                     t = null;
                                 }
                             }
                         
                             /**
                              * Worker for actor2, using affinity slot 1 and consuming quarter 1 of
                              * the indices.
                              */
                             public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
                                 L1_L2_S2__S1__S2__S2_Test[] ss;
                                 IIII_Result[] rs;
                                 L1_L2_S2__S1__S2__S2_Test t;
                         
                                 public EvbelixThread_actor2(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2__S2_Test t) {
                                     super("EvbelixThread_actor2");
                                     this.ss = ss;
                                     this.rs = rs;
                                     this.t = t;
                                 }
                         
                                 @Override
                                 public Counter<IIII_Result> internalRun() {
                                     return evbelix_iteration_actor2();
                                 }
                         
                                 /**
                                  * Same pass loop as the actor1 worker, but strides call actor2
                                  * and the consume calls pass index 1.
                                  */
                                 private Counter<IIII_Result> evbelix_iteration_actor2() {
                                     int start;
                                     int size = config.strideSize * config.strideCount;
                                     int stride_size = config.strideSize;
                         
                                     Counter<IIII_Result> counter = new Counter<>();
                         
                                     if (config.localAffinity) {
                                         // The second entry of the affinity map belongs to this
                                         // worker.
                                         AffinitySupport.bind(config.localAffinityMap[1]);
                                     }
                         
                                     while (true) {
                                         WorkerSync sync = workerSync;
                                         int stride1 = 0;
                         
                                         start = 0;
                                         while (start < size) {
                                             evbelix_stride_actor2(start, start + stride_size);
                                             start += stride_size;
                         
                                             stride1 += 4;
                                             // Waits on the same checkpoint numbers as the other
                                             // workers, 4 per stride.
                                             sync.awaitCheckpoint(stride1);
                                         }
                         
                                         // Breaks out only when the sync used for the whole pass
                                         // was built with stopping true, leaving quarter 1 for the
                                         // final consume.
                                         if (sync.stopping) break;
                         
                                         // Consume & reinit
                                         L1_L2_S2__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, size, 1);
                         
                                         // Any of the four workers may win and build the next
                                         // sync.
                                         if (sync.tryStartUpdate()) {
                                             workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                                         }
                                         sync.postUpdate();
                                     }
                         
                                     // Final consume
                                     L1_L2_S2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, size, 1);
                         
                                     // Returns the outcomes of quarter 1 for all passes.
                                     return counter;
                                 }
                         
                                 /**
                                  * Calls actor2 on each object in the stride; the results array is
                                  * not read by this actor.
                                  */
                                 private void evbelix_stride_actor2(int stride_start, int stride_end) {
                                     L1_L2_S2__S1__S2__S2_Test[] ss = this.ss;
                                     IIII_Result[]  rs = this.rs;
                                     for (int c = stride_start; c < stride_end; c++) {
                                         L1_L2_S2__S1__S2__S2_Test s = ss[c];
                                         s.actor2();
                                     }
                                 }
                         
                                 /**
                                  * Clears the shared references once the run is over.
                                  */
                                 @Override
                                 public void purge() {
                                     ss = null;
                                     rs = null;
                                     t = null;
                                 }
                             }
                         
                             /**
                              * Worker for actor3, using affinity slot 2 and consuming quarter 2 of
                              * the indices.
                              */
                             public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
                                 L1_L2_S2__S1__S2__S2_Test[] ss;
                                 IIII_Result[] rs;
                                 L1_L2_S2__S1__S2__S2_Test t;
                         
                                 public EvbelixThread_actor3(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2__S2_Test t) {
                                     super("EvbelixThread_actor3");
                                     this.ss = ss;
                                     this.rs = rs;
                                     this.t = t;
                                 }
                         
                                 @Override
                                 public Counter<IIII_Result> internalRun() {
                                     return evbelix_iteration_actor3();
                                 }
                         
                                 /**
                                  * Same pass loop as the other workers, with actor3 in the strides
                                  * and consume index 2.
                                  */
                                 private Counter<IIII_Result> evbelix_iteration_actor3() {
                                     int start;
                                     int size = config.strideSize * config.strideCount;
                                     int stride_size = config.strideSize;
                         
                                     Counter<IIII_Result> counter = new Counter<>();
                         
                                     if (config.localAffinity) {
                                         // The third entry of the affinity map belongs to this
                                         // worker.
                                         AffinitySupport.bind(config.localAffinityMap[2]);
                                     }
                         
                                     while (true) {
                                         WorkerSync sync = workerSync;
                                         int stride1 = 0;
                         
                                         start = 0;
                                         while (start < size) {
                                             evbelix_stride_actor3(start, start + stride_size);
                                             start += stride_size;
                         
                                             stride1 += 4;
                                             sync.awaitCheckpoint(stride1);
                                         }
                         
                                         // Breaks out after a full pass on a stopping sync, so
                                         // quarter 2 is consumed once more by the final consume.
                                         if (sync.stopping) break;
                         
                                         // Consume & reinit
                                         L1_L2_S2__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, size, 2);
                         
                                         // Builds the next sync only if this worker wins the
                                         // update.
                                         if (sync.tryStartUpdate()) {
                                             workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                                         }
                                         sync.postUpdate();
                                     }
                         
                                     // Final consume
                                     L1_L2_S2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, size, 2);
                         
                                     // Returns the outcomes of quarter 2 for all passes.
                                     return counter;
                                 }
                         
                                 /**
                                  * Calls actor3 on each object in the stride, with no result
                                  * argument.
                                  */
                                 private void evbelix_stride_actor3(int stride_start, int stride_end) {
                                     L1_L2_S2__S1__S2__S2_Test[] ss = this.ss;
                                     IIII_Result[]  rs = this.rs;
                                     for (int c = stride_start; c < stride_end; c++) {
                                         L1_L2_S2__S1__S2__S2_Test s = ss[c];
                                         s.actor3();
                                     }
                                 }
                         
                                 @Override
                                 public void purge() {
                                     ss = null;
                                     rs = null;
                                     t = null;
                                 }
                             }
                         
                             /**
                              * Worker for actor4, using affinity slot 3 and consuming the last
                              * quarter, which runs up to size.
                              */
                             public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
                                 L1_L2_S2__S1__S2__S2_Test[] ss;
                                 IIII_Result[] rs;
                                 L1_L2_S2__S1__S2__S2_Test t;
                         
                                 public EvbelixThread_actor4(L1_L2_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L2_S2__S1__S2__S2_Test t) {
                                     super("EvbelixThread_actor4");
                                     this.ss = ss;
                                     this.rs = rs;
                                     this.t = t;
                                 }
                         
                                 @Override
                                 public Counter<IIII_Result> internalRun() {
                                     return evbelix_iteration_actor4();
                                 }
                         
                                 /**
                                  * Same pass loop as the other workers, with actor4 in the strides
                                  * and consume index 3.
                                  */
                                 private Counter<IIII_Result> evbelix_iteration_actor4() {
                                     int start;
                                     int size = config.strideSize * config.strideCount;
                                     int stride_size = config.strideSize;
                         
                                     Counter<IIII_Result> counter = new Counter<>();
                         
                                     if (config.localAffinity) {
                                         // The fourth entry of the affinity map belongs to this
                                         // worker, so the map needs four entries in all.
                                         AffinitySupport.bind(config.localAffinityMap[3]);
                                     }
                         
                                     while (true) {
                                         WorkerSync sync = workerSync;
                                         int stride1 = 0;
                         
                                         start = 0;
                                         while (start < size) {
                                             evbelix_stride_actor4(start, start + stride_size);
                                             start += stride_size;
                         
                                             stride1 += 4;
                                             sync.awaitCheckpoint(stride1);
                                         }
                         
                                         // Breaks out after a full pass on a stopping sync,
                                         // leaving quarter 3 for the final consume.
                                         if (sync.stopping) break;
                         
                                         // Consume & reinit
                                         L1_L2_S2__S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, size, 3);
                         
                                         // Builds the next sync only if this worker wins the
                                         // update.
                                         if (sync.tryStartUpdate()) {
                                             workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                                         }
                                         sync.postUpdate();
                                     }
                         
                                     // Final consume
                                     L1_L2_S2__S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, size, 3);
                         
                                     // Returns the outcomes of quarter 3, whose indices run from
                                     // size*3/4 to size.
                                     return counter;
                                 }
                         
                                 private void evbelix_stride_actor4(int stride_start, int stride_end) {
                                     L1_L2_S2__S1__S2__S2_Test[] ss = this.ss;
                                     IIII_Result[]  rs = this.rs;
                                     for (int c = stride_start; c < stride_end; c++) {
                                         L1_L2_S2__S1__S2__S2_Test s = ss[c];
                                         // Calls actor4 on each object in the stride, with no
                                         // result argument.
                                         s.actor4();
                                     }
                                 }
                         
                                 /**
                                  * Clears the shared references once the run is over.
                                  */
                                 @Override
                                 public void purge() {
                                     ss = null;
                                     rs = null;
                                     t = null;
                                 }
                             }
                         
                         }
