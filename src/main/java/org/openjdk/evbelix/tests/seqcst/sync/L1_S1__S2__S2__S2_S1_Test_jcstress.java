/*
 * Runs a four-thread concurrency stress test over an array of L1_S1__S2__S2__S2_S1_Test instances
 * and tallies each outcome in a Counter of III_Result. A sanity pass runs first. It executes every
 * actor once on a single shared instance, and then hands a ResourceEstimator to the config, which
 * runs the actors over arrays of a requested size and accumulates the bytes allocated and the
 * nanoseconds taken. The main run gives each of the four worker threads its own actor method over
 * the same arrays, stride by stride. The workers meet at WorkerSync checkpoints, and each
 * arbitrates and records a quarter of the slots after every round. The volatile workerSync field
 * is the state they share: one worker replaces it each round, and the stopping flag it carries
 * decides when the workers return their counters.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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
 * Specialised for III_Result outcomes; the config and control fields and the Counter type come
 * from the Runner base class.
 */
public final class L1_S1__S2__S2__S2_S1_Test_jcstress extends Runner<III_Result> {
           /**
            * Volatile because one worker replaces it at the end of each round while the other
            * three read it at the top of their next round; all four must see the same instance to
            * meet at the same checkpoints.
            */
           volatile WorkerSync workerSync;
           public L1_S1__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) { super(config); }
          /**
           * The API check runs first; if any actor throws there, the exception propagates and the
           * resource sizing never starts.
           */
          @Override public void sanityCheck(Counter<III_Result> counter) throws Throwable {
              evbelix_sanityCheck_API(counter);
              evbelix_sanityCheck_Resource(counter);
          
          }
           /**
            * Runs actor1 once on the shared instance, passing the shared result so actor1 can
            * write into it.
            */
           private static class EvbelixThread_APICheck_actor1 extends VoidThread {
              L1_S1__S2__S2__S2_S1_Test test;
              L1_S1__S2__S2__S2_S1_Test subject;
              III_Result result;
           
              public EvbelixThread_APICheck_actor1(L1_S1__S2__S2__S2_S1_Test test, L1_S1__S2__S2__S2_S1_Test subject, III_Result result) { 
                  super("EvbelixThread_APICheck_actor1");
                  this.test = test;
                  this.subject = subject;
                  this.result = result;
              }
           
              @Override
              public void internalRun() {
                  subject.actor1(result);
              }

              @Override
              public void purge() {
                  // Dropping the references after join lets the instance and result be collected
                  // while the runner object itself stays alive.
                  test = null;
                  subject = null;
                  result = null;
              }
          }
           /**
            * Same shape as the actor1 checker, but actor2 is called without the result object.
            */
           private static class EvbelixThread_APICheck_actor2 extends VoidThread {
              L1_S1__S2__S2__S2_S1_Test test;
              L1_S1__S2__S2__S2_S1_Test subject;
              III_Result result;
           
              public EvbelixThread_APICheck_actor2(L1_S1__S2__S2__S2_S1_Test test, L1_S1__S2__S2__S2_S1_Test subject, III_Result result) { 
                  super("EvbelixThread_APICheck_actor2");
                  this.test = test;
                  this.subject = subject;
                  this.result = result;
              }
           
              @Override
              public void internalRun() {
                  subject.actor2();
              }

              @Override
              public void purge() {
                  test = null;
                  subject = null;
                  result = null;
              }
          }
           /**
            * Calls actor3 once, with no result argument.
            */
           private static class EvbelixThread_APICheck_actor3 extends VoidThread {
              L1_S1__S2__S2__S2_S1_Test test;
              L1_S1__S2__S2__S2_S1_Test subject;
              III_Result result;
           
              public EvbelixThread_APICheck_actor3(L1_S1__S2__S2__S2_S1_Test test, L1_S1__S2__S2__S2_S1_Test subject, III_Result result) { 
                  super("EvbelixThread_APICheck_actor3");
                  this.test = test;
                  this.subject = subject;
                  this.result = result;
              }
           
              @Override
              public void internalRun() {
                  subject.actor3();
              }

              @Override
              public void purge() {
                  test = null;
                  subject = null;
                  result = null;
              }
          }
           /**
            * Calls actor4 once, with no result argument.
            */
           private static class EvbelixThread_APICheck_actor4 extends VoidThread {
              L1_S1__S2__S2__S2_S1_Test test;
              L1_S1__S2__S2__S2_S1_Test subject;
              III_Result result;
           
              public EvbelixThread_APICheck_actor4(L1_S1__S2__S2__S2_S1_Test test, L1_S1__S2__S2__S2_S1_Test subject, III_Result result) { 
                  super("EvbelixThread_APICheck_actor4");
                  this.test = test;
                  this.subject = subject;
                  this.result = result;
              }
           
              @Override
              public void internalRun() {
                  subject.actor4();
              }

              @Override
              public void purge() {
                  test = null;
                  subject = null;
                  result = null;
              }
          }
          /**
           * Exercises every actor method once on a single fresh instance, so a broken actor or
           * arbiter fails fast before any timed run.
           */
          private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
              L1_S1__S2__S2__S2_S1_Test test = new L1_S1__S2__S2__S2_S1_Test();
              III_Result result = new III_Result();
           
              // All four threads share the same instance and the same result, just as each slot is
              // shared in the main run.
              VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
              VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
              VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
              VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
           
              t1.start();
              t2.start();
              t3.start();
              t4.start();
           
              // Joins in actor order and rethrows the first throwable found; if t1 failed, t2 to
              // t4 are not joined or purged before the exception leaves.
              t1.join();
              if (t1.throwable() != null) throw t1.throwable();
              t1.purge();
           
              t2.join();
              if (t2.throwable() != null) throw t2.throwable();
              t2.purge();
           
              t3.join();
              if (t3.throwable() != null) throw t3.throwable();
              t3.purge();
           
              t4.join();
              if (t4.throwable() != null) throw t4.throwable();
              t4.purge();
           
              // The arbiter runs only after all four joins, so it sees every actor's writes.
              test.arbiter(result);
           
              // Each outcome is recorded with a count of 1, so the sanity result adds exactly one
              // sample to the counter.
              counter.record(result, 1);
          }
           /**
            * Runs actor1 over every slot of the shared arrays and returns the difference in
            * AllocProfileSupport.getAllocatedBytes across the loop as its long result.
            */
           private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
              L1_S1__S2__S2__S2_S1_Test[] ss;
              III_Result[] rs;
              int size;
           
              public EvbelixThread_ResourceCheck_actor1(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
                  super("EvbelixThread_ResourceCheck_actor1");
                  this.ss = ss;
                  this.rs = rs;
                  this.size = size;
              }
           
              @Override
              public long internalRun() {
                  long startTotal = AllocProfileSupport.getAllocatedBytes();
                  evbelix_check_actor1(ss, rs, size);
                  // With an empty array (size 0) the loop does nothing, and the result is whatever
                  // the two readings differ by.
                  return AllocProfileSupport.getAllocatedBytes() - startTotal;
              }
           
              /**
               * count is always the size the thread was built with, which equals the array length
               * set up in runWith.
               */
              private void evbelix_check_actor1(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
                  for (int i = 0; i < count; i++) {
                      ss[i].actor1(rs[i]);
                  }
              }

              @Override
              public void purge() {
                  // size is left as is; only the array references are dropped.
                  ss = null;
                  rs = null;
              }
          }
           /**
            * Same measurement as the actor1 thread, calling actor2 on each slot without its
            * result.
            */
           private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
              L1_S1__S2__S2__S2_S1_Test[] ss;
              III_Result[] rs;
              int size;
           
              public EvbelixThread_ResourceCheck_actor2(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
                  super("EvbelixThread_ResourceCheck_actor2");
                  this.ss = ss;
                  this.rs = rs;
                  this.size = size;
              }
           
              @Override
              public long internalRun() {
                  long startTotal = AllocProfileSupport.getAllocatedBytes();
                  evbelix_check_actor2(ss, rs, size);
                  return AllocProfileSupport.getAllocatedBytes() - startTotal;
              }
           
              private void evbelix_check_actor2(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
                  for (int i = 0; i < count; i++) {
                      ss[i].actor2();
                  }
              }

              @Override
              public void purge() {
                  ss = null;
                  rs = null;
              }
          }
           /**
            * Same measurement, calling actor3 on each slot.
            */
           private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
              L1_S1__S2__S2__S2_S1_Test[] ss;
              III_Result[] rs;
              int size;
           
              public EvbelixThread_ResourceCheck_actor3(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
                  super("EvbelixThread_ResourceCheck_actor3");
                  this.ss = ss;
                  this.rs = rs;
                  this.size = size;
              }
           
              @Override
              public long internalRun() {
                  long startTotal = AllocProfileSupport.getAllocatedBytes();
                  evbelix_check_actor3(ss, rs, size);
                  return AllocProfileSupport.getAllocatedBytes() - startTotal;
              }
           
              private void evbelix_check_actor3(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
                  for (int i = 0; i < count; i++) {
                      ss[i].actor3();
                  }
              }

              @Override
              public void purge() {
                  ss = null;
                  rs = null;
              }
          }
           /**
            * Same measurement, calling actor4 on each slot.
            */
           private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
              L1_S1__S2__S2__S2_S1_Test[] ss;
              III_Result[] rs;
              int size;
           
              public EvbelixThread_ResourceCheck_actor4(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
                  super("EvbelixThread_ResourceCheck_actor4");
                  this.ss = ss;
                  this.rs = rs;
                  this.size = size;
              }
           
              @Override
              public long internalRun() {
                  long startTotal = AllocProfileSupport.getAllocatedBytes();
                  evbelix_check_actor4(ss, rs, size);
                  return AllocProfileSupport.getAllocatedBytes() - startTotal;
              }
           
              private void evbelix_check_actor4(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int count) {
                  for (int i = 0; i < count; i++) {
                      ss[i].actor4();
                  }
              }

              @Override
              public void purge() {
                  ss = null;
                  rs = null;
              }
          }
           /**
            * Lets the config try a candidate array size: each runWith builds that many instances,
            * runs all four actors over them in parallel, arbitrates, records, and adds cost
            * figures into the caller's array.
            */
           private static class TestResourceEstimator implements ResourceEstimator {
              final Counter<III_Result> counter;
           
                 public TestResourceEstimator(Counter<III_Result> counter) {
                     this.counter = counter;
                 }
           
                 @Override
                 public void runWith(int size, long[] wsBytes) {
                     long total = System.nanoTime();
                     long startTotal = AllocProfileSupport.getAllocatedBytes();
                     // Fresh instances and results are built per call, so every candidate size
                     // starts from new state and their allocation falls inside the startTotal
                     // window.
                     L1_S1__S2__S2__S2_S1_Test[] ss = new L1_S1__S2__S2__S2_S1_Test[size];
                     III_Result[] rs = new III_Result[size];
           
                     for (int c = 0; c < size; c++) {
                         L1_S1__S2__S2__S2_S1_Test test = new L1_S1__S2__S2__S2_S1_Test();
                         rs[c] = new III_Result();
                         ss[c] = test;
                     }
           
                     // Each thread walks the full array for its own actor, so every slot is
                     // touched by all four actors, as in the main run.
                     LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
                     LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
                     LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
                     LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
           
                     t1.start();
                     t2.start();
                     t3.start();
                     t4.start();
           
                     // An interrupted join is swallowed, and that thread's allocation figure is
                     // then not added and it is not purged; the remaining joins still go ahead.
                     try {
                         t1.join();
                         // Each thread's allocation delta is added on top of the whole-call delta
                         // added further down.
                         wsBytes[0] += t1.result();
                         t1.purge();
                      } catch (InterruptedException ie) {}
                     try {
                         t2.join();
                         wsBytes[0] += t2.result();
                         t2.purge();
                      } catch (InterruptedException ie) {}
                     try {
                         t3.join();
                         wsBytes[0] += t3.result();
                         t3.purge();
                      } catch (InterruptedException ie) {}
                     try {
                         t4.join();
                         wsBytes[0] += t4.result();
                         t4.purge();
                      } catch (InterruptedException ie) {}
           
                     // Arbitration waits until every join has returned so that each slot holds the
                     // final writes of all four actors.
                     for (int c = 0; c < size; c++) {
                         ss[c].arbiter(rs[c]);
                     }
           
                     // Outcomes from sizing runs go into the same counter as the API check's
                     // outcome.
                     for (int c = 0; c < size; c++) {
                         counter.record(rs[c], 1);
                     }
           
                     // Elapsed time covers allocation, thread start, joins, arbitration and
                     // recording, not just the actor loops.
                     total = System.nanoTime() - total;
                     long endTotal = AllocProfileSupport.getAllocatedBytes();
                     wsBytes[0] += (endTotal - startTotal);
                     wsBytes[1] += total;
                  }
          }
          /**
           * The config is handed the estimator and decides which sizes to try through runWith;
           * every try records its outcomes into this counter.
           */
          private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
              config.adjustStrideCount(new TestResourceEstimator(counter));
          }
         @Override
         public ArrayList<CounterThread<III_Result>> internalRun() {
             // The array holds strideCount strides of strideSize slots, e.g. strideSize 3 and
             // strideCount 4 give 12 slots that all four workers share.
             int size = config.strideSize * config.strideCount;
             L1_S1__S2__S2__S2_S1_Test[] ss = new L1_S1__S2__S2__S2_S1_Test[size];
             III_Result[] rs = new III_Result[size];
         
             for (int c = 0; c < size; c++) {
                 L1_S1__S2__S2__S2_S1_Test s = new L1_S1__S2__S2__S2_S1_Test();
                 ss[c] = s;
                 III_Result r = new III_Result();
                 rs[c] = r;
             }
         
             // The 4 passed here matches the four worker threads started below; the first round
             // never starts in the stopping state.
             workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
         
             // Cleared before the threads start, so any WorkerSync a worker builds during the run
             // begins as not stopping until the sleep below ends.
             control.stopping = false;
             // Binding failures are ignored, so the test still runs without affinity.
             if (config.localAffinity) {
                 try {
                     AffinitySupport.tryBind();
                 } catch (Exception e) {
                     // do nothing
                 }
             }
         
             ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
         
             // Every worker gets the same two arrays; the third argument is null for all of them.
             threads.add(new EvbelixThread_actor1(ss, rs, null));
             threads.add(new EvbelixThread_actor2(ss, rs, null));
             threads.add(new EvbelixThread_actor3(ss, rs, null));
             threads.add(new EvbelixThread_actor4(ss, rs, null));
         
             for (CounterThread<III_Result> t : threads) {
                 t.start();
             }
         
             // A time of zero or less skips the sleep, so stopping is set almost at once and the
             // workers finish after about one extra round.
             if (config.time > 0) {
                 try {
                     TimeUnit.MILLISECONDS.sleep(config.time);
                 } catch (InterruptedException e) {
                     // Do nothing
                 }
             }
             // Workers do not read this flag directly; it is copied into the next WorkerSync one
             // of them builds, and they stop after completing the round that uses it.
             control.stopping = true;
         
             // The threads are returned still running; their counters come from internalRun once
             // each returns.
             return threads;
         }
         /**
          * Final round for worker id: arbitrates and records its quarter of the slots without
          * resetting them. With size 10 the bounds are 0..2, 2..5, 5..7 and 7..10, so the four ids
          * cover every slot exactly once.
          */
         public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S2__S2__S2_S1_Test fs, int size, int id) {
             // size * (id + 1) is computed in int, so the split is only correct while that product
             // stays below Integer.MAX_VALUE.
             int from = size * id / 4;
             int to = size * (id + 1) / 4;
         
             for (int c = from; c < to; c++) {
                 III_Result r = rs[c];
                 ss[c].arbiter(r);
                 counter.record(r, 1);
             }
         }
         /**
          * Used between rounds: for the same quarter as the final consume, arbitrates and records
          * each slot, then zeroes it so the next round starts fresh.
          */
         public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S2__S2__S2_S1_Test fs, int size, int id) {
             int from = size * id / 4;
             int to = size * (id + 1) / 4;
         
             for (int c = from; c < to; c++) {
                 III_Result r = rs[c];
                 L1_S1__S2__S2__S2_S1_Test s = ss[c];
         
                 // The arbiter must run before the reset below, or it would see zeroed fields
                 // instead of the round's outcome.
                 s.arbiter(r);
         
                 // Zeroing x1 and x2 returns each instance to its initial values without
                 // allocating a new object.
                 s.x1 = 0;
                 s.x2 = 0;
         
                 // The result is recorded before its fields are cleared, so the counter sees the
                 // arbitrated values.
                 counter.record(r, 1);
         
                 // Results are reused across rounds, so all three fields are cleared here.
                 r.r1 = 0;
                 r.r2 = 0;
                 r.r3 = 0;
             }
         }
          
          /**
           * Worker that runs actor1 on every slot in turn and returns the counter it filled for
           * slots 0 to one quarter of the array.
           */
          public class EvbelixThread_actor1 extends CounterThread<III_Result> {
              L1_S1__S2__S2__S2_S1_Test[] ss;
              III_Result[] rs;
              L1_S1__S2__S2__S2_S1_Test test;
              public EvbelixThread_actor1(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S2__S2__S2_S1_Test test) {
                  super("EvbelixThread_actor1");
                  this.ss = ss;
                  this.rs = rs;
                  this.test = test;
              }
              @Override
              public Counter<III_Result> internalRun() {
                  return evbelix_iteration_actor1();
              }
           
              /**
               * Runs rounds until the WorkerSync it started the round with reports stopping; each
               * round walks every stride and then consumes this worker's quarter.
               */
              private Counter<III_Result> evbelix_iteration_actor1() {
                  int size = config.strideSize * config.strideCount;
                  int stride = config.strideSize;
                  final Counter<III_Result> counter = new Counter<>();
                  // Slot 0 of the affinity map belongs to this worker; the others use slots 1 to
                  // 3.
                  if (config.localAffinity) {
                      AffinitySupport.bind(config.localAffinityMap[0]);
                  }
                  while (true) {
                      // Read once per round so the checkpoints and the stopping test use the same
                      // instance even if another worker publishes a new one in the meantime.
                      WorkerSync sync = workerSync;
                      int localCp = 0;
                      // The stride loop always ends at size because size is a whole number of
                      // strides. With strideSize 3 and strideCount 4 the bases are 0, 3, 6 and 9,
                      // and the checkpoints passed are 4, 8, 12 and 16.
                      for (int base = 0; base < size; base += stride) {
                          evbelix_stride_actor1(base, base + stride);
                          // The step of 4 matches the thread count given to WorkerSync, and every
                          // worker uses the same sequence of values.
                          localCp += 4;
                          sync.awaitCheckpoint(localCp);
                      }
                      // After the final round the worker arbitrates its slots without resetting
                      // them, since no later round will use them.
                      if (sync.stopping) {
                          evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                          return counter;
                      }
                      evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                      // If tryStartUpdate returns true for this worker, it publishes the next
                      // round's WorkerSync and copies the current control.stopping into it.
                      if (sync.tryStartUpdate()) {
                          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                      }
                      // Called by every worker on the old instance, whether or not it published
                      // the new one.
                      sync.postUpdate();
                  }
              }
           
              /**
               * Walks slots from up to but not including to, calling actor1 with that slot's
               * result.
               */
              private void evbelix_stride_actor1(int from, int to) {
                  L1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
                  III_Result[] rs = this.rs;
           
                  for (int c = from; c < to; c++) {
                      L1_S1__S2__S2__S2_S1_Test s = ss[c];
                      III_Result r = rs[c];
                      int trap = r.evbelix_trap;
           
                          s.actor1(r);
                      }
              }

              @Override
              public void purge() {
                  // Clears all three references; test was null from construction.
                  ss = null;
                  rs = null;
                  test = null;
              }
          }
          
          /**
           * Worker that runs actor2 on every slot and consumes the second quarter (id 1).
           */
          public class EvbelixThread_actor2 extends CounterThread<III_Result> {
              L1_S1__S2__S2__S2_S1_Test[] ss;
              III_Result[] rs;
              L1_S1__S2__S2__S2_S1_Test test;
              public EvbelixThread_actor2(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S2__S2__S2_S1_Test test) {
                  super("EvbelixThread_actor2");
                  this.ss = ss;
                  this.rs = rs;
                  this.test = test;
              }
              @Override
              public Counter<III_Result> internalRun() {
                  return evbelix_iteration_actor2();
              }
           
              /**
               * Same round structure as actor1's loop; only the actor call, affinity slot and
               * consume id differ.
               */
              private Counter<III_Result> evbelix_iteration_actor2() {
                  int size = config.strideSize * config.strideCount;
                  int stride = config.strideSize;
                  final Counter<III_Result> counter = new Counter<>();
                  if (config.localAffinity) {
                      // Uses affinity map slot 1.
                      AffinitySupport.bind(config.localAffinityMap[1]);
                  }
                  while (true) {
                      WorkerSync sync = workerSync;
                      int localCp = 0;
                      for (int base = 0; base < size; base += stride) {
                          evbelix_stride_actor2(base, base + stride);
                          localCp += 4;
                          sync.awaitCheckpoint(localCp);
                      }
                      if (sync.stopping) {
                          // id 1 selects the second quarter, e.g. slots 2..5 of 10.
                          evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                          return counter;
                      }
                      evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                      if (sync.tryStartUpdate()) {
                          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                      }
                      sync.postUpdate();
                  }
              }
           
              /**
               * Calls actor2 on each slot in the range; the result array is not passed to this
               * actor.
               */
              private void evbelix_stride_actor2(int from, int to) {
                  L1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
                  III_Result[] rs = this.rs;
           
                  for (int c = from; c < to; c++) {
                      L1_S1__S2__S2__S2_S1_Test s = ss[c];

                          s.actor2();
                      }
              }

              @Override
              public void purge() {
                  ss = null;
                  rs = null;
                  test = null;
              }
          }
          
          /**
           * Worker that runs actor3 on every slot and consumes the third quarter (id 2).
           */
          public class EvbelixThread_actor3 extends CounterThread<III_Result> {
              L1_S1__S2__S2__S2_S1_Test[] ss;
              III_Result[] rs;
              L1_S1__S2__S2__S2_S1_Test test;
              public EvbelixThread_actor3(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S2__S2__S2_S1_Test test) {
                  super("EvbelixThread_actor3");
                  this.ss = ss;
                  this.rs = rs;
                  this.test = test;
              }
              @Override
              public Counter<III_Result> internalRun() {
                  return evbelix_iteration_actor3();
              }
           
              /**
               * Same round structure as the other workers, with affinity slot 2 and consume id 2.
               */
              private Counter<III_Result> evbelix_iteration_actor3() {
                  int size = config.strideSize * config.strideCount;
                  int stride = config.strideSize;
                  final Counter<III_Result> counter = new Counter<>();
                  if (config.localAffinity) {
                      AffinitySupport.bind(config.localAffinityMap[2]);
                  }
                  while (true) {
                      WorkerSync sync = workerSync;
                      int localCp = 0;
                      for (int base = 0; base < size; base += stride) {
                          evbelix_stride_actor3(base, base + stride);
                          localCp += 4;
                          sync.awaitCheckpoint(localCp);
                      }
                      if (sync.stopping) {
                          // id 2 selects the third quarter, e.g. slots 5..7 of 10.
                          evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                          return counter;
                      }
                      evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                      if (sync.tryStartUpdate()) {
                          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                      }
                      sync.postUpdate();
                  }
              }
           
              /**
               * Calls actor3 on each slot in the range, with no result argument.
               */
              private void evbelix_stride_actor3(int from, int to) {
                  L1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
                  III_Result[] rs = this.rs;
           
                  for (int c = from; c < to; c++) {
                      L1_S1__S2__S2__S2_S1_Test s = ss[c];

                          s.actor3();
                      }
              }

              @Override
              public void purge() {
                  ss = null;
                  rs = null;
                  test = null;
              }
          }
          
          /**
           * Worker that runs actor4 on every slot and consumes the last quarter (id 3).
           */
          public class EvbelixThread_actor4 extends CounterThread<III_Result> {
              L1_S1__S2__S2__S2_S1_Test[] ss;
              III_Result[] rs;
              L1_S1__S2__S2__S2_S1_Test test;
              public EvbelixThread_actor4(L1_S1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S1__S2__S2__S2_S1_Test test) {
                  super("EvbelixThread_actor4");
                  this.ss = ss;
                  this.rs = rs;
                  this.test = test;
              }
              @Override
              public Counter<III_Result> internalRun() {
                  return evbelix_iteration_actor4();
              }
           
              /**
               * Same round structure, with affinity slot 3 and consume id 3.
               */
              private Counter<III_Result> evbelix_iteration_actor4() {
                  int size = config.strideSize * config.strideCount;
                  int stride = config.strideSize;
                  final Counter<III_Result> counter = new Counter<>();
                  if (config.localAffinity) {
                      AffinitySupport.bind(config.localAffinityMap[3]);
                  }
                  while (true) {
                      WorkerSync sync = workerSync;
                      int localCp = 0;
                      for (int base = 0; base < size; base += stride) {
                          evbelix_stride_actor4(base, base + stride);
                          localCp += 4;
                          sync.awaitCheckpoint(localCp);
                      }
                      if (sync.stopping) {
                          // id 3 ends at size * 4 / 4, which is size itself, so the last quarter
                          // absorbs any rounding, e.g. slots 7..10 of 10.
                          evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                          return counter;
                      }
                      evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                      if (sync.tryStartUpdate()) {
                          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                      }
                      sync.postUpdate();
                  }
              }
           
              /**
               * Calls actor4 on each slot in the range, with no result argument.
               */
              private void evbelix_stride_actor4(int from, int to) {
                  L1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
                  III_Result[] rs = this.rs;
           
                  for (int c = from; c < to; c++) {
                      L1_S1__S2__S2__S2_S1_Test s = ss[c];

                          s.actor4();
                      }
              }

              /**
               * Drops the arrays once the counter has been returned, so the shared instances can
               * be collected.
               */
              @Override
              public void purge() {
                  ss = null;
                  rs = null;
                  test = null;
              }
          }
          }
