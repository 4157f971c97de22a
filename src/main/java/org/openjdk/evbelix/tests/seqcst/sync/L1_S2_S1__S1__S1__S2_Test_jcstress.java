/*
 * Runs a four-actor concurrency test on instances of L1_S2_S1__S1__S1__S2_Test and tallies the
 * III_Result outcomes into Counter objects. sanityCheck runs each actor once on a single instance,
 * then drives a resource estimate through config.adjustStrideCount. internalRun allocates
 * strideSize*strideCount instances and results, starts four worker threads, sleeps for config.time
 * milliseconds and then raises control.stopping. Each worker walks every instance one stride at a
 * time and meets the others at WorkerSync checkpoints. After each full pass, each worker judges
 * and resets its own quarter of the instances, and workerSync may be swapped for a fresh one so
 * that a raised stop flag reaches the workers.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;

/**
 * Runner supplies the config and control fields used below; III_Result is the outcome type
 * recorded in every Counter.
 */
public final class L1_S2_S1__S1__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<III_Result> {

    /**
     * Shared by all four workers: each reads it once at the start of a pass, and one of them may
     * replace it between passes. It is volatile so that a replacement written by one worker is
     * seen by the others on their next read.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S2_S1__S1__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-shot API check runs first, so an exception from any actor or from the arbiter
     * propagates before the resource estimate starts.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on s and hands it the shared result r; actor1 is the only actor whose
     * signature takes the result.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor1(r);
        }
        /**
         * Clears the references after the join so the instance and result are no longer reachable
         * through this thread object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 wrapper, but it calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test s, III_Result r) {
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
    /**
     * Same shape as the actor1 wrapper, but it calls actor3 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test s, III_Result r) {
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
     * Same shape as the actor1 wrapper, but it calls actor4 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test s, III_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Starts all four actors on one fresh instance with no stride loop or WorkerSync, so they race
     * freely exactly once. Joins happen in actor order, and the first joined thread holding a
     * throwable has it rethrown, which leaves the later threads unjoined and unpurged. Only after
     * all four joins does arbiter read the final state, and the outcome is recorded with count 1.
     */
    @SuppressWarnings("unchecked")
    private void evbelix_sanityCheck_API(final Counter<III_Result> counter) throws Throwable {
        final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test test =
            new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test();
        final III_Result result = new III_Result();
        // The first argument is null; internalRun of these wrappers uses only s and r.
        org.openjdk.evbelix.infra.runners.VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread actor3Thread = new EvbelixThread_APICheck_actor3(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread actor4Thread = new EvbelixThread_APICheck_actor4(null, test, result);
        actor1Thread.start();
        actor2Thread.start();
        actor3Thread.start();
        actor4Thread.start();
        actor1Thread.join();
        if (actor1Thread.throwable() != null) {
            throw actor1Thread.throwable();
        }
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) {
            throw actor2Thread.throwable();
        }
        actor2Thread.purge();
        actor3Thread.join();
        if (actor3Thread.throwable() != null) {
            throw actor3Thread.throwable();
        }
        actor3Thread.purge();
        actor4Thread.join();
        if (actor4Thread.throwable() != null) {
            throw actor4Thread.throwable();
        }
        actor4Thread.purge();
        // arbiter must follow every join: join gives a happens-before edge from each actor's
        // writes to this read.
        test.arbiter(result);
        counter.record(result, 1);
    }
    /**
     * Runs actor1 over the first size instances and returns the change in
     * AllocProfileSupport.getAllocatedBytes measured across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        /**
         * Pairs ss[i] with rs[i], so both arrays must hold at least size entries.
         */
        private void evbelix_check_actor1(final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss, final III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * size is left alone because it is a primitive and holds no object reference.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread, but it calls actor2, which needs no result, so rs is
     * only carried along.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor2(final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss, final III_Result[] rs, int size) {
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
    /**
     * Same as the actor2 resource thread, but it calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor3(final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss, final III_Result[] rs, int size) {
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
     * Same as the actor2 resource thread, but it calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor4(final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss, final III_Result[] rs, int size) {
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
     * Passed to config.adjustStrideCount; each runWith call performs one complete round over size
     * fresh instances and adds the cost of that round into res.
     */
    @SuppressWarnings("unchecked")
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final Counter<III_Result> counter;
        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * res[0] receives bytes and res[1] nanoseconds, and both are added to rather than
         * overwritten. Bytes come from two sources: each actor thread's own measured delta, then
         * the whole-method delta from startBytes to endBytes, which also spans array setup,
         * arbitration and recording. Example: thread deltas of 10, 20, 30 and 40 with a method
         * delta of 5000 add 5100 to res[0].
         */
        @Override
        public void runWith(int size, long[] res) {
            long startNs = System.nanoTime();
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[size];
            III_Result[] rs = new III_Result[size];

            // Each slot gets its own instance and result, so actors working on index c share state
            // only with other actors on the same index.
            for (int c = 0; c < size; c++) {
                final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test test =
                    new org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test();
                rs[c] = new III_Result();
                ss[c] = test;
            }

            org.openjdk.evbelix.infra.runners.LongThread threadactor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread threadactor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread threadactor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread threadactor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // All four threads start before any join so their loops overlap in time; with no
            // checkpoints here, the interleaving at each index is uncoordinated.
            threadactor1.start();
            threadactor2.start();
            threadactor3.start();
            threadactor4.start();

            // If this join is interrupted, the catch skips the rest of the block, so this thread's
            // bytes are not added and it is not purged; the remaining threads are still joined.
            try { 
                threadactor1.join();
                long els = threadactor1.result();
                res[0] += els;
                threadactor1.purge();
            } catch (InterruptedException e) { }
            try {
                threadactor2.join();
                long els = threadactor2.result();
                res[0] += els;
                threadactor2.purge();
            } catch (InterruptedException e) { }
            try {
                threadactor3.join();
                long els = threadactor3.result();
                res[0] += els;
                threadactor3.purge();
            } catch (InterruptedException e) { }
            try {
                threadactor4.join();
                long els = threadactor4.result();
                res[0] += els;
                threadactor4.purge();
            } catch (InterruptedException e) { }

            // Arbitration waits until every join attempt has finished, then each result is
            // recorded once with count 1 into the counter that was passed to sanityCheck.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endNs = System.nanoTime();
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            res[0] += (endBytes - startBytes);
            res[1] += (endNs - startNs);
        }
    }

    /**
     * Only wires the counter into an estimator; how often and with what size runWith is called is
     * decided by adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(final Counter<III_Result> counter) throws Throwable {
        org.openjdk.evbelix.infra.runners.ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Builds the shared arrays and a four-party WorkerSync, starts the workers, lets them run for
     * config.time milliseconds, then raises control.stopping. The threads are returned without
     * being joined, so they may still be finishing their last passes.
     */
    @SuppressWarnings("unchecked") 
    @Override
    public java.util.ArrayList<CounterThread<III_Result>> internalRun() {
        // Number of instances each worker walks per pass; for example, strideSize 64 and
        // strideCount 4 give 256.
        int totalSize = config.strideSize*config.strideCount;
        L1_S2_S1__S1__S1__S2_Test[] ss   = new L1_S2_S1__S1__S1__S2_Test[totalSize];
        III_Result[] rs           = new III_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new L1_S2_S1__S1__S1__S2_Test();
            rs[c] = new III_Result();
        }
        // test stays null and is passed to each worker as is.
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test test = null;
        // The first sync is built with stopping false. The 4 matches the number of workers and the
        // checkpoint step each worker adds per stride.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failure in tryBind is swallowed so that missing affinity support does not abort the
        // run.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        java.util.ArrayList<CounterThread<III_Result>> allThreads = new java.util.ArrayList<>(4);
        allThreads.add(new EvbelixThread_actor1(ss, rs, test));
        allThreads.add(new EvbelixThread_actor2(ss, rs, test));
        allThreads.add(new EvbelixThread_actor3(ss, rs, test));
        allThreads.add(new EvbelixThread_actor4(ss, rs, test));
        for (CounterThread t : allThreads) {
            t.start();
        }
        // With time 0 or less the flag is raised at once, but the first WorkerSync was built with
        // stopping false, so workers complete at least one full pass before a replacement built
        // from control.stopping can end their loops.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers test s.stopping on their WorkerSync, not this field; this value is copied into
        // the next WorkerSync that a worker creates.
        control.stopping = true;
        return allThreads;
    }

    /**
     * Final consume for worker myIndex: it arbitrates and records its quarter of the instances
     * without resetting them, because no pass follows. Integer division makes the four slices tile
     * 0 to totalSize exactly with no overlap; for example, totalSize 10 gives [0,2), [2,5), [5,7)
     * and [7,10).
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, final L1_S2_S1__S1__S1__S2_Test[] ss, final III_Result[] rs, L1_S2_S1__S1__S1__S2_Test test, int totalSize, int myIndex) {
        int strideFrom = myIndex * totalSize / 4;
        int strideTo = (myIndex + 1) * totalSize / 4;
        for (int c = strideFrom; c < strideTo; c++) {
            III_Result res = rs[c];
            L1_S2_S1__S1__S1__S2_Test s = ss[c];
            s.arbiter(res);
            counter.record(res, 1);
        }
    }

    /**
     * Uses the same slice split as the final consume. After recording, it zeros the instance
     * fields x1 and x2 and the result fields r1 to r3 so the next pass starts from zero. The
     * record call comes before the result is zeroed. Each myIndex from 0 to 3 owns a disjoint
     * slice, so no two workers reset the same slot.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, final L1_S2_S1__S1__S1__S2_Test[] ss, final III_Result[] rs, L1_S2_S1__S1__S1__S2_Test test, int totalSize, int myIndex) {
        int strideFrom = myIndex * totalSize / 4;
        int strideTo = (myIndex + 1) * totalSize / 4;
        for (int c = strideFrom; c < strideTo; c++) {
            III_Result res = rs[c];
            L1_S2_S1__S1__S1__S2_Test s = ss[c];
            s.arbiter(res);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(res, 1);
            res.r1 = 0;
            res.r2 = 0;
            res.r3 = 0;
        }
    }

    /**
     * Worker for actor1, bound to affinity slot 0 and owning consume slice 0; as an inner class it
     * reads config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test test;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass snapshots workerSync, runs actor1 one stride at a time, and after each stride
         * waits at a checkpoint that grows by 4, one per worker; strideSize 100 with strideCount 3
         * gives checkpoints 4, 8 and 12. After the pass, the worker either does the final consume
         * and returns, or resets its slice and joins the sync update.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            final int totalSize = org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.strideSize*org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.strideCount;
            final int stride = org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();
            if (org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                // Taken once per pass, so every checkpoint and the stop test in this pass use the
                // same sync object even if another worker swaps the field meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync s = org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // Tested only after the pass's last checkpoint, never mid-pass, so the loop always
                // ends on a pass boundary.
                if (s.stopping) {
                    L1_S2_S1__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    return counter;
                }

                // Resets slice 0 before the sync update; the next pass reuses the same instance
                // and result objects.
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);

                // Only a worker for which tryStartUpdate returns true installs the new WorkerSync,
                // copying the current control.stopping so that a raised flag ends the following
                // pass. postUpdate is then called by every worker, whether or not it won.
                if (s.tryStartUpdate()) {
                    org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.control.stopping, 4, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
    
        /**
         * Runs actor1 on indices lo through hi-1 and gives each instance its own result; the
         * fields are copied to locals so the loop reads each of them once.
         */
        private void evbelix_stride_actor1(int lo, int hi) {
            final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int c = lo; c < hi; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test s = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Releases the arrays once the runner has finished with this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Same loop as the actor1 worker, but with affinity slot 1 and consume slice 1, and its
     * strides call actor2.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test test;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Checkpoints must match the other workers step for step: every worker adds 4 per stride
         * over the same totalSize and stride values.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            final int totalSize = org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.strideSize*org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.strideCount;
            final int stride = org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();
            if (org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync s = org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // Slice 1 is judged without a reset on the stopping pass; every other pass reaches
                // the reset below.
                if (s.stopping) {
                    L1_S2_S1__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    return counter;
                }

                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);

                // Any of the four workers may win the update, so the new WorkerSync can come from
                // this one.
                if (s.tryStartUpdate()) {
                    org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.control.stopping, 4, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
    
        /**
         * actor2 takes no result, so only the instance array is used here.
         */
        private void evbelix_stride_actor2(int lo, int hi) {
            final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int c = lo; c < hi; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test s = ss[c];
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
     * Same loop as the actor1 worker, but with affinity slot 2 and consume slice 2, and its
     * strides call actor3.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test test;
        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Like the other workers, it shares the instances of every stride with the other three
         * actors and diverges from them only in which slice it consumes.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            final int totalSize = org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.strideSize*org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.strideCount;
            final int stride = org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();
            if (org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync s = org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    L1_S2_S1__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    return counter;
                }

                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);

                if (s.tryStartUpdate()) {
                    org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.control.stopping, 4, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
    
        /**
         * Calls actor3 on each instance in [lo, hi) with no result argument.
         */
        private void evbelix_stride_actor3(int lo, int hi) {
            final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int c = lo; c < hi; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test s = ss[c];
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
     * Same loop as the actor1 worker, but with affinity slot 3 and consume slice 3, which ends
     * exactly at totalSize.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test test;
        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Slice 3 runs from 3*totalSize/4 up to totalSize, so it picks up any remainder from the
         * integer division.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            final int totalSize = org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.strideSize*org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.strideCount;
            final int stride = org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();
            if (org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync s = org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    L1_S2_S1__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    return counter;
                }

                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);

                if (s.tryStartUpdate()) {
                    org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.control.stopping, 4, org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
    
        /**
         * Calls actor4 on each instance in [lo, hi) with no result argument.
         */
        private void evbelix_stride_actor4(int lo, int hi) {
            final org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int c = lo; c < hi; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_S2_S1__S1__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Clears the arrays and the always-null test reference after the run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }
}
