/*
 * Runs a four-actor concurrency test on L1_L2_L1__S1__S2__S2_Test objects and counts the
 * LLLLL_Result outcomes. sanityCheck first runs each actor once on a single object and then runs a
 * resource-estimation pass whose timings go to config.adjustStrideCount. internalRun pre-allocates
 * totalStride object/result pairs and starts four CounterThreads, each calling one actor method on
 * every object, stride by stride. The threads share the ss/rs arrays and the volatile workerSync.
 * After each full pass, every thread arbitrates, records and resets only its own quarter of the
 * arrays, and it stops after a pass whose sync object carries the stopping flag.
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
 * Harness class for L1_L2_L1__S1__S2__S2_Test test.
 */
public final class L1_L2_L1__S1__S2__S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Replaced between passes by whichever actor thread wins tryStartUpdate. It is volatile so the
     * other actors see the new object when they re-read it at the top of their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_L2_L1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a failing actor method surfaces from
        // one plain run before any batch sizing or timing is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check. It is the only actor method that takes the result
     * object, so r is passed through here; actor2 to actor4 take no arguments.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_L1__S1__S2__S2_Test t;
        L1_L2_L1__S1__S2__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_L1__S1__S2__S2_Test t, L1_L2_L1__S1__S2__S2_Test s, LLLLL_Result r) {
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
            // Drops the references so the test object and result can be collected once the thread
            // has been joined.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_L1__S1__S2__S2_Test t;
        L1_L2_L1__S1__S2__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_L1__S1__S2__S2_Test t, L1_L2_L1__S1__S2__S2_Test s, LLLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_L1__S1__S2__S2_Test t;
        L1_L2_L1__S1__S2__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_L1__S1__S2__S2_Test t, L1_L2_L1__S1__S2__S2_Test s, LLLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2_L1__S1__S2__S2_Test t;
        L1_L2_L1__S1__S2__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2_L1__S1__S2__S2_Test t, L1_L2_L1__S1__S2__S2_Test s, LLLLL_Result r) {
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
     * Uses one object and one result shared by all four actors, so the arbiter sees the combined
     * effect of a single concurrent run and exactly one outcome is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        // Initialize the test objects
        L1_L2_L1__S1__S2__S2_Test s = new L1_L2_L1__S1__S2__S2_Test();
        LLLLL_Result r = new LLLLL_Result();
        // The first constructor argument is passed as null; only s and r are used by internalRun.
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // Run every actor once
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        // Joins run in actor order, so if several actors failed, the throwable of the
        // lowest-numbered one is the one rethrown, and the joins after it do not run.
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }
        a2.purge();
        a3.join();
        if (a3.throwable() != null) {
            throw a3.throwable();
        }
        a3.purge();
        a4.join();
        if (a4.throwable() != null) {
            throw a4.throwable();
        }
        a4.purge();
        // Arbiter runs only after all four joins, so it reads the final state left by every actor.
        s.arbiter(r);
        // Records this single outcome with a count of 1 into the caller's counter.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over a whole pre-filled batch and returns the number of bytes allocated during
     * that loop, as measured by AllocProfileSupport before and after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the difference of two readings, e.g. 5000 before and 5800 after gives
            // 800 bytes.
            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        /**
         * Walks indices 0 to size-1, pairing each object with the result at the same index, so
         * both arrays must hold at least size elements.
         */
        private void evbelix_check_actor1(L1_L2_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        private void evbelix_check_actor2(L1_L2_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        private void evbelix_check_actor3(L1_L2_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        private void evbelix_check_actor4(L1_L2_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Basic resource estimation.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Receives every outcome produced during estimation runs, the same counter that
         * sanityCheck was given.
         */
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Fills size fresh pairs, runs all four actors over them concurrently, then arbitrates and
         * records each one. times[0] accumulates allocated bytes and times[1] accumulates elapsed
         * nanoseconds, both added to whatever the caller already stored there.
         */
        @Override
        public void runWith(int size, long[] times) {
            long startTime = System.nanoTime();
            long startAllocated = AllocProfileSupport.getAllocatedBytes();

            // Pre-fill tests and results.
            L1_L2_L1__S1__S2__S2_Test[] ss = new L1_L2_L1__S1__S2__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            // Each index gets its own object and result, so the four actor threads meet on the
            // same object only when they work on the same index.
            for (int c = 0; c < size; c++) {
                L1_L2_L1__S1__S2__S2_Test s = new L1_L2_L1__S1__S2__S2_Test();
                rs[c] = new LLLLL_Result();
                ss[c] = s;
            }

            // Prepare actors.
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // Run the whole batch.
            a1.start();
            a2.start();
            a3.start();
            a4.start();
            try {
                a1.join();
                // Adds the allocation the actor itself reported to times[0]; the whole-run
                // allocation is added to the same slot again further down.
                times[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // Should not reach here, actor threads do not wait.
            }
            try {
                a2.join();
                times[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // Should not reach here, actor threads do not wait.
            }
            try {
                a3.join();
                times[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // Should not reach here, actor threads do not wait.
            }
            try {
                a4.join();
                times[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {
                // Should not reach here, actor threads do not wait.
            }

            // Handle arbiter once.
            for (int c = 0; c < size; c++) {
                // Runs only after all four joins, so every object is arbitrated after all actors
                // have finished with it.
                ss[c].arbiter(rs[c]);
            }

            // Handle consume.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            // Allocation across the whole call, including the pre-fill arrays, is added to
            // times[0].
            times[0] += endAllocated - startAllocated;
            // Wall-clock time from before the pre-fill to after recording, in nanoseconds.
            times[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        // The estimator is handed to the config, which calls runWith with the batch sizes it wants
        // to try; the timings it gets back feed its choice of stride count.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // Number of object/result pairs in the main run, e.g. strideSize 50 and strideCount 8 give
        // 400 pairs.
        int totalStride = config.strideSize * config.strideCount;

        // Prepare test objects that would be arbitrated.
        L1_L2_L1__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        ss = new L1_L2_L1__S1__S2__S2_Test[totalStride];
        rs = new LLLLL_Result[totalStride];
        // Every pair is created up front, so the actor loops only touch existing objects while
        // they run.
        for (int c = 0; c < totalStride; c++) {
            L1_L2_L1__S1__S2__S2_Test s = new L1_L2_L1__S1__S2__S2_Test();
            LLLLL_Result r = new LLLLL_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // Prepare worker synchronization.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Clears any stopping flag left from an earlier run before the workers start.
        control.stopping = false;
        // With local affinity on, the calling thread tries to bind itself, and any exception from
        // that attempt is ignored so the run goes ahead unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }


        // The list order fixes the actor indices 0 to 3, which matches the affinity map slots and
        // result slices that each thread uses.
        ArrayList<CounterThread<LLLLL_Result>> ts = new ArrayList<>(4);
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        ts.add(new EvbelixThread_actor4(ss, rs, null));
        // All four threads start before the sleep, so the sleep sets how long they keep looping.
        for (CounterThread<LLLLL_Result> t : ts) t.start();

        // Sleep for test time
        if (config.time > 0) {
            // If the sleep is interrupted, the method goes on to set stopping at once, which
            // shortens the run.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Finish the workers
        control.stopping = true;

        // Return back to base class
        return ts;

    }

    /**
     * Final pass for one actor: arbitrates and records its slice without clearing it, because no
     * further pass follows. The test argument is not read here.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L2_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L1__S1__S2__S2_Test test, int totalStride, int actor) {
        // Integer division after multiplying keeps the slices contiguous and without gaps. With
        // totalStride 10 the bounds are 0, 2, 5, 7 and 10, so the actors get 2, 3, 2 and 3
        // elements.
        int from = actor * totalStride / 4;
        int to = (actor + 1) * totalStride / 4;
        // Each actor ends where the next begins, so every index is arbitrated and recorded exactly
        // once across the four threads.
        for (int c = from; c < to; c++) {
            LLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L2_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L1__S1__S2__S2_Test test, int totalStride, int actor) {
        // Uses the same slice bounds as evbelix_ni_consume_final, so the four actors never touch
        // the same element.
        int from = actor * totalStride / 4;
        int to = (actor + 1) * totalStride / 4;
        for (int c = from; c < to; c++) {
            // Arbiter runs before the reset, and the result is recorded before its fields are
            // cleared, because record needs the finished outcome.
            LLLLL_Result r = rs[c];
            L1_L2_L1__S1__S2__S2_Test t = ss[c];
            t.arbiter(r);
            // Clears the test object's x1 and x2 so the next pass starts from null state rather
            // than from values left by this pass.
            t.x1 = null;
            t.x2 = null;
            counter.record(r, 1);
            // Clears all five result slots so no value from this pass can carry into the next
            // outcome.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Main-run worker for actor1. Each pass it calls actor1 on every object, then handles its
     * quarter of the results, looping until a pass's sync object reports stopping.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L1__S1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_L2_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            // Recomputed from config, so it matches the array length only while strideSize and
            // strideCount are the values that internalRun used to size the arrays.
            int totalStride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            // Binds to slot 0 of the affinity map; actors 2 to 4 use slots 1 to 3.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);

            while (true) {
                // Read once per pass, so a new workerSync published by another thread mid-pass
                // does not change the object this thread checks in with.
                WorkerSync sync = workerSync;
                int workers = 0;
                // Steps through the arrays one stride at a time. With totalStride 400 and
                // strideSize 100 there are four strides, starting at 0, 100, 200 and 300.
                for (int c = 0; c < totalStride; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The target grows by 4 per stride, one for each actor, so the four strides
                    // above check in at 4, 8, 12 and 16 on this pass's sync object.
                    workers += 4;
                    sync.awaitCheckpoint(workers);
                }
                // Read from the sync object rather than control, so the flag is the value of
                // control.stopping when that sync was created.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 0);
                    return counter;
                }
                // Uses actor index 0, the same slice that evbelix_ni_consume_final uses for this
                // thread.
                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 0);
                // Only the thread whose tryStartUpdate returns true publishes the next WorkerSync,
                // and it captures control.stopping at that moment, so a stop set during this pass
                // shows up on the next pass.
                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                // Called by every actor, whether or not it published the new sync object.
                sync.postUpdate();
            }

        }

        /**
         * Runs actor1 on indices from to to-1, giving each object its matching result object; the
         * arrays are copied into locals first.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2_L1__S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_L1__S1__S2__S2_Test t = ss[c];
                LLLLL_Result r = rs[c];
                int t0 = r.evbelix_trap;
                // perform actual call
                t.actor1(r);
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
     * Main-run worker for actor2, following the same pass, checkpoint and slice scheme as actor1,
     * with affinity slot 1 and slice index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L1__S1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_L2_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same loop as evbelix_iteration_actor1; only the affinity slot and the actor index passed
         * to the consume calls differ.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int totalStride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);

            while (true) {
                WorkerSync sync = workerSync;
                int workers = 0;
                for (int c = 0; c < totalStride; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    workers += 4;
                    sync.awaitCheckpoint(workers);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 1);
                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                sync.postUpdate();
            }

        }

        /**
         * Calls actor2 on each object in the stride; no result object is passed, so rs is not
         * indexed here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2_L1__S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_L1__S1__S2__S2_Test t = ss[c];
            // perform actual call
                t.actor2();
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
     * Main-run worker for actor3, following the same scheme with affinity slot 2 and slice index
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L1__S1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_L2_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same loop as evbelix_iteration_actor1, with slot 2 and actor index 2.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int totalStride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);

            while (true) {
                WorkerSync sync = workerSync;
                int workers = 0;
                for (int c = 0; c < totalStride; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    workers += 4;
                    sync.awaitCheckpoint(workers);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 2);
                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                sync.postUpdate();
            }

        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L2_L1__S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_L1__S1__S2__S2_Test t = ss[c];
            // perform actual call
                t.actor3();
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
     * Main-run worker for actor4, following the same scheme with affinity slot 3 and the last
     * slice, which ends at totalStride.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L2_L1__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L1__S1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_L2_L1__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L1__S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same loop as evbelix_iteration_actor1, with slot 3 and actor index 3.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            int totalStride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]);

            while (true) {
                WorkerSync sync = workerSync;
                int workers = 0;
                for (int c = 0; c < totalStride; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    workers += 4;
                    sync.awaitCheckpoint(workers);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 3);
                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                sync.postUpdate();
            }

        }

        /**
         * Calls actor4 on each object in the stride, with no result argument.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2_L1__S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_L1__S1__S2__S2_Test t = ss[c];
            // perform actual call
                t.actor4();
            }
        }

        /**
         * Drops the shared array references held by this thread once it is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
