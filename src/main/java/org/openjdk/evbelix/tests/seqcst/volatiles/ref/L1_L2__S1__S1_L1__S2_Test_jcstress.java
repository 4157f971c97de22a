/*
 * Runs a four-thread stress test over L1_L2__S1__S1_L1__S2_Test objects: actor1 through actor4 of
 * each object run on separate threads, and the LLLLL_Result outcomes are tallied in Counter
 * objects. sanityCheck first runs each actor once on a single object, then hands a
 * TestResourceEstimator to the config. internalRun allocates strideSize times strideCount
 * test/result pairs and starts four CounterThread workers that coordinate through the volatile
 * workerSync. It then sleeps for config.time and raises control.stopping. Each worker walks every
 * index in strides, then calls arbiter and records results for its own quarter of the indices,
 * resetting fields unless its sync says stop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_L2__S1__S1_L1__S2_Test_jcstress extends Runner<LLLLL_Result> {
    /**
     * Shared by the four workers. Each worker copies it to a local at the start of a pass, and
     * whichever worker wins tryStartUpdate replaces it between passes.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1_L1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        // The API check runs before the resource check, and both record into the same counter.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once, with the shared result, on the single test object of the API check; purge
     * drops the references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S1_L1__S2_Test t;
        L1_L2__S1__S1_L1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1_L1__S2_Test t, L1_L2__S1__S1_L1__S2_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs actor2 once on the API-check object; unlike actor1 and actor3, actor2 is called with no
     * result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S1_L1__S2_Test t;
        L1_L2__S1__S1_L1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1_L1__S2_Test t, L1_L2__S1__S1_L1__S2_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs actor3 once, with the shared result, on the API-check object.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S1_L1__S2_Test t;
        L1_L2__S1__S1_L1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1_L1__S2_Test t, L1_L2__S1__S1_L1__S2_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs actor4 once on the API-check object, with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S1_L1__S2_Test t;
        L1_L2__S1__S1_L1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1_L1__S2_Test t, L1_L2__S1__S1_L1__S2_Test s, LLLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * One test object and one result are shared by four threads started together. Threads are
     * joined in order 1 to 4, and the first throwable found in that order is rethrown, so later
     * threads are then neither joined nor purged. arbiter runs only after all four joins, so join
     * ordering makes every actor's writes visible to it, and the outcome is recorded exactly once.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable  {
        L1_L2__S1__S1_L1__S2_Test t = new L1_L2__S1__S1_L1__S2_Test();
        LLLLL_Result r = new LLLLL_Result();

        VoidThread tActor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread tActor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread tActor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread tActor4 = new EvbelixThread_APICheck_actor4(null, t, r);
        tActor1.start();
        tActor2.start();
        tActor3.start();
        tActor4.start();

        tActor1.join();
        if (tActor1.throwable() != null) {
            throw tActor1.throwable();
        }
        tActor1.purge();
        tActor2.join();
        if (tActor2.throwable() != null) {
            throw tActor2.throwable();
        }
        tActor2.purge();
        tActor3.join();
        if (tActor3.throwable() != null) {
            throw tActor3.throwable();
        }
        tActor3.purge();
        tActor4.join();
        if (tActor4.throwable() != null) {
            throw tActor4.throwable();
        }
        tActor4.purge();


        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries, passing rs[i] as the result, and returns the change
     * in AllocProfileSupport.getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1_L1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The two readings bracket only the loop, so the returned difference leaves out thread
            // construction and start.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(L1_L2__S1__S1_L1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Runs actor2 over the first size test objects and returns the change in getAllocatedBytes
     * across that loop; rs is not passed to actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1_L1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_L2__S1__S1_L1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Runs actor3 over the first size entries, passing rs[i] as the result, and returns the
     * getAllocatedBytes difference around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1_L1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_L2__S1__S1_L1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Runs actor4 over the first size test objects and returns the getAllocatedBytes difference
     * around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1_L1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_L2__S1__S1_L1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Gives config.adjustStrideCount a trial run. runWith drives size test/result pairs through
     * all four actors and records every outcome into the shared counter.
     */
    private static class TestResourceEstimator implements  ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * bytes[0] collects byte counts and bytes[1] nanoseconds, both by addition, so repeated
         * calls accumulate. bytes[0] gets each thread's own difference plus the whole-method
         * difference from startBytes to endBytes, which also covers the arrays and objects built
         * here. Example: thread differences of 100, 0, 100 and 0 plus a whole-method difference of
         * 5000 add 5200 to bytes[0].
         */
        @Override
        public void runWith(int size, long[] bytes) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            // Every index gets its own test object and result, and all four threads walk these
            // same arrays.
            L1_L2__S1__S1_L1__S2_Test[] ss = new L1_L2__S1__S1_L1__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];

            for (int i = 0; i < size; i++) {
                L1_L2__S1__S1_L1__S2_Test s = new L1_L2__S1__S1_L1__S2_Test();
                rs[i] = new LLLLL_Result();
                ss[i] = s;
            }

            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            a1.start();
            a2.start();
            a3.start();
            a4.start();

            // An interrupted join skips that thread's byte count and its purge, and the remaining
            // threads are still joined.
            try {
                a1.join();
                bytes[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                a2.join();
                bytes[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                a3.join();
                bytes[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                a4.join();
                bytes[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // After the joins, arbiter fills each result before any of them is counted.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            // The end readings are taken after recording, so counter work is included in both
            // totals.
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            bytes[0] += (endBytes - startBytes);
            bytes[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable  {
        // The estimator records into the same counter that the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four started workers without joining them. control.stopping is raised only after
     * the sleep, or immediately when config.time is zero or less.
     */
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 50 give 5000 pairs, and each pair is driven by
        // all four actors once per pass.
        int size = config.strideSize * config.strideCount;

        L1_L2__S1__S1_L1__S2_Test[] ss = new L1_L2__S1__S1_L1__S2_Test[size];
        LLLLL_Result[] rs = new LLLLL_Result[size];

        for (int i = 0; i < size; i++) {
            L1_L2__S1__S1_L1__S2_Test s = new L1_L2__S1__S1_L1__S2_Test();
            rs[i] = new LLLLL_Result();
            ss[i] = s;
        }

        // The first WorkerSync is built with false where later ones get control.stopping.
        // Resetting control.stopping before the threads start means any replacement built during
        // the sleep also carries false.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run goes on unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // List order matches the index each worker uses for its affinity slot and its quarter of
        // the arrays.
        ArrayList<CounterThread<LLLLL_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLLL_Result> t : list) {
            t.start();
        }

        // sleep for the given time
        if (config.time > 0) {
            try {
                // An interrupted sleep just ends early, and stopping is raised anyway.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // ask threads to stop working
        control.stopping = true;
        // The workers finish on their own: each one returns only after a pass whose sync reports
        // stopping.
        return list;
    }

    /**
     * Calls arbiter and records every pair in quarter afi without resetting anything. Workers use
     * this only on their last pass.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter,
                                                 L1_L2__S1__S1_L1__S2_Test[] ss,
                                                 LLLLL_Result[] rs,
                                                 L1_L2__S1__S1_L1__S2_Test l,
                                                 int extent, int afi) {
        // Example with extent 10: afi 0 covers 0 to 2, afi 1 covers 2 to 5, afi 2 covers 5 to 7
        // and afi 3 covers 7 to 10. The four quarters meet with no gap or overlap even when extent
        // is not a multiple of 4.
        int here = extent * afi / 4;
        int there = extent * (afi + 1) / 4;
        for (int i = here; i < there; i++) {
            LLLLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final. After each pair is recorded, x1 and x2 of the test
     * object and r1 to r5 of the result are set to null, because the next pass reuses the same
     * objects.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter,
                                               L1_L2__S1__S1_L1__S2_Test[] ss,
                                               LLLLL_Result[] rs,
                                               L1_L2__S1__S1_L1__S2_Test l,
                                               int extent, int afi) {
        int here = extent * afi / 4;
        int there = extent * (afi + 1) / 4;
        for (int i = here; i < there; i++) {
            LLLLL_Result r = rs[i];
            L1_L2__S1__S1_L1__S2_Test s = ss[i];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Worker 0 runs actor1 with each result, binds to localAffinityMap[0] when local affinity is
     * on, and consumes quarter 0 of the indices.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S1__S1_L1__S2_Test l;

        public EvbelixThread_actor1(L1_L2__S1__S1_L1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1_L1__S2_Test l) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.l = l;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass walks all extent indices in stride-sized steps and calls awaitCheckpoint after
         * every step, with progress raised by 4 each time; with strideCount 3 the values are 4, 8
         * and 12. The sync is read once per pass, so a replacement installed by another worker
         * takes effect only on the next pass. A pass that ends on a stopping sync consumes quarter
         * 0 without reset and returns this thread's own counter.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int extent = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int progress = 0;
                for (int i = 0; i < extent; i += stride) {
                    // i + stride never passes extent, because extent is strideCount whole strides.
                    evbelix_stride_actor1(i, i + stride);
                    progress += 4;
                    sync.awaitCheckpoint(progress);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, l, extent, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, l, extent, 0);
                // Only a worker for which tryStartUpdate returns true builds the replacement, and
                // it carries the current control.stopping. Every worker then calls postUpdate on
                // the sync it used.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 for indices a up to b, passing the matching result.
         */
        private void evbelix_stride_actor1(int a, int b) {
            L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = a; i < b; i++) {
                L1_L2__S1__S1_L1__S2_Test s = ss[i];
                LLLLL_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references so this worker no longer keeps the pairs reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.l = null;
        }
    }

    /**
     * Worker 1 runs actor2, binds to localAffinityMap[1] when local affinity is on, and consumes
     * quarter 1 of the indices.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S1__S1_L1__S2_Test l;

        public EvbelixThread_actor2(L1_L2__S1__S1_L1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1_L1__S2_Test l) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.l = l;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass loop as worker 0, using affinity slot 1 and quarter index 1.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int extent = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int progress = 0;
                for (int i = 0; i < extent; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    progress += 4;
                    sync.awaitCheckpoint(progress);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, l, extent, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, l, extent, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 for indices a up to b; actor2 takes no result.
         */
        private void evbelix_stride_actor2(int a, int b) {
            L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = a; i < b; i++) {
                L1_L2__S1__S1_L1__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.l = null;
        }
    }

    /**
     * Worker 2 runs actor3 with each result, binds to localAffinityMap[2] when local affinity is
     * on, and consumes quarter 2 of the indices.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S1__S1_L1__S2_Test l;

        public EvbelixThread_actor3(L1_L2__S1__S1_L1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1_L1__S2_Test l) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.l = l;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass loop as worker 0, using affinity slot 2 and quarter index 2.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int extent = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int progress = 0;
                for (int i = 0; i < extent; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    progress += 4;
                    sync.awaitCheckpoint(progress);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, l, extent, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, l, extent, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor3 for indices a up to b, passing the matching result.
         */
        private void evbelix_stride_actor3(int a, int b) {
            L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = a; i < b; i++) {
                L1_L2__S1__S1_L1__S2_Test s = ss[i];
                LLLLL_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.l = null;
        }
    }

    /**
     * Worker 3 runs actor4, binds to localAffinityMap[3] when local affinity is on, and consumes
     * the last quarter, which ends exactly at extent.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L2__S1__S1_L1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S1__S1_L1__S2_Test l;

        public EvbelixThread_actor4(L1_L2__S1__S1_L1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__S1__S1_L1__S2_Test l) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.l = l;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass loop as worker 0, using affinity slot 3 and quarter index 3.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            int extent = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int progress = 0;
                for (int i = 0; i < extent; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    progress += 4;
                    sync.awaitCheckpoint(progress);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, l, extent, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, l, extent, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor4 for indices a up to b; actor4 takes no result.
         */
        private void evbelix_stride_actor4(int a, int b) {
            L1_L2__S1__S1_L1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = a; i < b; i++) {
                L1_L2__S1__S1_L1__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.l = null;
        }
    }
}
