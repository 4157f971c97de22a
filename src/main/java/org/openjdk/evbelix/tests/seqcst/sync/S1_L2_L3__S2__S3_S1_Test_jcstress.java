/*
 * Runs the test class under a harness in three modes. A sanity pass runs each actor once on one
 * instance and then calls the arbiter. A resource pass measures time and allocation and hands the
 * measurement to the config to size the stride count. The main run spreads strideSize ×
 * strideCount instances over three worker threads that share the instance and result arrays and a
 * volatile WorkerSync. Each worker runs its actor one stride at a time and meets the others at a
 * checkpoint after each stride. After a full pass each worker scores its third of the instances
 * with the arbiter, then either resets them for another pass or returns its counter once stopping
 * is seen.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

public final class S1_L2_L3__S2__S3_S1_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Volatile because the worker that wins tryStartUpdate replaces it after each pass and the
     * others read it again at the top of their next loop.
     */
    volatile WorkerSync workerSync;

    public S1_L2_L3__S2__S3_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> results) throws Throwable {
        // The API check runs first and rethrows any actor exception before stride sizing starts.
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2_L3__S2__S3_S1_Test t;
        S1_L2_L3__S2__S3_S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2_L3__S2__S3_S1_Test t, S1_L2_L3__S2__S3_S1_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            // Only s is used here; the sanity check passes null for t.
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2_L3__S2__S3_S1_Test t;
        S1_L2_L3__S2__S3_S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2_L3__S2__S3_S1_Test t, S1_L2_L3__S2__S3_S1_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2_L3__S2__S3_S1_Test t;
        S1_L2_L3__S2__S3_S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2_L3__S2__S3_S1_Test t, S1_L2_L3__S2__S3_S1_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }
    /**
     * Runs the three actors at once on one new instance and one result. Each thread is joined in
     * turn and its throwable rethrown, so a failing actor ends the check before the arbiter runs.
     * Because the arbiter runs only after all three joins, it reads every actor's writes, and that
     * one outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        S1_L2_L3__S2__S3_S1_Test t = new S1_L2_L3__S2__S3_S1_Test();
        IIIII_Result x = new IIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, x);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, x);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, x);

        t1.start();
        t2.start();
        t3.start();

        t1.join();
        if (t1.throwable() != null) { throw t1.throwable(); }
        // References are dropped only after the throwable has been checked.
        t1.purge();
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); }
        t3.purge();

        t.arbiter(x);
        counter.record(x, 1);
    }

    /**
     * Runs actor1 over all size instances and returns the change in
     * AllocProfileSupport.getAllocatedBytes() around the loop. For example, 1000 before and 1480
     * after gives 480.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2_L3__S2__S3_S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2_L3__S2__S3_S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            // The bytes are sampled inside internalRun so thread start-up falls outside the
            // measured span.
            final long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            final long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor1(S1_L2_L3__S2__S3_S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_L2_L3__S2__S3_S1_Test s = ss[i];
                IIIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2_L3__S2__S3_S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2_L3__S2__S3_S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            final long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            final long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        /**
         * Loops over the same instances as the other two check threads, so the three actors race
         * on each instance.
         */
        private void evbelix_check_actor2(S1_L2_L3__S2__S3_S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_L2_L3__S2__S3_S1_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2_L3__S2__S3_S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2_L3__S2__S3_S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            final long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            final long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor3(S1_L2_L3__S2__S3_S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_L2_L3__S2__S3_S1_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Given to config.adjustStrideCount as the measuring callback. runWith builds size instances
     * and runs all three actors over them, then scores every one. It adds allocated bytes to
     * results[0] and elapsed nanoseconds to results[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            final long startTime = System.nanoTime();
            final long startBytes = AllocProfileSupport.getAllocatedBytes();

            S1_L2_L3__S2__S3_S1_Test[] ss = new S1_L2_L3__S2__S3_S1_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];

            for (int c = 0; c < size; c++) {
                S1_L2_L3__S2__S3_S1_Test t = new S1_L2_L3__S2__S3_S1_Test();
                IIIII_Result x = new IIIII_Result();
                rs[c] = x;
                ss[c] = t;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            // If a join is interrupted, the exception is swallowed, and that thread's bytes are
            // not added and its references not purged.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
                /* Nothing */
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
                /* Nothing */
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ex) {
                /* Nothing */
            }

            // The arbiter runs only after all three joins, so it reads each instance after every
            // actor has finished with it.
            for (int i = 0; i < size; i++) {
                S1_L2_L3__S2__S3_S1_Test t = ss[i];
                IIIII_Result x = rs[i];
                t.arbiter(x);
            }
            // Recording is a separate loop after all arbiter calls, so each result is counted once
            // with weight 1.
            for (int i = 0; i < size; i++) {
                IIIII_Result x = rs[i];
                counter.record(x, 1);
            }
            final long endTime = System.nanoTime();
            final long endBytes = AllocProfileSupport.getAllocatedBytes();
            // results[0] gets the three worker totals plus the bytes across the whole call. Both
            // slots use += so repeated calls add up.
            results[0] += endBytes - startBytes;
            results[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 10 give 1000 instances. Size is always a
        // whole number of strides.
        int size = config.strideSize * config.strideCount;

        S1_L2_L3__S2__S3_S1_Test[] ss = new S1_L2_L3__S2__S3_S1_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        for (int c = 0; c < size; c++) {
            S1_L2_L3__S2__S3_S1_Test t = new S1_L2_L3__S2__S3_S1_Test();
            rs[c] = new IIIII_Result();
            ss[c] = t;
        }

        // The 3 matches the three worker threads. The first barrier is built with stopping false.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the workers start so a flag left from an earlier run does not end this
        // one.
        control.stopping = false;
        // Binding failures are ignored and the run goes ahead unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        final ArrayList<CounterThread<IIIII_Result>> list = new ArrayList<>(3);
        // The workers get null for t and use only the arrays.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread t : list) {
            t.start();
        }

        // With time 0 or less there is no sleep, and stopping is set at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers do not test this flag directly. Each replacement WorkerSync is built from it at
        // a pass boundary, and workers check sync.stopping after a full pass, so they stop between
        // passes, not mid-stride.
        control.stopping = true;

        // The threads are still running when the list is returned.
        return list;
    }

    /**
     * Gives each worker a disjoint slice: start is threadId*size/3 and end is (threadId+1)*size/3.
     * For size 10 the slices are 0–3, 3–6 and 6–10. The last slice takes the remainder, and
     * together the slices cover every index once. Nothing is reset because no further pass
     * follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, S1_L2_L3__S2__S3_S1_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S2__S3_S1_Test t, int size, int threadId) {
                int start = threadId * size / 3;
                int end = (threadId + 1) * size / 3;
                for (int c = start; c < end; c++) {
                    IIIII_Result x = rs[c];
                    S1_L2_L3__S2__S3_S1_Test t2 = ss[c];
                    // The arbiter fills r3 to r5 before the tuple is counted.
                    t2.arbiter(x);
                    counter.record(x, 1);
                }
    }

    /**
     * This uses the same split as evbelix_ni_consume_final. After counting, the fields and
     * results are zeroed so the next round starts from the same state as a new instance. The
     * arbiter has to read before the fields are reset, and the result has to be recorded before it
     * is cleared.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, S1_L2_L3__S2__S3_S1_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S2__S3_S1_Test t, int size, int threadId) {
                int start = threadId * size / 3;
                int end = (threadId + 1) * size / 3;
                for (int c = start; c < end; c++) {
                    IIIII_Result x = rs[c];
                    S1_L2_L3__S2__S3_S1_Test t2 = ss[c];
                    t2.arbiter(x);
                    t2.x1 = 0;
                    t2.x2 = 0;
                    t2.x3 = 0;
                    counter.record(x, 1);
                    x.r1 = 0;
                    x.r2 = 0;
                    x.r3 = 0;
                    x.r4 = 0;
                    x.r5 = 0;
                }
    }
    /**
     * Non-static so it can read the runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        S1_L2_L3__S2__S3_S1_Test[] ss;
        IIIII_Result[] rs;
        S1_L2_L3__S2__S3_S1_Test t;

        public EvbelixThread_actor1(S1_L2_L3__S2__S3_S1_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S2__S3_S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops pass after pass over every instance until a pass ends with stopping set, then
         * returns the outcomes this worker scored.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIIII_Result> list = new Counter<>();

            if (config.localAffinity) {
                // Each worker binds to its own map slot: index 0 here, 1 for actor2, 2 for actor3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Copied into a local so one whole pass, and its update step, use the same barrier
                // even after another worker replaces the field.
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Because size is strideSize × strideCount, c + stride never passes size. With
                // stride 100 and size 1000 there are 10 strides.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, (c + stride));
                    checkpoint += 3;
                    // The checkpoint grows by 3 per stride, one per worker, so all three workers
                    // pass the same values 3, 6, 9 and so on to the shared sync.
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Thread id 0 scores the first third of the instances.
                    S1_L2_L3__S2__S3_S1_Test_jcstress.evbelix_ni_consume_final(list, ss, rs, null, size, 0);
                    return list;
                } else {
                    // Resets this worker's third so the next pass starts from zeroed fields and
                    // results.
                    S1_L2_L3__S2__S3_S1_Test_jcstress.evbelix_consume_reinit(list, ss, rs, null, size, 0);
                }

                // Only the worker whose tryStartUpdate succeeds builds the next barrier, carrying
                // the current control.stopping. All three still call postUpdate.
                if (sync.tryStartUpdate()) {
                    S1_L2_L3__S2__S3_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            S1_L2_L3__S2__S3_S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L2_L3__S2__S3_S1_Test t = ss[c];
                IIIII_Result r = rs[c];
                int cnt = r.evbelix_trap;
                // actor1 writes its reads of x2 and x3 into rs[c].
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Drops the array references so they can be collected.
            ss = null; rs = null; t = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        S1_L2_L3__S2__S3_S1_Test[] ss;
        IIIII_Result[] rs;
        S1_L2_L3__S2__S3_S1_Test t;

        public EvbelixThread_actor2(S1_L2_L3__S2__S3_S1_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S2__S3_S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass and stop logic as actor1, with thread id 1 and map slot 1.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIIII_Result> list = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, (c + stride));
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Thread id 1 scores the middle third.
                    S1_L2_L3__S2__S3_S1_Test_jcstress.evbelix_ni_consume_final(list, ss, rs, null, size, 1);
                    return list;
                } else {
                    S1_L2_L3__S2__S3_S1_Test_jcstress.evbelix_consume_reinit(list, ss, rs, null, size, 1);
                }

                if (sync.tryStartUpdate()) {
                    S1_L2_L3__S2__S3_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on each instance of the stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            S1_L2_L3__S2__S3_S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L2_L3__S2__S3_S1_Test t = ss[c];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; t = null;
        }
    }
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        S1_L2_L3__S2__S3_S1_Test[] ss;
        IIIII_Result[] rs;
        S1_L2_L3__S2__S3_S1_Test t;

        public EvbelixThread_actor3(S1_L2_L3__S2__S3_S1_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S2__S3_S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass and stop logic as actor1, with thread id 2 and map slot 2.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<IIIII_Result> list = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, (c + stride));
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Thread id 2 scores the last third, including any remainder when size is not
                    // divisible by 3.
                    S1_L2_L3__S2__S3_S1_Test_jcstress.evbelix_ni_consume_final(list, ss, rs, null, size, 2);
                    return list;
                } else {
                    S1_L2_L3__S2__S3_S1_Test_jcstress.evbelix_consume_reinit(list, ss, rs, null, size, 2);
                }

                if (sync.tryStartUpdate()) {
                    // Whichever of the three workers wins the update replaces the shared barrier
                    // for all of them.
                    S1_L2_L3__S2__S3_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor3 on each instance of the stride, writing x3 and then x1.
         */
        private void evbelix_stride_actor3(int start, int end) {
            S1_L2_L3__S2__S3_S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L2_L3__S2__S3_S1_Test t = ss[c];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            // Drops the array references so they can be collected.
            ss = null; rs = null; t = null;
        }
    }
}
