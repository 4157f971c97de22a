/*
 * Drives a four-thread stress run of S1__S1_L2__S2__S2_L2_Test: actor1 through actor4 run
 * concurrently on the same test object, and arbiter fills an IIII_Result that a Counter tallies.
 * sanityCheck first runs all four actors once on a single object. It then hands the config a
 * ResourceEstimator that runs the actors over arrays of a given size and reports bytes allocated
 * and nanoseconds spent. internalRun allocates strideSize * strideCount test/result pairs, starts
 * one CounterThread per actor, sleeps for config.time milliseconds and raises control.stopping.
 * Each worker walks the arrays in strides and waits at a shared WorkerSync checkpoint after each
 * one; between passes it judges, counts and resets its own quarter of the slots, and the volatile
 * workerSync is swapped for a fresh barrier whose stopping flag ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.runners.WorkerSync;

public final class S1__S1_L2__S2__S2_L2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {
    /**
     * Barrier shared by all four workers for the current pass. The worker that wins tryStartUpdate
     * replaces it between passes, and because the field is volatile, the other workers see that
     * replacement when they next read it.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    public S1__S1_L2__S2__S2_L2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        // The API check runs first, so an exception thrown by an actor or the arbiter aborts
        // sanityCheck before the resource check does any sizing.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared test object s. t is held only so purge can clear it, and the
     * API check passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L2__S2__S2_L2_Test t;
        S1__S1_L2__S2__S2_L2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2__S2__S2_L2_Test t, S1__S1_L2__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Like the actor1 checker, but actor2 is handed the shared result r, so this thread writes
     * into the same result the arbiter later completes.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L2__S2__S2_L2_Test t;
        S1__S1_L2__S2__S2_L2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2__S2__S2_L2_Test t, S1__S1_L2__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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

    /**
     * Runs actor3 once on s; like actor1, it takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L2__S2__S2_L2_Test t;
        S1__S1_L2__S2__S2_L2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2__S2__S2_L2_Test t, S1__S1_L2__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
     * Runs actor4 once on s with the shared result r, alongside actor2 writing into that same
     * object.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_L2__S2__S2_L2_Test t;
        S1__S1_L2__S2__S2_L2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2__S2__S2_L2_Test t, S1__S1_L2__S2__S2_L2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs each actor exactly once on a single fresh test object and result, with all four threads
     * started before any join. The arbiter then completes r, which is recorded once with weight 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        S1__S1_L2__S2__S2_L2_Test t = new S1__S1_L2__S2__S2_L2_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins happen in actor order. The first thread found to have thrown aborts the check with
        // its Throwable, and the threads after it are then neither joined nor purged.
        t1.join();
        if (t1.throwable() != null) { throw t1.throwable(); }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) { throw t4.throwable(); }
        t4.purge();
        // arbiter runs only after all four joins, so Thread.join guarantees it sees every actor's
        // writes to t and r.
        t.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Resource-check worker: runs actor1 on every one of the size objects in index order and
     * returns the allocation measured around that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_L2__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Two getAllocatedBytes readings bracket the loop, and their difference is the value
            // runWith adds into result[0].
            long allocBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocBefore;
        }

        private void evbelix_check_actor1(S1__S1_L2__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            final int __size = size;
            final S1__S1_L2__S2__S2_L2_Test[] __tests = ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] __results = rs;
            // size must not exceed the array lengths, or the loop throws
            // ArrayIndexOutOfBoundsException. runWith passes the same size it used to allocate
            // both arrays.
            for (int c = 0; c < __size; c++) {
                __tests[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Like the actor1 resource checker, but each object gets its matching result, so actor2 on
     * ss[c] writes only into rs[c].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_L2__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocBefore;
        }

        private void evbelix_check_actor2(S1__S1_L2__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            final int __size = size;
            final S1__S1_L2__S2__S2_L2_Test[] __tests = ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] __results = rs;
            for (int c = 0; c < __size; c++) {
                __tests[c].actor2(__results[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check worker for actor3, which, like actor1, takes no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_L2__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocBefore;
        }

        private void evbelix_check_actor3(S1__S1_L2__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            final int __size = size;
            final S1__S1_L2__S2__S2_L2_Test[] __tests = ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] __results = rs;
            for (int c = 0; c < __size; c++) {
                __tests[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check worker for actor4, pairing ss[c] with rs[c] as the actor2 checker does.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_L2__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocBefore;
        }

        private void evbelix_check_actor4(S1__S1_L2__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            final int __size = size;
            final S1__S1_L2__S2__S2_L2_Test[] __tests = ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] __results = rs;
            for (int c = 0; c < __size; c++) {
                __tests[c].actor4(__results[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one trial run of a given size for the config's stride sizing. The counter it
     * records into is the one sanityCheck received, so trial outcomes are tallied there too.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * result is added to, never reset: result[0] gains bytes and result[1] gains nanoseconds,
         * so repeated calls accumulate. Example: threads reporting 100, 120, 90 and 110 bytes plus
         * a whole-run delta of 5000 raise result[0] by 5420.
         */
        @Override
        public void runWith(int size, long[] result) {
            long startTime = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // One test object and one result per slot, paired by index c. All four threads share
            // both arrays.
            S1__S1_L2__S2__S2_L2_Test[] ss = new S1__S1_L2__S2__S2_L2_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1_L2__S2__S2_L2_Test s1 = new S1__S1_L2__S2__S2_L2_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r1 = new org.openjdk.evbelix.infra.results.IIII_Result();
                rs[c] = r1; ss[c] = s1;
            }
            org.openjdk.evbelix.infra.runners.LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            a1.start();
            a2.start();
            a3.start();
            a4.start();
            // An interrupted join is swallowed. That thread's bytes are then not added, the thread
            // is not purged, and the method carries on with the next thread.
            try {
                a1.join();
                result[0] += a1.result();
                a1.purge();
            } catch (InterruptedException ie) { /* ignore */ }
            try {
                a2.join();
                result[0] += a2.result();
                a2.purge();
            } catch (InterruptedException ie) { /* ignore */ }
            try {
                a3.join();
                result[0] += a3.result();
                a3.purge();
            } catch (InterruptedException ie) { /* ignore */ }
            try {
                a4.join();
                result[0] += a4.result();
                a4.purge();
            } catch (InterruptedException ie) { /* ignore */ }
            // Judging happens after the join attempts, so arbiter reads each slot once the joined
            // actors are finished with it.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            // The end readings are taken after judging and recording, so the added bytes and time
            // also cover allocating the arrays, the arbiter calls and the counter updates, not
            // only the actor loops.
            long lastTime = System.nanoTime();
            long lastAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            result[0] += (lastAlloc - startAlloc);
            result[1] += (lastTime - startTime);
        }
    }
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        // Hands the config an estimator bound to counter. Any trial runs happen through the calls
        // to runWith that adjustStrideCount makes.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        // Every worker sweeps all size slots. For example, strideSize 10 and strideCount 3 give 30
        // slots, walked as [0,10), [10,20) and [20,30).
        final int size = config.strideSize * config.strideCount;
        final S1__S1_L2__S2__S2_L2_Test[] ss = new S1__S1_L2__S2__S2_L2_Test[size];
        final org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1_L2__S2__S2_L2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
        }
        // settings is null, so each worker's bt field starts out null.
        S1__S1_L2__S2__S2_L2_Test settings = null;
        // The first barrier is created with stopping false before any worker starts, so each
        // worker's first read of workerSync finds it.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Workers never test control.stopping directly. Each replacement WorkerSync copies its
        // value when it is created, and the workers check that barrier's flag instead.
        control.stopping = false;
        // The if governs the whole try statement, so tryBind is attempted only when localAffinity
        // is on, and any Exception it throws is dropped.
        if (config.localAffinity)
        try {
            org.openjdk.evbelix.os.AffinitySupport.tryBind();
        } catch (Exception e) {
            // Do nothing
        }
        // Each worker class hard-codes its own id, 0 to 3, which selects both its localAffinityMap
        // entry and the quarter of slots it consumes.
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> allThreads = new ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>>(4);
        allThreads.add(new EvbelixThread_actor1(ss, rs, settings));
        allThreads.add(new EvbelixThread_actor2(ss, rs, settings));
        allThreads.add(new EvbelixThread_actor3(ss, rs, settings));
        allThreads.add(new EvbelixThread_actor4(ss, rs, settings));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> t : allThreads) {
            t.start();
        }
        // If config.time is zero or less, the sleep is skipped and stopping is raised at once. An
        // interrupt also cuts the sleep short.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // woken up externally
            }
        }
        // Raising stopping does not halt the workers directly. The first barrier created after
        // this write carries stopping true, and the workers finish the pass run under that barrier
        // before doing the final consume.
        control.stopping = true;
        return allThreads;
    }

    /**
     * Final consume for worker id: judges and records its quarter without resetting anything,
     * since no later pass reuses the slots. Multiplying before dividing spreads the remainder, so
     * for size 30 the ranges are 0–7, 7–15, 15–22 and 22–30. Each end meets the next start, so the
     * ranges cover every slot exactly once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, S1__S1_L2__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2__S2__S2_L2_Test bt, int size, int id) {
        int start = id * size / 4;
        int end = (id + 1) * size / 4;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter as the final consume, but after judging and recording each slot it zeroes the
     * test's x1 and x2 and the result's r1 to r4, so the next pass starts from zeros.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, S1__S1_L2__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2__S2__S2_L2_Test bt, int size, int id) {
        // The split is the same as in evbelix_ni_consume_final, so each worker judges and resets
        // only the slots it owns, and the four threads never touch the same slot here.
        int start = id * size / 4;
        int end = (id + 1) * size / 4;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            S1__S1_L2__S2__S2_L2_Test s = ss[c];
            // arbiter must see the actors' final writes before x1 and x2 are cleared. Swapping
            // these lines would judge an object that has already been reset.
            s.arbiter(r);
            s.x1 = 0; s.x2 = 0;
            // record takes r while it still holds this pass's values; the zeroing that follows
            // prepares r for reuse.
            counter.record(r, 1);
            r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0;
        }
    }

    /**
     * Worker for actor1, id 0. It is a non-static inner class so it can read the enclosing
     * runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1__S1_L2__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L2__S2__S2_L2_Test bt;
        public EvbelixThread_actor1(S1__S1_L2__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2__S2__S2_L2_Test bt) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.bt = bt;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs passes until a barrier reports stopping, then returns this thread's counter, which
         * holds only the outcomes from quarter 0.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            // cnt belongs to this thread alone; each of the four workers fills its own separate
            // Counter.
            int strideSize = config.strideSize;            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            // Pins this thread to localAffinityMap[0]. Unlike the tryBind in internalRun, an
            // exception from bind here is not caught and propagates out of internalRun.
            if (config.localAffinity)  org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                // The barrier is read once per pass into a local, so the stride waits, the
                // stopping test and postUpdate all use the same object, even after another worker
                // installs a new one.
                WorkerSync sync = workerSync;
                int checkLimit = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // checkLimit rises by the worker count, 4, on every stride; with 3 strides the
                    // waits are at 4, 8 and 12.
                    checkLimit += 4;
                    sync.awaitCheckpoint(checkLimit);
                }
                // The test uses this pass's barrier, whose flag was set from control.stopping when
                // that barrier was created.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, bt, size, 0);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, bt, size, 0);
                // tryStartUpdate selects the worker that installs the next barrier. The new
                // barrier copies control.stopping as it stands now, which is how a stop request
                // reaches this loop.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, the installer included, after finishing its own
                // consume step.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots [strideStart, strideEnd). The end stays within size because size is
         * a whole number of strides.
         */
        private void evbelix_stride_actor1(final int strideStart, final int strideEnd) {
            final S1__S1_L2__S2__S2_L2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Nulling the arrays means they are no longer reachable through this thread object, even
         * while allThreads still holds it.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            bt = null;
        }
    }

    /**
     * Worker for actor2, id 1, with the same pass structure as the actor1 worker. It differs in
     * its affinity entry, its quarter, and a stride body that hands each result to the actor.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1__S1_L2__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L2__S2__S2_L2_Test bt;
        public EvbelixThread_actor2(S1__S1_L2__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2__S2__S2_L2_Test bt) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.bt = bt;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            if (config.localAffinity)  org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                WorkerSync sync = workerSync;
                int checkLimit = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkLimit += 4;
                    sync.awaitCheckpoint(checkLimit);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, bt, size, 1);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, bt, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(final int strideStart, final int strideEnd) {
            final S1__S1_L2__S2__S2_L2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                S1__S1_L2__S2__S2_L2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                 // Reading r.evbelix_trap dereferences rs[c] before actor2 runs, so a null result
                 // slot fails here with NullPointerException.
                 int trap = r.evbelix_trap;
s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            bt = null;
        }
    }

    /**
     * Worker for actor3, id 2. Its stride body, like actor1's, touches only the test objects.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1__S1_L2__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L2__S2__S2_L2_Test bt;
        public EvbelixThread_actor3(S1__S1_L2__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2__S2__S2_L2_Test bt) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.bt = bt;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            if (config.localAffinity)  org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            while (true) {
                WorkerSync sync = workerSync;
                int checkLimit = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkLimit += 4;
                    sync.awaitCheckpoint(checkLimit);
                }
                if (sync.stopping) {
                    // id 2 selects the third quarter, for example slots 15 to 22 when size is 30.
                    evbelix_ni_consume_final(cnt, ss, rs, bt, size, 2);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, bt, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(final int strideStart, final int strideEnd) {
            final S1__S1_L2__S2__S2_L2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            bt = null;
        }
    }

    /**
     * Worker for actor4, id 3, whose stride body passes each slot's result to the actor, as the
     * actor2 worker does.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1__S1_L2__S2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L2__S2__S2_L2_Test bt;
        public EvbelixThread_actor4(S1__S1_L2__S2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2__S2__S2_L2_Test bt) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.bt = bt;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();
            if (config.localAffinity)  org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            while (true) {
                WorkerSync sync = workerSync;
                int checkLimit = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkLimit += 4;
                    sync.awaitCheckpoint(checkLimit);
                }
                if (sync.stopping) {
                    // id 3 takes the last quarter, whose end (3 + 1) * size / 4 equals size, so
                    // the final slot is always consumed.
                    evbelix_ni_consume_final(cnt, ss, rs, bt, size, 3);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, bt, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(final int strideStart, final int strideEnd) {
            final S1__S1_L2__S2__S2_L2_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                S1__S1_L2__S2__S2_L2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                 // As in the actor2 stride, this read dereferences rs[c] before actor4 writes into
                 // it.
                 int trap = r.evbelix_trap;
s.actor4(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            bt = null;
        }
    }

}
