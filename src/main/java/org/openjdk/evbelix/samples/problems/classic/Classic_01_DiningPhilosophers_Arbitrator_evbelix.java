/*
 * Runs three actors, p1, p2 and p3, at the same time against
 * Classic_01_DiningPhilosophers.Arbitrator objects and counts the Z_Result that fake yields for
 * each object. sanityCheck first runs the actors once on a single object and rethrows anything
 * they throw. It then lets the config resize the stride count from the allocation and time
 * measured by TestResourceEstimator. internalRun builds len = strideSize * strideCount objects and
 * results, starts one worker per actor, sleeps for config.time milliseconds and then sets
 * control.stopping. The workers walk the shared arrays stride by stride and wait at WorkerSync
 * checkpoints; after each full round each one consumes and resets its own third, and one of them
 * installs a new WorkerSync that carries the stop flag.
 */
package org.openjdk.evbelix.samples.problems.classic;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.Z_Result;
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
 * Z_Result is the outcome type recorded in every Counter here; config and control come from Runner
 * through the constructor.
 */
public final class Classic_01_DiningPhilosophers_Arbitrator_evbelix extends Runner<Z_Result> {

    /**
     * Barrier for the current round; volatile so that a WorkerSync installed by one worker at the
     * end of a round is visible to the other two when they start the next round.
     */
    volatile WorkerSync workerSync;

    public Classic_01_DiningPhilosophers_Arbitrator_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<Z_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * One-shot thread for the API check; internalRun uses only s, and purge drops all three
     * references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_p1  extends VoidThread {
        Classic_01_DiningPhilosophers.Arbitrator t;
        Classic_01_DiningPhilosophers.Arbitrator s;
        Z_Result r;

        public EvbelixThread_APICheck_p1(Classic_01_DiningPhilosophers.Arbitrator t, Classic_01_DiningPhilosophers.Arbitrator s, Z_Result r) {
            super("EvbelixThread_APICheck_p1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {

                s.p1();

        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_p2  extends VoidThread {
        Classic_01_DiningPhilosophers.Arbitrator t;
        Classic_01_DiningPhilosophers.Arbitrator s;
        Z_Result r;

        public EvbelixThread_APICheck_p2(Classic_01_DiningPhilosophers.Arbitrator t, Classic_01_DiningPhilosophers.Arbitrator s, Z_Result r) {
            super("EvbelixThread_APICheck_p2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {

                s.p2();

        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_p3  extends VoidThread {
        Classic_01_DiningPhilosophers.Arbitrator t;
        Classic_01_DiningPhilosophers.Arbitrator s;
        Z_Result r;

        public EvbelixThread_APICheck_p3(Classic_01_DiningPhilosophers.Arbitrator t, Classic_01_DiningPhilosophers.Arbitrator s, Z_Result r) {
            super("EvbelixThread_APICheck_p3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {

                s.p3();

        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs each actor exactly once on one shared Arbitrator, with all three threads running at the
     * same time, so a call that throws shows up before the timed run.
     */
    private void evbelix_sanityCheck_API(Counter<Z_Result> cnt) throws Throwable {
        final Classic_01_DiningPhilosophers.Arbitrator s = new Classic_01_DiningPhilosophers.Arbitrator();
        final Z_Result r = new Z_Result();

        // t is passed as null; the check threads never read it.
        final VoidThread a1 = new EvbelixThread_APICheck_p1(null, s, r);
        final VoidThread a2 = new EvbelixThread_APICheck_p2(null, s, r);
        final VoidThread a3 = new EvbelixThread_APICheck_p3(null, s, r);

        a1.start();
        a2.start();
        a3.start();

        // Joins in start order and rethrows the first stored throwable as is, which leaves any
        // later threads unjoined and unpurged.
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();

        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();

        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();

        // fake runs only after all three joins, so it reads the object after every actor has
        // finished; the single result is recorded once.
        s.fake(r);
        cnt.record(r, 1);
    }

    /**
     * Resource-check worker: runs its actor on every element of the shared array and returns the
     * change in AllocProfileSupport.getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_p1 extends LongThread {
        Classic_01_DiningPhilosophers.Arbitrator[] ss;
        Z_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_p1(Classic_01_DiningPhilosophers.Arbitrator[] ss, Z_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_p1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * The difference between the two samples is the value runWith later reads through
         * result().
         */
        public long internalRun() {
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_p1(ss, rs, size);
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            return alloc2 - alloc1;
        }


        /**
         * All three resource threads iterate from 0 to size-1 over the same array, so p1, p2 and
         * p3 each reach every object from a different thread, as in the timed run.
         */
        private void evbelix_check_p1(final Classic_01_DiningPhilosophers.Arbitrator[] ls, final Z_Result[] lr, int size) {
            for (int c = 0; c < size; c++) {

                ls[c].p1();

            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_p2 extends LongThread {
        Classic_01_DiningPhilosophers.Arbitrator[] ss;
        Z_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_p2(Classic_01_DiningPhilosophers.Arbitrator[] ss, Z_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_p2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_p2(ss, rs, size);
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            return alloc2 - alloc1;
        }


        private void evbelix_check_p2(final Classic_01_DiningPhilosophers.Arbitrator[] ls, final Z_Result[] lr, int size) {
            for (int c = 0; c < size; c++) {

                ls[c].p2();

            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_p3 extends LongThread {
        Classic_01_DiningPhilosophers.Arbitrator[] ss;
        Z_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_p3(Classic_01_DiningPhilosophers.Arbitrator[] ss, Z_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_p3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_p3(ss, rs, size);
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            return alloc2 - alloc1;
        }


        private void evbelix_check_p3(final Classic_01_DiningPhilosophers.Arbitrator[] ls, final Z_Result[] lr, int size) {
            for (int c = 0; c < size; c++) {

                ls[c].p3();

            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Lets config.adjustStrideCount time a trial run of a chosen size; each trial records its
     * results into the same counter as the API check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        private final Counter<Z_Result> counter;

        public TestResourceEstimator(Counter<Z_Result> cnt) {
            this.counter = cnt;
        }

        @Override
        public void runWith(int size, long[] cnts) {

            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            // The objects and results are allocated inside the measured window, so their cost
            // counts toward both cnts entries.
            final Classic_01_DiningPhilosophers.Arbitrator[] ls = new Classic_01_DiningPhilosophers.Arbitrator[size];
            final Z_Result[] lr = new Z_Result[size];
            for (int c = 0; c < size; c++) {
                Classic_01_DiningPhilosophers.Arbitrator s = new Classic_01_DiningPhilosophers.Arbitrator();
                Z_Result r = new Z_Result();
                lr[c] = r;
                ls[c] = s;
            }

            final LongThread a1 = new EvbelixThread_ResourceCheck_p1(ls, lr, size);
            final LongThread a2 = new EvbelixThread_ResourceCheck_p2(ls, lr, size);
            final LongThread a3 = new EvbelixThread_ResourceCheck_p3(ls, lr, size);

            a1.start();
            a2.start();
            a3.start();
            // Each join has its own try block: an interrupt skips that thread's result() and
            // purge, but the next thread is still joined.
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {

            }
            try {
                a2.join();
                cnts[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {

            }
            try {
                a3.join();
                cnts[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {

            }

            // Results are read only after all joins, which matches the timed run, where fake
            // follows every actor on an element.
            for (int c = 0; c < size; c++) {
                ls[c].fake(lr[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // The three per-thread figures were already added above; this adds the bytes reported
            // across the whole method as well.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    /**
     * Hands the estimator to the config, which calls runWith; each trial records one result per
     * element into cnt.
     */
    private void evbelix_sanityCheck_Resource(Counter<Z_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<Z_Result>> internalRun() {

        // Example: strideSize 4 and strideCount 3 give len 12, which the workers run as three
        // strides of 4.
        final int len = config.strideSize * config.strideCount;
        final Classic_01_DiningPhilosophers.Arbitrator[] ls = new Classic_01_DiningPhilosophers.Arbitrator[len];
        final Z_Result[] lr = new Z_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new Classic_01_DiningPhilosophers.Arbitrator();
            lr[c] = new Z_Result();
        }

        // The first round's barrier always starts with stopping false; the workers build each
        // later one from control.stopping.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // Cleared before the threads start; a true flag left over would be copied into the second
        // WorkerSync and end the run after its second round.
        control.stopping = false;

        // Binds the calling thread only; each worker binds itself from localAffinityMap. A failed
        // bind is ignored.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do not care
            }
        }

        final ArrayList<CounterThread<Z_Result>> tl = new ArrayList<>(3);
        tl.add(new EvbelixThread_p1(ls, lr, null));
        tl.add(new EvbelixThread_p2(ls, lr, null));
        tl.add(new EvbelixThread_p3(ls, lr, null));

        for (CounterThread<Z_Result> t : tl) {
            t.start();
        }

        // With time 0 or less there is no sleep, and stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }

        // Workers never read this field directly; it takes effect only when it is copied into the
        // next WorkerSync, so each worker finishes its current round and at least one more before
        // it breaks.
        control.stopping = true;

        return tl;
    }

    /**
     * Final pass after the loop breaks: fakes and records one worker's third without replacing
     * objects or clearing results.
     */
    public static void evbelix_ni_consume_final(Counter<Z_Result> cnt, Classic_01_DiningPhilosophers.Arbitrator[] ls, Z_Result[] lr, Classic_01_DiningPhilosophers.Arbitrator test, int len, int index) {
        // For len 10, index 0 covers [0,3), index 1 covers [3,6) and index 2 covers [6,10), so the
        // thirds cover every element exactly once even when len is not a multiple of 3.
        int left = index * len / 3;
        int right = (index + 1) * len / 3;
        Classic_01_DiningPhilosophers.Arbitrator s;
        Z_Result r;
        for (int c = left; c < right; c++) {
            r = lr[c];
            s = ls[c];
            s.fake(r);
            cnt.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<Z_Result> cnt, Classic_01_DiningPhilosophers.Arbitrator[] ls, Z_Result[] lr, Classic_01_DiningPhilosophers.Arbitrator test, int len, int index) {
        // Uses the same three-way split as evbelix_ni_consume_final, so each worker consumes and
        // resets only its own third of the arrays. Every worker has run its actor on all len
        // elements, not just on this slice.
        int left = index * len / 3;
        int right = (index + 1) * len / 3;
        Classic_01_DiningPhilosophers.Arbitrator s;
        Z_Result r;
        for (int c = left; c < right; c++) {
            r = lr[c];
            s = ls[c];
            s.fake(r);
            // fake has already read the old object, so a fresh Arbitrator takes its slot and the
            // next round starts from a new object.
            ls[c] = new Classic_01_DiningPhilosophers.Arbitrator();

            cnt.record(r, 1);
            
            // Only r1 is reset to false, after the record, so the same Z_Result object can serve
            // the next round.
            r.r1 = false;
            
        }
    }


    /**
     * Worker for p1 and slice 0; an inner class because it reads the runner's config, control and
     * workerSync.
     */
    public class EvbelixThread_p1 extends CounterThread<Z_Result> {
        Classic_01_DiningPhilosophers.Arbitrator[] ss;
        Z_Result[] rs;
        Classic_01_DiningPhilosophers.Arbitrator test;

        public EvbelixThread_p1(Classic_01_DiningPhilosophers.Arbitrator[] ss, Z_Result[] rs, Classic_01_DiningPhilosophers.Arbitrator test) {
            super("EvbelixThread_p1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<Z_Result> internalRun() {
            return evbelix_iteration_p1();
        }

        private Counter<Z_Result> evbelix_iteration_p1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<Z_Result> cnt = new Counter<>();
            // Each worker binds to its own entry of localAffinityMap, 0 for p1.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so that the checkpoints, the stop test and the update all
                // use one WorkerSync, even after another worker installs the next one.
                WorkerSync sync = workerSync;
                // check grows by 3 per stride, the same 3 given to the WorkerSync constructor;
                // with strideCount 3 the checkpoints are 3, 6 and 9.
                for (int s = 0, check = 0; s < len; s += stride) {
                    evbelix_stride_p1(s, s + stride);
                    check += 3;
                    // Called after every stride including the last, so a round ends only once its
                    // final checkpoint returns.
                    sync.awaitCheckpoint(check);
                }
                // Tested only after the whole round, so on stop the last round is consumed by
                // evbelix_ni_consume_final and is not reset.
                if (sync.stopping) break;
                // Consumes slice 0 only; the p2 and p3 workers take slices 1 and 2 of the same
                // arrays.
                evbelix_consume_reinit(cnt, ss, rs, null, len, 0);
                // Only a worker for which tryStartUpdate returns true builds the next WorkerSync,
                // copying the current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, whether or not it built the new
                // one.
                sync.postUpdate();
            }
            // Runs once, after the break, over slice 0.
            evbelix_ni_consume_final(cnt, ss, rs, null, len, 0);
            return cnt;
        }

        /**
         * Calls p1 on each element in [start, end) of the shared array.
         */
        private void evbelix_stride_p1(int start, int end) {
            final Classic_01_DiningPhilosophers.Arbitrator[] ls = ss;
            final Z_Result[] lr = rs;
            Classic_01_DiningPhilosophers.Arbitrator s;
            for (int c = start; c < end; c++) {

                s = ls[c];

                s.p1();

            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same round loop as EvbelixThread_p1, but it runs p2, binds to localAffinityMap[1] and
     * consumes slice 1.
     */
    public class EvbelixThread_p2 extends CounterThread<Z_Result> {
        Classic_01_DiningPhilosophers.Arbitrator[] ss;
        Z_Result[] rs;
        Classic_01_DiningPhilosophers.Arbitrator test;

        public EvbelixThread_p2(Classic_01_DiningPhilosophers.Arbitrator[] ss, Z_Result[] rs, Classic_01_DiningPhilosophers.Arbitrator test) {
            super("EvbelixThread_p2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<Z_Result> internalRun() {
            return evbelix_iteration_p2();
        }

        private Counter<Z_Result> evbelix_iteration_p2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<Z_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                for (int s = 0, check = 0; s < len; s += stride) {
                    evbelix_stride_p2(s, s + stride);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) break;
                // Slice 1, the middle third of the arrays.
                evbelix_consume_reinit(cnt, ss, rs, null, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(cnt, ss, rs, null, len, 1);
            return cnt;
        }

        private void evbelix_stride_p2(int start, int end) {
            final Classic_01_DiningPhilosophers.Arbitrator[] ls = ss;
            final Z_Result[] lr = rs;
            Classic_01_DiningPhilosophers.Arbitrator s;
            for (int c = start; c < end; c++) {

                s = ls[c];

                s.p2();

            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same round loop as EvbelixThread_p1, but it runs p3, binds to localAffinityMap[2] and
     * consumes slice 2, which runs up to len.
     */
    public class EvbelixThread_p3 extends CounterThread<Z_Result> {
        Classic_01_DiningPhilosophers.Arbitrator[] ss;
        Z_Result[] rs;
        Classic_01_DiningPhilosophers.Arbitrator test;

        public EvbelixThread_p3(Classic_01_DiningPhilosophers.Arbitrator[] ss, Z_Result[] rs, Classic_01_DiningPhilosophers.Arbitrator test) {
            super("EvbelixThread_p3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<Z_Result> internalRun() {
            return evbelix_iteration_p3();
        }

        private Counter<Z_Result> evbelix_iteration_p3() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<Z_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                for (int s = 0, check = 0; s < len; s += stride) {
                    evbelix_stride_p3(s, s + stride);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) break;
                // Slice 2 ends at len, so it also takes any remainder left by the division by 3.
                evbelix_consume_reinit(cnt, ss, rs, null, len, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(cnt, ss, rs, null, len, 2);
            return cnt;
        }

        private void evbelix_stride_p3(int start, int end) {
            final Classic_01_DiningPhilosophers.Arbitrator[] ls = ss;
            final Z_Result[] lr = rs;
            Classic_01_DiningPhilosophers.Arbitrator s;
            for (int c = start; c < end; c++) {

                s = ls[c];

                s.p3();

            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
