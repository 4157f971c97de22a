/*
 * Runs a four-thread concurrency test over L1_L2__L2_L1__S1__S2_Test objects and counts how often
 * each IIIIII_Result outcome appears. sanityCheck first runs the four actor methods once on a
 * single shared instance, then hands a TestResourceEstimator to the config so it can time and size
 * batches of instances. internalRun allocates strideSize * strideCount test/result pairs, starts
 * one CounterThread per actor, sleeps for config.time milliseconds and then raises
 * control.stopping. Each worker walks the arrays stride by stride, meeting the others at
 * WorkerSync checkpoints. After each full pass it arbitrates and records its quarter of the
 * results, and it stops once a pass runs under a WorkerSync created with stopping set.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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

public final class L1_L2__L2_L1__S1__S2_Test_jcstress extends Runner<IIIIII_Result> {

    /**
     * Shared by all four workers and replaced between passes by whichever worker wins
     * tryStartUpdate; volatile so the others see the new object when they read it at the top of
     * their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L2_L1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check; the test field is always passed
     * null by evbelix_sanityCheck_API, so only sharedTest and r are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test sharedTest;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test sharedTest, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.sharedTest = sharedTest;
            this.r = r;
        }

        @Override
        public void internalRun() {
            sharedTest.actor1(r);
        }

        @Override
        public void purge() {
            this.test = null;
            this.sharedTest = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test sharedTest;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test sharedTest, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.sharedTest = sharedTest;
            this.r = r;
        }

        @Override
        public void internalRun() {
            sharedTest.actor2(r);
        }

        @Override
        public void purge() {
            this.test = null;
            this.sharedTest = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 thread, but actor3 takes no result argument, so r is held here only
     * so that purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test sharedTest;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test sharedTest, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.test = test;
            this.sharedTest = sharedTest;
            this.r = r;
        }

        @Override
        public void internalRun() {
            sharedTest.actor3();
        }

        @Override
        public void purge() {
            this.test = null;
            this.sharedTest = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test sharedTest;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test sharedTest, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.test = test;
            this.sharedTest = sharedTest;
            this.r = r;
        }

        @Override
        public void internalRun() {
            sharedTest.actor4();
        }

        @Override
        public void purge() {
            this.test = null;
            this.sharedTest = null;
            this.r = null;
        }
    }

    /**
     * Checks that every actor method and the arbiter can run on one instance without throwing, and
     * feeds that single outcome to the counter with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test();
        IIIIII_Result r = new IIIIII_Result();
        // All four threads get the same test and result objects, so the actors truly run against
        // each other on one instance.
        VoidThread actor1t = new L1_L2__L2_L1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread actor2t = new L1_L2__L2_L1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread actor3t = new L1_L2__L2_L1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread actor4t = new L1_L2__L2_L1__S1__S2_Test_jcstress.EvbelixThread_APICheck_actor4(null, test, r);
        actor1t.start();
        actor2t.start();
        actor3t.start();
        actor4t.start();
        // Each thread is joined before its stored throwable is read, so the check sees the
        // thread's final state; the first actor found with a throwable, in actor order, aborts the
        // check and the later threads are not purged.
        actor1t.join();
        if (actor1t.throwable() != null) throw actor1t.throwable();
        actor1t.purge();
        actor2t.join();
        if (actor2t.throwable() != null) throw actor2t.throwable();
        actor2t.purge();
        actor3t.join();
        if (actor3t.throwable() != null) throw actor3t.throwable();
        actor3t.purge();
        actor4t.join();
        if (actor4t.throwable() != null) throw actor4t.throwable();
        actor4t.purge();

        // The arbiter runs only after all four joins, so it sees every write the actors made to r.
        test.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 across a whole batch of instances and returns the bytes allocated on its way, as
     * measured by AllocProfileSupport before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[];
        IIIIII_Result rs[];
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[], IIIIII_Result rs[], int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long beforeBytes = AllocProfileSupport.getAllocatedBytes();
            // Only the actor loop lies between the two readings, so thread start-up is left out of
            // the returned figure.
            evbelix_check_actor1(ss, rs, size);
            final long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return afterBytes - beforeBytes;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[], IIIIII_Result rs[], int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[];
        IIIIII_Result rs[];
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[], IIIIII_Result rs[], int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long beforeBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            final long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return afterBytes - beforeBytes;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[], IIIIII_Result rs[], int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[];
        IIIIII_Result rs[];
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[], IIIIII_Result rs[], int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long beforeBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            final long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return afterBytes - beforeBytes;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[], IIIIII_Result rs[], int size) {
            for (int c = 0; c < size; c++) {
                // actor3 takes no result, so rs is passed along but never indexed here.
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[];
        IIIIII_Result rs[];
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[], IIIIII_Result rs[], int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long beforeBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            final long afterBytes = AllocProfileSupport.getAllocatedBytes();
            return afterBytes - beforeBytes;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[], IIIIII_Result rs[], int size) {
            for (int c = 0; c < size; c++) {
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
     * Lets the config try a run of a given batch size and reports allocation and elapsed time
     * through the args array, recording every outcome into the shared counter as it goes.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strides, long[] args) {
            long before = System.nanoTime();
            final long beforeBytes = AllocProfileSupport.getAllocatedBytes();
            // Allocation of the arrays and objects falls inside the before/after byte and time
            // window, so setup cost is part of the estimate.
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[] = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test[strides];
            IIIIII_Result rs[] = new IIIIII_Result[strides];
            for (int i = 0; i < strides; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test();
                IIIIII_Result r = new IIIIII_Result();
                rs[i] = r;
                ss[i] = s;
            }
            // Unlike internalRun, these threads do not wait for each other at checkpoints; each
            // sweeps the whole batch at its own pace.
            LongThread actor1t = new L1_L2__L2_L1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor1(ss, rs, strides);
            LongThread actor2t = new L1_L2__L2_L1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor2(ss, rs, strides);
            LongThread actor3t = new L1_L2__L2_L1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor3(ss, rs, strides);
            LongThread actor4t = new L1_L2__L2_L1__S1__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor4(ss, rs, strides);
            actor1t.start();
            actor2t.start();
            actor3t.start();
            actor4t.start();
            try {
                actor1t.join();
                // result() is read after join, so it is the thread's complete allocation count for
                // its sweep.
                args[0] += actor1t.result();
                actor1t.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2t.join();
                args[0] += actor2t.result();
                actor2t.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3t.join();
                args[0] += actor3t.result();
                actor3t.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor4t.join();
                args[0] += actor4t.result();
                actor4t.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration starts only after all four threads have been joined, so every actor has
            // finished with every instance first.
            for (int i = 0; i < strides; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < strides; i++) {
                counter.record(rs[i], 1);
            }
            long after = System.nanoTime();
            final long afterBytes = AllocProfileSupport.getAllocatedBytes();
            // The calling thread's own byte difference is added on top of the per-actor totals
            // already summed into args[0].
            args[0] += (afterBytes - beforeBytes);
            args[1] += (after - before);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        // The estimator is built around the same counter passed to sanityCheck, so the outcomes
        // recorded during sizing land there too.
        config.adjustStrideCount(new L1_L2__L2_L1__S1__S2_Test_jcstress.TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
				// With strideSize 3 and strideCount 2 this is 6 pairs, walked by each worker in
				// two strides of 3.
				final int totalSize = config.strideSize * config.strideCount;
			
        final org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[] = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test[totalSize];
        final IIIIII_Result rs[] = new IIIIII_Result[totalSize];
        // Every slot is filled before any worker starts, because the workers index ss and rs
        // directly without null checks.
        for (int i = 0; i < totalSize; i++) {
            ss[i] = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test();
            rs[i] = new IIIIII_Result();
        }
        // The first generation is created with stopping false, and 4 matches the number of workers
        // that meet at each checkpoint.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start, so a new WorkerSync made at the end of a pass copies
        // false until the sleep below has ended.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding failures are swallowed, so the run goes on unbound when affinity cannot
                // be set.
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<IIIIII_Result>> list = new ArrayList<>(4);
        // Each worker gets the same arrays; the last argument is always null here.
        list.add(new L1_L2__L2_L1__S1__S2_Test_jcstress.EvbelixThread_actor1(ss, rs, null));
        list.add(new L1_L2__L2_L1__S1__S2_Test_jcstress.EvbelixThread_actor2(ss, rs, null));
        list.add(new L1_L2__L2_L1__S1__S2_Test_jcstress.EvbelixThread_actor3(ss, rs, null));
        list.add(new L1_L2__L2_L1__S1__S2_Test_jcstress.EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIIIII_Result> r : list) {
            r.start();
        }

        // A time of zero or less skips the sleep, so stopping is raised right away and each worker
        // ends after its next completed pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        control.stopping = true;
        return list;
    }

    /**
     * Arbitrates and records this actor's quarter of the pairs without clearing them, since no
     * pass follows. For totalSize 10 the ranges are [0,2), [2,5), [5,7) and [7,10), so every index
     * falls in exactly one quarter.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test e, int totalSize, int actorId) {
        // Both bounds use the same integer formula, so the end of quarter k equals the start of
        // quarter k+1 and no index is skipped or counted twice even when totalSize is not a
        // multiple of 4.
        final int startIdx = actorId * totalSize / 4;
        final int endIdx = (actorId+1) * totalSize / 4;

        for (int i = startIdx; i < endIdx; i++) {
            IIIIII_Result l = rs[i];
            ss[i].arbiter(l);
            counter.record(l, 1);
        }
    }

    /**
     * Arbitrates and records this actor's quarter, then clears each instance and result so the
     * next pass starts from zeroed fields.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test e, int totalSize, int actorId) {
        final int startIdx = actorId * totalSize / 4;
        final int endIdx = (actorId+1) * totalSize / 4;

        for (int i = startIdx; i < endIdx; i++) {
            IIIIII_Result v_rs = rs[i];
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test v_ss = ss[i];
            // The arbiter runs before x1 and x2 are cleared, because it may read the state the
            // actors left behind.
            v_ss.arbiter(v_rs);
            v_ss.x1 = 0;
            v_ss.x2 = 0;
            // Recorded before r1 to r6 are zeroed, so the counter gets the outcome of this pass
            // and not the cleared one.
            counter.record(v_rs, 1);
            v_rs.r1 = 0;
            v_rs.r2 = 0;
            v_rs.r3 = 0;
            v_rs.r4 = 0;
            v_rs.r5 = 0;
            v_rs.r6 = 0;
        }
    }

    /**
     * The worker for actor1. It binds to the first entry of localAffinityMap when affinity is on,
     * runs actor1 over every instance, and owns the first quarter for arbitration and recording.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[];
        IIIIII_Result rs[];
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over passes until a pass runs under a stopping WorkerSync, accumulating every
         * outcome it arbitrates into one Counter that it returns.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor1() {
						    final int totalSize = config.strideSize * config.strideCount;
	          final int strideSize = config.strideSize;
            final Counter<IIIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read into a local once per pass, so every checkpoint of the pass and the later
                // stopping test all use the same object even if another worker swaps the field.
                final WorkerSync sync = workerSync;
                int test_checkpoint = 0;
                // The checkpoint grows by 4, the number of workers, after each stride. With
                // totalSize 6 and strideSize 3 the worker runs strides [0,3) and [3,6) and waits
                // on 4 and then 8, so no worker starts stride k+1 before the others have reached
                // the same value.
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    test_checkpoint += 4;
                    sync.awaitCheckpoint(test_checkpoint);
                }

                // stopping is fixed when this WorkerSync was built, so every worker reading the
                // same sync takes the same branch here.
                if (sync.stopping) {
                    L1_L2__L2_L1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    return counter;
                }
                // Each worker handles only its own quarter here, but all four quarters are
                // processed once all four workers have passed this point.
                L1_L2__L2_L1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);

                // When tryStartUpdate returns true, this worker builds the next generation and
                // copies the current control.stopping into it; that is how the stop request
                // reached through internalRun enters the loop.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called on the old sync by every worker, whether or not it made the replacement,
                // before the loop reads workerSync again.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on indices c_min up to c_max - 1. The arrays are copied into locals so the
         * loop does not reread the fields on each step.
         */
        private void evbelix_stride_actor1(final int c_min, final int c_max) {
            final org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test[] ss = this.ss;
            final IIIIII_Result[] rs = this.rs;
            for (int c = c_min; c < c_max; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test s = ss[c];
                IIIIII_Result r = rs[c];
								int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the arrays and test reference once the thread is done, so they can be collected.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * The worker for actor2. It uses localAffinityMap[1], owns the second quarter of the arrays,
     * and otherwise follows the same pass, checkpoint and generation protocol as actor1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[];
        IIIIII_Result rs[];
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
						    final int totalSize = config.strideSize * config.strideCount;
	          final int strideSize = config.strideSize;
            final Counter<IIIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int test_checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    test_checkpoint += 4;
                    sync.awaitCheckpoint(test_checkpoint);
                }

                if (sync.stopping) {
                    L1_L2__L2_L1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    return counter;
                }
                L1_L2__L2_L1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(final int c_min, final int c_max) {
            final org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test[] ss = this.ss;
            final IIIIII_Result[] rs = this.rs;
            for (int c = c_min; c < c_max; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test s = ss[c];
                IIIIII_Result r = rs[c];
								int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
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
     * The worker for actor3. It uses localAffinityMap[2] and owns the third quarter, but its
     * stride loop passes no result, since actor3 takes none.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[];
        IIIIII_Result rs[];
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
						    final int totalSize = config.strideSize * config.strideCount;
	          final int strideSize = config.strideSize;
            final Counter<IIIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int test_checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    test_checkpoint += 4;
                    sync.awaitCheckpoint(test_checkpoint);
                }

                if (sync.stopping) {
                    L1_L2__L2_L1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    return counter;
                }
                L1_L2__L2_L1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * rs is loaded but not indexed, since actor3 writes only through the test instance.
         */
        private void evbelix_stride_actor3(final int c_min, final int c_max) {
            final org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test[] ss = this.ss;
            final IIIIII_Result[] rs = this.rs;
            for (int c = c_min; c < c_max; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test s = ss[c];
                s.actor3();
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
     * The worker for actor4. It uses localAffinityMap[3] and owns the last quarter, which runs up
     * to totalSize; like actor3 it calls its actor without a result.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test ss[];
        IIIIII_Result rs[];
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test[] ss, IIIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor4() {
						    final int totalSize = config.strideSize * config.strideCount;
	          final int strideSize = config.strideSize;
            final Counter<IIIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int test_checkpoint = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    test_checkpoint += 4;
                    sync.awaitCheckpoint(test_checkpoint);
                }

                if (sync.stopping) {
                    // actorId 3 makes the end bound 4 * totalSize / 4, so this quarter always ends
                    // exactly at totalSize.
                    L1_L2__L2_L1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    return counter;
                }
                L1_L2__L2_L1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(final int c_min, final int c_max) {
            final org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test[] ss = this.ss;
            final IIIIII_Result[] rs = this.rs;
            for (int c = c_min; c < c_max; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__L2_L1__S1__S2_Test s = ss[c];
                s.actor4();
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
