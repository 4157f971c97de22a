/*
 * Runs a two-actor concurrency test of AtomicLongPairwiseTests.GetAndSet_GetAndSet, in which
 * actor1 and actor2 act on a shared S and write into a JJ_Result. sanityCheck first runs both
 * actors once on a single state, then hands a resource estimator to the config to size strides.
 * internalRun allocates strideSize*strideCount states and results and starts two workers that walk
 * the same arrays stride by stride in step through a WorkerSync. It then sleeps for the configured
 * time and raises control.stopping. Each worker records its half of the results into its own
 * Counter, resets them between rounds, and returns the counter once a round's sync reports
 * stopping.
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

public final class AtomicLongPairwiseTests_GetAndSet_GetAndSet_evbelix extends Runner<JJ_Result> {
    /**
     * Shared by both workers and replaced once per round. It is volatile so a worker reading it at
     * the top of a round sees a sync installed by the other thread.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_GetAndSet_GetAndSet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The single-shot API run comes before stride sizing, so an exception thrown by an actor
        // surfaces from one plain run.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the S and JJ_Result it shares with the actor2 thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.GetAndSet_GetAndSet t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndSet_GetAndSet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r
            );
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.GetAndSet_GetAndSet t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndSet_GetAndSet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r
            );
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Runs one instance of each actor concurrently on one S and one JJ_Result, rethrows a failure
     * if one is found, and records the single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.GetAndSet_GetAndSet t = new AtomicLongPairwiseTests.GetAndSet_GetAndSet();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();

        // actor1 is joined and checked first, so if both threads threw, actor1's exception is the
        // one rethrown and actor2 is not joined here.
        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();

        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();

        counter.record(r, 1);
    }
    /**
     * Runs actor1 over every slot of the arrays and returns the bytes allocated between two
     * readings taken around the loop.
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // A difference of two allocation readings: 4096 and then 4608 gives 512.
            return (a2 - a1);
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // The test instance is created inside the measured window, so its own allocation is
            // counted too.
            AtomicLongPairwiseTests.GetAndSet_GetAndSet t = new AtomicLongPairwiseTests.GetAndSet_GetAndSet();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]
                );
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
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
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.GetAndSet_GetAndSet t = new AtomicLongPairwiseTests.GetAndSet_GetAndSet();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]
                );
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Trial run used by the config to size strides. Each call runs both actors over size fresh
     * slots, adds allocated bytes to cnts[0] and adds elapsed nanoseconds to cnts[1].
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
            Object test = new AtomicLongPairwiseTests.GetAndSet_GetAndSet();
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls,lr,size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls,lr,size);

            a0.start();
            a1.start();

            // An interrupt while joining skips that thread's allocation count and purge, and the
            // method moves on.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) { }

            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) { }


            // Results are recorded only after both joins, so each slot reflects both actors' calls
            // unless a join was interrupted.
            for (int c = 0; c < size; c++) {
                this.counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] also receives the whole call's allocation, including the arrays, on top of
            // the per-thread amounts added above.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    /**
     * Builds the shared arrays, starts both workers, lets them run for config.time milliseconds,
     * and returns the started threads after requesting a stop.
     */
    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.GetAndSet_GetAndSet test = new AtomicLongPairwiseTests.GetAndSet_GetAndSet();

        // Both workers index the same arrays. For example, strideSize 100 and strideCount 10 give
        // 1000 shared slots.
        int len = config.strideSize * config.strideCount;

        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The count 2 matches the two worker threads started below.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            // Any exception from tryBind is swallowed, so the run proceeds without binding.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // let's just not care here
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);

        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (org.openjdk.evbelix.infra.runners.CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // When config.time is 0 or less, the stop flag is raised at once. An interrupted sleep has
        // the same effect early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers read control.stopping only when building the next WorkerSync, so they may finish
        // one more full round after this.
        control.stopping = true;
        return threads;
    }

    /**
     * Records every result in this actor's half without resetting anything, for the last round.
     * The halves come from integer division: with len 7, actor 0 takes slots 0 to 2 and actor 1
     * takes 3 to 6. Both bounds use the same expression, so the halves neither overlap nor leave a
     * gap.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndSet_GetAndSet test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records this actor's half and resets it for the next round. Splitting by halves lets both
     * workers reset in parallel without touching the same slot.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.GetAndSet_GetAndSet test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            // The S is replaced rather than cleared, so the next round starts from a newly
            // constructed state.
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1);
            // r1 and r2 go back to 0 so the next round's values are not mixed with this round's.
            r. r1 = 0;
            r. r2 = 0;
        }
    }
    /**
     * Worker for actor1. As an inner class it reads config, control and workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndSet_GetAndSet test;
        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndSet_GetAndSet test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops in rounds until a round's sync reports stopping, then returns the counter with
         * every result this worker recorded.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Worker 0 binds to the first affinity map entry, and worker 1 to the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so the strides and the stop check use the same sync even if
                // the other worker installs a new one meanwhile.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check grows by two per stride, one for each worker, so after the third
                    // stride it is 6. Waiting at each checkpoint keeps both workers on the same
                    // stride, so actor1 and actor2 meet on each slot together.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Actor index 0 selects the lower half of the arrays.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only the thread whose tryStartUpdate returns true builds the next sync, copying
                // the current control.stopping. Once that copy is true, the following round ends
                // the loop.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                // Both threads call postUpdate on the old sync after the possible swap.
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on slots start to end minus one. With stride 100 and start 200, that covers
         * slots 200 to 299.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.GetAndSet_GetAndSet lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;

                lt.actor1(s, r
                );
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
     * Mirror of EvbelixThread_actor1 for actor2. It uses affinity map entry 1 and the upper half
     * of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.GetAndSet_GetAndSet test;
        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.GetAndSet_GetAndSet test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<JJ_Result> internalRun() {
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
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Actor index 1 takes the upper half, complementing worker 0.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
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
         * Same stride walk as evbelix_stride_actor1, calling actor2 on each slot.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.GetAndSet_GetAndSet lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;

                lt.actor2(s, r
                );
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
