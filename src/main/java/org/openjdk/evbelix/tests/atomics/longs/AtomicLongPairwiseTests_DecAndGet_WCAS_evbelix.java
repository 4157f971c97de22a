/*
 * Drives a two-actor concurrency test of AtomicLongPairwiseTests.DecAndGet_WCAS, in which actor1
 * and actor2 both run against each shared S instance and write into the matching JJ_Result, and
 * the outcomes are tallied in a Counter. sanityCheck first runs a single instance on two threads
 * so that exceptions surface. It then lets config.adjustStrideCount size the run through
 * TestResourceEstimator. internalRun builds strideSize * strideCount state and result pairs,
 * starts two worker threads, and sets control.stopping after config.time milliseconds. The workers
 * walk the arrays stride by stride and meet at WorkerSync checkpoints; each then records and
 * resets its own half of the results before starting the next round with the WorkerSync one of
 * them published.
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

public final class AtomicLongPairwiseTests_DecAndGet_WCAS_evbelix extends Runner<JJ_Result> {
    /**
     * Holds the current round's rendezvous object. It is volatile because whichever worker wins
     * tryStartUpdate replaces it, and the other worker reads the replacement at the top of its
     * next round.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_DecAndGet_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the given S and JJ_Result. The API check hands both actor threads the
     * same pair, so the two calls race on one state.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s; 
        JJ_Result r; 
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, JJ_Result r) {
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
            // Drops the references so the finished thread object no longer keeps the test state
            // reachable.
            t = null; s = null; r = null;
        }
    }
    /**
     * Counterpart of the actor1 API thread that calls actor2 on the same shared pair.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s; 
        JJ_Result r; 
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, JJ_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * Each thread is joined and its stored throwable rethrown before the next thread is examined,
     * so a failure in actor1 is reported even if actor2 failed too. The single result is recorded
     * once, and only after both threads finish without error.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS();
        VoidThread a0 =  new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 =  new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every index of the arrays and returns the change in
     * AllocProfileSupport.getAllocatedBytes measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
       org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
       JJ_Result[] rs;
       int size;
       public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
           super("EvbelixThread_ResourceCheck_actor1");
           this.ss = ss; this.rs = rs; this.size = size;
       }

       @Override
       public long internalRun() {
           long a1 = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor1(ss, rs, size);
           long a2 = AllocProfileSupport.getAllocatedBytes();
           return a2 - a1;
       }

       /**
        * Uses one DecAndGet_WCAS instance for all indices. The loop reads indices 0 to size-1, so
        * both arrays must hold at least size elements.
        */
       private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
           org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS();
           for (int c = 0; c < size; c++) {
               t.actor1(ls[c], lr[c]);
           }
       }

       @Override
       public void purge() {
           ss = null; rs = null;
       }
    }
    /**
     * Same measurement as the actor1 thread, but calls actor2 on the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
       org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
       JJ_Result[] rs;
       int size;
       public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
           super("EvbelixThread_ResourceCheck_actor2");
           this.ss = ss; this.rs = rs; this.size = size;
       }

       @Override
       public long internalRun() {
           long a1 = AllocProfileSupport.getAllocatedBytes();
           evbelix_check_actor2(ss, rs, size);
           long a2 = AllocProfileSupport.getAllocatedBytes();
           return a2 - a1;
       }

       private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
           org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS();
           for (int c = 0; c < size; c++) {
               t.actor2(ls[c], lr[c]);
           }
       }

       @Override
       public void purge() {
           ss = null; rs = null;
       }
    }
    /**
     * Sample workload given to config.adjustStrideCount. For a given size it builds fresh state,
     * runs both actors over it on two threads, records every result into the sanity counter, and
     * adds its measurements into cnts.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * cnts[0] gets each worker's measured allocation plus the whole-method allocation delta
         * from alloc1 to alloc2. cnts[1] gets the nanoseconds from time1 to time2. Both are added
         * to rather than overwritten, so repeated calls accumulate.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            // Measures both time and allocation pressure.
         long time1 = System.nanoTime();
         long alloc1 = AllocProfileSupport.getAllocatedBytes();

         org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[size];
         JJ_Result[] lr = new JJ_Result[size];
         org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS();
         // A new S and JJ_Result per index means no element carries state from an earlier run.
         for (int c = 0; c < size; c++) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
            JJ_Result r = new JJ_Result();
            lr[c] = r;
            ls[c] = s;
         }
         LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
         LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
         a0.start();
         a1.start();
         // If a join is interrupted, that thread's result is not added and it is not purged, but
         // the method still goes on to the other thread and to recording.
         try {
            a0.join();
            cnts[0] += a0.result();
            a0.purge();
         } catch (InterruptedException e) {
         // ignore
         }
         try {
            a1.join();
            cnts[0] += a1.result();
            a1.purge();
         } catch (InterruptedException e) {
         // ignore
         }
         // Recording happens only after both joins, so each result has been written by both
         // actors.
         for (int c = 0; c < size; c++) {
            counter.record(lr[c], 1);
         }
         long time2 = System.nanoTime();
         long alloc2 = AllocProfileSupport.getAllocatedBytes();
         cnts[0] += (alloc2 - alloc1);
         cnts[1] += (time2 - time1);
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
    // The counter passed in here receives the results of every estimator run that
    // adjustStrideCount triggers.
    config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
    // Both worker threads share one DecAndGet_WCAS instance. All pairs are allocated up front; for
    // example, strideSize 100 and strideCount 5 give 500 pairs.
    org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS();
        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first round's sync is created for 2 workers and is not stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Resetting control.stopping before the threads start means any WorkerSync built mid-run
        // copies false until the timed sleep ends.
        control.stopping = false;
        // A failed bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Ignore
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep, so stopping is set at once. The workers still
        // finish the first, non-stopping round and a following stopping round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // Ignore
            }
        }
        // Workers do not read this directly. It takes effect only when the next WorkerSync is
        // built from it, so a running round always completes all its strides.
        control.stopping = true;

        // The returned threads may still be running their final round.
        return threads;
    }

    /**
     * Records each result in this worker's half, from a*len/2 up to (a+1)*len/2, without resetting
     * it. With len 7, worker 0 takes indices 0 to 2 and worker 1 takes 3 to 6, so the halves never
     * overlap and together cover every index.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS test, int len, int a) {
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
         cnt.record(r, 1);
        }
    }

    /**
     * Uses the same half split as the final consume, but also readies each pair for another round.
     * The S is swapped for a new instance, and r1 and r2 are zeroed after recording, so the next
     * round starts clean. Zeroing before record would lose this round's values.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS test, int len, int a) {
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s2 = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
            ls[c] = s2;
               
         cnt.record(r, 1);
         r.r1 = 0; r.r2 = 0;
        }
    }

    /**
     * Worker for actor1. It is pinned to localAffinityMap[0] when local affinity is on, and it
     * returns the Counter built from its half of the arrays.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
       org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
       JJ_Result[] rs;
       org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS test;

       public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS test) {
           super("EvbelixThread_actor1");
           this.ss = ss; this.rs = rs; this.test = test;
       }

       @Override
       public Counter<JJ_Result> internalRun() {
           return evbelix_iteration_actor1();
       }

       private Counter<JJ_Result> evbelix_iteration_actor1() {
           int len = config.strideSize * config.strideCount;
           int stride = config.strideSize;
           Counter<JJ_Result> counter = new Counter<>();

           if (config.localAffinity) {
               AffinitySupport.bind(config.localAffinityMap[0]);
           }

           while (true) {
               // The volatile field is read once per round, so every checkpoint and the stopping
               // check in this round use the same sync even if the other worker publishes a
               // replacement meanwhile.
               WorkerSync sync = workerSync;

               int check = 0;
               // check rises by 2 per stride, the worker count given to WorkerSync; with stride
               // 100 and len 500 the targets are 2, 4, 6, 8 and 10. Each actor touches every
               // index, not just its own half.
               for (int start = 0; start < len; start += stride) {
                  evbelix_stride_actor1(start, start + stride);
                  check += 2;
                  sync.awaitCheckpoint(check);
               }

               // stopping reflects control.stopping as it was when this sync was made, so the
               // round that sees it true is the last, and its results are recorded without
               // reinitialising.
               if (sync.stopping) {
                  evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                  break;
               }

               evbelix_consume_reinit(counter, ss, rs, test, len, 0);

               // Only the worker that wins tryStartUpdate publishes the next sync, copying the
               // current control.stopping. Both workers call postUpdate afterwards.
               if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
               }
               sync.postUpdate();
           }
           return counter;
       }

       /**
        * Applies actor1 to the pairs from start inclusive to end exclusive, first copying the
        * fields into locals.
        */
       private void evbelix_stride_actor1(int start, int end) {
         org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS lt = test;
         org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = ss;
         JJ_Result[] lr = rs;

         for (int c = start; c < end; c++) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];   
            JJ_Result r = lr[c];
            int trap_r = r.evbelix_trap;
            lt.actor1(s, r);
         }
       }

       @Override
       public void purge() {
           ss = null; rs = null; test = null;
       }

    }
    /**
     * Worker for actor2. It mirrors the actor1 worker but uses localAffinityMap[1] and the upper
     * half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
       org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
       JJ_Result[] rs;
       org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS test;

       public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS test) {
           super("EvbelixThread_actor2");
           this.ss = ss; this.rs = rs; this.test = test;
       }

       @Override
       public Counter<JJ_Result> internalRun() {
           return evbelix_iteration_actor2();
       }

       private Counter<JJ_Result> evbelix_iteration_actor2() {
           int len = config.strideSize * config.strideCount;
           int stride = config.strideSize;
           Counter<JJ_Result> counter = new Counter<>();

           if (config.localAffinity) {
               AffinitySupport.bind(config.localAffinityMap[1]);
           }

           while (true) {
               WorkerSync sync = workerSync;

               int check = 0;
               for (int start = 0; start < len; start += stride) {
                  evbelix_stride_actor2(start, start + stride);
                  check += 2;
                  // Uses the same checkpoint targets as actor1, so the two workers meet after each
                  // stride of the same round.
                  sync.awaitCheckpoint(check);
               }

               if (sync.stopping) {
                  // Half index 1 covers len/2 up to len, so this worker never records or resets
                  // the pairs that actor1's worker handles.
                  evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                  break;
               }

               evbelix_consume_reinit(counter, ss, rs, test, len, 1);

               if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
               }
               sync.postUpdate();
           }
           return counter;
       }

       /**
        * Applies actor2 to the pairs from start inclusive to end exclusive, on the same indices
        * actor1 visits in this stride.
        */
       private void evbelix_stride_actor2(int start, int end) {
         org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.DecAndGet_WCAS lt = test;
         org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = ss;
         JJ_Result[] lr = rs;

         for (int c = start; c < end; c++) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];   
            JJ_Result r = lr[c];
            int trap_r = r.evbelix_trap;
            lt.actor2(s, r);
         }
       }

       @Override
       public void purge() {
           ss = null; rs = null; test = null;
       }

    }
}
