/*
 * Runs the four actor methods of S1_S2__S2__S2__S2_S1_Test at the same time on shared arrays of
 * test instances, and tallies the outcome each arbiter writes into an LL_Result. sanityCheck comes
 * first: it runs the four actors once on a single instance, then hands a resource estimator to
 * config.adjustStrideCount, which runs trial batches and adds up allocated bytes and elapsed time.
 * internalRun then builds strideSize times strideCount instances and starts one CounterThread per
 * actor. It sleeps for config.time milliseconds when that is positive, then raises
 * control.stopping. Each worker walks the whole array stride by stride, meets the others at
 * checkpoints of the shared volatile WorkerSync, then judges and resets its own quarter before the
 * next round; when a round ends under a stopping sync, it judges its quarter once more and returns
 * its counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;

public final class S1_S2__S2__S2__S2_S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<LL_Result> {

    /**
     * Shared by the four worker threads. Each reads it at the start of every round, and the thread
     * whose tryStartUpdate returns true replaces it with a fresh WorkerSync; because the field is
     * volatile, that replacement is visible to the others when they read it again. internalRun
     * sets its first value before any worker starts.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public S1_S2__S2__S2__S2_S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<LL_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Wraps one call of actor1 on the shared instance for the API check; purge drops the held
     * references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_S2__S2__S2__S2_S1_Test test;
        S1_S2__S2__S2__S2_S1_Test instance;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(S1_S2__S2__S2__S2_S1_Test test, S1_S2__S2__S2__S2_S1_Test instance, LL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.instance = instance;
            this.r = r;
        }

        @Override
        public void internalRun() {
            instance.actor1();
        }

        @Override
        public void purge() {
            this.test = null;
            this.instance = null;
            this.r = null;
        }
    }

    /**
     * Same as the actor1 wrapper, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_S2__S2__S2__S2_S1_Test test;
        S1_S2__S2__S2__S2_S1_Test instance;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(S1_S2__S2__S2__S2_S1_Test test, S1_S2__S2__S2__S2_S1_Test instance, LL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.instance = instance;
            this.r = r;
        }

        @Override
        public void internalRun() {
            instance.actor2();
        }

        @Override
        public void purge() {
            this.test = null;
            this.instance = null;
            this.r = null;
        }
    }

    /**
     * Same as the actor1 wrapper, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_S2__S2__S2__S2_S1_Test test;
        S1_S2__S2__S2__S2_S1_Test instance;
        LL_Result r;

        public EvbelixThread_APICheck_actor3(S1_S2__S2__S2__S2_S1_Test test, S1_S2__S2__S2__S2_S1_Test instance, LL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.test = test;
            this.instance = instance;
            this.r = r;
        }

        @Override
        public void internalRun() {
            instance.actor3();
        }

        @Override
        public void purge() {
            this.test = null;
            this.instance = null;
            this.r = null;
        }
    }

    /**
     * Same as the actor1 wrapper, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_S2__S2__S2__S2_S1_Test test;
        S1_S2__S2__S2__S2_S1_Test instance;
        LL_Result r;

        public EvbelixThread_APICheck_actor4(S1_S2__S2__S2__S2_S1_Test test, S1_S2__S2__S2__S2_S1_Test instance, LL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.test = test;
            this.instance = instance;
            this.r = r;
        }

        @Override
        public void internalRun() {
            instance.actor4();
        }

        @Override
        public void purge() {
            this.test = null;
            this.instance = null;
            this.r = null;
        }
    }

    /**
     * Builds one test instance and one result, runs all four actors against them on separate
     * threads, and records the arbiter's verdict with count 1. Threads are joined in actor order
     * and the first non-null throwable in that order is rethrown. A failure in actor3 is therefore
     * raised only after actor1 and actor2 joined cleanly, and the later threads are then neither
     * joined nor purged.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<LL_Result> result) throws Throwable {
        S1_S2__S2__S2__S2_S1_Test test = new S1_S2__S2__S2__S2_S1_Test();
        LL_Result r = new LL_Result();

        // The test argument is null; only the instance and the result are handed to each thread.
        org.openjdk.evbelix.infra.runners.VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, test, r);

        // All four threads start before any join, so the actors may interleave in any order on the
        // one instance.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        actor1.join();
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();

        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();

        actor3.join();
        if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge();

        actor4.join();
        if (actor4.throwable() != null) throw actor4.throwable();
        actor4.purge();

        // The arbiter runs only after every actor thread has been joined, and join orders those
        // threads' writes before this call under the Java memory model.
        test.arbiter(r);
        result.record(r, 1L);
    }

    /**
     * Calls actor1 on each of the first size instances in index order and returns the change in
     * the allocated-byte reading taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_S2__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_S2__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long stopB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // With readings of 1000 and 1400 the thread reports 400 bytes, which runWith adds to
            // r[0].
            return stopB - startB;
        }

        private void evbelix_check_actor1(S1_S2__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int refOrdering) {
            // The loop bound is the size passed to the constructor, which runWith sets to the
            // batch length s, so each instance in the batch gets exactly one actor1 call.
            for (int c = 0; c < refOrdering; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            // size is a primitive and is left as it is; only the array references are released.
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_S2__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_S2__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long stopB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            return stopB - startB;
        }

        private void evbelix_check_actor2(S1_S2__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int refOrdering) {
            for (int c = 0; c < refOrdering; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_S2__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_S2__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long stopB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            return stopB - startB;
        }

        private void evbelix_check_actor3(S1_S2__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int refOrdering) {
            for (int c = 0; c < refOrdering; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_S2__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_S2__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long stopB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            return stopB - startB;
        }

        private void evbelix_check_actor4(S1_S2__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, int refOrdering) {
            for (int c = 0; c < refOrdering; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount, which calls runWith with trial batch sizes. Each call
     * runs one batch through all four actors and the arbiter, and adds its costs into the caller's
     * array.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        /**
         * The same counter that sanityCheck received, so the outcome of every trial batch is
         * tallied alongside the API check's outcome.
         */
        final org.openjdk.evbelix.util.Counter<LL_Result> result;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<LL_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int s, long[] r) {

            // These outer readings span the batch allocation, the four threads and the arbiter
            // pass. r[0] therefore gets this whole-batch figure on top of each thread's own
            // reading, which is added at its join.
            long startTime = System.nanoTime();
            long startB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            S1_S2__S2__S2__S2_S1_Test[] ss = new S1_S2__S2__S2__S2_S1_Test[s];
            LL_Result[] rs = new LL_Result[s];

            for (int c = 0; c < s; c++) {
                ss[c] = new S1_S2__S2__S2__S2_S1_Test();
                rs[c] = new LL_Result();
            }

            // All four threads share the same arrays, so each instance receives one call of each
            // actor, in whatever interleaving the scheduler produces.
            org.openjdk.evbelix.infra.runners.LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, s);
            org.openjdk.evbelix.infra.runners.LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, s);
            org.openjdk.evbelix.infra.runners.LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, s);
            org.openjdk.evbelix.infra.runners.LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, s);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // Each join sits in its own try block, so an interrupt skips only that thread's result
            // and purge and moves on to the next thread.
            try {
                actor1.join();
                r[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {}
            try {
                actor2.join();
                r[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {}
            try {
                actor3.join();
                r[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {}
            try {
                actor4.join();
                r[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {}

            // Arbiters run only after all joins, so every actor has finished with an instance
            // before it is judged.
            for (int c = 0; c < s; c++) {
                ss[c].arbiter(rs[c]);
            }

            // These results go into the same counter that evbelix_sanityCheck_API records into.
            for (int c = 0; c < s; c++) {
                result.record(rs[c], 1L);
            }

            long stopTime = System.nanoTime();
            long stopB = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // For example, thread readings summing to 400 plus an overall difference of 2000 bytes
            // leave r[0] 2400 higher than before the call.
            r[0] += stopB - startB;
            r[1] += stopTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<LL_Result> result) throws Throwable {
        // The trial batches started by adjustStrideCount record their outcomes into result through
        // the estimator.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LL_Result>> internalRun() {
        // One instance and one result per slot: with strideSize 100 and strideCount 5 that is 500
        // of each, which every worker walks as 5 strides.
        int s = config.strideSize * config.strideCount;

        S1_S2__S2__S2__S2_S1_Test[] ss = new S1_S2__S2__S2__S2_S1_Test[s];
        LL_Result[] rs = new LL_Result[s];

        for (int c = 0; c < s; c++) {
            ss[c] = new S1_S2__S2__S2__S2_S1_Test();
            rs[c] = new LL_Result();
        }

        // Created with stopping false and the count 4, matching the four workers below. It must
        // exist before any worker starts, because each reads workerSync at the top of its first
        // round.
        this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start. Workers copy control.stopping into each replacement
        // WorkerSync, and that is the only way the end of the run reaches them.
        control.stopping = false;

        // If binding the current thread fails, the exception is ignored and the run goes on
        // without that binding.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // Every worker gets null as its test argument and works only on the shared arrays.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LL_Result>> threads = new java.util.ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<LL_Result> thread : threads) {
            thread.start();
        }

        // With time 0 or less there is no sleep and stopping is raised at once. Workers still
        // finish at least the round in progress, because they see the flag only through a
        // WorkerSync created after it was set.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // break prematurely
            }
        }
        // Workers never read this field during a round. It takes effect when the next replacement
        // WorkerSync is built from it, and the round run under that sync is each worker's last.
        control.stopping = true;

        return threads;
    }

    // Each of the 4 actors consumes its own quarter of the results.
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<LL_Result> result,
                                                 S1_S2__S2__S2__S2_S1_Test[] ss,
                                                 LL_Result[] rs,
                                                 S1_S2__S2__S2__S2_S1_Test test,
                                                 int totalStrides,
                                                 int me) {
        // P is the number of workers. Slice bounds use integer division, so with totalStrides 10
        // the slices are 0-1, 2-4, 5-6 and 7-9: disjoint, and covering every index even when 4
        // does not divide the total.
        int P = 4;
        int tS = me * totalStrides / P;
        int tE = (me + 1) * totalStrides / P;
        // Judged instances are not reset here, because no further round follows.
        for (int c = tS; c < tE; c++) {
            LL_Result r = rs[c];

            // The arbiter writes its verdict into r, which is then recorded with count 1 into the
            // worker's own counter.
            ss[c].arbiter(r);

            result.record(r, 1L);
        }
    }

    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<LL_Result> result,
                                               S1_S2__S2__S2__S2_S1_Test[] ss,
                                               LL_Result[] rs,
                                               S1_S2__S2__S2__S2_S1_Test test,
                                               int totalStrides,
                                               int me) {
        // Uses the same slice arithmetic as evbelix_ni_consume_final, so each actor resets
        // exactly the instances it judged.
        int P = 4;
        int tS = me * totalStrides / P;
        int tE = (me + 1) * totalStrides / P;
        for (int c = tS; c < tE; c++) {
            LL_Result r = rs[c];
            S1_S2__S2__S2__S2_S1_Test s = ss[c];

            s.arbiter(r);
            // x1 and x2 are cleared only after the arbiter has read them, so the next round's
            // actors start from null fields.
            s.x1 = null;
            s.x2 = null;
            // Recorded before r1 and r2 are cleared, so the counter is handed r while it still
            // holds the arbiter's values; clearing first would record nulls.
            result.record(r, 1L);
            // Clearing the result fields readies r for reuse in the next round.
            r.r1 = null;
            r.r2 = null;
        }
    }

    /**
     * Runs as worker 0 on its own thread. As an inner class it reaches the runner's config,
     * control and workerSync. It repeats rounds of actor1 over every instance until a round ends
     * under a stopping sync, then returns the counter of all outcomes it judged.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<LL_Result> {

        S1_S2__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        S1_S2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor1(S1_S2__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1_S2__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<LL_Result> evbelix_iteration_actor1() {
            // totalStrides is the product of strideSize and strideCount, so the stride loop below
            // always ends exactly at the array length.
            int totalStrides = config.strideSize * config.strideCount;
            int S = config.strideSize;
            org.openjdk.evbelix.util.Counter<LL_Result> result = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // Each worker binds to its own entry of localAffinityMap; this one uses index 0.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            do {
                // Copied to a local once per round. Every checkpoint, the stopping test and
                // postUpdate in this round then use the same sync, even after another worker
                // replaces the field.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int refOrdering = 0;
                // Each stride covers c up to c+S. With S 100 and 500 instances the strides start
                // at 0, 100, 200, 300 and 400.
                for (int c = 0; c < totalStrides; c += S) {
                    evbelix_stride_actor1(c, c + S);
                    // The checkpoint value rises by 4 per completed stride, one per worker. After
                    // the third stride it is 12, and after the last of 5 strides it is 20.
                    refOrdering += 4;
                    sync.awaitCheckpoint(refOrdering);
                }

                // Tested only after the full pass, so a stopping round still runs every stride.
                // The final consume then judges this worker's quarter without resetting it, and
                // the loop ends.
                if (sync.stopping) {
                    S1_S2__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(result, ss, rs, null, totalStrides, 0);
                    break;
                }

                // Judges and resets slice 0. The other workers handle the other three quarters, so
                // each instance is judged once per round.
                S1_S2__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(result, ss, rs, null, totalStrides, 0);

                // The replacement carries control.stopping as read at this moment, which is how a
                // stop raised by internalRun reaches the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, whether or not it built the replacement.
                sync.postUpdate();
            } while (true);
            return result;
        }

        /**
         * Calls actor1 on instances from s up to but not including e, reading the arrays through
         * locals.
         */
        private void evbelix_stride_actor1(int s, int e) {
            S1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Releases the arrays and the test reference held by this worker.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same as the actor1 worker, but as worker 1: it calls actor2, binds to localAffinityMap[1]
     * and judges slice 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<LL_Result> {

        S1_S2__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        S1_S2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor2(S1_S2__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1_S2__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<LL_Result> evbelix_iteration_actor2() {
            int totalStrides = config.strideSize * config.strideCount;
            int S = config.strideSize;
            org.openjdk.evbelix.util.Counter<LL_Result> result = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            do {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int refOrdering = 0;
                for (int c = 0; c < totalStrides; c += S) {
                    evbelix_stride_actor2(c, c + S);
                    refOrdering += 4;
                    sync.awaitCheckpoint(refOrdering);
                }

                if (sync.stopping) {
                    // Slice 1: for 10 instances, indices 2 to 4.
                    S1_S2__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(result, ss, rs, null, totalStrides, 1);
                    break;
                }

                S1_S2__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(result, ss, rs, null, totalStrides, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return result;
        }

        private void evbelix_stride_actor2(int s, int e) {
            S1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                ss[c].actor2();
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
     * Same as the actor1 worker, but as worker 2: it calls actor3, binds to localAffinityMap[2]
     * and judges slice 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<LL_Result> {

        S1_S2__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        S1_S2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor3(S1_S2__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1_S2__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<LL_Result> evbelix_iteration_actor3() {
            int totalStrides = config.strideSize * config.strideCount;
            int S = config.strideSize;
            org.openjdk.evbelix.util.Counter<LL_Result> result = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            do {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int refOrdering = 0;
                for (int c = 0; c < totalStrides; c += S) {
                    evbelix_stride_actor3(c, c + S);
                    refOrdering += 4;
                    sync.awaitCheckpoint(refOrdering);
                }

                if (sync.stopping) {
                    // Slice 2: for 10 instances, indices 5 and 6.
                    S1_S2__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(result, ss, rs, null, totalStrides, 2);
                    break;
                }

                S1_S2__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(result, ss, rs, null, totalStrides, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return result;
        }

        private void evbelix_stride_actor3(int s, int e) {
            S1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                ss[c].actor3();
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
     * Same as the actor1 worker, but as worker 3: it calls actor4, binds to localAffinityMap[3]
     * and judges the last slice.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<LL_Result> {

        S1_S2__S2__S2__S2_S1_Test[] ss;
        LL_Result[] rs;
        S1_S2__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor4(S1_S2__S2__S2__S2_S1_Test[] ss, LL_Result[] rs, S1_S2__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<LL_Result> evbelix_iteration_actor4() {
            int totalStrides = config.strideSize * config.strideCount;
            int S = config.strideSize;
            org.openjdk.evbelix.util.Counter<LL_Result> result = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            do {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int refOrdering = 0;
                for (int c = 0; c < totalStrides; c += S) {
                    evbelix_stride_actor4(c, c + S);
                    refOrdering += 4;
                    sync.awaitCheckpoint(refOrdering);
                }

                if (sync.stopping) {
                    // Slice 3: for 10 instances, indices 7 to 9, since the upper bound equals
                    // totalStrides.
                    S1_S2__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(result, ss, rs, null, totalStrides, 3);
                    break;
                }

                S1_S2__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(result, ss, rs, null, totalStrides, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return result;
        }

        private void evbelix_stride_actor4(int s, int e) {
            S1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            // All four workers walk the same index ranges in the same order, so each instance gets
            // a call from every actor within the same stride.
            for (int c = s; c < e; c++) {
                ss[c].actor4();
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
