/*
 * Runs a four-actor concurrency test on a shared array of test objects and gathers III_Result
 * outcomes into Counters. sanityCheck first runs each actor once on a single object, then lets
 * config.adjustStrideCount time and measure allocation of batch runs through
 * TestResourceEstimator. internalRun then builds strideSize * strideCount objects and starts four
 * CounterThreads, one per actor, and stops them after config.time milliseconds. Each thread runs
 * its actor over every object in strides, waiting at a WorkerSync checkpoint after each stride. It
 * then judges and records its own quarter of the objects, and either resets them for another pass
 * or stops.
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
 * The nested CounterThread classes are inner (non-static) classes because they read this runner's
 * config, control and workerSync fields; the check threads are static and get everything through
 * their constructors.
 */
public final class S1__S1_L2__S1_S1__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Volatile because one actor thread replaces it at the end of each pass and the others read it
     * at the start of the next pass; it holds the barrier for the current pass.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2__S1_S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a failing actor method surfaces from a single run before any
     * batch of size-many objects is allocated.
     */
    @Override
    public void sanityCheck(Counter<III_Result> c) throws Throwable {
        evbelix_sanityCheck_API(c);
        evbelix_sanityCheck_Resource(c);
    }

    /**
     * Runs actor1 once on the shared object s; t is not read by internalRun.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S1_S1__S2_Test t;
        S1__S1_L2__S1_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2__S1_S1__S2_Test t, S1__S1_L2__S1_S1__S2_Test s, III_Result r) {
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
            // Drops the references so the test object and result do not stay reachable through
            // this thread object after it is joined.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Differs from the other API-check threads in passing r, since actor2 is the only actor that
     * takes the result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S1_S1__S2_Test t;
        S1__S1_L2__S1_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2__S1_S1__S2_Test t, S1__S1_L2__S1_S1__S2_Test s, III_Result r) {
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
     * Runs actor3 once on the shared object s.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2__S1_S1__S2_Test t;
        S1__S1_L2__S1_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2__S1_S1__S2_Test t, S1__S1_L2__S1_S1__S2_Test s, III_Result r) {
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
     * Runs actor4 once on the shared object s.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2__S1_S1__S2_Test t;
        S1__S1_L2__S1_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2__S1_S1__S2_Test t, S1__S1_L2__S1_S1__S2_Test s, III_Result r) {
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
     * One object and one result are shared by all four threads, so the actors really run against
     * each other on the same state, with no barrier before they start.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> c) throws Throwable {
        S1__S1_L2__S1_S1__S2_Test t = new S1__S1_L2__S1_S1__S2_Test();
        III_Result r = new III_Result();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, t, r);
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();
        // Threads are joined in order, and a throwable from an earlier thread is rethrown before
        // the later ones are joined or purged.
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        }
        thread3.purge();
        thread4.join();
        if (thread4.throwable() != null) {
            throw thread4.throwable();
        }
        thread4.purge();
        // The arbiter is called only after all four joins, and exactly one outcome is recorded
        // with count 1.
        t.arbiter(r);
        c.record(r, 1);
    }

    /**
     * Runs actor1 over the first size objects and returns the difference in
     * AllocProfileSupport.getAllocatedBytes() taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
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
            // A negative or zero value is possible only if the reported counter does not grow; the
            // value is summed as-is into results[0] by runWith.
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor1(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor2(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // actor2 writes into the result at the same index i, so object i and result i stay
                // paired.
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor3(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor4(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Runs one batch of the given size and adds its costs into results: index 0 collects allocated
     * bytes and index 1 collects elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> c;

        public TestResourceEstimator(Counter<III_Result> c) {
            this.c = c;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Time and allocation are sampled around the whole batch, including array and object
            // creation, the arbiter and recording.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            S1__S1_L2__S1_S1__S2_Test[] t = new S1__S1_L2__S1_S1__S2_Test[size];
            III_Result[] r = new III_Result[size];

            for (int i = 0; i < size; i++) {
                t[i] = new S1__S1_L2__S1_S1__S2_Test();
                r[i] = new III_Result();
            }

            // All four threads get the same arrays and walk them from index 0 upward with no
            // checkpoint, so they need not be working on the same object at the same time.
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(t, r, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(t, r, size);
            LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(t, r, size);
            LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(t, r, size);

            thread1.start();
            thread2.start();
            thread3.start();
            thread4.start();
            // On interrupt, that thread's allocation figure is not added and it is not purged, but
            // the estimate still goes on.
            try {
                thread1.join();
                results[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException ie) {
            }
            try {
                thread2.join();
                results[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException ie) {
            }
            try {
                thread3.join();
                results[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException ie) {
            }
            try {
                thread4.join();
                results[0] += thread4.result();
                thread4.purge();
            } catch (InterruptedException ie) {
            }

            // Judging and recording happen on this thread after the joins, so the per-thread
            // allocation figures do not include them.
            for (int i = 0; i < size; i++) {
                t[i].arbiter(r[i]);
            }
            for (int i = 0; i < size; i++) {
                c.record(r[i], 1);
            }

            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();

            // results[0] thus holds each worker's own allocation plus the estimator's total for
            // the batch; both sums accumulate across calls rather than being reset.
            results[0] += (stopAlloc - startAlloc);
            results[1] += (stopTime - startTime);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> c) throws Throwable {
        // How sizes are chosen and how results are used is up to adjustStrideCount; this estimator
        // records every batch outcome into c.
        config.adjustStrideCount(new TestResourceEstimator(c));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Example: strideSize 3 and strideCount 2 give 6 objects and 6 results, reused by every
        // pass.
        int size = config.strideSize * config.strideCount;
        S1__S1_L2__S1_S1__S2_Test[] ss = new S1__S1_L2__S1_S1__S2_Test[size];
        III_Result[] rs = new III_Result[size];

        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1_L2__S1_S1__S2_Test();
            rs[c] = new III_Result();
        }

        // The first barrier is built with stopping false, so the first pass never breaks out; at
        // least one reset pass runs before the final one.
        workerSync = new WorkerSync(
                false,
                4,
                config.spinLoopStyle
        );

        // Reset before the threads start, so a leftover true value does not end the run at the
        // first barrier update.
        control.stopping = false;

        // A failure to bind is ignored; the test then runs without affinity for this thread.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch(Exception e) {
            }
        }

        final ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // The t argument is null; the threads read objects only through ss.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // With time zero or negative there is no sleep and stopping is set at once, yet the
        // threads still finish the first pass and one more.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing to do here
            }
        }

        // Threads see this only when a new WorkerSync is built at the end of a pass, so the run
        // stops at a pass boundary, not mid-stride; the caller receives the threads still running.
        control.stopping = true;
        return threads;
    }

    /**
     * Same slicing as evbelix_consume_reinit, but with no reset, because no pass follows the
     * final one.
     */
    public static void evbelix_ni_consume_final(
            Counter<III_Result> c, S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S1__S2_Test t, int size, int tid) {
        int from = size * tid / 4;
        int to   = size * (tid + 1) / 4;

        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            t = ss[i];
            t.arbiter(r);
            // Objects are left judged and unchanged here because no pass follows the final one.
            c.record(r, 1);
        }
    }


    /**
     * Judges and records the quarter of the arrays owned by thread tid, then zeroes those objects
     * and results so the next pass starts from fresh values.
     */
    public static void evbelix_consume_reinit(
            Counter<III_Result> c, S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S1__S2_Test t, int size, int tid) {
        // Example with size 10: tid 0 gets [0,2), tid 1 gets [2,5), tid 2 gets [5,7), tid 3 gets
        // [7,10), so the four slices cover every index exactly once even when size is not a
        // multiple of four.
        int from = size * tid / 4;
        int to   = size * (tid + 1) / 4;

        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            t = ss[i];
            t.arbiter(r);
            // The arbiter must run before this reset, since it reads the state the actors left
            // behind.
            t.x1 = 0;
            t.x2 = 0;
            c.record(r, 1);
            // Zeroed only after c.record, so the recorded outcome is the judged one.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Drives actor1 in passes over the whole array, sharing barriers with the other three threads;
     * it consumes slice 0 after each pass.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S1_S1__S2_Test t;

        public EvbelixThread_actor1(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S1__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            // Both values are read fresh from config here and must match those used by internalRun
            // to size the arrays, or strides would run past the end.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> c = new Counter<>();
            if (config.localAffinity) {
                // Binds to entry 0 of the affinity map; the other threads use entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            WorkerSync sync;
            do {
                // The barrier is read once per pass, so every checkpoint and the stop check in
                // this pass use the same object even if another thread publishes a new one
                // meanwhile.
                sync = workerSync;
                int progress = 0;

                // Example with strideSize 3 and strideCount 2: strides [0,3) and [3,6), with
                // checkpoint progress 4 then 8.
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // Progress grows by 4 per stride, the same 4 given to each WorkerSync
                    // constructor.
                    progress += 4;
                    sync.awaitCheckpoint(progress);
                }

                // Checked only after every stride of the pass is done, so the objects from this
                // last pass are still consumed below by evbelix_ni_consume_final.
                if (sync.stopping) {
                    break;
                }

                // Consumes and resets only slice 0; the other slices belong to the other threads,
                // so no two threads touch the same index here.
                evbelix_consume_reinit(c, ss, rs, null, size, 0);

                // Only the thread that wins tryStartUpdate builds the next barrier, copying
                // control.stopping into it, so a stop request takes effect on the following pass.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle
                    );
                }
                // Called by every thread, winner or not, after the possible update.
                sync.postUpdate();
            } while (true);

            // Reached only through the break, and judges slice 0 without resetting it.
            evbelix_ni_consume_final(c, ss, rs, null, size, 0);
            return c;
        }

        /**
         * Runs actor1 on objects from (inclusive) to to (exclusive); copying the fields to locals
         * keeps them out of repeated field reads in the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_L2__S1_S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor1();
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
     * Same pass structure as the actor1 thread, using affinity entry 1 and slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S1_S1__S2_Test t;

        public EvbelixThread_actor2(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S1__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> c = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            WorkerSync sync;
            do {
                sync = workerSync;
                int progress = 0;

                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    progress += 4;
                    sync.awaitCheckpoint(progress);
                }

                if (sync.stopping) {
                    break;
                }

                evbelix_consume_reinit(c, ss, rs, null, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle
                    );
                }
                sync.postUpdate();
            } while (true);

            evbelix_ni_consume_final(c, ss, rs, null, size, 1);
            return c;
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_L2__S1_S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                S1__S1_L2__S1_S1__S2_Test s = ss[c];
                // actor2 writes its outcome into the result at the same index as its object.
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
     * Same pass structure as the actor1 thread, using affinity entry 2 and slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S1_S1__S2_Test t;

        public EvbelixThread_actor3(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S1__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> c = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            WorkerSync sync;
            do {
                sync = workerSync;
                int progress = 0;

                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    progress += 4;
                    sync.awaitCheckpoint(progress);
                }

                if (sync.stopping) {
                    break;
                }

                evbelix_consume_reinit(c, ss, rs, null, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle
                    );
                }
                sync.postUpdate();
            } while (true);

            // Final pass ends with slice 2 judged and left unreset.
            evbelix_ni_consume_final(c, ss, rs, null, size, 2);
            return c;
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_L2__S1_S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor3();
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
     * Same pass structure as the actor1 thread, using affinity entry 3 and slice 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        S1__S1_L2__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S1_S1__S2_Test t;

        public EvbelixThread_actor4(S1__S1_L2__S1_S1__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S1__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> c = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            WorkerSync sync;
            do {
                sync = workerSync;
                int progress = 0;

                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    progress += 4;
                    sync.awaitCheckpoint(progress);
                }

                if (sync.stopping) {
                    break;
                }

                evbelix_consume_reinit(c, ss, rs, null, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                            control.stopping,
                            4,
                            config.spinLoopStyle
                    );
                }
                sync.postUpdate();
            } while (true);

            // Final pass ends with slice 3 judged and left unreset.
            evbelix_ni_consume_final(c, ss, rs, null, size, 3);
            return c;
        }

        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_L2__S1_S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
