/*
 * Runs the three actor methods of L1_S2__S1_L3__S2_S3_Test concurrently over arrays of test
 * instances, and tallies the outcomes the arbiter leaves in LLLLL_Result objects. sanityCheck
 * first runs one instance through all three actors on fresh threads, then sizes the stride count
 * through TestResourceEstimator. internalRun allocates strideSize × strideCount instance/result
 * pairs, starts one CounterThread per actor, sleeps for the configured time and then raises
 * control.stopping. Each worker walks the whole array stride by stride and calls awaitCheckpoint
 * on a shared WorkerSync after every stride. After a full pass each worker arbitrates, records and
 * resets its own third of the array, and one worker publishes the WorkerSync for the next round.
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

/**
 * Harness to run multiple concurrent tests simultaneously in a single VM instance.
 */
public final class L1_S2__S1_L3__S2_S3_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Shared by all three workers and replaced between rounds. It is volatile so that a
     * replacement published by one worker is read by the others at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1_L3__S2_S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check before the resource check, so an actor that throws on a single instance
     * is reported before any sizing trial runs.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the given instance for the API check. purge drops the references after
     * the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1_L3__S2_S3_Test t;
        L1_S2__S1_L3__S2_S3_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1_L3__S2_S3_Test t, L1_S2__S1_L3__S2_S3_Test s, LLLLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }


    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1_L3__S2_S3_Test t;
        L1_S2__S1_L3__S2_S3_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1_L3__S2_S3_Test t, L1_S2__S1_L3__S2_S3_Test s, LLLLL_Result r) {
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


    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1_L3__S2_S3_Test t;
        L1_S2__S1_L3__S2_S3_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1_L3__S2_S3_Test t, L1_S2__S1_L3__S2_S3_Test s, LLLLL_Result r) {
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
     * Runs each actor once, each on its own thread, against one shared instance and one shared
     * result, then arbitrates and records that single outcome.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_S2__S1_L3__S2_S3_Test sample = new L1_S2__S1_L3__S2_S3_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread a = new EvbelixThread_APICheck_actor1(null, sample, r);
        VoidThread b = new EvbelixThread_APICheck_actor2(null, sample, r);
        VoidThread c = new EvbelixThread_APICheck_actor3(null, sample, r);
        a.start();
        b.start();
        c.start();
        a.join();
        // Joins in the order a, b, c and rethrows the first stored throwable it finds. If a
        // failed, b and c are neither joined nor purged.
        if (a.throwable() != null) throw a.throwable();
        a.purge();
        b.join();
        if (b.throwable() != null) throw b.throwable();
        b.purge();
        c.join();
        if (c.throwable() != null) throw c.throwable();
        c.purge();

        // The arbiter runs only after all three joins, so it reads the final field values while no
        // actor is still running.
        sample.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first s instances and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1_L3__S2_S3_Test[] ss;
        LLLLL_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public long internalRun() {
            // The before and after readings bracket only the actor loop, so the estimator's array
            // setup is not part of this difference.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, s);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * Pairs each instance with the result at the same index for indices 0 to sz-1. Both arrays
         * must hold at least sz entries.
         */
        private void evbelix_check_actor1(L1_S2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, int sz) {
            for (int i = 0; i < sz; i++) {
                ss[i].actor1(rs[i]);
            }
        }



        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1_L3__S2_S3_Test[] ss;
        LLLLL_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, s);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(L1_S2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, int sz) {
            for (int i = 0; i < sz; i++) {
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
        L1_S2__S1_L3__S2_S3_Test[] ss;
        LLLLL_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, s);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(L1_S2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, int sz) {
            for (int i = 0; i < sz; i++) {
                ss[i].actor3();
            }
        }



        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one trial of sz instances for config.adjustStrideCount. It adds allocated bytes to
     * estimates[0] and elapsed nanoseconds to estimates[1], and records every trial outcome into
     * the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * estimates[0] receives four additions: the delta from each of the three actor threads,
         * plus the delta across the whole trial. For example, a trial with sz = 100 runs each
         * actor 100 times and then arbitrates and records 100 results.
         */
        @Override
        public void runWith(int sz, long[] estimates) {

            long time = System.nanoTime();
            long before = AllocProfileSupport.getAllocatedBytes();
            L1_S2__S1_L3__S2_S3_Test[] ss = new L1_S2__S1_L3__S2_S3_Test[sz];
            LLLLL_Result[] rs = new LLLLL_Result[sz];
            // Every instance and result is allocated before any actor thread starts, so the
            // threads only touch objects that already exist.
            for (int c = 0; c < sz; c++) {
                L1_S2__S1_L3__S2_S3_Test s = new L1_S2__S1_L3__S2_S3_Test();
                LLLLL_Result r = new LLLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }


            LongThread a = new EvbelixThread_ResourceCheck_actor1(ss, rs, sz);
            LongThread b = new EvbelixThread_ResourceCheck_actor2(ss, rs, sz);
            LongThread c = new EvbelixThread_ResourceCheck_actor3(ss, rs, sz);
            a.start();
            b.start();
            c.start();
            // An interrupted join is swallowed. That thread's result is not added and the thread
            // is not purged, and the trial moves on to the next join.
            try {
                a.join();
                estimates[0] += a.result();
                a.purge();
            } catch (InterruptedException e) {
                // nothing
            }
            try {
                b.join();
                estimates[0] += b.result();
                b.purge();
            } catch (InterruptedException e) {
                // nothing
            }
            try {
                c.join();
                estimates[0] += c.result();
                c.purge();
            } catch (InterruptedException e) {
                // nothing
            }

            // Arbitration starts only after all joins, and every arbiter call finishes before any
            // result is recorded.
            for (int i = 0; i < sz; i++) {
                L1_S2__S1_L3__S2_S3_Test s = ss[i];
                LLLLL_Result r = rs[i];
                s.arbiter(r);
            }
            for (int i = 0; i < sz; i++) {
                counter.record(rs[i], 1);
            }

            long time2 = System.nanoTime();
            long after = AllocProfileSupport.getAllocatedBytes();
            // The time covers setup, the actor runs, arbitration and recording.
            estimates[0] += (after - before);
            estimates[1] += (time2 - time);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        // Passes the estimator to config.adjustStrideCount. Outcomes from whatever trials it runs
        // go into the sanity counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started threads without joining them. Each thread's Counter is the value its
     * internalRun returns.
     */
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        int stride = config.strideSize;
        int strides = config.strideCount;
        // Every worker walks all workers entries. For example, strideSize 4 and strideCount 3 give
        // 12 pairs, walked in three strides of 4.
        int workers = stride * strides;

        L1_S2__S1_L3__S2_S3_Test[] ss = new L1_S2__S1_L3__S2_S3_Test[workers];
        LLLLL_Result[] rs = new LLLLL_Result[workers];
        for (int c = 0; c < workers; c++) {
            ss[c] = new L1_S2__S1_L3__S2_S3_Test();
            rs[c] = new LLLLL_Result();
        }

        // Created with stopping false and a count of 3, one per worker, before any worker starts,
        // because each worker reads workerSync at the top of its first round.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the threads start, so each WorkerSync built at the end of a round carries
        // false until the run time has elapsed.
        control.stopping = false;

        // A binding failure is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs,  null));
        threads.add(new EvbelixThread_actor2(ss, rs,  null));
        // Every worker gets a null sample. The consume methods receive it but never read it.
        threads.add(new EvbelixThread_actor3(ss, rs,  null));

        for (CounterThread thread : threads) {
            thread.start();
        }

        // With a time of 0 or less there is no wait, and stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers never read control.stopping directly. It is copied into the next WorkerSync they
        // build, and the round run with that sync ends in evbelix_ni_consume_final and a return.
        control.stopping = true;

        return threads;
    }

    /**
     * Final pass for one worker. It arbitrates and records its third of the pairs without
     * resetting anything, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_S2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, L1_S2__S1_L3__S2_S3_Test sample, int workers, int index) {
        // Integer division splits the workers into three contiguous ranges that cover every index
        // exactly once. For example, workers = 10 gives [0,3), [3,6) and [6,10).
        int min = workers * index / 3;
        int max = workers * (index + 1) / 3;
        for (int c = min; c < max; c++) {
            LLLLL_Result r = rs[c];
            L1_S2__S1_L3__S2_S3_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Per-round pass over the same third as evbelix_ni_consume_final. It arbitrates, records, and
     * then nulls the instance fields and result slots so the next round starts from null values.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_S2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, L1_S2__S1_L3__S2_S3_Test sample, int workers, int index) {
        int min = workers * index / 3;
        int max = workers * (index + 1) / 3;
        for (int c = min; c < max; c++) {
            LLLLL_Result r = rs[c];
            L1_S2__S1_L3__S2_S3_Test s = ss[c];
            s.arbiter(r);
            
            // The fields are nulled only after the arbiter has read them, so the recorded outcome
            // reflects this round.
            s.x1 = null;
            
            s.x2 = null;
            
            s.x3 = null;
            
            // Recording must come before r1 to r5 are cleared below.
            counter.record(r, 1);
            
            
            r.r1 = null;
            
            
            r.r2 = null;
            
            
            r.r3 = null;
            
            
            r.r4 = null;
            
            
            r.r5 = null;
            
            
        }
    }


    /**
     * Worker for actor1. Round after round it runs actor1 across every pair, calling
     * awaitCheckpoint after each stride, and it accumulates the outcomes from its own third (index
     * 0) into a private Counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {

        L1_S2__S1_L3__S2_S3_Test[] ss;
        LLLLL_Result[] rs;
        L1_S2__S1_L3__S2_S3_Test sample;

        public EvbelixThread_actor1(L1_S2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, L1_S2__S1_L3__S2_S3_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round reads workerSync once into sync. All checkpoints, the stop test and the
         * update handshake of that round then use one instance, even after another worker replaces
         * the field.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize;
            int strides = config.strideCount;
            int workers = stride * strides;
            int s = stride;

            Counter<LLLLL_Result> cnt = new Counter<>();

            // Uses entry 0 of localAffinityMap; the other workers use entries 1 and 2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while(true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                // awaitCheckpoint is given 3, 6, 9, and so on, one step of 3 per stride. For
                // example, 12 workers in strides of 4 give checkpoints 3, 6 and 9.
                for (int c = 0; c < workers; c += s) {
                    evbelix_stride_actor1(c, c + s);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // A stopping round skips the reset, so the final outcomes stay in place after the
                // worker returns.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, sample, workers, 0);
                    return cnt;
                }

                // Only this worker's third is arbitrated and reset here; the other two thirds are
                // handled by the other workers.
                evbelix_consume_reinit(cnt, ss, rs, sample, workers, 0);

                // Only the worker for which tryStartUpdate returns true publishes the next
                // WorkerSync, copying control.stopping into it. Every worker then calls postUpdate
                // on the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on pairs min to max-1. The caller passes c and c + stride.
         */
        private void evbelix_stride_actor1(int min, int max) {
            L1_S2__S1_L3__S2_S3_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = min; c < max; c++) {
                L1_S2__S1_L3__S2_S3_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int onSpinWait = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }


    /**
     * Same round structure as the actor1 worker, but it runs actor2, binds to affinity entry 1 and
     * consumes the middle third (index 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {

        L1_S2__S1_L3__S2_S3_Test[] ss;
        LLLLL_Result[] rs;
        L1_S2__S1_L3__S2_S3_Test sample;

        public EvbelixThread_actor2(L1_S2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, L1_S2__S1_L3__S2_S3_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize;
            int strides = config.strideCount;
            int workers = stride * strides;
            int s = stride;

            Counter<LLLLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while(true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < workers; c += s) {
                    evbelix_stride_actor2(c, c + s);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, sample, workers, 1);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, sample, workers, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int min, int max) {
            L1_S2__S1_L3__S2_S3_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = min; c < max; c++) {
                L1_S2__S1_L3__S2_S3_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int onSpinWait = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }


    /**
     * Same round structure again, for actor3, with affinity entry 2 and the last third (index 2)
     * of the pairs.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {

        L1_S2__S1_L3__S2_S3_Test[] ss;
        LLLLL_Result[] rs;
        L1_S2__S1_L3__S2_S3_Test sample;

        public EvbelixThread_actor3(L1_S2__S1_L3__S2_S3_Test[] ss, LLLLL_Result[] rs, L1_S2__S1_L3__S2_S3_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize;
            int strides = config.strideCount;
            int workers = stride * strides;
            int s = stride;

            Counter<LLLLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while(true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < workers; c += s) {
                    evbelix_stride_actor3(c, c + s);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, sample, workers, 2);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, sample, workers, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor3 takes no result argument, so unlike the other strides this one never reads rs.
         */
        private void evbelix_stride_actor3(int min, int max) {
            L1_S2__S1_L3__S2_S3_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = min; c < max; c++) {
                L1_S2__S1_L3__S2_S3_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

}
