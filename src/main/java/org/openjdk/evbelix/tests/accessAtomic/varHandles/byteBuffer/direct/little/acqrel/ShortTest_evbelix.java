/*
 * Runs a two-thread stress harness over ShortTest instances, calling actor1 and actor2 on the same
 * instance from separate threads and tallying the S_Result objects passed to actor2 in Counters.
 * The sanity phase first runs each actor once on a single instance. It then hands
 * TestResourceEstimator to the config so it can measure time and allocation and adjust the stride
 * count. The main run allocates strideSize*strideCount instances and starts two CounterThreads
 * that sweep them stride by stride until config.time milliseconds have passed. The threads share a
 * volatile WorkerSync that one of them replaces after each full round, and each thread records and
 * resets only its own half of the results.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.little.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.S_Result;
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

public final class ShortTest_evbelix extends Runner<S_Result> {
    /**
     * Shared by both actor threads: internalRun installs the first instance, and after each round
     * the thread that wins tryStartUpdate swaps in a new one carrying the current control.stopping
     * value. Each thread copies it into a local once per round, so a whole round uses one
     * instance.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<S_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }


    /**
     * Runs actor1 once for the API check; t and r are held only so purge can drop them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ShortTest t;
        ShortTest s;
        S_Result r;

        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, S_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but passes the shared result into actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ShortTest t;
        ShortTest s;
        S_Result r;

        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, S_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both threads share one ShortTest and one S_Result. t1 is joined and checked before t2, so a
     * failure in actor1 is rethrown even when actor2 also failed. The single outcome is recorded
     * with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<S_Result> counter) throws Throwable {
        ShortTest t = new ShortTest();
        S_Result r = new S_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        t1.start();
        t2.start();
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
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over every instance and returns the bytes this thread allocated during the loop,
     * as AllocProfileSupport reports them.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ShortTest[] ss;
        S_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor1(ShortTest[] ss, S_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs actor2 with the matching result over every instance and returns the bytes this thread
     * allocated during the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ShortTest[] ss;
        S_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor2(ShortTest[] ss, S_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<S_Result> counter;

        public TestResourceEstimator(Counter<S_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to cnt[0] (bytes) and cnt[1] (nanoseconds) without resetting them, so repeated
         * calls accumulate. The byte total includes each worker's own delta plus the caller's
         * delta across the whole method. For example, if t1 reports 100, t2 reports 200 and the
         * caller sees 1000, cnt[0] grows by 1300.
         */
        @Override
        public void runWith(int size, long[] cnt) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            ShortTest[] ss = new ShortTest[size];
            S_Result[] rs = new S_Result[size];
            for (int c = 0; c < size; c++) {
                ShortTest sn = new ShortTest();
                rs[c] = new S_Result();
                ss[c] = sn;
            }


            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            // If a join is interrupted, that thread's bytes are not added and it is not purged,
            // but the method carries on.
            try {
                t1.join();
                cnt[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t2.join();
                cnt[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // pass
            }

            // Results are recorded only after both threads have been joined, so each S_Result
            // holds its final value.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            cnt[0] += endAlloc - startAlloc;
            cnt[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<S_Result> counter) throws Throwable {
        ResourceEstimator resourceChecker = new TestResourceEstimator(counter);
        // The estimator runs inside adjustStrideCount, so its counter receives results from every
        // trial size it uses.
        config.adjustStrideCount(resourceChecker);
    }

    @Override
    public ArrayList<CounterThread<S_Result>> internalRun() {
        // Total instance count; for example, strideSize 100 and strideCount 50 give 5000 instances
        // swept in 50 strides.
        int totalSteps = config.strideSize * config.strideCount;
        ShortTest[] ss = new ShortTest[totalSteps];
        S_Result[] rs = new S_Result[totalSteps];
        for (int c = 0; c < totalSteps; c++) {
            ShortTest sn = new ShortTest();
            S_Result r = new S_Result();
            ss[c] = sn;
            rs[c] = r;
        }
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        control.stopping = false; // kick the loop

        // A failed bind is ignored, and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
            }
        }

        // Thread order matters: the first thread is actor1 and owns the lower half of the results,
        // and the second is actor2 and owns the upper half.
        ArrayList<CounterThread<S_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<S_Result> t : threads) {
            t.start();
        }

        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Threads see this only through the next WorkerSync built at a round boundary. They finish
        // the round in progress, and the threads are returned without being joined.
        control.stopping = true;

        return threads;
    }

    /**
     * Records thread id's half of the last round's results without resetting them; it runs after
     * the loop has stopped, so no further rounds touch those entries.
     */
    public static void evbelix_ni_consume_final(Counter<S_Result> counter, ShortTest[] ss, S_Result[] rs, ShortTest sn, int totalSteps, int id) {
        // With two threads, id 0 covers [0, totalSteps/2) and id 1 covers [totalSteps/2,
        // totalSteps). For totalSteps 5 that is indices 0–1 and 2–4, so an odd extra element goes
        // to id 1 and no index is skipped or shared.
        int start = id * totalSteps / 2;
        int end = (id + 1) * totalSteps / 2;
        for (int step = start; step < end; step++) {
            S_Result r_r = rs[step];
            ShortTest cr = ss[step];

            counter.record(r_r, 1L);
        }
    }

    /**
     * Between rounds, each thread tallies its half, replaces each instance with a fresh ShortTest
     * and clears r1, so the next round starts from new state.
     */
    public static void evbelix_consume_reinit(Counter<S_Result> counter, ShortTest[] ss, S_Result[] rs, ShortTest sn, int totalSteps, int id) {
        int start = id * totalSteps / 2;
        int end = (id + 1) * totalSteps / 2;
        for (int step = start; step < end; step++) {
            S_Result r_r = rs[step];
            ShortTest cr = ss[step];
            ss[step] = new ShortTest();

            // Recording must come before r1 is cleared, or the tally would see the reset value.
            counter.record(r_r, 1L);
            r_r.r1 = 0;

        }
    }

    /**
     * Main-run worker for actor1. As an inner class it reads the enclosing runner's config,
     * control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<S_Result> {
        ShortTest[] ss;
        S_Result[] rs;
        ShortTest test;

        public EvbelixThread_actor1(ShortTest[] ss, S_Result[] rs, ShortTest sn) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = sn;
        }

        @Override
        public Counter<S_Result> internalRun() {
            return evbelix_iteration_actor1();
        }


        private Counter<S_Result> evbelix_iteration_actor1() {
            WorkerSync sync;
            int totalSteps = config.strideSize * config.strideCount;
            int stepSize = config.strideSize;
            Counter<S_Result> counter = new Counter<S_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                sync = workerSync;
                int checkpoint = 0;
                // After each stride, checkpoint grows by 2, the worker count given to WorkerSync.
                // With strideCount 3, a round passes checkpoints 2, 4 and 6, so both threads'
                // stride loops must take the same steps.
                for (int c = 0; c < totalSteps; c += stepSize) {
                    evbelix_stride_actor1(c, c + stepSize);
                    checkpoint += 2;
                sync.awaitCheckpoint(checkpoint);
                }

                // Checked only after a full round, so the last round's results are not reset. They
                // are recorded by evbelix_ni_consume_final instead.
                if (sync.stopping) {
                    break;
                }
                // Id 0 is the lower half; actor2's thread passes id 1, so the two threads never
                // reset the same entries.
                evbelix_consume_reinit(counter, ss, rs, null, totalSteps, 0);
                // Only the winning thread builds the next WorkerSync, while both call postUpdate
                // on the old one after the possible swap.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, totalSteps, 0);
            return counter;
        }

        /**
         * Copies the fields into locals, then runs actor1 on indices start to end-1; actor1
         * receives no result object.
         */
        private void evbelix_stride_actor1(int start, int end) {
            ShortTest[] ss = this.ss;
            S_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Drops the array references after the run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Mirror of the actor1 worker: it binds to affinity slot 1, owns result half 1 and passes each
     * S_Result to actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<S_Result> {
        ShortTest[] ss;
        S_Result[] rs;
        ShortTest test;

        public EvbelixThread_actor2(ShortTest[] ss, S_Result[] rs, ShortTest sn) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = sn;
        }

        @Override
        public Counter<S_Result> internalRun() {
            return evbelix_iteration_actor2();
        }


        private Counter<S_Result> evbelix_iteration_actor2() {
            WorkerSync sync;
            int totalSteps = config.strideSize * config.strideCount;
            int stepSize = config.strideSize;
            Counter<S_Result> counter = new Counter<S_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSteps; c += stepSize) {
                    evbelix_stride_actor2(c, c + stepSize);
                    checkpoint += 2;
                sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSteps, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, totalSteps, 1);
            return counter;
        }

        /**
         * Pairs ss[c] with rs[c], so each instance writes into the result at its own index.
         */
        private void evbelix_stride_actor2(int start, int end) {
            ShortTest[] ss = this.ss;
            S_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ShortTest cr = ss[c];
                S_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                cr.actor2(r);
            }
        }

        /**
         * Drops the array references after the run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
