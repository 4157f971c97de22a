package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;

/**
 * Runs four actors on shared state objects. Only actor1 and actor2 take the result object; actor3
 * and actor4 take none. arbiter fills the result after all four actors have finished on that
 * object.
 */
public final class S1_L2__S1_L2__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Volatile, because one actor thread replaces it between iterations and the others must see
     * the new instance on their next read.
     */
    volatile WorkerSync workerSync;

    /** Allocate the runner for this test. */
    public S1_L2__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /*
        ======================================================================================

        ACTOR THREADS

        ======================================================================================
     */

    /**
     * This sanity checker plays the actor methods once, checking if changes
     * to user code did not break expected signatures.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2__S1_L2__S2__S2_Test t; S1_L2__S1_L2__S2__S2_Test s; IIII_Result r;
        public EvbelixThread_APICheck_actor1(S1_L2__S1_L2__S2__S2_Test t, S1_L2__S1_L2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Dropping the references lets the test and result objects be collected even while the
            // thread object is still reachable.
            t = null; s = null; r = null;
        }
    }

    /**
     * This sanity checker plays the actor methods once, checking if changes
     * to user code did not break expected signatures.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2__S1_L2__S2__S2_Test t; S1_L2__S1_L2__S2__S2_Test s; IIII_Result r;
        public EvbelixThread_APICheck_actor2(S1_L2__S1_L2__S2__S2_Test t, S1_L2__S1_L2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * This sanity checker plays the actor methods once, checking if changes
     * to user code did not break expected signatures.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2__S1_L2__S2__S2_Test t; S1_L2__S1_L2__S2__S2_Test s; IIII_Result r;
        public EvbelixThread_APICheck_actor3(S1_L2__S1_L2__S2__S2_Test t, S1_L2__S1_L2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * This sanity checker plays the actor methods once, checking if changes
     * to user code did not break expected signatures.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L2__S1_L2__S2__S2_Test t; S1_L2__S1_L2__S2__S2_Test s; IIII_Result r;
        public EvbelixThread_APICheck_actor4(S1_L2__S1_L2__S2__S2_Test t, S1_L2__S1_L2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Runs each actor once, concurrently, on one fresh state object, then arbitrates and records
     * that single result. Any change to an actor's signature shows up here before the long run
     * starts.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        // STEP 1: create the test object
        S1_L2__S1_L2__S2__S2_Test s = new S1_L2__S1_L2__S2__S2_Test();
        IIII_Result r = new IIII_Result();

        // STEP 2: fork actor threads
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        // STEP 3: wait until actors finish
        actor1.join();
        // Threads are joined in actor order, and the first stored throwable is rethrown as is.
        // Actors after a failing one are then neither joined nor purged.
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

        // STEP 4: run arbitration
        s.arbiter(r);

        // STEP 5: append to final counter
        counter.record(r, 1);
    }

    /*
        ======================================================================================

        INFRASTRUCTURE SPECIFICS

        ======================================================================================
     */

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2__S1_L2__S2__S2_Test[] ss; IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        /**
         * Returns only the bytes counted between the two readings around this actor's loop. The
         * arrays were allocated before this thread started.
         */
        @Override
        public long internalRun() {
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor1(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_L2__S1_L2__S2__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2__S1_L2__S2__S2_Test[] ss; IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor2(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_L2__S1_L2__S2__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2__S1_L2__S2__S2_Test[] ss; IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor3(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        /**
         * actor3 needs no result object, so rs is kept here only for the common constructor shape.
         */
        private void evbelix_check_actor3(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_L2__S1_L2__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L2__S1_L2__S2__S2_Test[] ss; IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor4(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor4(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1_L2__S1_L2__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * runWith adds to data rather than overwriting it, so repeated calls accumulate. data[0] holds
     * bytes and data[1] holds nanoseconds, and the array needs at least two elements.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIII_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] data) {
            long timeStart = System.nanoTime();
            long allocStart = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // STEP 1: create the test object
            S1_L2__S1_L2__S2__S2_Test[] ss = new S1_L2__S1_L2__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            // Every slot gets its own state and result object, so slots never share state across
            // indices.
            for (int i = 0; i < size; i++) {
                S1_L2__S1_L2__S2__S2_Test s = new S1_L2__S1_L2__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // STEP 2: fork actor threads
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // STEP 3: wait until actors finish
            try {
                actor1.join();
                // If join is interrupted, this actor's byte count is not added and the thread is
                // not purged. Arbitration and recording still run for every slot.
                data[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                actor2.join();
                data[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                actor3.join();
                data[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                actor4.join();
                data[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // pass
            }

            // STEP 4: run arbitration
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            // STEP 5: append to final counter
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long timeEnd = System.nanoTime();
            long allocEnd = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // data[0] gets both each actor's own measured delta and this thread's delta over the
            // whole call, which covers setup, arbitration and recording.
            data[0] += (allocEnd - allocStart);
            data[1] += (timeEnd - timeStart);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        // Results recorded while estimating go into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /*
        ======================================================================================

        RUNNING HANDLING

        ======================================================================================
     */

    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> internalRun() {
        // This is the total number of test and result slots (stride size times stride count), not
        // the number of strides. The actor threads and the consume methods use the name
        // strideCount in this same sense.
        int strideCount = config.strideSize * config.strideCount;
        // Allocate all strides and results etc. we will need.
        S1_L2__S1_L2__S2__S2_Test[] ss = new S1_L2__S1_L2__S2__S2_Test[strideCount];
        IIII_Result[] rs = new IIII_Result[strideCount];
        for (int c = 0; c < strideCount; c++) {
            ss[c] = new S1_L2__S1_L2__S2__S2_Test();
            rs[c] = new IIII_Result();
        }
        // Allocate the synchronization mechanisms.
        // Counter trackers are created as local (used by local thread only).
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Bind threads to the CPU
        control.stopping = false;
        // Binding is best effort: any exception is dropped and the run continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }
        // Start threads
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        // extra is null for every actor thread, so the consume methods receive a null state.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> thread : threads) thread.start();
        // Wait here for completion.
        // Holders must check control.stopping every now and then.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        control.stopping = true;
        // The threads are still running when returned. They exit on their own once a sync built
        // after stopping was set reaches the end of its iteration.
        return threads;
    }

    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> counter, S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs,
        S1_L2__S1_L2__S2__S2_Test state, int strideCount, int actor) {
        // This thread's share of the slots is [actor*n/4, (actor+1)*n/4), where n is the total
        // slot count passed in as strideCount. Multiplying before dividing keeps the remainder:
        // for n = 10 the four ranges are 0..2, 2..5, 5..7 and 7..10, so together they cover every
        // slot exactly once. Computing n/4 first would give 0..2, 2..4, 4..6 and 6..8, and slots 8
        // and 9 would never be recorded.
        int strideStart = actor * strideCount / 4;
        int strideEnd = (actor + 1) * strideCount / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            IIII_Result r = rs[c];
            S1_L2__S1_L2__S2__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIII_Result> counter, S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs,
        S1_L2__S1_L2__S2__S2_Test state, int strideCount, int actor) {
        // Uses the same split as evbelix_ni_consume_final, so each slot is arbitrated, recorded
        // and reset by exactly one of the four threads, never by two.
        int strideStart = actor * strideCount / 4;
        int strideEnd = (actor + 1) * strideCount / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            IIII_Result r = rs[c];
            S1_L2__S1_L2__S2__S2_Test s = ss[c];
            s.arbiter(r);
            // Reset the state for the next iteration.
            
                s.x1 = 0;
                s.x2 = 0;
            counter.record(r, 1);
            // The result fields are cleared only after arbiter has filled them and the counter has
            // recorded them, so each record holds values from this iteration alone.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /* This thread runs the actor.1 method.
       Every thread is getting a cohort of (stride size * stride count) tests,
       and when stride completes, it synchronizes with the other actor threads.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        S1_L2__S1_L2__S2__S2_Test[] ss; IIII_Result[] rs; S1_L2__S1_L2__S2__S2_Test extra;
        public EvbelixThread_actor1(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L2__S1_L2__S2__S2_Test extra) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.extra = extra;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor1() {
            int strideCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            // Bind to a particular CPU.
            if (config.localAffinity) {
                // Each actor thread uses its own entry of localAffinityMap, indexed 0 to 3 by
                // actor number.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Replaced by one of the actor threads after each iteration.
                WorkerSync sync = workerSync;
                // Execute strides
                int hit = 0;
                for (int stride = 0; stride < strideCount; stride += strideSize) {
                    // Run the stride!
                    evbelix_stride_actor1(stride, stride + strideSize);
                    // The checkpoint value grows by 4 per stride, which is the thread count given
                    // to WorkerSync. All four actor threads must use the same step, so that after
                    // stride k each of them waits on the same value 4*(k+1).
                    hit += 4;
                    sync.awaitCheckpoint(hit);
                }
                // Well done with all the strides!
                // Trigger the final consumption and exit.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, extra, strideCount, 0);
                    return counter;
                }
                // Walk the local array, notify experiences, reinitialize the state, etc.
                // This will loop around and do additional iteration.
                evbelix_consume_reinit(counter, ss, rs, extra, strideCount, 0);
                if (sync.tryStartUpdate()) {
                    // Our thread has been chosen to prepare next iteration
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Issue acknowledgement on iteration completion by this thread
                sync.postUpdate();
            }
        }

        /**
         * Runs slots in the half-open range [stride1, stride2) of the shared arrays. The four
         * actor threads walk the same indices, each calling its own actor method.
         */
        private void evbelix_stride_actor1(int stride1, int stride2) {
            S1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            // The work is distributed into strides. We pick the
            // current stride, the test, the state, and execute the local loop.
            for (int c = stride1; c < stride2; c++) {
                S1_L2__S1_L2__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int v;
                v = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Clears the arrays after the run, so a retained thread object does not keep every
            // slot reachable.
            ss = null; rs = null; extra = null;
        }

    }


    /* This thread runs the actor.2 method.
       Every thread is getting a cohort of (stride size * stride count) tests,
       and when stride completes, it synchronizes with the other actor threads.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        S1_L2__S1_L2__S2__S2_Test[] ss; IIII_Result[] rs; S1_L2__S1_L2__S2__S2_Test extra;
        public EvbelixThread_actor2(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L2__S1_L2__S2__S2_Test extra) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.extra = extra;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor2() {
            int strideCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            // Bind to a particular CPU.
            if (config.localAffinity) {
                // Index 1 is actor2's entry in the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Replaced by one of the actor threads after each iteration.
                WorkerSync sync = workerSync;
                // Execute strides
                int hit = 0;
                for (int stride = 0; stride < strideCount; stride += strideSize) {
                    // Run the stride!
                    evbelix_stride_actor2(stride, stride + strideSize);
                    hit += 4;
                    sync.awaitCheckpoint(hit);
                }
                // Well done with all the strides!
                // Trigger the final consumption and exit.
                if (sync.stopping) {
                    // Actor index 1 selects the second quarter of the slots for final consumption.
                    evbelix_ni_consume_final(counter, ss, rs, extra, strideCount, 1);
                    return counter;
                }
                // Walk the local array, notify experiences, reinitialize the state, etc.
                // This will loop around and do additional iteration.
                evbelix_consume_reinit(counter, ss, rs, extra, strideCount, 1);
                if (sync.tryStartUpdate()) {
                    // Our thread has been chosen to prepare next iteration
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Issue acknowledgement on iteration completion by this thread
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int stride1, int stride2) {
            S1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            // The work is distributed into strides. We pick the
            // current stride, the test, the state, and execute the local loop.
            for (int c = stride1; c < stride2; c++) {
                S1_L2__S1_L2__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int v;
                v = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; extra = null;
        }

    }


    /* This thread runs the actor.3 method.
       Every thread is getting a cohort of (stride size * stride count) tests,
       and when stride completes, it synchronizes with the other actor threads.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        S1_L2__S1_L2__S2__S2_Test[] ss; IIII_Result[] rs; S1_L2__S1_L2__S2__S2_Test extra;
        public EvbelixThread_actor3(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L2__S1_L2__S2__S2_Test extra) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.extra = extra;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor3() {
            int strideCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            // Bind to a particular CPU.
            if (config.localAffinity) {
                // Index 2 is actor3's entry in the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                // Replaced by one of the actor threads after each iteration.
                WorkerSync sync = workerSync;
                // Execute strides
                int hit = 0;
                for (int stride = 0; stride < strideCount; stride += strideSize) {
                    // Run the stride!
                    evbelix_stride_actor3(stride, stride + strideSize);
                    hit += 4;
                    sync.awaitCheckpoint(hit);
                }
                // Well done with all the strides!
                // Trigger the final consumption and exit.
                if (sync.stopping) {
                    // Actor index 2 selects the third quarter of the slots.
                    evbelix_ni_consume_final(counter, ss, rs, extra, strideCount, 2);
                    return counter;
                }
                // Walk the local array, notify experiences, reinitialize the state, etc.
                // This will loop around and do additional iteration.
                evbelix_consume_reinit(counter, ss, rs, extra, strideCount, 2);
                if (sync.tryStartUpdate()) {
                    // Our thread has been chosen to prepare next iteration
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Issue acknowledgement on iteration completion by this thread
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int stride1, int stride2) {
            S1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            // The work is distributed into strides. We pick the
            // current stride, the test, the state, and execute the local loop.
            for (int c = stride1; c < stride2; c++) {
                // actor3 takes no result object, so rs is not read here.
                S1_L2__S1_L2__S2__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; extra = null;
        }

    }


    /* This thread runs the actor.4 method.
       Every thread is getting a cohort of (stride size * stride count) tests,
       and when stride completes, it synchronizes with the other actor threads.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        S1_L2__S1_L2__S2__S2_Test[] ss; IIII_Result[] rs; S1_L2__S1_L2__S2__S2_Test extra;
        public EvbelixThread_actor4(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L2__S1_L2__S2__S2_Test extra) {
            super("EvbelixThread_actor4");
            this.ss = ss; this.rs = rs; this.extra = extra;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor4() {
            int strideCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            // Bind to a particular CPU.
            if (config.localAffinity) {
                // Index 3 is actor4's entry in the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                // Replaced by one of the actor threads after each iteration.
                WorkerSync sync = workerSync;
                // Execute strides
                int hit = 0;
                for (int stride = 0; stride < strideCount; stride += strideSize) {
                    // Run the stride!
                    evbelix_stride_actor4(stride, stride + strideSize);
                    hit += 4;
                    sync.awaitCheckpoint(hit);
                }
                // Well done with all the strides!
                // Trigger the final consumption and exit.
                if (sync.stopping) {
                    // Actor index 3 selects the last quarter, which ends exactly at the total slot
                    // count.
                    evbelix_ni_consume_final(counter, ss, rs, extra, strideCount, 3);
                    return counter;
                }
                // Walk the local array, notify experiences, reinitialize the state, etc.
                // This will loop around and do additional iteration.
                evbelix_consume_reinit(counter, ss, rs, extra, strideCount, 3);
                if (sync.tryStartUpdate()) {
                    // Our thread has been chosen to prepare next iteration
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Issue acknowledgement on iteration completion by this thread
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int stride1, int stride2) {
            S1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
            // The work is distributed into strides. We pick the
            // current stride, the test, the state, and execute the local loop.
            for (int c = stride1; c < stride2; c++) {
                // actor4 takes no result object, so rs is not read here.
                S1_L2__S1_L2__S2__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; extra = null;
        }

    }

}
