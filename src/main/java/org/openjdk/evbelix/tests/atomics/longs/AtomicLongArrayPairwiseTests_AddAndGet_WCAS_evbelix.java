/*
 * Runs a two-actor concurrency test that calls actor1 and actor2 of
 * AtomicLongArrayPairwiseTests.AddAndGet_WCAS on shared S states and counts how often each
 * JJ_Result outcome occurs. sanityCheck first runs both actors once on a single state, then hands
 * config a resource estimator that measures allocation and time for trial sizes. internalRun fills
 * arrays of strideSize*strideCount states and results and starts two worker threads. The workers
 * walk the whole arrays stride by stride, meeting at WorkerSync checkpoints. After each pass each
 * worker records and resets its own half of the results, and one of them publishes a fresh
 * WorkerSync that carries the current stop flag.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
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

public final class AtomicLongArrayPairwiseTests_AddAndGet_WCAS_evbelix extends Runner<JJ_Result> {

    /**
     * Rendezvous object the workers share for one pass; it is volatile so a replacement written by
     * one worker is seen by the other when it rereads the field at the start of its next pass.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_AddAndGet_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the single state and result it is given; purge drops those
     * references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.AddAndGet_WCAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.AddAndGet_WCAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
        AtomicLongArrayPairwiseTests.AddAndGet_WCAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.AddAndGet_WCAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Both actors run concurrently on one fresh state and one shared result. Joining actor1 and
     * then actor2 and rethrowing the first captured throwable makes a failing actor abort the
     * sanity check before anything is recorded. The single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
JJ_Result r = new JJ_Result();
AtomicLongArrayPairwiseTests.AddAndGet_WCAS t = new AtomicLongArrayPairwiseTests.AddAndGet_WCAS();

        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);
        actor1Thread.start();
        actor2Thread.start();

        actor1Thread.join();
        if (actor1Thread.throwable() != null) throw actor1Thread.throwable();
        // Purging only after the throwable check means a failing thread is never purged.
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) throw actor2Thread.throwable();
        actor2Thread.purge();

        counter.record(r, 1L);
    }

    /**
     * The thread's result is the number of bytes allocated while actor1 runs over every state,
     * taken as the difference between two AllocProfileSupport readings around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
// Each resource thread builds its own test instance, whereas the workers in internalRun share one.
AtomicLongArrayPairwiseTests.AddAndGet_WCAS t = new AtomicLongArrayPairwiseTests.AddAndGet_WCAS();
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
AtomicLongArrayPairwiseTests.AddAndGet_WCAS t = new AtomicLongArrayPairwiseTests.AddAndGet_WCAS();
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
     * Estimator whose runs also feed real outcomes into the counter passed to sanityCheck.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * For a trial size it builds that many states and results and runs both actors over them
         * in parallel. It then records every result and adds the elapsed nanoseconds to cnts[1].
         * cnts[0] receives the bytes each thread reports plus the allocation delta measured around
         * the whole method.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.AddAndGet_WCAS t = new AtomicLongArrayPairwiseTests.AddAndGet_WCAS();

            for (int c = 0; c < size; c++) {
AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            actor1Thread.start();
            actor2Thread.start();

            // If the join is interrupted, that thread's bytes are not added and purge is skipped,
            // but the check carries on.
            try {
                actor1Thread.join();
                cnts[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) {
                // Continue
            }
            try {
                actor2Thread.join();
                cnts[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) {
                // Continue
            }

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
        // Outcomes recorded during any runWith call go into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
AtomicLongArrayPairwiseTests.AddAndGet_WCAS test = new AtomicLongArrayPairwiseTests.AddAndGet_WCAS();
        // For example, strideSize 100 and strideCount 10 give 1000 states, and each worker then
        // reaches 10 checkpoints per pass.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
for (int c = 0; c < len; c++) {
    ls[c] = new AtomicLongArrayPairwiseTests.S();
    lr[c] = new JJ_Result();
}
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so any WorkerSync they create early carries no stop
        // request.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A binding failure is ignored and the test runs unbound.
                AffinitySupport.tryBind();
            } catch (Exception ignore) {
                // Something is wrong with affinity, ignore it
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With a time of zero or less there is no sleep, and stopping is set as soon as the
        // workers are started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing to do
            }
        }
        // Workers never read control.stopping directly. It reaches them only through the next
        // WorkerSync built after tryStartUpdate, so each worker finishes the pass in progress and
        // ends on the first pass whose sync has stopping set.
        control.stopping = true;
        return threads;
    }

    /*
     * ============================== RECORD LOOPS ==============================
     */

     public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt,
                                                                  AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr,
                                                                  AtomicLongArrayPairwiseTests.AddAndGet_WCAS test, int len, int actorIndex) {
        // Splits the arrays in two by integer division: with len 7, actor 0 gets indexes 0 to 2
        // and actor 1 gets 3 to 6, so the halves never overlap and together cover every index.
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
cnt.record(r, 1);
        }
    }

     /**
      * Records each result in this actor's half, then prepares that half for the next pass.
      */
     public static void evbelix_consume_reinit(Counter<JJ_Result> cnt,
                                                                AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr,
                                                                AtomicLongArrayPairwiseTests.AddAndGet_WCAS test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            // A fresh S makes the next pass start from a new state, and zeroing r1 and r2 clears
            // the previous outcome before the result objects are reused.
            ls[c] = new AtomicLongArrayPairwiseTests.S();
cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

     /**
      * Worker for actor1; it reads workerSync, control and config from the enclosing runner, which
      * is why it is an inner class.
      */
     public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.AddAndGet_WCAS test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.AddAndGet_WCAS test) {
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
            // Recomputed exactly as in internalRun, so the stride loop covers the whole arrays.
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so the checkpoints, the stop test and the update in one pass
                // all use the same sync even after the other worker replaces the field.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);

                    // This looks less intuitive than it is. check variable is only sinking the
                    // checkpoint progress and preventing the sync code skip-optimizing. check value
                    // is not actually important to make any decisions.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // On the last pass the results are only recorded and nothing is reset, because no
                // further pass follows.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                }

                // Index 0 selects the first half; actor2 handles the second.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Exactly one worker is expected to create the next sync. It carries
                // control.stopping as read at that moment, and postUpdate is then called by both
                // workers before the next pass.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
AtomicLongArrayPairwiseTests.AddAndGet_WCAS lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
AtomicLongArrayPairwiseTests.S s = ls[c];
JJ_Result r = lr[c];
                // Reading r.evbelix_trap and calling requireNonNull make a null result or state
                // throw NullPointerException here, before actor1 runs.
                int trap_r = r.evbelix_trap; Objects.requireNonNull(s); int trap_s = 256;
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
      * Mirrors the actor1 worker, but calls actor2, binds to localAffinityMap[1] and consumes the
      * second half of the arrays.
      */
     public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.AddAndGet_WCAS test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.AddAndGet_WCAS test) {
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
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 1 of the affinity map belongs to this worker; the actor1 worker uses slot
                // 0.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);

                    // This looks less intuitive than it is. check variable is only sinking the
                    // checkpoint progress and preventing the sync code skip-optimizing. check value
                    // is not actually important to make any decisions.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Index 1 selects the upper half, from len/2 to len.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                }

                // Resets only the second half; the first half is reset by the actor1 worker.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
AtomicLongArrayPairwiseTests.AddAndGet_WCAS lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
AtomicLongArrayPairwiseTests.S s = ls[c];
JJ_Result r = lr[c];
                // A null result or state throws NullPointerException here, before actor2 runs.
                int trap_r = r.evbelix_trap; Objects.requireNonNull(s); int trap_s = 256;
lt.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            // Same cleanup as the actor1 worker.
            ss = null;
            rs = null;
            test = null;
        }
    }

}
