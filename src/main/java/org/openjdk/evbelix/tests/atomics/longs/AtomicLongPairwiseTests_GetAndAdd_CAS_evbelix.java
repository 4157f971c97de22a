/*
 * Stress-tests GetAndAdd_CAS by running its actor1 and actor2 on two threads against shared S
 * state objects and tallying each JJ_Result outcome in per-thread Counters. sanityCheck first runs
 * both actors once on a single state, then lets config adjust the stride count using an estimator
 * that measures allocation and elapsed time. internalRun allocates strideSize*strideCount
 * state/result pairs, starts both workers, sleeps config.time ms and sets control.stopping.
 * Workers sweep the arrays stride by stride through a shared WorkerSync; after each round each
 * worker tallies and resets its own half, and a fresh WorkerSync carrying the current stopping
 * flag is published for the next round.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongPairwiseTests_GetAndAdd_CAS_evbelix extends Runner<JJ_Result> {

   /**
    * Read by both workers at the top of every round so they use the same instance for that round;
    * internalRun sets the first one and a worker replaces it between rounds.
    */
   volatile WorkerSync workerSync;

   public AtomicLongPairwiseTests_GetAndAdd_CAS_evbelix(ForkedTestConfig config) {
       super(config);
   }

   @Override
   public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
       // The API check runs first, so an exception thrown by either actor aborts sanityCheck
       // before the resource check runs.
       evbelix_sanityCheck_API(counter);
       evbelix_sanityCheck_Resource(counter);
   }

   /**
    * Runs actor1 once for the API check; purge drops its references after the join.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread {

       AtomicLongPairwiseTests.GetAndAdd_CAS t;
       AtomicLongPairwiseTests.S s;
       JJ_Result r;

       public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndAdd_CAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
           super("EvbelixThread_APICheck_actor1");
           this.t = t;
           this.s = s;
           this.r = r;
       }

       @Override
       public void internalRun() {
           t.actor1(s, r);
       }

       @Override
       public void purge() {
           t = null;
           s = null;
           r = null;
       }
   }

   private static class EvbelixThread_APICheck_actor2 extends VoidThread {

       AtomicLongPairwiseTests.GetAndAdd_CAS t;
       AtomicLongPairwiseTests.S s;
       JJ_Result r;

       public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndAdd_CAS t, AtomicLongPairwiseTests.S s, JJ_Result r) {
           super("EvbelixThread_APICheck_actor2");
           this.t = t;
           this.s = s;
           this.r = r;
       }

       @Override
       public void internalRun() {
           t.actor2(s, r);
       }

       @Override
       public void purge() {
           t = null;
           s = null;
           r = null;
       }
   }

   /**
    * Runs both actors concurrently on one fresh state and result, then records that single outcome
    * with count 1. If thread1 failed, its throwable is rethrown before thread2 is joined or
    * purged.
    */
   private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
       AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
       JJ_Result r = new JJ_Result();
       AtomicLongPairwiseTests.GetAndAdd_CAS t = new AtomicLongPairwiseTests.GetAndAdd_CAS();

       VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
       VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);

       thread1.start();
       thread2.start();

       thread1.join();

       if (thread1.throwable() != null) throw thread1.throwable();
       thread1.purge();

       thread2.join();

       if (thread2.throwable() != null) throw thread2.throwable();
       thread2.purge();

       counter.record(r, 1L);

   }

   /**
    * Runs actor1 over every prepared pair and returns the bytes allocated across that loop, so the
    * estimator can charge the actor's allocation.
    */
   private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

       AtomicLongPairwiseTests.S[] ss;
       JJ_Result[] rs;
       int size;

       public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
           super("EvbelixThread_ResourceCheck_actor1");
           this.ss = ss;
           this.rs = rs;
           this.size = size;
       }

       @Override
       public long internalRun() {
           long allocStart = AllocProfileSupport.getAllocatedBytes();

           evbelix_check_actor1(ss, rs, size);

           long allocEnd = AllocProfileSupport.getAllocatedBytes();

           // Example: 1000 bytes at the start and 1500 at the end give 500.
           return allocEnd - allocStart;
       }

       private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
           AtomicLongPairwiseTests.GetAndAdd_CAS t = new AtomicLongPairwiseTests.GetAndAdd_CAS();

           for (int c = 0; c < size; c++) {
               t.actor1(ls[c], lr[c]);
           }
       }

       @Override
       public void purge() {
           ss = null;
           rs = null;
       }
   }

   /**
    * Mirror of the actor1 resource thread, calling actor2 over the same arrays.
    */
   private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

       AtomicLongPairwiseTests.S[] ss;
       JJ_Result[] rs;
       int size;

       public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
           super("EvbelixThread_ResourceCheck_actor2");
           this.ss = ss;
           this.rs = rs;
           this.size = size;
       }

       @Override
       public long internalRun() {
           long allocStart = AllocProfileSupport.getAllocatedBytes();

           evbelix_check_actor2(ss, rs, size);

           long allocEnd = AllocProfileSupport.getAllocatedBytes();

           return allocEnd - allocStart;
       }

       private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
           AtomicLongPairwiseTests.GetAndAdd_CAS t = new AtomicLongPairwiseTests.GetAndAdd_CAS();

           for (int c = 0; c < size; c++) {
               t.actor2(ls[c], lr[c]);
           }
       }

       @Override
       public void purge() {
           ss = null;
           rs = null;
       }
   }

   /**
    * Given a size, builds that many state/result pairs, runs both actors over all of them, records
    * every result, and adds allocated bytes to cnts[0] and elapsed nanoseconds to cnts[1].
    */
   private static class TestResourceEstimator implements ResourceEstimator {

       final Counter<JJ_Result> counter;

       public TestResourceEstimator(Counter<JJ_Result> counter) {
           this.counter = counter;
       }

       @Override
       public void runWith(int size, long[] cnts) {
           long time1 = System.nanoTime();
           long alloc1 = AllocProfileSupport.getAllocatedBytes();

           AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
           JJ_Result[] lr = new JJ_Result[size];

           AtomicLongPairwiseTests.GetAndAdd_CAS t = new AtomicLongPairwiseTests.GetAndAdd_CAS();

           for (int c = 0; c < size; c++) {
               AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
               JJ_Result r = new JJ_Result();


               lr[c] = r;
               ls[c] = s;
           }

           LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
           LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

           thread1.start();
           thread2.start();

           // An interrupt during a join skips that thread's allocation count and purge; the method
           // still carries on.
           try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
           } catch (InterruptedException e) { /* do nothing */ }
           try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
           } catch (InterruptedException e) { /* do nothing */ }

           // Every result is recorded, so the resource check also adds real outcomes to the
           // counter.
           for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
           }

           long time2 = System.nanoTime();
           long alloc2 = AllocProfileSupport.getAllocatedBytes();
           // cnts[0] therefore receives the workers' own deltas plus the delta seen around the
           // whole run here.
           cnts[0] += alloc2 - alloc1;
           cnts[1] += time2 - time1;

       }
   }

   private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
       config.adjustStrideCount(new TestResourceEstimator(counter));
   }

   @Override
   public ArrayList<CounterThread<JJ_Result>> internalRun() {
       AtomicLongPairwiseTests.GetAndAdd_CAS test = new AtomicLongPairwiseTests.GetAndAdd_CAS();
       // Total number of state/result pairs; for example strideSize 4 and strideCount 3 give 12.
       int len = config.strideSize * config.strideCount;

       AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
       JJ_Result[] lr = new JJ_Result[len];
       for (int c = 0; c < len; c++) {
           ls[c] = new AtomicLongPairwiseTests.S();
           lr[c] = new JJ_Result();
       }

       // The first round's sync is built with stopping false for two workers, and control.stopping
       // is cleared before any worker starts.
       workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
       control.stopping = false;

       // Binds the calling thread when local affinity is on; each worker binds itself later to its
       // own map entry.
       if (config.localAffinity) {
           try {
               AffinitySupport.tryBind();
           } catch (Exception e) {
               // Binding is best-effort; failures are ignored.
           }
       }

       ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<CounterThread<JJ_Result>>(2);
       threads.add(new EvbelixThread_actor1(ls, lr, test));
       threads.add(new EvbelixThread_actor2(ls, lr, test));

       for (CounterThread<JJ_Result> t : threads) {
           t.start();
       }

       // With time of zero or less the sleep is skipped, so stopping is set at once; workers still
       // finish the first round with the initial non-stopping sync, count and reset it, and stop
       // after the next round.
       if (config.time > 0) {
           try {
              TimeUnit.MILLISECONDS.sleep(config.time);
          } catch (InterruptedException e) {
          }
       }
       // The returned threads are still running; they finish once a round whose WorkerSync carries
       // stopping true completes.
       control.stopping = true;
       return threads;

   }

   /**
    * Records each result in this actor's half without resetting anything, used on the last round.
    * The halves are [actor*len/2, (actor+1)*len/2) with integer division; for len 7, actor 0 gets
    * 0..2 and actor 1 gets 3..6, so every index belongs to exactly one actor.
    */
   public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt,
                                                AtomicLongPairwiseTests.S[] ls,
                                                JJ_Result[] lr,
                                                AtomicLongPairwiseTests.GetAndAdd_CAS test,
                                                int len, int actor) {
       int left = (actor * len) / 2;
       int right = ((actor + 1) * len) / 2;
       for (int c = left; c < right; c++) {
           JJ_Result r = lr[c];
           AtomicLongPairwiseTests.S s = ls[c];

           cnt.record(r, 1L);
       }
   }

   /**
    * Uses the same half split as the final variant, but after recording each result it swaps in a
    * fresh S and zeroes r1 and r2 so the pair can be reused next round. Each actor touches only
    * its own half, and this runs after the round's last checkpoint.
    */
   public static void evbelix_consume_reinit(Counter<JJ_Result> cnt,
                                              AtomicLongPairwiseTests.S[] ls,
                                              JJ_Result[] lr,
                                              AtomicLongPairwiseTests.GetAndAdd_CAS test,
                                              int len, int actor) {
       int left = (actor * len) / 2;
       int right = ((actor + 1) * len) / 2;
       for (int c = left; c < right; c++) {
           JJ_Result r = lr[c];
           AtomicLongPairwiseTests.S s = ls[c];

           ls[c] = new AtomicLongPairwiseTests.S();
           cnt.record(r, 1L);

           r.r1 = 0L;
            r.r2 = 0L;
       }
   }

   /**
    * Inner rather than static so it can read config, control and the shared workerSync.
    */
   public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

       AtomicLongPairwiseTests.S[] ss;
       JJ_Result[] rs;
       AtomicLongPairwiseTests.GetAndAdd_CAS test;

       public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndAdd_CAS test) {
           super("EvbelixThread_actor1");
           this.ss = ss;
           this.rs = rs;
           this.test = test;
       }

       @Override
       public Counter<JJ_Result> internalRun() {
           return evbelix_iteration_actor1();
       }

       private Counter<JJ_Result> evbelix_iteration_actor1() {
           int len = config.strideSize * config.strideCount;
           int stride = config.strideSize;

           // Each worker owns its counter, so recording needs no sharing between threads.
           Counter<JJ_Result> counter = new Counter<JJ_Result>();

           // actor1 takes entry 0 of the affinity map and actor2 takes entry 1.
           if (config.localAffinity) {
               AffinitySupport.bind(config.localAffinityMap[0]);
           }

           while (true) {
               // Captured once per round so a replacement published mid-round cannot split the two
               // workers across different syncs.
               WorkerSync sync = workerSync;

               // Both workers pass the same checkpoint sequence (2, 4, 6 for three strides), which
               // keeps them on the same stride before either moves on.
               int check = 0;
               for (int start = 0; start < len; start += stride) {
                   evbelix_stride_actor1(start, start + stride);
                   check += 2;
                   sync.awaitCheckpoint(check);
               }

               // The decision uses the flag frozen into this round's sync rather than
               // control.stopping, so both workers end on the same round.
               if (sync.stopping) {
                   evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                   return counter;
               }

               evbelix_consume_reinit(counter, ss, rs, test, len, 0);

               // Only a worker for which tryStartUpdate returns true publishes the next sync,
               // carrying whatever control.stopping holds at that moment; both workers then call
               // postUpdate.
               if (sync.tryStartUpdate()) {
                   workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
               }

               sync.postUpdate();
           }


       }

       /**
        * Applies actor1 to every pair in [start, end), one stride of the shared arrays.
        */
       private void evbelix_stride_actor1(int start, int end) {
           AtomicLongPairwiseTests.GetAndAdd_CAS lt = test;
           AtomicLongPairwiseTests.S[] ls = ss;
           JJ_Result[] lr = rs;

           for (int c = start; c < end; c++) {
               AtomicLongPairwiseTests.S s = ls[c];
               JJ_Result r = lr[c];

               int trap_r = r.evbelix_trap;

               lt.actor1(s, r);
           }
       }

       /**
        * Clears references so the arrays and test instance can be collected after the run.
        */
       @Override
       public void purge() {
           ss = null;
           rs = null;
           test = null;
       }
   }

   /**
    * Mirror of actor1's worker: runs actor2, binds to affinity entry 1 and consumes the upper half
    * of the arrays.
    */
   public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

       AtomicLongPairwiseTests.S[] ss;
       JJ_Result[] rs;
       AtomicLongPairwiseTests.GetAndAdd_CAS test;

       public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndAdd_CAS test) {
           super("EvbelixThread_actor2");
           this.ss = ss;
           this.rs = rs;
           this.test = test;
       }

       @Override
       public Counter<JJ_Result> internalRun() {
           return evbelix_iteration_actor2();
       }

       private Counter<JJ_Result> evbelix_iteration_actor2() {
           int len = config.strideSize * config.strideCount;
           int stride = config.strideSize;

           Counter<JJ_Result> counter = new Counter<JJ_Result>();

           if (config.localAffinity) {
               AffinitySupport.bind(config.localAffinityMap[1]);
           }

           while (true) {
               WorkerSync sync = workerSync;

               int check = 0;
               for (int start = 0; start < len; start += stride) {
                   evbelix_stride_actor2(start, start + stride);
                   check += 2;
                   sync.awaitCheckpoint(check);
               }

               // Same round-end rule as actor1, with actor index 1 selecting the upper half.
               if (sync.stopping) {
                   evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                   return counter;
               }

               evbelix_consume_reinit(counter, ss, rs, test, len, 1);

               // Whichever worker wins tryStartUpdate publishes the next sync; the other just
               // calls postUpdate.
               if (sync.tryStartUpdate()) {
                   workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
               }

               sync.postUpdate();
           }


       }

       /**
        * Applies actor2 to every pair in [start, end), in step with actor1 on the same stride.
        */
       private void evbelix_stride_actor2(int start, int end) {
           AtomicLongPairwiseTests.GetAndAdd_CAS lt = test;
           AtomicLongPairwiseTests.S[] ls = ss;
           JJ_Result[] lr = rs;

           for (int c = start; c < end; c++) {
               AtomicLongPairwiseTests.S s = ls[c];
               JJ_Result r = lr[c];

               int trap_r = r.evbelix_trap;

               lt.actor2(s, r);
           }
       }

       /**
        * Clears references so the arrays and test instance can be collected after the run.
        */
       @Override
       public void purge() {
           ss = null;
           rs = null;
           test = null;
       }
   }

}
