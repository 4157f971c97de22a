/*
 * Drives a four-actor stress test over S1__S1_S1_S2__S2__S2_Test instances and tallies II_Result
 * outcomes in counters. sanityCheck first runs all four actors once on a single instance. It then
 * lets the config size the stride count through an estimator that times a trial run and measures
 * its allocation. internalRun builds strideSize × strideCount instances and starts four worker
 * threads, each calling one actor method across the whole array stride by stride. It then sleeps
 * for the configured time and raises control.stopping. Workers meet at WorkerSync checkpoints
 * after every stride, and after each full pass each worker judges and records its own quarter of
 * the array, either resetting it for another pass or, once the sync reports stopping, finishing.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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

public final class S1__S1_S1_S2__S2__S2_Test_jcstress extends Runner<II_Result> {

    /**
     * Each worker reads this at the top of every pass, and whichever worker wins tryStartUpdate
     * replaces it. It is volatile so the replacement is visible to the other workers on their next
     * read.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        // Order matters: a throwable from the single-instance run propagates out of sanityCheck
        // before config.adjustStrideCount is ever reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared instance for the API check. t is always passed null here,
     * and r is held only until purge drops it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        public EvbelixThread_APICheck_actor1(S1__S1_S1_S2__S2__S2_Test t, S1__S1_S1_S2__S2__S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        S1__S1_S1_S2__S2__S2_Test t;
        S1__S1_S1_S2__S2__S2_Test s;
        II_Result r;
        public void internalRun() {
            s.actor1();
        }

        /**
         * Called after join, so the thread object no longer keeps the checked instance and result
         * reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 API-check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        public EvbelixThread_APICheck_actor2(S1__S1_S1_S2__S2__S2_Test t, S1__S1_S1_S2__S2__S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        S1__S1_S1_S2__S2__S2_Test t;
        S1__S1_S1_S2__S2__S2_Test s;
        II_Result r;
        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 API-check thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        public EvbelixThread_APICheck_actor3(S1__S1_S1_S2__S2__S2_Test t, S1__S1_S1_S2__S2__S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        S1__S1_S1_S2__S2__S2_Test t;
        S1__S1_S1_S2__S2__S2_Test s;
        II_Result r;
        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 API-check thread, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        public EvbelixThread_APICheck_actor4(S1__S1_S1_S2__S2__S2_Test t, S1__S1_S1_S2__S2__S2_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        S1__S1_S1_S2__S2__S2_Test t;
        S1__S1_S1_S2__S2__S2_Test s;
        II_Result r;
        public void internalRun() {
            s.actor4();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * All four actors run against one instance at once. Joins happen in actor order and the first
     * stored throwable found is rethrown, so a later thread's failure is reported only if every
     * earlier one finished without one.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1__S1_S1_S2__S2__S2_Test s = new S1__S1_S1_S2__S2__S2_Test();
        II_Result r = new II_Result();

        final EvbelixThread_APICheck_actor1 t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        final EvbelixThread_APICheck_actor2 t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        final EvbelixThread_APICheck_actor3 t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        final EvbelixThread_APICheck_actor4 t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // arbiter runs only after all four joins, so the single outcome recorded with count 1
        // reflects every actor's effects.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Trial-run thread for the estimator. It calls actor1 on every instance and returns the
     * difference between AllocProfileSupport readings taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Drops the arrays once the result has been read; size is a primitive and stays.
         */
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check thread, but drives actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check thread, but drives actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check thread, but drives actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S1_S2__S2__S2_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount so it can try a batch of a given size. sums[0]
     * accumulates allocated bytes and sums[1] accumulates elapsed nanoseconds, both added to
     * rather than overwritten.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sums) {
            // Start marks are taken before the arrays are built, so setup time and allocation
            // count toward the totals.
            long sTime = System.nanoTime();
            long sMem = AllocProfileSupport.getAllocatedBytes();
            S1__S1_S1_S2__S2__S2_Test[] ss = new S1__S1_S1_S2__S2__S2_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1_S1_S2__S2__S2_Test s = new S1__S1_S1_S2__S2__S2_Test();
                rs[i] = new II_Result();
                ss[i] = s;
            }

            final EvbelixThread_ResourceCheck_actor1 t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            final EvbelixThread_ResourceCheck_actor2 t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            final EvbelixThread_ResourceCheck_actor3 t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            final EvbelixThread_ResourceCheck_actor4 t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join has its own try, so an interrupt while waiting for one thread still lets
            // the others be joined. In that case the interrupted thread's allocation is simply not
            // added.
            try {
                t1.join();
                // Worker figures are added on top of the main-thread delta added at the end. For
                // example, four workers reporting 100 bytes each plus a main delta of 5000 leave
                // sums[0] larger by 5400.
                sums[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                sums[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                sums[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                sums[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}

            // Judging starts only after every join, so each instance has been run by all four
            // actors. Recording is a separate pass after all arbiters have finished.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long eTime = System.nanoTime();
            long eMem = AllocProfileSupport.getAllocatedBytes();

            sums[0] += eMem - sMem;
            sums[1] += eTime - sTime;
        }
    }

    /**
     * The estimator records into the same counter given to sanityCheck, so trial outcomes are
     * tallied there too.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // One instance and one result per slot. For example, strideSize 4 and strideCount 3 give
        // 12 slots, which each worker walks as strides [0,4), [4,8) and [8,12).
        final S1__S1_S1_S2__S2__S2_Test[] ss = new S1__S1_S1_S2__S2__S2_Test[config.strideSize * config.strideCount];
        final II_Result[] rs = new II_Result[config.strideSize * config.strideCount];

        for (int i = 0; i < config.strideSize * config.strideCount; i++) {
            ss[i] = new S1__S1_S1_S2__S2__S2_Test();
            rs[i] = new II_Result();
        }
        // The first sync is built with false and a count of 4, matching the four workers started
        // below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, since workers copy control.stopping into every
        // replacement WorkerSync they build.
        control.stopping = false;

        // A failed bind is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        // Every worker shares the same ss and rs arrays. The s argument is always null here.
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<II_Result> t : threads) t.start();

        // The workers run during this sleep. Because the first sync carries false, workers always
        // finish at least two passes: the first is reset, and only a replacement sync can carry
        // the stop.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Again, accept it
            }
        }

        // Workers learn of this only through the next WorkerSync one of them builds. The threads
        // are returned still running.
        control.stopping = true;

        return threads;
    }

    /**
     * Final-pass consumer: worker t judges and records indices from t*bound/4 up to (t+1)*bound/4
     * without resetting. With bound 10 the slices are 0–1, 2–4, 5–6 and 7–9, so integer division
     * still covers each slot exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S2__S2__S2_Test s, int bound, int t) {
        for (int i = (t * (bound) / 4); i < ((t+1) * (bound) / 4); i++) {
            II_Result r1 = rs[i];
            ss[i].arbiter(r1);
            counter.record(r1, 1);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final, but it also returns each instance and result to
     * zero so the next pass starts from the initial state. arbiter runs before x1 and x2 are
     * cleared, so it sees this pass's values. record runs before r1 and r2 are cleared, so the
     * real outcome is counted rather than zeros.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S2__S2__S2_Test s, int bound, int t) {
        for (int i = (t * (bound) / 4); i < ((t+1) * (bound) / 4); i++) {
            II_Result r1 = rs[i];
            S1__S1_S1_S2__S2__S2_Test s1 = ss[i];
            s1.arbiter(r1);
            s1.x1 = 0;
            s1.x2 = 0;
            counter.record(r1, 1);r1.r1 = 0; r1.r2 = 0;
        }
    }

/**
 * A non-static inner class, so it reads the outer runner's config, control and workerSync
 * directly. The actor2–4 workers repeat this loop with their own actor, affinity slot and slice
 * index.
 */
public class EvbelixThread_actor1 extends CounterThread<II_Result> {
    S1__S1_S1_S2__S2__S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S1_S2__S2__S2_Test s;

    public EvbelixThread_actor1(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S2__S2__S2_Test s) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    private Counter<II_Result> evbelix_iteration_actor1() {
        int bound = (config.strideSize * config.strideCount);
        int stride = config.strideSize;
        Counter<II_Result> counter = new Counter<II_Result>();
        // Pins this worker to localAffinityMap[0]; the other workers use slots 1 to 3.
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
        }
        while (true) {
            // Read once per pass into a local, so this pass's checkpoints and stop test all use
            // the same sync even if the field is replaced.
            WorkerSync sync = workerSync;
            int sy = 0;
            // This loop variable s shadows the field s. Because bound is strideSize × strideCount,
            // the last stride ends exactly at bound.
            for (int s = 0; s < bound; s += stride) {
                evbelix_stride_actor1(s, s+stride);
                // The checkpoint target grows by 4 per stride, one step per worker given to
                // WorkerSync. For example, with three strides the targets are 4, 8 and 12.
                sy += 4;
                sync.awaitCheckpoint(sy);
            }
            // Checked only after a complete pass, so a stop never leaves a stride or a slice half
            // processed.
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, bound, 0);
                break;
            }
            // Slice 0 is this worker's quarter, so the four reinit calls never touch the same
            // slot.
            evbelix_consume_reinit(counter, ss, rs, s, bound, 0);
            // Only a worker whose tryStartUpdate returns true installs the next sync, carrying
            // control.stopping as it stands now. postUpdate is called by every worker either way.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }

    /**
     * Calls actor1 on slots from `from` (inclusive) to `to` (exclusive). The caller always passes
     * a whole stride.
     */
    private void evbelix_stride_actor1(int from, int to) {
        S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
        II_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            ss[i].actor1();
        }
    }

    /**
     * Clears all three references once the thread's counter has been taken.
     */
    public void purge() {
        ss = null;
        rs = null;
        s = null;
    }
}

/**
 * Same pass loop as EvbelixThread_actor1, with actor2, affinity slot 1 and slice 1.
 */
public class EvbelixThread_actor2 extends CounterThread<II_Result> {
    S1__S1_S1_S2__S2__S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S1_S2__S2__S2_Test s;

    public EvbelixThread_actor2(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S2__S2__S2_Test s) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private Counter<II_Result> evbelix_iteration_actor2() {
        int bound = (config.strideSize * config.strideCount);
        int stride = config.strideSize;
        Counter<II_Result> counter = new Counter<II_Result>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }
        while (true) {
            WorkerSync sync = workerSync;
            int sy = 0;
            for (int s = 0; s < bound; s += stride) {
                evbelix_stride_actor2(s, s+stride);
                sy += 4;
                sync.awaitCheckpoint(sy);
            }
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, bound, 1);
                break;
            }
            evbelix_consume_reinit(counter, ss, rs, s, bound, 1);
            // The winner's new sync is what lets a raised control.stopping reach all four workers
            // on the next pass.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }

    private void evbelix_stride_actor2(int from, int to) {
        S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
        II_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            ss[i].actor2();
        }
    }

    public void purge() {
        ss = null;
        rs = null;
        s = null;
    }
}

/**
 * Same pass loop as EvbelixThread_actor1, with actor3, affinity slot 2 and slice 2.
 */
public class EvbelixThread_actor3 extends CounterThread<II_Result> {
    S1__S1_S1_S2__S2__S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S1_S2__S2__S2_Test s;

    public EvbelixThread_actor3(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S2__S2__S2_Test s) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private Counter<II_Result> evbelix_iteration_actor3() {
        int bound = (config.strideSize * config.strideCount);
        int stride = config.strideSize;
        Counter<II_Result> counter = new Counter<II_Result>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }
        while (true) {
            WorkerSync sync = workerSync;
            int sy = 0;
            for (int s = 0; s < bound; s += stride) {
                evbelix_stride_actor3(s, s+stride);
                sy += 4;
                sync.awaitCheckpoint(sy);
            }
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, bound, 2);
                break;
            }
            // Slice 2 covers indices from 2*bound/4 up to 3*bound/4.
            evbelix_consume_reinit(counter, ss, rs, s, bound, 2);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }

    private void evbelix_stride_actor3(int from, int to) {
        S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
        II_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            ss[i].actor3();
        }
    }

    public void purge() {
        ss = null;
        rs = null;
        s = null;
    }
}

/**
 * Same pass loop as EvbelixThread_actor1, with actor4, affinity slot 3 and slice 3.
 */
public class EvbelixThread_actor4 extends CounterThread<II_Result> {
    S1__S1_S1_S2__S2__S2_Test[] ss;
    II_Result[] rs;
    S1__S1_S1_S2__S2__S2_Test s;

    public EvbelixThread_actor4(S1__S1_S1_S2__S2__S2_Test[] ss, II_Result[] rs, S1__S1_S1_S2__S2__S2_Test s) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    private Counter<II_Result> evbelix_iteration_actor4() {
        int bound = (config.strideSize * config.strideCount);
        int stride = config.strideSize;
        Counter<II_Result> counter = new Counter<II_Result>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
        }
        while (true) {
            WorkerSync sync = workerSync;
            int sy = 0;
            for (int s = 0; s < bound; s += stride) {
                evbelix_stride_actor4(s, s+stride);
                sy += 4;
                sync.awaitCheckpoint(sy);
            }
            if (sync.stopping) {
                // Slice 3 ends at exactly bound, so the last slots left by integer division land
                // here.
                evbelix_ni_consume_final(counter, ss, rs, s, bound, 3);
                break;
            }
            evbelix_consume_reinit(counter, ss, rs, s, bound, 3);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
        return counter;
    }

    private void evbelix_stride_actor4(int from, int to) {
        S1__S1_S1_S2__S2__S2_Test[] ss = this.ss;
        II_Result[] rs = this.rs;
        for (int i = from; i < to; i++) {
            ss[i].actor4();
        }
    }

    public void purge() {
        ss = null;
        rs = null;
        s = null;
    }
}
}
