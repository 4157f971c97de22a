/*
 * Drives S1_L2__S1_S3__S3_S2_Test with three worker threads that call actor1, actor2 and actor3 on
 * shared arrays of state objects and IIII_Result holders. sanityCheck first runs one instance on
 * plain threads, then hands a ResourceEstimator that times a batch run to the config. internalRun
 * fills locStride = strideSize * strideCount instances, starts the workers, sleeps for the
 * configured time and raises control.stopping. Each worker walks all instances stride by stride,
 * checking in at WorkerSync checkpoints, then arbitrates and records its own third of the
 * instances and resets them for another round, until a round's WorkerSync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class S1_L2__S1_S3__S3_S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by all three workers. It is replaced once per round by whichever worker wins
     * tryStartUpdate, and it is volatile so the others read the new object at the start of their
     * next round.
     */
    volatile WorkerSync workerSync;

    public S1_L2__S1_S3__S3_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a failing actor or arbiter shows up on
        // a single instance before any batch is built.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }


    /**
     * Plain thread that calls actor1 once on the single state of the API check, passing the shared
     * result. purge drops all three references after a clean join.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L2__S1_S3__S3_S2_Test test;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test state;
        org.openjdk.evbelix.infra.results.IIII_Result result;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test test, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test state, org.openjdk.evbelix.infra.results.IIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.state = state;
            this.result = result;
        }

        @Override
        public void internalRun() {
            state.actor1(result);
        }

        @Override
        public void purge() {
            test = null;
            state = null;
            result = null;
        }

    }

    /**
     * Same as the actor1 wrapper but calls actor2, which takes no argument. The result reference
     * is stored but not passed on.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L2__S1_S3__S3_S2_Test test;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test state;
        org.openjdk.evbelix.infra.results.IIII_Result result;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test test, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test state, org.openjdk.evbelix.infra.results.IIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.state = state;
            this.result = result;
        }

        @Override
        public void internalRun() {
            state.actor2();
        }

        @Override
        public void purge() {
            test = null;
            state = null;
            result = null;
        }

    }

    /**
     * Same as the actor1 wrapper but calls actor3, which takes no argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L2__S1_S3__S3_S2_Test test;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test state;
        org.openjdk.evbelix.infra.results.IIII_Result result;
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test test, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test state, org.openjdk.evbelix.infra.results.IIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.test = test;
            this.state = state;
            this.result = result;
        }

        @Override
        public void internalRun() {
            state.actor3();
        }

        @Override
        public void purge() {
            test = null;
            state = null;
            result = null;
        }

    }


    /**
     * Runs one fresh state and one result through all three actors at once, then joins the threads
     * in the order 1, 2, 3. The first throwable found is rethrown at once, so later threads are
     * left unjoined and unpurged. Only when all three finish cleanly does arbiter fill the result,
     * which the counter then records once.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test state;
        org.openjdk.evbelix.infra.results.IIII_Result result = new org.openjdk.evbelix.infra.results.IIII_Result();

        state = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test();
        // The test argument is null; these threads use only state and result.
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, state, result);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, state, result);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, state, result);

        thread1.start();
        thread2.start();
        thread3.start();

        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        } else {
            thread1.purge();
        }

        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        } else {
            thread2.purge();
        }

        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        } else {
            thread3.purge();
        }

        // arbiter runs after every join, so it reads the state once all actor writes are complete.
        state.arbiter(result);
        counter.record(result, 1);
    }


    /**
     * Resource-check thread that runs actor1 over every instance in the batch rather than a slice.
     * It returns the bytes allocated between its two samples.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2__S1_S3__S3_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2__S1_S3__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Only allocation between the two samples counts. For example, 4096 before and 12288
            // after returns 8192.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor1(S1_L2__S1_S3__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_L2__S1_S3__S3_S2_Test s = ss[i];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 resource thread but calls actor2, with no result, on every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2__S1_S3__S3_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2__S1_S3__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor2(S1_L2__S1_S3__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_L2__S1_S3__S3_S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 resource thread but calls actor3, with no result, on every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2__S1_S3__S3_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2__S1_S3__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor3(S1_L2__S1_S3__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_L2__S1_S3__S3_S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }


    /**
     * Sizing probe. runWith builds fresh states and results, runs the three resource-check threads
     * over all of them at once, then arbitrates and records every result into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to params instead of overwriting it, so repeated calls accumulate. params[0] gets
         * bytes and params[1] gets nanoseconds. Bytes are added twice: once as each thread's own
         * delta, then as the whole run's delta from startBytes to endBytes.
         */
        @Override
        public void runWith(int instances, long[] params) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            S1_L2__S1_S3__S3_S2_Test[] ss = new S1_L2__S1_S3__S3_S2_Test[instances];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[instances];

            // States and results are created before any thread starts, so their allocation falls
            // in the whole-run delta only.
            for (int c = 0; c < instances; c++) {
                S1_L2__S1_S3__S3_S2_Test s = new S1_L2__S1_S3__S3_S2_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, instances);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, instances);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, instances);

            t1.start();
            t2.start();
            t3.start();

            // An interrupted join skips that thread's byte count and purge, and runWith carries on
            // with the next thread.
            try {
                t1.join();
                params[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t2.join();
                params[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t3.join();
                params[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }


            // All arbiters run after the three join attempts, and all recording happens after all
            // arbiters.
            for (int c = 0; c < instances; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < instances; c++) {
                counter.record(rs[c], 1);
            }

            // Both end samples come after recording, so params[1] covers allocation, the threads,
            // arbitration and counting.
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            params[0] += endBytes - startBytes;
            params[1] += endTime - startTime;
        }

    }

    /**
     * Hands the estimator to the config's adjustStrideCount. The outcomes of every estimator run
     * go into the counter given here.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total instances per round. With strideSize 100 and strideCount 4 this is 400, which each
        // worker walks as 4 blocks of 100.
        int locStride = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test[locStride];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[locStride];
        for (int i = 0; i < locStride; i++) {
            ss[i] = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test();
            rs[i] = new org.openjdk.evbelix.infra.results.IIII_Result();
        }

        // The first sync is built with stopping false for three workers. Only a sync created later
        // in a worker's loop can carry control.stopping as true, so every worker completes at
        // least one reinit round.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the workers start, so any sync they create reads false until the timed
        // sleep ends.
        control.stopping = false;

        // A binding failure is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing;
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(3);
        CounterThread<IIII_Result> t1 = new EvbelixThread_actor1(ss, rs, null);
        threads.add(t1);
        CounterThread<IIII_Result> t2 = new EvbelixThread_actor2(ss, rs, null);
        threads.add(t2);
        CounterThread<IIII_Result> t3 = new EvbelixThread_actor3(ss, rs, null);
        threads.add(t3);


        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // With a time of 0 or less there is no sleep, and stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }
        // Workers see this only through the next WorkerSync a worker creates. A worker therefore
        // finishes its current round and one more round whose sync carries the flag.
        control.stopping = true;

        // Returned while the workers may still be running; each one yields its Counter from
        // internalRun after it breaks.
        return threads;
    }

    /**
     * Final consume for one actor's slice: it arbitrates and records without resetting, since no
     * round follows. The slices are [actor*stride/3, (actor+1)*stride/3). With stride 10 they are
     * 0..3, 3..6 and 6..10, so the three actors cover every index exactly once and the last takes
     * the remainder.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1_L2__S1_S3__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test state, int stride, int actor) {
        int s = actor * stride / 3;
        int e = (actor + 1) * stride / 3;
        for (int i = s; i < e; i++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Consume between rounds for one actor's slice, using the same bounds as the final consume.
     * Each instance is arbitrated, its state is zeroed, it is recorded, and then its result is
     * zeroed, so the next round starts from zeroed instances.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1_L2__S1_S3__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test state, int stride, int actor) {
        int s = actor * stride / 3;
        int e = (actor + 1) * stride / 3;
        for (int i = s; i < e; i++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
            S1_L2__S1_S3__S3_S2_Test s1 = ss[i];
            s1.arbiter(r);

            // State is zeroed only after arbiter has read it.
            s1.x1 = 0;
            s1.x2 = 0;
            s1.x3 = 0;

            counter.record(r, 1);

            // The result is zeroed only after record, so the counter receives the values this
            // round produced.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1. It is an inner class, so it reads config, control and workerSync of the
     * runner directly. Its counter holds only outcomes from slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1_L2__S1_S3__S3_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test test;

        public EvbelixThread_actor1(S1_L2__S1_S3__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * In each round, actor1 runs across all locStride instances in stride-sized blocks, with a
         * checkpoint on the round's sync after each block. The worker then either does a final
         * consume and stops, or reinits slice 0 and joins the sync update.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int locStride = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            final Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt;
            cnt = new Counter<>();

            // Pins this worker to the first entry of the affinity map; actor2 and actor3 use
            // entries 1 and 2.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so the checkpoints, the stopping test and the update all
                // use the same sync even if another worker has already replaced the field.
                WorkerSync s = workerSync;

                int progress = 0;
                for (int i = 0; i < locStride; i+= stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // The checkpoint target grows by 3 per block, matching the three workers. With
                    // strideCount 4 the targets are 3, 6, 9 and 12.
                    progress += 3;
                    s.awaitCheckpoint(progress);
                }

                // Checked only after a full pass, so the actor calls of the last round are all
                // consumed by the final consume.
                if (s.stopping) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, locStride, 0);
                    break;
                }

                // Slice 0 is consumed and reset before this worker takes part in the sync update.
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, locStride, 0);

                // Only the worker whose tryStartUpdate succeeds installs the next sync, copying
                // control.stopping at that moment. All workers then call postUpdate on the old
                // sync.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                s.postUpdate();
            }

            return cnt;
        }

        /**
         * Runs actor1 on instances l through r-1, each with its own result holder.
         */
        private void evbelix_stride_actor1(int l, int r) {
            final S1_L2__S1_S3__S3_S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            for (int i = l; i < r; i++) {
                S1_L2__S1_S3__S3_S2_Test s = ss[i];
                org.openjdk.evbelix.infra.results.IIII_Result r1 = rs[i];
                int trap = r1.evbelix_trap;
                s.actor1(r1);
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
     * Same round structure as the actor1 worker, using affinity entry 1, slice 1 and actor2 calls
     * that take no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1_L2__S1_S3__S3_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test test;

        public EvbelixThread_actor2(S1_L2__S1_S3__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int locStride = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            final Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt;
            cnt = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // Rounds continue until a sync created with control.stopping true is read here at the
            // start of a round.
            while (true) {
                WorkerSync s = workerSync;

                int progress = 0;
                for (int i = 0; i < locStride; i+= stride) {
                    evbelix_stride_actor2(i, i + stride);
                    progress += 3;
                    s.awaitCheckpoint(progress);
                }

                if (s.stopping) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, locStride, 1);
                    break;
                }

                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, locStride, 1);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                s.postUpdate();
            }

            return cnt;
        }

        /**
         * Runs actor2 on instances l through r-1; the result array is not touched.
         */
        private void evbelix_stride_actor2(int l, int r) {
            final S1_L2__S1_S3__S3_S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            for (int i = l; i < r; i++) {
                S1_L2__S1_S3__S3_S2_Test s = ss[i];
                s.actor2();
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
     * Same round structure as the actor1 worker, using affinity entry 2, slice 2 and actor3 calls
     * that take no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1_L2__S1_S3__S3_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test test;

        public EvbelixThread_actor3(S1_L2__S1_S3__S3_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int locStride = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            final Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt;
            cnt = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;

                int progress = 0;
                for (int i = 0; i < locStride; i+= stride) {
                    evbelix_stride_actor3(i, i + stride);
                    progress += 3;
                    s.awaitCheckpoint(progress);
                }

                if (s.stopping) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, locStride, 2);
                    break;
                }

                // Slice 2 runs to (2+1)*locStride/3, which equals locStride, so it takes any
                // remainder of the division.
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2__S1_S3__S3_S2_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, locStride, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                s.postUpdate();
            }

            return cnt;
        }

        /**
         * Runs actor3 on instances l through r-1; the result array is not touched.
         */
        private void evbelix_stride_actor3(int l, int r) {
            final S1_L2__S1_S3__S3_S2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;

            for (int i = l; i < r; i++) {
                S1_L2__S1_S3__S3_S2_Test s = ss[i];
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

}
