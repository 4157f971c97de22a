/*
 * Runs a four-actor concurrency test on L1_S1__S1__S1_S2__S2_Test objects and tallies the
 * III_Result outcomes in Counter objects. sanityCheck first runs the four actors once on a single
 * instance. It then hands a TestResourceEstimator to config.adjustStrideCount; the estimator runs
 * the actors over arrays of a given size and reports allocated bytes and elapsed time. internalRun
 * allocates strideSize*strideCount test/result pairs, starts four CounterThread workers that each
 * call one actor at every index, and sleeps for config.time before raising control.stopping. After
 * each stride the workers meet at checkpoints on a shared WorkerSync. Each worker then runs
 * arbiter on its quarter of the arrays and records it, resetting that quarter until a WorkerSync
 * created with stopping set ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Result type III_Result fixes what the Counter tallies and which fields consume_reinit clears:
 * r1, r2 and r3.
 */
public final class L1_S1__S1__S1_S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<III_Result> {


    /**
     * The round barrier shared by the four workers. It is volatile because one worker replaces it
     * at the end of each round while the other three read it at the start of their next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S1__S1__S1_S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Order matters: the API check runs first, so a throwing actor fails before any resource
     * sizing is done.
     */
    @Override
    public void sanityCheck(Counter<III_Result> c) throws Throwable {
        evbelix_sanityCheck_API(c);
        evbelix_sanityCheck_Resource(c);
    }

    /**
     * Static nested thread used only by the API check. It calls actor1 exactly once on the one
     * shared instance, and actor1 is the only actor that takes the result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__S1__S1_S2__S2_Test t;
        L1_S1__S1__S1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S1_S2__S2_Test t, L1_S1__S1__S1_S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Runs on the new thread. Anything actor1 throws is kept by VoidThread and read back
            // through throwable() after join.
            s.actor1(r);
        }

        /**
         * Dropping the references after join lets the test object and result be collected.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Calls actor2 once on the shared instance; unlike actor1 it is given no result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__S1__S1_S2__S2_Test t;
        L1_S1__S1__S1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S1_S2__S2_Test t, L1_S1__S1__S1_S2__S2_Test s, III_Result r) {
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
     * Calls actor3 once on the shared instance; it is built the same way as the actor2 thread.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__S1__S1_S2__S2_Test t;
        L1_S1__S1__S1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S1_S2__S2_Test t, L1_S1__S1__S1_S2__S2_Test s, III_Result r) {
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
     * Calls actor4 once on the shared instance. It is the last of the four API-check threads.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__S1__S1_S2__S2_Test t;
        L1_S1__S1__S1_S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S1_S2__S2_Test t, L1_S1__S1__S1_S2__S2_Test s, III_Result r) {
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
     * Makes one pass of all four actors against a single fresh instance and records exactly one
     * outcome.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S1__S1__S1_S2__S2_Test s = new L1_S1__S1__S1_S2__S2_Test();
        III_Result result = new III_Result();

        // The first constructor argument is passed as null; only s and result are used by
        // internalRun.
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, result);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, result);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, result);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, result);

        // All four threads are started before any join, so the actors can run at the same time on
        // the shared instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in order t1 to t4. The first throwable found in that order is
        // rethrown, and the threads after it are not purged.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();

        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();

        // arbiter runs only after all four joins, so it sees every actor's writes before the
        // single result is recorded with weight 1.
        s.arbiter(result);
        counter.record(result, 1L);
    }

    /**
     * Resource-check worker for actor1. It walks all size entries and returns the bytes allocated
     * during that walk.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is read before and after the loop on this thread, so the difference
            // covers only this actor's calls.
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocFinal = AllocProfileSupport.getAllocatedBytes();
            return allocFinal - allocStart;
        }

        /**
         * Goes through indices 0 to size-1 in order; size must not exceed the length of either
         * array.
         */
        private void evbelix_check_actor1(L1_S1__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Resource-check worker for actor2; it loops the same way as the actor1 worker but never reads
     * rs.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocFinal = AllocProfileSupport.getAllocatedBytes();
            return allocFinal - allocStart;
        }

        private void evbelix_check_actor2(L1_S1__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long allocFinal = AllocProfileSupport.getAllocatedBytes();
            return allocFinal - allocStart;
        }

        private void evbelix_check_actor3(L1_S1__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long allocFinal = AllocProfileSupport.getAllocatedBytes();
            return allocFinal - allocStart;
        }

        private void evbelix_check_actor4(L1_S1__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Used by config.adjustStrideCount to trial-run the test at a given array size. It feeds the
     * measured costs into sink and records every trial outcome in the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * sink[0] gathers allocated bytes and sink[1] gathers elapsed nanoseconds; both are added
         * to rather than set, so repeated calls accumulate.
         */
        @Override
        public void runWith(int size, long[] sink) {
            // Time and allocation are sampled before the arrays are built, so the totals include
            // setting up size test and result objects.
            long tStart = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();

            // Each index gets its own test object and result, so the four threads work on the same
            // objects only at matching indices.
            L1_S1__S1__S1_S2__S2_Test[] ss = new L1_S1__S1__S1_S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S1__S1__S1_S2__S2_Test s = new L1_S1__S1__S1_S2__S2_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // All four workers share the same two arrays. Each walks every index, so with size=100
            // each object receives 100 actor calls in total, one per actor per index.
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's bytes are not added to sink[0] and the
            // thread is not purged; the next join still goes ahead.
            try {
                t1.join();
                sink[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e1) {
            }
            try {
                t2.join();
                sink[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e1) {
            }
            try {
                t3.join();
                sink[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e1) {
            }
            try {
                t4.join();
                sink[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e1) {
            }

            // arbiter runs on every index only after all joins, so each one sees the final state
            // left by the four actors.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Every trial outcome is recorded with weight 1; with size=100 the counter grows by
            // 100 entries' worth.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            long tEnd = System.nanoTime();
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            // The whole-run allocation is added on top of the per-thread sums already in sink[0],
            // so the worker loops' allocations are counted twice in total.
            sink[0] += (allocEnd - allocStart);
            sink[1] += (tEnd - tStart);
        }
   }

    /**
     * Hands the estimator to the config, which decides how many trial sizes to run and how it
     * updates strideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up the shared arrays and the first barrier, starts the workers, waits config.time ms,
     * then signals stop. It returns the started threads without joining them.
     */
    @Override
    public java.util.ArrayList<CounterThread<III_Result>> internalRun() {
        // With strideSize=3 and strideCount=4 this gives 12 pairs, walked in four strides of 3 by
        // every worker.
        int totalStride = config.strideSize * config.strideCount;

        L1_S1__S1__S1_S2__S2_Test[] ss = new L1_S1__S1__S1_S2__S2_Test[totalStride];
        III_Result[] rs = new III_Result[totalStride];
        for (int c = 0; c < totalStride; c++) {
            ss[c] = new L1_S1__S1__S1_S2__S2_Test();
            rs[c] = new III_Result();
        }

        // The first barrier is built with stopping=false and four parties, matching the four
        // threads added below.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);

        // This is cleared before any worker starts. Workers read it when building the next round's
        // WorkerSync, so a leftover true value would end the run after one round.
        control.stopping = false;
        // Binding is attempted once on the calling thread, and any Exception from it is ignored,
        // so the test runs unbound if binding fails.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // The third argument is null, so the workers' test field stays null and is never used by
        // their loops.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : threads) {
            t.start();
        }

        // With config.time of 0 or less there is no sleep, and stopping is raised right away, so
        // the workers stop after the first round that sees it.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // This only flags the stop. The round in progress still finishes, and the worker that next
        // wins tryStartUpdate builds a WorkerSync carrying stopping=true, which ends every
        // worker's loop one round later.
        control.stopping = true;
        return threads;
    }

    /**
     * Final consume for worker index (0 to 3): runs arbiter on and records its quarter of the
     * arrays without resetting anything. The test parameter is not read.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S1__S1__S1_S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1__S1_S2__S2_Test test, int totalStride, int index) {
        // Integer division splits the range with no gaps or overlaps. For totalStride=10 the
        // bounds are 0, 2, 5, 7 and 10, so the quarters hold 2, 3, 2 and 3 entries.
        int threadStart = index * totalStride / 4;
        int threadEnd = (index + 1) * totalStride / 4;
        for (int i = threadStart; i < threadEnd; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Between rounds each worker runs arbiter on and records its own quarter, then zeroes both the
     * test state and the result so the next round starts from the same initial values.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S1__S1__S1_S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1__S1_S2__S2_Test test, int totalStride, int index) {
        int threadStart = index * totalStride / 4;
        int threadEnd = (index + 1) * totalStride / 4;
        for (int i = threadStart; i < threadEnd; i++) {
            III_Result r = rs[i];
            L1_S1__S1__S1_S2__S2_Test s = ss[i];
            s.arbiter(r);
            // The shared fields are reset only after arbiter has read them; resetting first would
            // make arbiter see zeros.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1L);
            // The result is cleared after counter.record, so the recorded outcome keeps the values
            // from this round.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * An inner rather than static class, so it can read the outer runner's config, control and
     * workerSync. It calls actor1 at every index with that index's result object.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        L1_S1__S1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor1(L1_S1__S1__S1_S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1__S1_S2__S2_Test test) {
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
         * Each pass of the while loop is one round over all totalStride entries. A round ends with
         * either a final consume and exit, or a reset and a new barrier.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            final int totalStride = config.strideSize * config.strideCount;
            final int localStrideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            // Worker index 0 takes slot 0 of localAffinityMap; the other workers take slots 1 to
            // 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The field is copied once per round, so a replacement published by another worker
                // mid-round does not change the barrier this worker waits on.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;
                // For totalStride=12 and strideSize=3 the stride starts are 0, 3, 6 and 9, and the
                // checkpoints awaited are 4, 8, 12 and 16.
                for (int strideStart = 0; strideStart < totalStride; strideStart += localStrideSize) {
                    int strideEnd = strideStart + localStrideSize;
                    evbelix_stride_actor1(strideStart, strideEnd);
                    // Steps by 4, the party count given to WorkerSync, so the target rises in step
                    // with the four workers passing each stride.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Read from this round's barrier, which carries the value control.stopping had
                // when the barrier was created.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 0);
                    break;
                } else {
                    // Uses index 0, the first quarter of the arrays. The other workers use indices
                    // 1 to 3, so every entry is consumed exactly once per round.
                    evbelix_consume_reinit(counter, ss, rs, null, totalStride, 0);
                    // Only the worker for which tryStartUpdate returns true builds and publishes
                    // the next barrier, taking the stopping flag from control at that moment.
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called by every worker whether or not it built the new barrier, after the
                    // tryStartUpdate step.
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * The array fields are copied to locals before the loop, and each index gets one actor1
         * call with its own result object.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            L1_S1__S1__S1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                L1_S1__S1__S1_S2__S2_Test s = ss[i];
                III_Result r = rs[i];
                int trap = r.evbelix_trap;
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
     * Same round structure as the actor1 worker, but it calls actor2, which takes no result, and
     * it uses affinity slot 1 and quarter index 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        L1_S1__S1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor2(L1_S1__S1__S1_S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1__S1_S2__S2_Test test) {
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
         * The loop is identical to the actor1 worker's apart from the actor called and the index 1
         * used for affinity and for the quarter it consumes.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            final int totalStride = config.strideSize * config.strideCount;
            final int localStrideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int strideStart = 0; strideStart < totalStride; strideStart += localStrideSize) {
                    int strideEnd = strideStart + localStrideSize;
                    evbelix_stride_actor2(strideStart, strideEnd);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStride, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Only the test objects are touched here; rs is copied to a local but not read in this
         * loop.
         */
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            L1_S1__S1__S1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                L1_S1__S1__S1_S2__S2_Test s = ss[i];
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
     * Worker for actor3, with affinity slot 2 and quarter index 2; otherwise the same round and
     * barrier logic as the other workers.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        L1_S1__S1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor3(L1_S1__S1__S1_S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1__S1_S2__S2_Test test) {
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
         * Shares each barrier with the other three workers, so it cannot finish a stride's
         * checkpoint until the others have reached it as well.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            final int totalStride = config.strideSize * config.strideCount;
            final int localStrideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int strideStart = 0; strideStart < totalStride; strideStart += localStrideSize) {
                    int strideEnd = strideStart + localStrideSize;
                    evbelix_stride_actor3(strideStart, strideEnd);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStride, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            L1_S1__S1__S1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                L1_S1__S1__S1_S2__S2_Test s = ss[i];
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
     * Worker for actor4, the last of the four parties, using affinity slot 3 and the final
     * quarter, index 3.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        L1_S1__S1__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1__S1__S1_S2__S2_Test test;

        public EvbelixThread_actor4(L1_S1__S1__S1_S2__S2_Test[] ss, III_Result[] rs, L1_S1__S1__S1_S2__S2_Test test) {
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
         * Index 3 consumes from 3*totalStride/4 up to totalStride, so this worker covers the end
         * of the arrays, including the extra entry left by rounding.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            final int totalStride = config.strideSize * config.strideCount;
            final int localStrideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int strideStart = 0; strideStart < totalStride; strideStart += localStrideSize) {
                    int strideEnd = strideStart + localStrideSize;
                    evbelix_stride_actor4(strideStart, strideEnd);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalStride, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Calls actor4 on each test object in the stride; like actors 2 and 3 it passes no result
         * object.
         */
        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            L1_S1__S1__S1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                L1_S1__S1__S1_S2__S2_Test s = ss[i];
                s.actor4();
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
