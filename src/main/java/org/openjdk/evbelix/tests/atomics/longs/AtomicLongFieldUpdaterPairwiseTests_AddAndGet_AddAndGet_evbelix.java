/*
 * Runs the two actor methods of AddAndGet_AddAndGet at the same time from two threads against
 * shared S objects, with each pair's outcome written into a JJ_Result and tallied in a Counter.
 * sanityCheck first runs both actors once on a single instance, then hands a resource estimator to
 * the config to size the stride count. internalRun fills len = strideSize * strideCount slots,
 * starts two CounterThreads, sleeps for config.time and then raises control.stopping. Each worker
 * walks the same slots stride by stride, meeting the other at WorkerSync checkpoints. At the end
 * of a round each worker consumes and resets its own half of the slots, and a fresh WorkerSync is
 * installed for the next round.
 */
package org.openjdk.evbelix.tests.atomics.longs;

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

public final class AtomicLongFieldUpdaterPairwiseTests_AddAndGet_AddAndGet_evbelix extends Runner<JJ_Result> {

    /**
     * Shared by both worker threads and replaced between rounds by the thread whose tryStartUpdate
     * succeeds; volatile so the other worker reads the new instance when it starts its next round.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_AddAndGet_AddAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs first, so any exception thrown by an actor surfaces before the
        // resource estimator is started.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet t;
        AtomicLongFieldUpdaterPairwiseTests.S s; 
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        public void internalRun() {
            t.actor1(s, r);
        }

        public void purge() {
            t = null;
            s = null; 
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet t;
        AtomicLongFieldUpdaterPairwiseTests.S s; 
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        public void internalRun() {
            t.actor2(s, r);
        }

        public void purge() {
            t = null;
            s = null; 
            r = null;
        }
    }

    /**
     * Both actors share one S and one JR result. Thread 1 is joined and its throwable rethrown
     * before thread 2 is joined, so a failure in actor1 ends the check without looking at actor2.
     * The single outcome is counted once.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet();
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);
        
        actor1Thread.start();
        actor2Thread.start();
        actor1Thread.join();
        if (actor1Thread.throwable() != null) throw actor1Thread.throwable();
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) throw actor2Thread.throwable();
        actor2Thread.purge();
        counter.record(r, 1);
        
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss; 
        JJ_Result[]   rs;
        int 	   size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; 
            this.rs = rs;
            this.size = size;
        }

        /**
         * Returns the number of bytes allocated while the actor loop runs, from
         * AllocProfileSupport readings taken on either side of it.
         */
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        /**
         * Builds its own test instance and visits every index, as the actor2 thread does, so both
         * threads act on the same ls[c] and lr[c] pairs.
         */
        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss; 
        JJ_Result[]   rs;
        int 	   size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; 
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * cnts[0] accumulates allocated bytes and cnts[1] elapsed nanoseconds. The allocation
         * total is the two actor threads' deltas plus the delta seen by this thread across the
         * whole pass, including the setup arrays and objects.
         */
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr  = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet t = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet();

            // Each slot gets its own fresh S and JJ_Result, so runs on different indices never
            // share state.
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            actor1Thread.start();
            actor2Thread.start();
            // If the join is interrupted, that thread's result is not added and purge is skipped,
            // but the pass still records every result.
            try {
                actor1Thread.join();
                cnts[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException ie) { /* ignore */ }
            try {
                actor2Thread.join();
                cnts[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException ie) { /* ignore */ }

            // Every slot's outcome is counted, so a pass of size n adds n samples to the counter
            // that sanityCheck passed in.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    /**
     * The estimator carries the sanity-check counter, so outcomes from every runWith pass that
     * config.adjustStrideCount makes are recorded there.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet test = new AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet();
        // For example, strideSize 100 and strideCount 10 give 1000 slots, which both workers walk
        // in 10 strides per round.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr  = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c]  = new JJ_Result();
        }
        // Must be set before the workers start, because each reads workerSync at the top of its
        // first round; 2 is the number of worker threads.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared here so that a WorkerSync created mid-run does not start out stopping.
        control.stopping = false;

        // A failed bind only loses the affinity setting; the run goes on.
        if (config.localAffinity) {
             try {
                 AffinitySupport.tryBind();
             } catch (Exception e) { /* ignore */ }
        }

        java.util.ArrayList<CounterThread<JJ_Result>> threads = new java.util.ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With time 0 or less, stopping is raised at once; the workers still finish the round they
        // are in.
        if (config.time > 0) {
             try {
                 java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
             } catch (InterruptedException e) { /* ignore */}
        }
        // The next WorkerSync created by a worker copies this flag, so the workers see
        // sync.stopping at the end of the round after that and return.
        control.stopping = true;
        return threads;
    }

    /**
     * Records this actor's half of the slots without resetting them. Actor 0 takes [0, len/2) and
     * actor 1 takes [len/2, len): with len 1000 that is 0..499 and 500..999, and with len 7 it is
     * 0..2 and 3..6, so the halves never overlap and together cover every slot.
     */
    public static  void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet test, int len, int actor) {
        int left  = (actor + 0) * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same split as the final consume but prepares the slots for another round: each S is
     * replaced with a new instance and r1 and r2 are zeroed after the outcome is recorded. This
     * keeps the results from one round out of the next.
     */
    public static  void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet test, int len, int actor) {
        int left  = (actor + 0) * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            
            cnt.record(r, 1);
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }

         /**
          * Worker thread for actor1; it returns its own Counter, holding the outcomes of the lower
          * half of the slots across all rounds.
          */
         public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

            AtomicLongFieldUpdaterPairwiseTests.S[] ss; 
            JJ_Result[]   rs;
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet test;

             public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet test) {
                 super("EvbelixThread_actor1");
                 this.ss  = ss; 
                 this.rs  = rs;
                 this.test = test;
             }

             @Override
             public Counter<JJ_Result> internalRun() {
                return evbelix_iteration_actor1();
             }

             /**
              * Binding uses localAffinityMap[0] and, for actor2, index 1. Each pass of the while
              * loop is one round over all len slots.
              */
             private Counter<JJ_Result> evbelix_iteration_actor1() {
                 final int len = config.strideSize * config.strideCount;
                 final int stride = config.strideSize;
                 Counter<JJ_Result> counter = new Counter<>();

                 if (config.localAffinity) {
                     AffinitySupport.bind(config.localAffinityMap[0]);
                 }
                 while (true) {
                     // Taken once per round, so the checkpoints, the stopping test and postUpdate
                     // all use the same instance even after the other worker swaps the field.
                     final WorkerSync sync = workerSync;
                     int check = 0;
                     for (int start = 0; start < len; start += stride) {
                         evbelix_stride_actor1(start, start + stride);
                         // check grows by 2 per stride, the party count given to WorkerSync, so
                         // each stride ends at a new checkpoint value.
                         check += 2;
                         sync.awaitCheckpoint(check);
                     }
                     // On the last round the half is recorded but not reset, and the counter is
                     // handed back to the framework.
                     if (sync.stopping) {
                         evbelix_ni_consume_final(counter, ss, rs, test, len,0);
                         return counter;
                     }
                     // This thread resets only its own half, so it can run while the other worker
                     // is still resetting the other half.
                     evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                     // When tryStartUpdate returns true this thread installs the next WorkerSync,
                     // which carries the current control.stopping. postUpdate is called in either
                     // case.
                     if (sync.tryStartUpdate()) {
                         workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                     }
                     sync.postUpdate();
                 }
             }

 /**
  * The fields are copied into locals before the loop, and the loop covers [start, end) of the
  * shared arrays.
  */
 private void evbelix_stride_actor1(int start, int end) {
     final AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet lt = test;
     final AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
     final JJ_Result[]   lr = rs;
     for (int c = start; c < end; c++) {
         AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
         JJ_Result r = lr[c];

         int trap_r = r.evbelix_trap;
         long trap_s = s.v;

         // In the same stride the other thread calls actor2 on this same s and r, which is the
         // concurrent pairing the results record.
         lt.actor1(s, r);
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
          * Mirrors EvbelixThread_actor1 for actor2: it binds to localAffinityMap[1], and passes
          * actor index 1 so it consumes and resets the upper half of the slots.
          */
         public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

            AtomicLongFieldUpdaterPairwiseTests.S[] ss; 
            JJ_Result[]   rs;
            AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet test;

             public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet test) {
                 super("EvbelixThread_actor2");
                 this.ss  = ss; 
                 this.rs  = rs;
                 this.test = test;
             }

             @Override
             public Counter<JJ_Result> internalRun() {
                return evbelix_iteration_actor2();
             }

             private Counter<JJ_Result> evbelix_iteration_actor2() {
                 final int len = config.strideSize * config.strideCount;
                 final int stride = config.strideSize;
                 Counter<JJ_Result> counter = new Counter<>();

                 if (config.localAffinity) {
                     AffinitySupport.bind(config.localAffinityMap[1]);
                 }
                 while (true) {
                     final WorkerSync sync = workerSync;
                     int check = 0;
                     for (int start = 0; start < len; start += stride) {
                         evbelix_stride_actor2(start, start + stride);
                         check += 2;
                         sync.awaitCheckpoint(check);
                     }
                     // Returning here means both workers stop on the same round, since both read
                     // stopping from the same WorkerSync instance.
                     if (sync.stopping) {
                         evbelix_ni_consume_final(counter, ss, rs, test, len,1);
                         return counter;
                     }
                     evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                     if (sync.tryStartUpdate()) {
                         workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                     }
                     sync.postUpdate();
                 }
             }

 /**
  * Walks the same index range as evbelix_stride_actor1, so each slot is touched by both actors
  * within one stride.
  */
 private void evbelix_stride_actor2(int start, int end) {
     final AtomicLongFieldUpdaterPairwiseTests.AddAndGet_AddAndGet lt = test;
     final AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
     final JJ_Result[]   lr = rs;
     for (int c = start; c < end; c++) {
         AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
         JJ_Result r = lr[c];

         int trap_r = r.evbelix_trap;
         long trap_s = s.v;

         lt.actor2(s, r);
     }
 }

             @Override
             public void purge() {
                 ss = null;
                 rs = null;
                 test = null;
             }
         }
        
}
