/*
 * Runs the four actor methods of S1__S1_L1_S2__S2__S2_Test concurrently over many instances and
 * tallies the III_Result that each instance's arbiter produces. sanityCheck first runs a single
 * instance on four fresh threads so that exceptions surface. It then hands a resource estimator to
 * the config so the config can time trial runs. internalRun allocates strideSize × strideCount
 * instances, starts four long-lived threads that share those arrays, sleeps for the configured
 * time and raises the stop flag. Each thread walks the whole array stride by stride and meets the
 * others at WorkerSync checkpoints. It then scores and resets its own quarter of the results
 * before the next round, and after the first round whose WorkerSync reports stopping it scores
 * once more without resetting and exits.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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
 * Holds both sanity checks and the timed run. The timed actor threads are inner classes because
 * they read config, control and workerSync of this runner.
 */
public final class S1__S1_L1_S2__S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * The shared round barrier. Each worker reads it once per round into a local, and it is
     * replaced at the end of a round by whichever worker's tryStartUpdate returns true. It is
     * volatile so a replacement written by one thread is visible to the others.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the instance shared by all four API-check threads.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        S1__S1_L1_S2__S2__S2_Test t;
        S1__S1_L1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1_S2__S2__S2_Test t, S1__S1_L1_S2__S2__S2_Test s, III_Result r) {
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
     * Only this wrapper uses r, because actor2 is the one actor that receives the result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        S1__S1_L1_S2__S2__S2_Test t;
        S1__S1_L1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1_S2__S2__S2_Test t, S1__S1_L1_S2__S2__S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        S1__S1_L1_S2__S2__S2_Test t;
        S1__S1_L1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1_S2__S2__S2_Test t, S1__S1_L1_S2__S2__S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        S1__S1_L1_S2__S2__S2_Test t;
        S1__S1_L1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1_S2__S2__S2_Test t, S1__S1_L1_S2__S2__S2_Test s, III_Result r) {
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
     * All four threads share one instance and one result, so this is a single concurrent execution
     * of the actors followed by one arbiter call. Threads are joined in actor order and the first
     * throwable found is rethrown. A failure in jt1 therefore leaves jt2 to jt4 unjoined and
     * unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_L1_S2__S2__S2_Test s = new S1__S1_L1_S2__S2__S2_Test();

        III_Result r_res = new III_Result();
        VoidThread jt1 = new EvbelixThread_APICheck_actor1(null, s, r_res);
        VoidThread jt2 = new EvbelixThread_APICheck_actor2(null, s, r_res);
        VoidThread jt3 = new EvbelixThread_APICheck_actor3(null, s, r_res);
        VoidThread jt4 = new EvbelixThread_APICheck_actor4(null, s, r_res);
        jt1.start();
        jt2.start();
        jt3.start();
        jt4.start();
        jt1.join();
        if (jt1.throwable() != null) {
            throw jt1.throwable();
        }
        jt1.purge();
        jt2.join();
        if (jt2.throwable() != null) {
            throw jt2.throwable();
        }
        jt2.purge();
        jt3.join();
        if (jt3.throwable() != null) {
            throw jt3.throwable();
        }
        jt3.purge();
        jt4.join();
        if (jt4.throwable() != null) {
            throw jt4.throwable();
        }
        jt4.purge();

        // arbiter runs only after all four joins have returned, so it sees every actor's effects
        // on s and r_res.
        s.arbiter(r_res);

        // The API check contributes exactly one recorded result.
        counter.record(r_res, 1);
    }

    /**
     * Unlike the timed run, each resource-check thread calls its actor on every instance in one
     * pass, with no barrier between strides.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The value returned is the change in the allocation counter across the actor loop,
            // not an absolute figure.
            long u = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - u;
        }

        private void evbelix_check_actor1(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long u = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - u;
        }

        /**
         * Pairs instance c with result c, the same pairing that runWith later hands to arbiter.
         */
        private void evbelix_check_actor2(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long u = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - u;
        }

        private void evbelix_check_actor3(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long u = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - u;
        }

        private void evbelix_check_actor4(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Lets the config probe cost. runWith builds size fresh instance/result pairs, runs the four
     * actors across them concurrently and scores them into the shared counter. It then adds
     * allocated bytes to r[0] and elapsed nanoseconds to r[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] r) {
            // Time and allocation readings start before the arrays are built, so r[1] covers
            // allocation, the actor threads, arbiter and recording.
            final long startTime = System.nanoTime();
            final long startAlloc = AllocProfileSupport.getAllocatedBytes();

            S1__S1_L1_S2__S2__S2_Test[] ss = new S1__S1_L1_S2__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];

            for (int c = 0; c < size; c++) {
                S1__S1_L1_S2__S2__S2_Test s = new S1__S1_L1_S2__S2__S2_Test();

                III_Result r_res = new III_Result();
                rs[c] = r_res;
                ss[c] = s;
            }

            LongThread jt1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread jt2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread jt3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread jt4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            jt1.start();
            jt2.start();
            jt3.start();
            jt4.start();
            try {
                jt1.join();
                // r[0] receives each worker's returned byte count here, and later the whole-run
                // delta measured on this thread.
                r[0] += jt1.result();
                jt1.purge();
            } catch (InterruptedException e) {}
            try {
                jt2.join();
                r[0] += jt2.result();
                jt2.purge();
            } catch (InterruptedException e) {}
            try {
                jt3.join();
                r[0] += jt3.result();
                jt3.purge();
            } catch (InterruptedException e) {}
            try {
                jt4.join();
                r[0] += jt4.result();
                jt4.purge();
            } catch (InterruptedException e) {}

            // Scoring starts only after all four join blocks, so each actor has finished its loop
            // over every instance.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            final long endTime = System.nanoTime();
            final long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Both slots are added to with += rather than assigned, so the caller's array
            // accumulates across repeated runWith calls.
            r[0] += endAlloc - startAlloc;
            r[1] += endTime - startTime;
        }
    };

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // Passes an estimator bound to the same counter, so any trial runs the config performs
        // also record their results there.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {

        // totalSize is an exact multiple of strideSize, which lets each worker's stride loop end
        // with head equal to size. For example, strideSize 2 and strideCount 3 give 6 instances,
        // walked as [0,2), [2,4) and [4,6).
        int size = config.strideSize * config.strideCount;
        S1__S1_L1_S2__S2__S2_Test[] ss = new S1__S1_L1_S2__S2__S2_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1_L1_S2__S2__S2_Test();
            rs[c] =  new III_Result();
        }

        // The first barrier is built with false and four parties. Each worker therefore finishes
        // at least one resetting round before it can see a stop, even when config.time is zero.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Binding for the launching thread is best effort: any exception is ignored, and each
        // worker still binds itself.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<III_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : list) {
            t.start();
        }

        // With a time of zero or less there is no sleep, and the stop flag is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read control.stopping directly. The flag reaches them only when a
        // round-end WorkerSync is built from it, so they keep running rounds until such a barrier
        // is in place.
        control.stopping = true;

        // The threads are returned while still running, and nothing here joins them.
        return list;
    }

    /**
     * Scores this thread's slice without resetting it, for the last round. Slices are
     * [offset*size/4, (offset+1)*size/4), so size 10 gives offsets 0 to 3 the ranges [0,2), [2,5),
     * [5,7) and [7,10). These are contiguous, non-overlapping and cover every index even when size
     * is not divisible by 4.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> cnt, S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs,
                                                 S1__S1_L1_S2__S2__S2_Test state, int size, int offset) {

        int start = offset * size / 4;
        int stop = (offset + 1) * size / 4;
        for (int c = start; c < stop; c++) {
            III_Result r = rs[c];
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same slice as evbelix_ni_consume_final, but after recording it zeroes x1, x2 and r1
     * to r3. The same objects then start the next round from a clean state without being
     * reallocated.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> cnt, S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs,
                                               S1__S1_L1_S2__S2__S2_Test state, int size, int offset) {
        int start = offset * size / 4;
        int stop = (offset + 1) * size / 4;
        for (int c = start; c < stop; c++) {
            III_Result r = rs[c];
            ss[c].arbiter(r);
            cnt.record(r, 1);

            ss[c].x1 = 0;

            ss[c].x2 = 0;

            r.r1 = 0;

            r.r2 = 0;

            r.r3 = 0;

        }
    }

    /**
     * Long-running worker for actor1, using localAffinityMap[0] and result slice offset 0. The
     * actor2, actor3 and actor4 workers follow the same loop with indices 1, 2 and 3.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1_S2__S2__S2_Test s;

        public EvbelixThread_actor1(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // Each round reads the volatile field once. The checkpoints, stopping test,
                // tryStartUpdate and postUpdate of that round all use the same WorkerSync, even if
                // another worker replaces workerSync mid-round.
                final WorkerSync s = workerSync;
                int size = totalSize;
                int head = 0;
                int checkpoint = 0;
                while (head < size) {
                    int nextHead = head + stride;
                    evbelix_stride_actor1(head, nextHead);
                    head = nextHead;
                    // each of the 4 actors advances the checkpoint once per stride
                    checkpoint += 4;
                    // The values 4, 8, 12 and so on depend only on how many strides this worker
                    // has finished, so all four workers wait on the same values in the same order.
                    // With 3 strides the last wait is on 12.
                    s.awaitCheckpoint(checkpoint);
                }

                // On a stopping round the slice is scored but not reset, and the loop exits
                // returning this worker's counter.
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 0);
                    break;
                }

                // Each worker scores and resets only its own quarter, so together the four slices
                // cover the array once per round.
                evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 0);

                // When tryStartUpdate returns true, this worker publishes the next round's barrier
                // carrying the current stop request. postUpdate is called by every worker either
                // way.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return cnt;
        }

        /**
         * Calls actor1 on instances head through nextHead-1. The ranges of successive calls never
         * overlap.
         */
        private void evbelix_stride_actor1(int head, int nextHead) {
            S1__S1_L1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = head; c < nextHead; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Drops the arrays so a finished worker kept in the returned list no longer holds them
         * reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor2, the only worker that hands each instance its paired result object.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1_S2__S2__S2_Test s;

        public EvbelixThread_actor2(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                // Uses affinity slot 1 to match this worker's actor index.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                final WorkerSync s = workerSync;
                int size = totalSize;
                int head = 0;
                int checkpoint = 0;
                while (head < size) {
                    int nextHead = head + stride;
                    evbelix_stride_actor2(head, nextHead);
                    head = nextHead;
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    // Offset 1 selects the second quarter of the arrays, both for final scoring
                    // and for per-round resets.
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 1);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 1);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return cnt;
        }

        private void evbelix_stride_actor2(int head, int nextHead) {
            S1__S1_L1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            // Instance c is always paired with rs[c], the same result that is later passed to
            // arbiter and recorded.
            for (int c = head; c < nextHead; c++) {
                S1__S1_L1_S2__S2__S2_Test e = ss[c];
                III_Result r = rs[c];
                int t = r.evbelix_trap;

                e.actor2(r);

            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor3, using affinity slot 2 and result slice offset 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1_S2__S2__S2_Test s;

        public EvbelixThread_actor3(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for (;;) {
                final WorkerSync s = workerSync;
                int size = totalSize;
                int head = 0;
                int checkpoint = 0;
                while (head < size) {
                    int nextHead = head + stride;
                    evbelix_stride_actor3(head, nextHead);
                    head = nextHead;
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    // Scores the third quarter one last time, leaving its fields unreset since no
                    // further round follows.
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 2);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return cnt;
        }

        private void evbelix_stride_actor3(int head, int nextHead) {
            S1__S1_L1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = head; c < nextHead; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor4, using affinity slot 3 and the final slice offset 3. With integer division
     * that slice always ends exactly at totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1_S2__S2__S2_Test s;

        public EvbelixThread_actor4(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            for (;;) {
                final WorkerSync s = workerSync;
                int size = totalSize;
                int head = 0;
                int checkpoint = 0;
                while (head < size) {
                    int nextHead = head + stride;
                    evbelix_stride_actor4(head, nextHead);
                    head = nextHead;
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 3);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 3);

                // Any of the four workers may be the one that publishes the next barrier, because
                // each calls tryStartUpdate with the same round object.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return cnt;
        }

        private void evbelix_stride_actor4(int head, int nextHead) {
            S1__S1_L1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = head; c < nextHead; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
