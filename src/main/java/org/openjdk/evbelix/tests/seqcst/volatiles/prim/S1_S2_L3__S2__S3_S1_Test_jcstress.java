/*
 * Drives a three-actor concurrency test over volatile primitive fields. Test-state instances and
 * four-int results are allocated in parallel arrays, three worker threads each run one actor
 * method over every instance, and the arbiter's reads are tallied in a Counter. The sanity check
 * first runs a single instance through three plain threads, then does a full-size timed pass for
 * the resource estimator. In the normal run the workers share one stride of instances, meet at a
 * checkpoint after each block and coordinate through a volatile WorkerSync that is replaced each
 * round. Setting control.stopping after config.time milliseconds ends the loop one round later.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.infra.results.IIII_Result;

public final class S1_S2_L3__S2__S3_S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {

    /**
     * Each worker reads this field at the top of every round, and one worker replaces it. It is
     * volatile so the other two see the new object.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public S1_S2_L3__S2__S3_S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first; any throwable from an actor propagates out of it, so the resource
     * check does not run.
     */
    @Override public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // ----------------------------------- API Check -----------------------------------

    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_S2_L3__S2__S3_S1_Test t;
        S1_S2_L3__S2__S3_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_S2_L3__S2__S3_S1_Test t, S1_S2_L3__S2__S3_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Only actor1 is given the result object; the other two actors are called without it.
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_S2_L3__S2__S3_S1_Test t;
        S1_S2_L3__S2__S3_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_S2_L3__S2__S3_S1_Test t, S1_S2_L3__S2__S3_S1_Test s, IIII_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_S2_L3__S2__S3_S1_Test t;
        S1_S2_L3__S2__S3_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_S2_L3__S2__S3_S1_Test t, S1_S2_L3__S2__S3_S1_Test s, IIII_Result r) {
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
     * One instance is shared by three threads started back to back. They are joined in the order
     * t1, t2, t3, and the first throwable found in that order is rethrown, which leaves any later
     * threads unjoined and unpurged. The arbiter runs only after all three joins, so it reads the
     * final state.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws java.lang.Throwable {
        // Construct every object nearly at the same time:
        S1_S2_L3__S2__S3_S1_Test s = new S1_S2_L3__S2__S3_S1_Test();
        IIII_Result r = new IIII_Result();

        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();

        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();

        // Finally, record results:
        s.arbiter(r);
        counter.record(r, 1);
    }

    // ----------------------------------- Resource Check -----------------------------------

    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_S2_L3__S2__S3_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_S2_L3__S2__S3_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The bytes allocated around the actor loop become this thread's result, which runWith
            // adds to counters[0].
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(S1_S2_L3__S2__S3_S1_Test[] ss, IIII_Result[] rs, int size) {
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
        S1_S2_L3__S2__S3_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_S2_L3__S2__S3_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(S1_S2_L3__S2__S3_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_S2_L3__S2__S3_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_S2_L3__S2__S3_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(S1_S2_L3__S2__S3_S1_Test[] ss, IIII_Result[] rs, int size) {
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

    /**
     * runWith does a complete run over size fresh instances. It records every outcome in the
     * shared counter, adds allocated bytes to counters[0] and elapsed nanoseconds to counters[1],
     * so the array needs at least two slots.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] counters) {
            // Additional setup effects:
            long startT = java.lang.System.nanoTime();
            // The start values are taken before allocation, so the cost of building the arrays is
            // included in both totals.
            long startB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Construct every object nearly at the same time; results are shared between actors.
            S1_S2_L3__S2__S3_S1_Test[] ss = new S1_S2_L3__S2__S3_S1_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                S1_S2_L3__S2__S3_S1_Test s = new S1_S2_L3__S2__S3_S1_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();

            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged, but the remaining joins still run.
            try {
                t1.join();
                counters[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // drop out
            }
            try {
                t2.join();
                counters[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // drop out
            }
            try {
                t3.join();
                counters[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // drop out
            }

            // Finally, record results:
            for (int i = 0; i < size; i++) {
                S1_S2_L3__S2__S3_S1_Test s = ss[i];
                IIII_Result r = rs[i];
                s.arbiter(r);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long stopT = java.lang.System.nanoTime();
            long stopB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Post-setup parts of test:
            counters[0] += stopB - startB;
            counters[1] += stopT - startT;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws java.lang.Throwable {
        // The estimator writes into the same counter as the API check, so its outcomes join the
        // sanity tally.
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    // ----------------------------------- Normal runners -----------------------------------

    @Override public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> internalRun() {
        // The workers compute the stride the same way. For example, strideSize 100 and strideCount
        // 4 give 400 instances, walked in four blocks of 100.
        int stride = config.strideSize * config.strideCount;
        S1_S2_L3__S2__S3_S1_Test[] ss = new S1_S2_L3__S2__S3_S1_Test[stride];
        IIII_Result[] rs = new IIII_Result[stride];

        // Construct every object nearly at the same time:
        for (int c = 0; c < stride; c++) {
            S1_S2_L3__S2__S3_S1_Test s = new S1_S2_L3__S2__S3_S1_Test();
            IIII_Result r = new IIII_Result();

            ss[c] = s;
            rs[c] = r;
        }

        // The first sync is built with stopping false for three workers, so the first round always
        // ends in a scoring-and-reset pass rather than the final pass.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 3, config.spinLoopStyle);
        // The flag is cleared before the threads start, so any sync built at an early update
        // carries false.
        control.stopping = false;

        // Binding is best effort: exceptions are swallowed and the run goes on unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> threads = new java.util.ArrayList<>(3);
        // These are inner classes, so each worker also reads config and workerSync from this
        // runner.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }

        // If time is zero or negative there is no sleep. Even then, workers run at least two
        // rounds: round one uses the initial non-stopping sync, and only the sync built at its
        // update can carry stopping true.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // just stop
            }
        }

        // The returned threads are still running. Each ends in the round whose WorkerSync was
        // built after this flag became true.
        control.stopping = true;
        return threads;
    }

    /**
     * Each worker scores its own third of the stride. With stride 10, base 0 covers 0 to 3, base 1
     * covers 3 to 6 and base 2 covers 6 to 10 (30/3), so the slices meet without gaps or overlap.
     * Nothing is reset because no further round follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> counter, S1_S2_L3__S2__S3_S1_Test[] ss, IIII_Result[] rs, S1_S2_L3__S2__S3_S1_Test test, int stride, int base) {
        int min = (base + 0) * stride / 3;
        int max = (base + 1) * stride / 3;

        // Final scoring pass:
        for (int c = min; c < max; c++) {
            IIII_Result r = rs[c];
            S1_S2_L3__S2__S3_S1_Test s = ss[c];

            // Finally, record results.
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same thirds as the final pass. Each index is scored and reset by exactly one
     * worker, so no two workers write the same instance here.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIII_Result> counter, S1_S2_L3__S2__S3_S1_Test[] ss, IIII_Result[] rs, S1_S2_L3__S2__S3_S1_Test test, int stride, int base) {
        int min = (base + 0) * stride / 3;
        int max = (base + 1) * stride / 3;

        // Scoring & reinitialization pass.
        for (int c = min; c < max; c++) {
            IIII_Result r = rs[c];
            S1_S2_L3__S2__S3_S1_Test s = ss[c];

            // Finally, record results.
            s.arbiter(r);
            // The state fields go back to zero so the next round starts from the initial state.
            s.x1 = 0;
            s.x2 = 0;
            s.x3 = 0;
            counter.record(r, 1);

            // Clear out the results
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker thread for actor1. It loops over rounds until a stopping sync is seen, then returns
     * its Counter.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        S1_S2_L3__S2__S3_S1_Test[] ss;
        IIII_Result[] rs;
        S1_S2_L3__S2__S3_S1_Test test;

        public EvbelixThread_actor1(S1_S2_L3__S2__S3_S1_Test[] ss, IIII_Result[] rs, S1_S2_L3__S2__S3_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int block = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Each worker binds to its own entry of localAffinityMap: 0, 1 or 2.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Pick up the current sync object.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                // The target rises by 3 per block, one for each actor. With four blocks, the waits
                // are on 3, 6, 9 and 12, so no worker starts a block before all three have
                // finished the previous one.
                int checkpoint = 0;
                for (int c = 0; c < stride; c += block) {
                    // Stride
                    evbelix_stride_actor1(c, c + block);

                    // Checkpoint: stride passed by all actors
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stopping flag is read from the sync captured for this round, so all three
                // workers agree on whether this round is the last one.
                if (sync.stopping) {
                    // Special mode to finish up
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
                    return counter;
                }

                // Scoring pass:
                evbelix_consume_reinit(counter, ss, rs, null, stride, 0);

                // Update pass
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(S1_S2_L3__S2__S3_S1_Test_jcstress.this.control.stopping, 3, config.spinLoopStyle);
                }
                // Every worker calls this, whether or not it built the new sync.
                sync.postUpdate();
            }
        }

        /**
         * The fields are copied into locals before the loop. Each index passes its paired result
         * to actor1.
         */
        private void evbelix_stride_actor1(int min, int max) {
            S1_S2_L3__S2__S3_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = min; c < max; c++) {
                S1_S2_L3__S2__S3_S1_Test s = ss[c];
                IIII_Result r = rs[c];
                int t = r.evbelix_trap;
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
     * Same round structure as actor1, but it scores the middle third (base 1), binds to
     * localAffinityMap[1] and calls actor2 without a result.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        S1_S2_L3__S2__S3_S1_Test[] ss;
        IIII_Result[] rs;
        S1_S2_L3__S2__S3_S1_Test test;

        public EvbelixThread_actor2(S1_S2_L3__S2__S3_S1_Test[] ss, IIII_Result[] rs, S1_S2_L3__S2__S3_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int block = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Pick up the current sync object.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < stride; c += block) {
                    // Stride
                    evbelix_stride_actor2(c, c + block);

                    // Checkpoint: stride passed by all actors
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Special mode to finish up
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
                    return counter;
                }

                // Scoring pass:
                evbelix_consume_reinit(counter, ss, rs, null, stride, 1);

                // Update pass
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(S1_S2_L3__S2__S3_S1_Test_jcstress.this.control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int min, int max) {
            S1_S2_L3__S2__S3_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = min; c < max; c++) {
                ss[c].actor2();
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
     * Same round structure as actor1, but it scores the last third (base 2), binds to
     * localAffinityMap[2] and calls actor3 without a result.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        S1_S2_L3__S2__S3_S1_Test[] ss;
        IIII_Result[] rs;
        S1_S2_L3__S2__S3_S1_Test test;

        public EvbelixThread_actor3(S1_S2_L3__S2__S3_S1_Test[] ss, IIII_Result[] rs, S1_S2_L3__S2__S3_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int block = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Pick up the current sync object.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < stride; c += block) {
                    // Stride
                    evbelix_stride_actor3(c, c + block);

                    // Checkpoint: stride passed by all actors
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // Special mode to finish up
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 2);
                    return counter;
                }

                // Scoring pass:
                evbelix_consume_reinit(counter, ss, rs, null, stride, 2);

                // Update pass
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(S1_S2_L3__S2__S3_S1_Test_jcstress.this.control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int min, int max) {
            S1_S2_L3__S2__S3_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = min; c < max; c++) {
                ss[c].actor3();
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
