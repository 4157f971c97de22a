/*
 * Runs a three-actor concurrency test over arrays of shared state and result objects, and counts
 * how often each result tuple occurs. sanityCheck first runs every actor once on its own thread,
 * then hands a batched, measured run to the config to size the strides. internalRun allocates
 * strideSize*strideCount state/result pairs, starts one CounterThread per actor, sleeps for the
 * configured time and then raises control.stopping. Each worker sweeps the whole array stride by
 * stride, meeting the others at WorkerSync checkpoints. After each sweep it judges, records and
 * resets its own third of the slots, and one worker publishes the next WorkerSync through the
 * shared volatile workerSync field.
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

public final class L1_L2_S3__S2_S1__S3_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Barrier for the current sweep. It is volatile so that a replacement published by whichever
     * worker wins tryStartUpdate is seen by the other two when they start their next sweep.
     */
    volatile WorkerSync workerSync;

    public L1_L2_S3__S2_S1__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(final Counter<IIIII_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Calls actor1 once on s, writing into r. The API check passes t as null, and purge clears all
     * three references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_S3__S2_S1__S3_Test t;
        L1_L2_S3__S2_S1__S3_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2_S3__S2_S1__S3_Test t, L1_L2_S3__S2_S1__S3_Test s, IIIII_Result r) {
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
     * Same as the actor1 wrapper, but actor2 takes no result argument, so r is only held and
     * cleared.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_S3__S2_S1__S3_Test t;
        L1_L2_S3__S2_S1__S3_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2_S3__S2_S1__S3_Test t, L1_L2_S3__S2_S1__S3_Test s, IIIII_Result r) {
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
     * Same as the actor2 wrapper, calling actor3 without a result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_S3__S2_S1__S3_Test t;
        L1_L2_S3__S2_S1__S3_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2_S3__S2_S1__S3_Test t, L1_L2_S3__S2_S1__S3_Test s, IIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Single-instance smoke run. All three threads start before any join, so the actors may
     * overlap. Throwables are rethrown in actor order, so a failure in actor1 is reported even if
     * actor2 or actor3 also failed. arbiter runs only after all joins, so it sees every actor's
     * final writes, and the one result is recorded once.
     */
    private void evbelix_sanityCheck_API(final Counter<IIIII_Result> cnt) throws Throwable {
        L1_L2_S3__S2_S1__S3_Test t = new L1_L2_S3__S2_S1__S3_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        t1.start();
        t2.start();
        t3.start();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t.arbiter(r);
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over the first size slots and returns the bytes allocated on this thread during
     * the loop, as AllocProfileSupport measures them. The caller adds that value to tokens[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_S3__S2_S1__S3_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L2_S3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        private void evbelix_check_actor1(L1_L2_S3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, calling actor2 per slot; rs is held but not passed to
     * the actor.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_S3__S2_S1__S3_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L2_S3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        private void evbelix_check_actor2(L1_L2_S3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Same as the actor2 resource thread, calling actor3 per slot.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_S3__S2_S1__S3_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L2_S3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        private void evbelix_check_actor3(L1_L2_S3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                    ss[i].actor3();
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Estimator given to config.adjustStrideCount. It records into the same counter as the API
     * check, so its outcomes are counted too.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> cnt;
        public TestResourceEstimator(final Counter<IIIII_Result> cnt) {
            this.cnt = cnt;
        }
        @Override
        public void runWith(int count, long[] tokens) {
            long ts = System.nanoTime();
            long before = AllocProfileSupport.getAllocatedBytes();
            L1_L2_S3__S2_S1__S3_Test[] ss = new L1_L2_S3__S2_S1__S3_Test[count];
            IIIII_Result[] rs = new IIIII_Result[count];
            for (int i = 0; i < count; i++) {
                L1_L2_S3__S2_S1__S3_Test t = new L1_L2_S3__S2_S1__S3_Test();
                IIIII_Result r = new IIIII_Result();
                ss[i] = t;
                rs[i] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            t1.start();
            t2.start();
            t3.start();
            // An interrupted join skips that thread's result and purge, but the method still goes
            // on to join the next thread.
            try {
                t1.join();
                tokens[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                tokens[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join();
                tokens[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Arbitration waits until all three joins have completed, so each slot holds the final
            // writes of every actor. Recording then follows in a separate pass.
            for (int i = 0; i < count; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < count; i++) {
                cnt.record(rs[i], 1);
            }
            long after = System.nanoTime();
            long afterm = AllocProfileSupport.getAllocatedBytes();
            // Adds this thread's whole allocation delta on top of the per-thread figures. For
            // example, if the actor threads report 100, 200 and 300 bytes and this thread measured
            // 5000, tokens[0] grows by 5600.
            tokens[0] += afterm - before;
            tokens[1] += after - ts;
        }
    }

    /**
     * Only builds the estimator; config.adjustStrideCount decides how to call runWith with it.
     */
    private void evbelix_sanityCheck_Resource(final Counter<IIIII_Result> cnt) throws Throwable {
        TestResourceEstimator test = new TestResourceEstimator(cnt);
        config.adjustStrideCount(test);
    }


    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        int sSize = config.strideSize*config.strideCount;
        L1_L2_S3__S2_S1__S3_Test[] ss = new L1_L2_S3__S2_S1__S3_Test[sSize];
        IIIII_Result[] rs = new IIIII_Result[sSize];
        for (int s = 0; s < sSize; s++) {
             ss[s] = new L1_L2_S3__S2_S1__S3_Test();
             rs[s] = new IIIII_Result();
        }
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // Workers read control.stopping only when they build the next WorkerSync. The sweep
        // already under way therefore finishes before a stop takes effect.
        control.stopping = false;
        // A failure to bind is ignored and the run continues without pinning.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }
        // With time 0 or less the sleep is skipped. Each worker still completes at least two
        // sweeps, because the initial WorkerSync always carries stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;

        // The returned threads are still running; the caller has to join them to collect their
        // counters.
        return threads;
    }

    /**
     * Judges and records one third of the slots, chosen by tid. The bounds tid*sSize/3 and
     * (tid+1)*sSize/3 tile the array even when sSize is not divisible by 3. For sSize 10 the
     * ranges are 0-2, 3-5 and 6-9. State is left as is because no sweep follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> cnt, L1_L2_S3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, L1_L2_S3__S2_S1__S3_Test t, int sSize, int tid) {
        for (int c = tid*sSize/3; c < (tid+1)*sSize/3; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same thirds as the final pass. Each slot is recorded first and then zeroed, x1..x3
     * and r1..r5, so the next sweep starts from fresh state.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> cnt, L1_L2_S3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, L1_L2_S3__S2_S1__S3_Test t, int sSize, int tid) {
        for (int c = tid*sSize/3; c < (tid+1)*sSize/3; c++) {
            IIIII_Result r = rs[c];
            L1_L2_S3__S2_S1__S3_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            s.x3 = 0;
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Inner class so that it can read the runner's config, control and workerSync. It drives
     * actor1 with tid 0 and affinity map entry 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2_S3__S2_S1__S3_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_S3__S2_S1__S3_Test t;
        public EvbelixThread_actor1(L1_L2_S3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, L1_L2_S3__S2_S1__S3_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int sSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Reads the volatile field once per sweep, so the whole sweep uses one barrier
                // even if another worker replaces the field partway through.
                WorkerSync runSync = workerSync;
                int checkpoint = 0;

                // run through strides
                for (int c = 0; c < sSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // Rises by 3, the party count given to WorkerSync, after each stride. With
                    // strideCount 4 the awaited values are 3, 6, 9 and 12.
                    checkpoint += 3;
                    runSync.awaitCheckpoint(checkpoint);
                }

                // check if we should stop
                if (runSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, sSize, 0);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, sSize, 0);

                // setup next run
                if (runSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                runSync.postUpdate();
            }

            return cnt;
        }
        /**
         * Applies actor1 to slots l through r-1, passing each slot's own result object.
         */
        private void evbelix_stride_actor1(int l, int r) {
                final L1_L2_S3__S2_S1__S3_Test[] ss = this.ss;
                final IIIII_Result[] rs = this.rs;
                for (int c = l; c < r; c++) {
                    L1_L2_S3__S2_S1__S3_Test s = ss[c];
                    IIIII_Result res = rs[c];
                    int trapEvbelixLeft = res.evbelix_trap;
                    s.actor1(res);
                }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
    /**
     * Drives actor2 with tid 1 and affinity map entry 1; otherwise its sweep loop matches
     * actor1's.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2_S3__S2_S1__S3_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_S3__S2_S1__S3_Test t;
        public EvbelixThread_actor2(L1_L2_S3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, L1_L2_S3__S2_S1__S3_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int sSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync runSync = workerSync;
                int checkpoint = 0;

                // run through strides
                for (int c = 0; c < sSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 3;
                    runSync.awaitCheckpoint(checkpoint);
                }

                // check if we should stop
                if (runSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, sSize, 1);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, sSize, 1);

                // setup next run
                if (runSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                runSync.postUpdate();
            }

            return cnt;
        }
        /**
         * actor2 takes no result, so only the state array is walked.
         */
        private void evbelix_stride_actor2(int l, int r) {
                final L1_L2_S3__S2_S1__S3_Test[] ss = this.ss;
                final IIIII_Result[] rs = this.rs;
                for (int c = l; c < r; c++) {
                    L1_L2_S3__S2_S1__S3_Test s = ss[c];
                    s.actor2();
                }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
    /**
     * Drives actor3 with tid 2 and affinity map entry 2, handling the last third of the slots.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2_S3__S2_S1__S3_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_S3__S2_S1__S3_Test t;
        public EvbelixThread_actor3(L1_L2_S3__S2_S1__S3_Test[] ss, IIIII_Result[] rs, L1_L2_S3__S2_S1__S3_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int sSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                WorkerSync runSync = workerSync;
                int checkpoint = 0;

                // run through strides
                for (int c = 0; c < sSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 3;
                    runSync.awaitCheckpoint(checkpoint);
                }

                // check if we should stop
                if (runSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, sSize, 2);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, null, sSize, 2);

                // setup next run
                if (runSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                runSync.postUpdate();
            }

            return cnt;
        }
        /**
         * actor3 writes no result; each slot's state is passed to it in index order.
         */
        private void evbelix_stride_actor3(int l, int r) {
                final L1_L2_S3__S2_S1__S3_Test[] ss = this.ss;
                final IIIII_Result[] rs = this.rs;
                for (int c = l; c < r; c++) {
                    L1_L2_S3__S2_S1__S3_Test s = ss[c];
                    s.actor3();
                }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
}
