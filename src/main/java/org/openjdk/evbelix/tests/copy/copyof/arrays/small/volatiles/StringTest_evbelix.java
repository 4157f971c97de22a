/*
 * Runs the two actor methods of StringTest at the same time over many instances and tallies the
 * ZIL_Result each pair leaves. The sanity check first runs one pair once on fresh threads. It then
 * lets the config size its stride count through an estimator that measures allocated bytes and
 * elapsed time. The main run fills parallel arrays of test objects and results, starts one worker
 * per actor, sleeps for the configured time and then raises the stop flag. Each worker walks the
 * arrays stride by stride, waits at a shared WorkerSync checkpoint after each stride, then records
 * and resets its half of the results before the next pass.
 */
package org.openjdk.evbelix.tests.copy.copyof.arrays.small.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZIL_Result;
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

public final class StringTest_evbelix extends Runner<ZIL_Result> {

    /**
     * Shared checkpoint object that each worker reads at the start of a pass. It is volatile so a
     * replacement published by one worker at the end of a pass is seen by the other.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZIL_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on its own thread for the API check. Only s is used by internalRun; purge
     * clears all three references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StringTest t;
        StringTest s;
        ZIL_Result r;
        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, ZIL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StringTest t;
        StringTest s;
        ZIL_Result r;
        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, ZIL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Both threads start before either join, so the two actors can overlap. If actor1 threw, its
     * throwable is rethrown before actor2 is joined. Otherwise the single result is recorded with
     * count 1.
     */
    private void evbelix_sanityCheck_API(Counter<ZIL_Result> result) throws Throwable {
        StringTest t = new StringTest();
        ZIL_Result r = new ZIL_Result();
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);

        t_actor1.start();
        t_actor2.start();
        t_actor1.join();
        if (t_actor1.throwable() != null) { throw t_actor1.throwable(); }
        t_actor1.purge();
        t_actor2.join();
        if (t_actor2.throwable() != null) { throw t_actor2.throwable(); }
        t_actor2.purge();
        result.record(r, 1);
    }

    /**
     * Resource-check worker that runs actor1 over the first size instances and returns the
     * allocation counter delta taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StringTest[] ss;
        ZIL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(StringTest[]ss, ZIL_Result[]rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The value returned here is read through result() by the estimator after the join.
            return (AllocProfileSupport.getAllocatedBytes() - sAlloc);
        }

        private void evbelix_check_actor1(StringTest[] ss, ZIL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        public void purge() { ss = null; rs = null; }
    }

    /**
     * Mirror of the actor1 worker that passes each instance its paired result at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StringTest[] ss;
        ZIL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(StringTest[]ss, ZIL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - sAlloc);
        }

        private void evbelix_check_actor2(StringTest[] ss, ZIL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        public void purge() { ss = null; rs = null; }
     }

    /**
     * runWith adds allocated bytes to res[0] and elapsed nanoseconds to res[1], so repeated calls
     * accumulate rather than overwrite.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZIL_Result> result;
        public TestResourceEstimator(Counter<ZIL_Result> result) { this.result = result; }
        @Override
        public void runWith(int size, long[] res) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            StringTest[] ss = new StringTest[size];
            ZIL_Result[] rs = new ZIL_Result[size];
            for (int i = 0; i < size; i++) {
                StringTest t = new StringTest();
                ZIL_Result r = new ZIL_Result();
                rs[i] = r;
                ss[i] = t;
            }
            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t_actor1.start();
            t_actor2.start();
            // An interrupt during join skips both adding that worker's delta and its purge, but
            // the run goes on.
            try { t_actor1.join(); res[0] += t_actor1.result(); t_actor1.purge(); } catch (InterruptedException e) { }
            try { t_actor2.join(); res[0] += t_actor2.result(); t_actor2.purge(); } catch (InterruptedException e) { }
            // Results are recorded only after both joins, so each entry holds its final value.
            for (int i = 0; i < size; i++) { result.record(rs[i], 1); }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // res[0] gets the two worker deltas plus the delta on the calling thread, measured
            // from before the arrays are built until after recording.
            res[0] += endAlloc - startAlloc;
            res[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZIL_Result> result) throws Throwable {
        // The config drives the estimator with the sizes it chooses and updates its own stride
        // count from the totals.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<ZIL_Result>> internalRun() {
        // Total instances is strideSize times strideCount, for example 100 * 5 = 500. The worker
        // loops step by strideSize, so strSize is always a whole number of strides.
        int strSize = config.strideSize * config.strideCount;
        StringTest[] ss = new StringTest[strSize];
        ZIL_Result[] rs = new ZIL_Result[strSize];
        for (int c = 0; c < strSize; c++) {
            StringTest c_s = new StringTest();
            ZIL_Result c_r = new ZIL_Result();
            ss[c] = c_s;
            rs[c] = c_r;
        }
        // Created before any worker starts, with stopping false and two parties.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            // A binding failure is ignored and the run continues unbound.
            try { AffinitySupport.tryBind(); } catch (Exception e) { /* oh well */ }
        }
        ArrayList<CounterThread<ZIL_Result>> threads =
            new ArrayList<CounterThread<ZIL_Result>>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<ZIL_Result> th : threads) { th.start(); }
        // With time <= 0 there is no sleep and the flag is raised at once. Workers still complete
        // at least one full pass, because stopping is only checked after a pass.
        if (config.time > 0) {
            try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException e) { }
        }
        // Workers never read this flag directly. It is copied into the next WorkerSync built at
        // the end of a pass, so workers stop after finishing the pass that uses that WorkerSync.
        control.stopping = true;
        return threads;
    }

    /**
     * Records this thread's half without resetting it. tId 0 covers [0, strSize/2) and tId 1
     * covers [strSize/2, strSize). For strSize 5 that gives 0..1 and 2..4, so an odd size splits
     * unevenly but every index is covered once.
     */
    public static void evbelix_ni_consume_final(Counter<ZIL_Result> result, StringTest[] ss, ZIL_Result[] rs,
            StringTest _t /* dummy */, int strSize, int tId) {
        int c_start = tId * strSize / 2;
        int c_end = (tId + 1) * strSize / 2;
        for (int c = c_start; c < c_end; c++) {
            ZIL_Result c_r = rs[c];
            StringTest c_s = ss[c];
            result.record(c_r, 1);
        }
    }

    /**
     * Same half split as the final consume, but it resets the instance and its result after
     * recording so both can be reused on the next pass. Recording comes before the reset so the
     * counted value is the one the actors produced.
     */
    public static void evbelix_consume_reinit(Counter<ZIL_Result> result, StringTest[] ss, ZIL_Result[] rs,
            StringTest _t /* dummy */, int strSize, int tId) {
        int c_start = tId * strSize / 2;
        int c_end = (tId + 1) * strSize / 2;
        for (int c = c_start ; c < c_end; c++) {
            ZIL_Result c_r = rs[c];
            StringTest t = ss[c];
            t.copy = null;
            result.record(c_r, 1);
            c_r.r1 = false;
            c_r.r2 = 0;
            c_r.r3 = null;
        }
    }

    /**
     * Inner class, so it reads the outer config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZIL_Result> {
        StringTest[] ss;
        ZIL_Result[] rs;
        StringTest t;
        public EvbelixThread_actor1(StringTest[] ss, ZIL_Result[] rs, StringTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<ZIL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZIL_Result> evbelix_iteration_actor1() {
            int strSize = config.strideSize * config.strideCount;
            int strStride = config.strideSize;
            Counter<ZIL_Result> counter = new Counter<ZIL_Result>();
            if (config.localAffinity) {
                // Binds to slot 0 of the affinity map; the actor2 worker uses slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                @SuppressWarnings("hiding")
                WorkerSync workerSync = StringTest_evbelix.this.workerSync;
                int c_chk = 0;
                int c = 0;
                while (c < strSize) {
                    evbelix_stride_actor1(c, c + strStride);
                    c += strStride;
                    // The checkpoint number rises by 2 per stride. With strSize 500 and strideSize
                    // 100, the waits are at 2, 4, 6, 8 and 10.
                    c_chk += 2;
                    workerSync.awaitCheckpoint(c_chk);
                }
                // This flag was fixed when this WorkerSync was constructed from control.stopping.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, strSize, 0);
                    break;
                }
                // Each worker resets only its own half, so the two halves are reset without
                // overlapping.
                evbelix_consume_reinit(counter, ss, rs, t, strSize, 0);
                // Only the worker for which tryStartUpdate returns true builds and publishes the
                // replacement, carrying over the current stop flag.
                if (workerSync.tryStartUpdate()) {
                    StringTest_evbelix.this.workerSync = new WorkerSync(
                        StringTest_evbelix.this.control.stopping,
                        2,
                        config.spinLoopStyle);
                }
                // Called by both workers whether or not this one published the replacement.
                workerSync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on each instance in the half-open range [c_first, c_last).
         */
        private void evbelix_stride_actor1(int c_first, int c_last) {
            @SuppressWarnings("hiding")
            StringTest[] ss = this.ss;
            @SuppressWarnings("hiding")
            ZIL_Result[] rs = this.rs;
            for (int c = c_first; c < c_last; c++) {
                ss[c].actor1();
            }
        }

        public void purge() { ss = null; rs = null; t = null; }
    }

    /**
     * Mirror of the actor1 worker, using affinity slot 1, tId 1 for the consume calls, and actor2
     * with the paired result.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZIL_Result> {
        StringTest[] ss;
        ZIL_Result[] rs;
        StringTest t;
        public EvbelixThread_actor2(StringTest[] ss, ZIL_Result[] rs, StringTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<ZIL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass, checkpoint and replacement protocol as the actor1 worker. The checkpoint
         * numbers must match on both sides, because both workers wait on the same WorkerSync.
         */
        private Counter<ZIL_Result> evbelix_iteration_actor2() {
            int strSize = config.strideSize * config.strideCount;
            int strStride = config.strideSize;
            Counter<ZIL_Result> counter = new Counter<ZIL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                @SuppressWarnings("hiding")
                WorkerSync workerSync = StringTest_evbelix.this.workerSync;
                int c_chk = 0;
                int c = 0;
                while (c < strSize) {
                    evbelix_stride_actor2(c, c + strStride);
                    c += strStride;
                    c_chk += 2;
                    workerSync.awaitCheckpoint(c_chk);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, strSize, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, t, strSize, 1);
                if (workerSync.tryStartUpdate()) {
                    StringTest_evbelix.this.workerSync = new WorkerSync(
                        StringTest_evbelix.this.control.stopping,
                        2,
                        config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor2 on each instance in [c_first, c_last), handing it the result at the same
         * index.
         */
        private void evbelix_stride_actor2(int c_first, int c_last) {
            @SuppressWarnings("hiding")
            StringTest[] ss = this.ss;
            @SuppressWarnings("hiding")
            ZIL_Result[] rs = this.rs;
            for (int c = c_first; c < c_last; c++) {
                StringTest t = ss[c];
                ZIL_Result c_r = rs[c];
                int trap = c_r.evbelix_trap;
                t.actor2(c_r);
            }
        }

        public void purge() { ss = null; rs = null; t = null; }
    }

}
