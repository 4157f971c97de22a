/*
 * Runs a four-thread stress test over L1_L2__L2_S2__S1__S1_Test instances and tallies the
 * IIIII_Result outcomes in counters. sanityCheck first runs all four actors once on a single
 * instance, then hands a stride-based estimator to config.adjustStrideCount. internalRun allocates
 * strideSize*strideCount instance/result pairs and starts four worker threads, one per actor
 * method. Each worker walks every index stride by stride and passes a shared WorkerSync checkpoint
 * after each stride. After each round each worker scores and resets its own quarter of the arrays.
 * The shared state is workerSync, control.stopping and config; workerSync must be set before the
 * workers start, and stopping is raised after config.time elapses.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.util.Counter;

/**
 * Each actor method runs on its own thread against the same instance at a given index, and arbiter
 * plus Counter.record turn that instance's final state into one tallied IIIII_Result.
 */
public final class L1_L2__L2_S2__S1__S1_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Shared by the four workers and replaced by whichever worker wins tryStartUpdate between
     * rounds; volatile so the replacement written by one thread is seen by the others when they
     * read it at the top of their next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_L2__L2_S2__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        // The API check runs first; if it throws, the exception leaves sanityCheck and the
        // resource estimate below is never reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check that calls actor1 once on the single shared instance s,
     * writing into the shared result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L2_S2__S1__S1_Test t;
        L1_L2__L2_S2__S1__S1_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2__L2_S2__S1__S1_Test t, L1_L2__L2_S2__S1__S1_Test s, IIIII_Result r) {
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
            // Drops the references after the thread has been joined, so the instance and result
            // are no longer reachable through this thread object.
            s = t = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L2_S2__S1__S1_Test t;
        L1_L2__L2_S2__S1__S1_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2__L2_S2__S1__S1_Test t, L1_L2__L2_S2__S1__S1_Test s, IIIII_Result r) {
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
            s = t = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L2_S2__S1__S1_Test t;
        L1_L2__L2_S2__S1__S1_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2__L2_S2__S1__S1_Test t, L1_L2__L2_S2__S1__S1_Test s, IIIII_Result r) {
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
            s = t = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__L2_S2__S1__S1_Test t;
        L1_L2__L2_S2__S1__S1_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L2__L2_S2__S1__S1_Test t, L1_L2__L2_S2__S1__S1_Test s, IIIII_Result r) {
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
            s = t = null;
            r = null;
        }
    }

    /**
     * Runs every actor once, each on its own thread, against one fresh instance and one result,
     * and then records the arbiter's outcome once in the caller's counter.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {

        L1_L2__L2_S2__S1__S1_Test s = new L1_L2__L2_S2__S1__S1_Test();
        IIIII_Result r = new IIIII_Result();

        // The first argument is passed as null; these threads call their actor only through s.
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads start before any join, so the actors can overlap in time on the same
        // instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in order t1 to t4, and the first throwable found is rethrown at once;
        // for example, if t1 failed, then t2 to t4 are neither checked nor purged.
        t1.join();
        if (t1.throwable() != null)
            throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null)
            throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null)
            throw t3.throwable();
        t3.purge();

        t4.join();
        if (t4.throwable() != null)
            throw t4.throwable();
        t4.purge();


        // arbiter runs only after all four joins have returned, so it sees the state left by every
        // actor; the single outcome is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);

    }

    /**
     * Resource-check thread that calls actor1 on every one of the size instances in index order
     * and reports how many bytes it allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L2_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // The allocation is measured by taking the difference of
            // AllocProfileSupport.getAllocatedBytes before and after the loop; the difference is
            // what internalRun returns and what result() later yields to the estimator.
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor1(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L2_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor2(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L2_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        /**
         * actor3 takes no result argument, so rs is carried but not passed; only actor1 and actor2
         * write into results.
         */
        private void evbelix_check_actor3(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__L2_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor4(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Estimator handed to config.adjustStrideCount; every runWith call performs one full trial
     * with the given stride count and adds cost figures into the caller's selector array.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * selector[0] accumulates allocated bytes and selector[1] accumulates elapsed nanoseconds;
         * both are added to, never reset, so the caller owns their starting values across calls.
         */
        @Override
        public void runWith(int strides, long[] selector) {
            long startTime = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // The arrays hold one instance and one result per stride, paired by index; each of the
            // four threads walks the whole array, unlike the worker threads, which split only the
            // scoring.
            L1_L2__L2_S2__S1__S1_Test[] ss = new L1_L2__L2_S2__S1__S1_Test[strides];
            IIIII_Result[] rs = new IIIII_Result[strides];
            for (int c = 0; c < strides; c++) {
                L1_L2__L2_S2__S1__S1_Test s = new L1_L2__L2_S2__S1__S1_Test();
                IIIII_Result r = new IIIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strides);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strides);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strides);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strides);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's allocation figure is not added to
            // selector[0] and it is not purged; the following joins still run.
            try {
                t1.join();
                selector[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            try {
                t2.join();
                selector[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            try {
                t3.join();
                selector[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            try {
                t4.join();
                selector[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {
                // ignore
            }

            // Arbitration starts only after all four joins, so every instance has been touched by
            // every actor before it is judged.
            for (int c = 0; c < strides; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Counts go into the counter given at construction, so estimator trials add to the
            // same tallies as the API check.
            for (int c = 0; c < strides; c++) {
                counter.record(rs[c], 1);
            }

            long time = System.nanoTime();
            long alloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // selector[0] receives this total allocation delta as well as the per-thread figures
            // added above; for example, if the threads report 100, 200, 0 and 0 bytes and the
            // whole trial allocates 500 bytes, selector[0] grows by 800.
            selector[0] += (alloc - startAlloc);
            selector[1] += (time - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // The estimator's counter is the one passed to sanityCheck, so any trials it runs record
        // their outcomes there.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>> internalRun() {

        // Total number of instance/result pairs; for example, strideSize 100 and strideCount 4
        // give 400 pairs, walked as four strides of 100.
        int totalStrides = config.strideSize * config.strideCount;
        L1_L2__L2_S2__S1__S1_Test[] ss = new L1_L2__L2_S2__S1__S1_Test[totalStrides];
        IIIII_Result[] rs = new IIIII_Result[totalStrides];
        for (int c = 0; c < totalStrides; c++) {
            L1_L2__L2_S2__S1__S1_Test s = new L1_L2__L2_S2__S1__S1_Test();
            IIIII_Result r = new IIIII_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // Created before any worker starts, because each worker reads workerSync at the top of its
        // first round; the false stopping argument and the party count of 4 match the four threads
        // added below.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start so that any WorkerSync built between rounds carries a
        // false stopping value until the timed run below ends.
        control.stopping = false;

        // Binds the calling thread only; a failure is swallowed so the test still runs unbound.
        // Workers bind themselves using localAffinityMap.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // Actor order in the list fixes each worker's quarter index: actor1 owns quarter 0 through
        // actor4 owning quarter 3, as passed to the consume methods.
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>> list = new ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> t : list) {
            t.start();
        }

        // The workers run for config.time milliseconds; with a value of zero or less there is no
        // sleep and stopping is raised at once, so the workers take the stop on the round after
        // the next replacement of workerSync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Raising the flag does not stop the workers at once; a worker that wins tryStartUpdate
        // copies it into the next WorkerSync, and the round run on that sync ends with the final
        // consume. The returned threads may still be running.
        control.stopping = true;
        return list;

    }

    /**
     * Scores one quarter of the arrays without resetting it, for the last round; max selects the
     * quarter from 0 to 3 and test is not used.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S1_Test test, int totalStrides, int max) {
        // Integer division gives adjacent quarters that meet exactly: with totalStrides 10, max 0
        // covers 0..1, max 1 covers 2..4, max 2 covers 5..6 and max 3 covers 7..9, so each index
        // is scored once by exactly one worker.
        int start = max * totalStrides / 4;
        int end = (max+1) * totalStrides / 4;
        for (int c = start; c < end; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Scores one quarter like the final consume and then zeroes the instance's x1 and x2 and all
     * five result fields, so the next round starts every pair from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S1_Test test, int totalStrides, int max) {
        int start = max * totalStrides / 4;
        int end = (max+1) * totalStrides / 4;
        for (int c = start; c < end; c++) {
            IIIII_Result r = rs[c];
            L1_L2__L2_S2__S1__S1_Test s = ss[c];
            // arbiter must run before x1 and x2 are cleared, because it reads the state the actors
            // left behind.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            // Recording comes before r1 to r5 are zeroed, so the tally reflects this round's
            // outcome rather than the reset values.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Non-static inner class, so it reads the runner's config, control and workerSync directly; it
     * runs actor1 over every index in each round and consumes quarter 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        L1_L2__L2_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S2__S1__S1_Test test;
        public EvbelixThread_actor1(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Recomputed from config, so it must match the length of the arrays built in the outer
            // internalRun.
            int totalStrides = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                // Binds this worker to the first entry of localAffinityMap; the four workers use
                // entries 0 to 3.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {

                // Read once per round into a local so that every checkpoint and the stopping test
                // in this round use the same sync, even if another worker installs a new one
                // meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int check = 0;
                // check rises by 4 after every stride, matching the four parties given to
                // WorkerSync; for example, 400 pairs with strideSize 100 give strides at 0, 100,
                // 200 and 300 and checkpoints 4, 8, 12 and 16.
                for (int c = 0; c < totalStrides; c += stride) {
                    int curCount = c + stride;
                    evbelix_stride_actor1(c, curCount);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }

                // Stopping is read from this round's sync, so all four workers see the same value
                // and leave on the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 0);
                    return counter;
                }

                // After the last checkpoint every worker has finished all strides, so this worker
                // can score and reset its own quarter while the others handle theirs.
                evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 0);
                // Only a worker for which tryStartUpdate returns true installs the next
                // WorkerSync, passing the current control.stopping on to the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, whether it won tryStartUpdate or not, before it returns
                // to the top of the loop and reads workerSync again.
                sync.postUpdate();
            }

        }
        /**
         * Runs actor1 on each index in the half-open range from start to end, with the instance
         * and result taken from the same index.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2__L2_S2__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__L2_S2__S1__S1_Test s = ss[c];
                IIIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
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
     * Same round structure as EvbelixThread_actor1, but it calls actor2, binds to localAffinityMap
     * entry 1 and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        L1_L2__L2_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S2__S1__S1_Test test;
        public EvbelixThread_actor2(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int totalStrides = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {

                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int check = 0;
                for (int c = 0; c < totalStrides; c += stride) {
                    int curCount = c + stride;
                    evbelix_stride_actor2(c, curCount);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // The quarter index 1 here must match this worker's own quarter, or two
                    // workers would score the same indices.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

        }
        private void evbelix_stride_actor2(int start, int end) {
            L1_L2__L2_S2__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__L2_S2__S1__S1_Test s = ss[c];
                IIIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
     * Same round structure as the first worker, but it calls actor3, binds to entry 2 and consumes
     * quarter 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        L1_L2__L2_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S2__S1__S1_Test test;
        public EvbelixThread_actor3(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int totalStrides = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {

                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int check = 0;
                for (int c = 0; c < totalStrides; c += stride) {
                    int curCount = c + stride;
                    evbelix_stride_actor3(c, curCount);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

        }
        /**
         * Only the instance is used, since actor3 takes no result.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L2__L2_S2__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__L2_S2__S1__S1_Test s = ss[c];
                s.actor3();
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
     * Same round structure as the first worker, but it calls actor4, binds to entry 3 and consumes
     * quarter 3, which runs up to totalStrides.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        L1_L2__L2_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L2_S2__S1__S1_Test test;
        public EvbelixThread_actor4(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int totalStrides = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {

                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int check = 0;
                for (int c = 0; c < totalStrides; c += stride) {
                    int curCount = c + stride;
                    evbelix_stride_actor4(c, curCount);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStrides, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalStrides, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

        }
        /**
         * Like actor3, actor4 is called with no result, so only the instance array is indexed
         * here.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L2__L2_S2__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__L2_S2__S1__S1_Test s = ss[c];
                s.actor4();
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
