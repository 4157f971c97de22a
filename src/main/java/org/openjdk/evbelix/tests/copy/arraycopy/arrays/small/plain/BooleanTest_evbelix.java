/*
 * Drives BooleanTest with two worker threads, one per actor, over strideSize × strideCount test
 * instances and ZIZ_Result slots. sanityCheck first runs both actors once on a single instance,
 * then hands config.adjustStrideCount an estimator that times a trial run and measures its
 * allocation. internalRun starts the workers, sleeps config.time milliseconds, raises
 * control.stopping and returns the threads. Each worker sweeps all instances stride by stride and
 * meets a shared WorkerSync checkpoint after each stride. It then records its half of the slots
 * and resets that half before the next sweep.
 */
package org.openjdk.evbelix.tests.copy.arraycopy.arrays.small.plain;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZIZ_Result;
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
 * EvbeLix runners
 */
public final class BooleanTest_evbelix extends Runner<ZIZ_Result> {

    /**
     * Whichever worker wins tryStartUpdate replaces this between sweeps; it is volatile so the
     * other worker reads the new instance at the top of its next sweep.
     */
    volatile WorkerSync workerSync;

    public BooleanTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZIZ_Result> results) throws Throwable {
        // The API check runs first, so an exception from an actor surfaces from one plain run
        // before any calibration.
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    /**
     * Runs actor1 once on the shared instance s; evbelix_sanityCheck_API passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        BooleanTest t;
        BooleanTest s;
        ZIZ_Result r;

        public EvbelixThread_APICheck_actor1(BooleanTest t, BooleanTest s, ZIZ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Runs actor2 once into the shared result r, which evbelix_sanityCheck_API records after both
     * threads finish.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        BooleanTest t;
        BooleanTest s;
        ZIZ_Result r;

        public EvbelixThread_APICheck_actor2(BooleanTest t, BooleanTest s, ZIZ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    private void evbelix_sanityCheck_API(Counter<ZIZ_Result> results) throws Throwable {
        BooleanTest test = new BooleanTest();
        ZIZ_Result r = new ZIZ_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        // Both threads start before either is joined, so the two actors can overlap on the same
        // instance.
        t1.start();
        t2.start();
        t1.join();
        // A failure in actor1 is rethrown before t2 is joined, so no result is recorded.
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        results.record(r, 1);
    }

    /**
     * Runs actor1 over every instance and returns the bytes AllocProfileSupport reports as
     * allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        BooleanTest[] ss;
        ZIZ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(BooleanTest[] ss, ZIZ_Result[] rs, int size) {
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
            return (endAlloc - startAlloc);
        }

        private void evbelix_check_actor1(BooleanTest[] ss, ZIZ_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Works like the actor1 check thread, but gives each instance its own result slot rs[c].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        BooleanTest[] ss;
        ZIZ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(BooleanTest[] ss, ZIZ_Result[] rs, int size) {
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
            return (endAlloc - startAlloc);
        }

        private void evbelix_check_actor2(BooleanTest[] ss, ZIZ_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<ZIZ_Result> counter;

        public TestResourceEstimator(Counter<ZIZ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Accumulates into stats rather than overwriting it: allocated bytes go to stats[0] and
         * elapsed nanoseconds to stats[1]. stats[0] gets each worker's figure plus this method's
         * own figure for the whole run.
         */
        @Override
        public void runWith(int size, long[] stats) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            BooleanTest[] ss = new BooleanTest[size];
            ZIZ_Result[] rs = new ZIZ_Result[size];

            for (int c = 0; c < size; c++) {
                BooleanTest s = new BooleanTest();
                ZIZ_Result r = new ZIZ_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            // An interrupted join is swallowed, so that thread's allocation is left out of
            // stats[0] and the thread is not purged.
            try {
                t1.join();
                stats[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t2.join();
                stats[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            // Results are recorded only after both threads have been joined.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            stats[0] += (endAlloc - startAlloc);
            stats[1] += (endTime - startTime);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<ZIZ_Result> results) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(results);
        // Each runWith call made with est records its results into the same counter that
        // sanityCheck was given.
        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<ZIZ_Result>> internalRun() {
        // One instance and one result slot for each position in a sweep. For example, strideSize
        // 10 and strideCount 4 give 40 instances, swept as four strides of ten.
        int totalStrideCount = config.strideSize * config.strideCount;
        BooleanTest[] ss = new BooleanTest[totalStrideCount];
        ZIZ_Result[] rs = new ZIZ_Result[totalStrideCount];
        for (int c = 0; c < totalStrideCount; c++) {
            ss[c] = new BooleanTest();
            rs[c] = new ZIZ_Result();
        }
        // The first WorkerSync is for two parties with stopping false; the workers create all
        // later ones themselves.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored and the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }
        ArrayList<CounterThread<ZIZ_Result>> externals = new ArrayList<>(2);
        externals.add(new EvbelixThread_actor1(ss, rs, null));
        externals.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<ZIZ_Result> e : externals) {
            e.start();
        }
        // With config.time zero or negative there is no wait, and stopping is raised right after
        // the workers start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        // Workers read control.stopping only when one of them builds the next WorkerSync. The
        // initial sync has stopping false, so at least two sweeps always run: one that is reset,
        // and a last one under a sync whose stopping is true.
        control.stopping = true;
        return externals;
    }

    /**
     * Records without resetting; the workers call this on the last sweep instead of
     * evbelix_consume_reinit.
     */
    public static void evbelix_ni_consume_final(Counter<ZIZ_Result> counter, BooleanTest[] ss, ZIZ_Result[] rs, BooleanTest s, int totalStrideCount, int threadIdx) {
        // This uses the same split as evbelix_consume_reinit, so the two threads never record the
        // same slot.
        int low = threadIdx * totalStrideCount / 2;
        // Integer division splits [0, n) into two adjacent ranges with no gap or overlap. For n =
        // 5, thread 0 gets low 0 and hi 2, and thread 1 gets low 2 and hi 5.
        int hi = (threadIdx + 1) * totalStrideCount / 2;
        for (int c = low; c < hi; c++) {
            ZIZ_Result r = rs[c];
            BooleanTest t = ss[c];
            {
                counter.record(r, 1);
            }
        }
    }

    public static void evbelix_consume_reinit(Counter<ZIZ_Result> counter, BooleanTest[] ss, ZIZ_Result[] rs, BooleanTest s, int totalStrideCount, int threadIdx) {
        int low = threadIdx * totalStrideCount / 2;
        int hi = (threadIdx + 1) * totalStrideCount / 2;
        // Each slot is recorded before it is cleared. Setting copy back to null and the result to
        // false, 0, false means the next sweep starts from an unpublished array. It also means
        // results from this sweep cannot carry over.
        for (int c = low; c < hi; c++) {
            ZIZ_Result r = rs[c];
            s = ss[c];
            s.copy = null;
            {
                counter.record(r, 1);
            }
            r.r1 = false;
            r.r2 = 0;
            r.r3 = false;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<ZIZ_Result> {
        BooleanTest[] ss;
        ZIZ_Result[] rs;
        BooleanTest test;

        public EvbelixThread_actor1(BooleanTest[] ss, ZIZ_Result[] rs, BooleanTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZIZ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZIZ_Result> evbelix_iteration_actor1() {
            BooleanTest[] ss = this.ss;
            ZIZ_Result[] rs = this.rs;

            int totalStrideCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int progress;
            Counter<ZIZ_Result> counter = new Counter<>();

            // Pins actor1's worker to the first entry of localAffinityMap; actor2's worker uses
            // the second.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per sweep, so every checkpoint in this sweep uses the same sync even
                // after a new one is installed.
                WorkerSync sync = workerSync;
                progress = 0;
                for (int c = 0; c < totalStrideCount; c += strideSize) {
                    int l1 = c;
                    int l2 = c + strideSize;
                    for (int i = l1; i < l2; i++) {
                        BooleanTest t = ss[i];
                        t.actor1();
                    }
                    // Both workers add 2 per stride, so they pass awaitCheckpoint the same
                    // sequence of values: 2, 4, 6 and so on, one value per stride.
                    progress += 2;
                    sync.awaitCheckpoint(progress);
                }
                // sync.stopping was fixed from control.stopping when this sync was built. When it
                // is set, this worker records its lower half (threadIdx 0) without resetting and
                // returns its counter.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrideCount, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalStrideCount, 0);
                // Only the worker for which tryStartUpdate returns true builds the next sync. It
                // copies the current control.stopping. postUpdate is called whether or not this
                // worker won.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int l1, int l2) {
            BooleanTest[] ss = this.ss;
            ZIZ_Result[] rs = this.rs;

            for (int i = l1; i < l2; i++) {
                BooleanTest t = ss[i];
                t.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    public class EvbelixThread_actor2 extends CounterThread<ZIZ_Result> {
        BooleanTest[] ss;
        ZIZ_Result[] rs;
        BooleanTest test;

        public EvbelixThread_actor2(BooleanTest[] ss, ZIZ_Result[] rs, BooleanTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZIZ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZIZ_Result> evbelix_iteration_actor2() {
            BooleanTest[] ss = this.ss;
            ZIZ_Result[] rs = this.rs;

            int totalStrideCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int progress;
            Counter<ZIZ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // actor2's worker binds to the second affinity entry.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                progress = 0;
                for (int c = 0; c < totalStrideCount; c += strideSize) {
                    int l1 = c;
                    int l2 = c + strideSize;
                    ZIZ_Result r;
                    for (int i = l1; i < l2; i++) {
                        BooleanTest t = ss[i];
                        r = rs[i];
                        int evbelix_trap = r.evbelix_trap;
                        t.actor2(r);
                    }
                    progress += 2;
                    sync.awaitCheckpoint(progress);
                }
                // With threadIdx 1 this worker handles the upper half of the slots, both here and
                // in the reinit call below.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrideCount, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalStrideCount, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int l1, int l2) {
            ZIZ_Result r;
            BooleanTest[] ss = this.ss;
            ZIZ_Result[] rs = this.rs;

            for (int i = l1; i < l2; i++) {
                BooleanTest t = ss[i];
                r = rs[i];
                int evbelix_trap = r.evbelix_trap;
                t.actor2(r);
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
