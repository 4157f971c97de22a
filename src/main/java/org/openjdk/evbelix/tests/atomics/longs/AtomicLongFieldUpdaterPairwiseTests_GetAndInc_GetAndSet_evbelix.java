/*
 * Drives a two-thread stress run of the GetAndInc_GetAndSet actors, where actor1 and actor2 act on
 * the same AtomicLongFieldUpdaterPairwiseTests.S instance and fill one JJ_Result per trial, and
 * counts how often each distinct result occurs. sanityCheck first runs a single trial on two plain
 * threads so that actor exceptions surface. It then hands a TestResourceEstimator to
 * config.adjustStrideCount so batch sizes can be measured. internalRun builds strideSize *
 * strideCount state and result slots, starts the two CounterThread workers, sleeps for config.time
 * milliseconds and raises control.stopping. The workers walk the shared arrays stride by stride,
 * meeting at WorkerSync checkpoints, and each then records and resets its own half of the slots
 * before the next pass.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongFieldUpdaterPairwiseTests_GetAndInc_GetAndSet_evbelix extends Runner<JJ_Result> {

    /**
     * Replaced by whichever worker wins tryStartUpdate at the end of a pass; it is volatile so the
     * other worker reads the new instance when it starts its next pass. Its stopping flag, fixed
     * at construction, decides whether that pass ends in a final consume.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_GetAndInc_GetAndSet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        // The API check runs before the resource check, so an actor that throws fails here before
        // any stride sizing is attempted.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared state for the API check; purge drops the references after the
     * join so the objects can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Starts both actors on one fresh S and JJ_Result and joins them in order, rethrowing t0's
     * throwable before looking at t1's. Only when both finish without a throwable is the single
     * result recorded, with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet();

        VoidThread t0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread t1 = new EvbelixThread_APICheck_actor2(t, s, r);
        t0.start();
        t1.start();
        t0.join();
        if (t0.throwable() != null) {
            throw t0.throwable();
        }
        t0.purge();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over every slot with its own GetAndInc_GetAndSet instance. It returns the bytes
     * this thread allocated meanwhile, taken as the difference of two
     * AllocProfileSupport.getAllocatedBytes readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Mirrors the actor1 resource thread but calls actor2 on the same ls and lr arrays, so both
     * actors contend on each S slot as they do in the real run.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Lets config.adjustStrideCount try a batch size: each runWith call performs size trials end
     * to end and adds its measurements into res rather than overwriting it.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> cnt;
        public TestResourceEstimator(Counter<JJ_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] res) {
            // res[1] receives the wall time from here to the end, which covers array setup, both
            // threads and the recording loop.
            long time1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread t0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread t1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            t0.start();
            t1.start();

            try {
                t0.join();
                // If join is interrupted, this thread's byte count is not added and it is not
                // purged. The method still goes on to the second thread and records every result.
                res[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) {
                // continue
            }

            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // continue
            }

            for (int c = 0; c < size; c++) {
                cnt.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // res[0] ends up holding both worker-thread byte counts plus this thread's own
            // allocation between a1 and a2. For example, 800 and 750 from the workers plus 2400
            // here add 3950 for the call.
            res[0] += (a2 - a1);
            res[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        // The estimator records every trial result into cnt, so the resource check also adds
        // counts to the sanity counter.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet test = new AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet();

        // All slots are allocated up front and shared by both workers; for example, strideSize 100
        // and strideCount 10 give 1000 S and JJ_Result pairs.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // This WorkerSync is built with stopping false and two parties, so the first pass of each
        // worker always ends in consume_reinit, never in the final consume.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, because each later WorkerSync copies this flag when it
        // is swapped in.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run proceeds unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // continue
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With a time of 0 or less the stop flag is raised at once, yet the workers still finish
        // the first pass plus one more after a WorkerSync is built with stopping true. An
        // interrupted sleep only ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Continue
            }
        }

        // Workers see this only through the next WorkerSync built in tryStartUpdate, so the pass
        // in progress and at least one more complete before they return their counters.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits the slots by integer division, so worker a takes [a*len/2, (a+1)*len/2). With len 7,
     * worker 0 gets 0..2 and worker 1 gets 3..6, and every slot is counted exactly once. It runs
     * only after the last pass, so nothing is reset.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same split as the final consume, but each slot also gets a fresh S, and its result
     * is cleared after being recorded. Recording must come first, or zeros would be counted.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            // reinitialization
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            cnt.record(r, 1);
            // JJ_Result objects are reused across passes, so both fields go back to 0 before the
            // actors write them again.
            r.r1 = 0; r.r2 = 0; 
        }
    }

    /**
     * This is an inner class rather than a static one so it can read config, workerSync and
     * control of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // Each pass covers every slot, not just this worker's half; the halves only split the
            // consume step.
            while (true) {
                WorkerSync ws = workerSync;
                int check = 0;
                for (int s = 0; s < len; s += stride) {
                    evbelix_stride_actor1(s, s + stride);
                    // The checkpoint value runs 2, 4, 6, and so on, and both workers pass the same
                    // sequence, which ties their progress together stride by stride. With
                    // strideCount 10, the last checkpoint of a pass is 20.
                    check += 2;
                    ws.awaitCheckpoint(check);
                }

                // ws.stopping is the value copied from control.stopping when this WorkerSync was
                // built, so both workers in a pass agree on it.
                if (ws.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);

                // Only the winner builds the next WorkerSync, copying control.stopping at this
                // moment; both workers call postUpdate either way.
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int from, int to) {
            // The fields are copied into locals once per stride, so the inner loop reads locals
            // instead of the instance fields.
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = from; c < to; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                // touch the fields so null entries fail before the actor runs
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                
                lt.actor1(s, r); // act
                
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }

    }

    /**
     * Follows the same loop as actor1 but binds to localAffinityMap[1], calls actor2 and consumes
     * the upper half of the slots (a = 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync ws = workerSync;
                int check = 0;
                for (int s = 0; s < len; s += stride) {
                    evbelix_stride_actor2(s, s + stride);
                    check += 2;
                    ws.awaitCheckpoint(check);
                }

                if (ws.stopping) {
                    // Worker 1 takes the upper half here, so together with worker 0's call every
                    // slot of the last pass is recorded.
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);

                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndInc_GetAndSet lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = from; c < to; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                // touch the fields so null entries fail before the actor runs
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                
                lt.actor2(s, r); // act
                
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }

    }

}
