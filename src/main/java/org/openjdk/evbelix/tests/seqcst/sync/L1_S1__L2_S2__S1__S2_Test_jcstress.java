/*
 * Runs four actor methods concurrently over arrays of test objects and result objects, then
 * arbitrates and tallies each result into a Counter. sanityCheck first runs one instance of the
 * four actors on plain threads and rethrows any failure. It then runs a sized resource estimate,
 * which measures allocation and elapsed time and is handed to config.adjustStrideCount.
 * internalRun allocates size = strideSize * strideCount pairs and starts four CounterThreads that
 * walk every element in strides, meeting at WorkerSync checkpoints after each stride. After each
 * full pass, each worker arbitrates, records and resets its quarter of the pairs; one worker
 * installs a fresh WorkerSync that carries control.stopping forward, which is what ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;

public final class L1_S1__L2_S2__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {
    /**
     * Shared by all four workers and replaced once per pass; volatile so the instance written by
     * one worker is visible to the others when they read it at the top of their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_S1__L2_S2__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first, so an exception thrown by any actor surfaces before the
        // resource estimate starts allocating large arrays.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);

    }

    /**
     * Wraps a single call of actor1 on the shared instance for the API check; the t field is
     * stored but internalRun uses only s and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_S1__L2_S2__S1__S2_Test t; L1_S1__L2_S2__S1__S2_Test s; IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__L2_S2__S1__S2_Test t, L1_S1__L2_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Called by evbelix_sanityCheck_API after join, so the thread object no longer holds the
         * test instance or result.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same wrapper as the actor1 variant, but it calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_S1__L2_S2__S1__S2_Test t; L1_S1__L2_S2__S1__S2_Test s; IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__L2_S2__S1__S2_Test t, L1_S1__L2_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor3, which takes no result argument; r is stored but not passed on.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_S1__L2_S2__S1__S2_Test t; L1_S1__L2_S2__S1__S2_Test s; IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__L2_S2__S1__S2_Test t, L1_S1__L2_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor4, which, like actor3, takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_S1__L2_S2__S1__S2_Test t; L1_S1__L2_S2__S1__S2_Test s; IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__L2_S2__S1__S2_Test t, L1_S1__L2_S2__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * All four threads start before any join, so the actors may overlap on the one shared
     * instance. Joins go in order 1 to 4, and the first non-null throwable found is rethrown,
     * which skips arbiter and the remaining purges. If none is thrown, arbiter fills r and it is
     * recorded once with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        L1_S1__L2_S2__S1__S2_Test s = new L1_S1__L2_S2__S1__S2_Test();
        IIII_Result r = new IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread tActor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread tActor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread tActor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread tActor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        tActor1.start();
        tActor2.start();
        tActor3.start();
        tActor4.start();
        tActor1.join();
        if (tActor1.throwable() != null) throw tActor1.throwable();
        tActor1.purge();
        tActor2.join();
        if (tActor2.throwable() != null) throw tActor2.throwable();
        tActor2.purge();
        tActor3.join();
        if (tActor3.throwable() != null) throw tActor3.throwable();
        tActor3.purge();
        tActor4.join();
        if (tActor4.throwable() != null) throw tActor4.throwable();
        tActor4.purge();
        s.arbiter(r);
        counter.record(r, 1L);
    }
    /**
     * Runs actor1 over elements 0 to size-1 and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_S1__L2_S2__S1__S2_Test[] ss; IIII_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            // The reading is taken after the thread starts and after the arrays were built, so
            // only the work of the actor loop falls between the two readings.
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        /**
         * Each index c pairs ss[c] with rs[c], the same pairing the arbiter pass in runWith uses
         * afterward.
         */
        private void evbelix_check_actor1(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement as the actor1 variant, calling actor2 with each element's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_S1__L2_S2__S1__S2_Test[] ss; IIII_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement, calling actor3 on each element; rs is held but not read.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_S1__L2_S2__S1__S2_Test[] ss; IIII_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement, calling actor4 on each element; rs is held but not read.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {

        L1_S1__L2_S2__S1__S2_Test[] ss; IIII_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Performs one complete pass at a given size, adding bytes to sink[0] and elapsed nanoseconds
     * to sink[1]. sink[0] receives each actor thread's own delta plus the overall delta from
     * startBytes to endBytes, so the per-thread bytes are reflected in both.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIII_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sink) {
            // Both counters start before the arrays are allocated, so the totals include building
            // size fresh pairs as well as running and recording them.
            long s1 = System.nanoTime();
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            L1_S1__L2_S2__S1__S2_Test[] tSS = new L1_S1__L2_S2__S1__S2_Test[size];
            IIII_Result[] tRS = new IIII_Result[size];

            for (int c = 0; c < size; c++) {
                L1_S1__L2_S2__S1__S2_Test t = new L1_S1__L2_S2__S1__S2_Test();
                IIII_Result r = new IIII_Result();
                tSS[c] = t;
                tRS[c] = r;
            }

            // All four threads share the same two arrays, so each element is touched by every
            // actor.
            org.openjdk.evbelix.infra.runners.LongThread tActor1 = new EvbelixThread_ResourceCheck_actor1(tSS, tRS, size);
            org.openjdk.evbelix.infra.runners.LongThread tActor2 = new EvbelixThread_ResourceCheck_actor2(tSS, tRS, size);
            org.openjdk.evbelix.infra.runners.LongThread tActor3 = new EvbelixThread_ResourceCheck_actor3(tSS, tRS, size);
            org.openjdk.evbelix.infra.runners.LongThread tActor4 = new EvbelixThread_ResourceCheck_actor4(tSS, tRS, size);

            tActor1.start();
            tActor2.start();
            tActor3.start();
            tActor4.start();

            // Each join has its own try; an interrupt skips that actor's result and purge but
            // moves on to the next actor.
            try {
                tActor1.join();
                sink[0] += tActor1.result();
                tActor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                tActor2.join();
                sink[0] += tActor2.result();
                tActor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                tActor3.join();
                sink[0] += tActor3.result();
                tActor3.purge();
            } catch (InterruptedException e) {
            }
            try {
                tActor4.join();
                sink[0] += tActor4.result();
                tActor4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration starts only after all four joins have been attempted, so actor writes
            // are complete for every thread that joined normally.
            for (int c = 0; c < size; c++) {
                tSS[c].arbiter(tRS[c]);
            }

            // Results go into the counter given to the estimator, so outcomes of this sized run
            // are tallied alongside the single API-check result.
            for (int c = 0; c < size; c++) {
                counter.record(tRS[c], 1L);
            }

            long e1 = System.nanoTime();
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // This is the allocation across the whole method; for size 0 only the two empty arrays
            // and the four threads fall inside it.
            sink[0] += endBytes - startBytes;
            sink[1] += e1 - s1;
        }
    }

    /**
     * How often runWith is called, and at what sizes, is decided inside config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public java.util.ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example, strideSize 10 and strideCount 4 give 40 pairs; each worker then walks 4
        // strides of 10 per pass.
        int size = config.strideSize * config.strideCount;

        L1_S1__L2_S2__S1__S2_Test[] ss = new L1_S1__L2_S2__S1__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_S1__L2_S2__S1__S2_Test();
                rs[i] = new IIII_Result();
        }

        // Must be assigned before the workers start, because each worker reads workerSync at the
        // top of its first pass. The initial stopping value is false, so at least one pass always
        // runs with reinit.
        workerSync = new WorkerSync(false, (1 + 1 + 1 + 1), config.spinLoopStyle);
        // Reset before the threads start; each WorkerSync built later copies control.stopping at
        // that moment.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failure to bind is caught, and the run continues unbound.
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        java.util.ArrayList<CounterThread<IIII_Result>> list = new java.util.ArrayList<>(1 + 1 + 1 + 1);
        // The test argument is null; workers also pass null as the test to both consume methods.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : list) {
            t.start();
        }

        // With config.time 0 or less there is no sleep, and stopping is set at once. Because the
        // first sync was built with stopping false, the workers still finish that pass, reinit,
        // and then run one more pass under the replacement sync before exiting, which makes two
        // passes in all.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Returns without joining; the workers see stopping only through the next WorkerSync that
        // one of them builds.
        control.stopping = true;
        return list;
    }



    /**
     * Splits size into four contiguous ranges by id. With size 10 the bounds are 0, 2, 5, 7, 10,
     * so ids 0 to 3 handle 2, 3, 2 and 3 elements, with none skipped or shared. This requires 4 *
     * size to fit in an int. It arbitrates and records without resetting, since no further pass
     * follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> counter, L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S2__S1__S2_Test test, int size, int id) {
        int strideFrom = id * size / (1 + 1 + 1 + 1);
        int strideTo = (id + 1) * size / (1 + 1 + 1 + 1);

        for (int c = strideFrom; c < strideTo; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Uses the same id range as evbelix_ni_consume_final. Record must come before the result
     * fields are zeroed, or zeros would be tallied. Zeroing x1, x2 and r1 to r4 returns each pair
     * to its initial state for the next pass over the same arrays.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIII_Result> counter, L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S2__S1__S2_Test test, int size, int id) {
        int strideFrom = id * size / (1 + 1 + 1 + 1);
        int strideTo = (id + 1) * size / (1 + 1 + 1 + 1);

        for (int c = strideFrom; c < strideTo; c++) {
            IIII_Result r = rs[c];
            L1_S1__L2_S2__S1__S2_Test t = ss[c];
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }







    /**
     * An inner class because it reads config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S1__L2_S2__S1__S2_Test[] ss; IIII_Result[] rs;
        L1_S1__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass walks the whole array in strides of poolSize. The checkpoint value grows by 4
         * per stride, matching the four parties given to WorkerSync, so after the third stride of
         * a pass it is 12. Because size is strideSize * strideCount, the strides tile the array
         * exactly.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int poolSize = config.strideSize;

            final Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Index 0 of localAffinityMap belongs to this worker; the other workers use
                // indexes 1 to 3.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so every checkpoint, the stopping test and postUpdate use
                // the same instance even after another worker replaces workerSync.
                WorkerSync sync = workerSync;

                int checks = 0;
                for (int c = 0; c < size; c += poolSize) {
                    evbelix_stride_actor1(c, c + poolSize);
                    checks += 1 + 1 + 1 + 1;
                    sync.awaitCheckpoint(checks);
                }

                // The flag belongs to the sync used for this pass, copied from control.stopping
                // when that sync was built.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }

                // Passes id 0, the same index used for affinity, so this worker arbitrates and
                // resets the first quarter.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // Only when tryStartUpdate returns true does this worker build the next sync;
                // postUpdate is called by every worker either way.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, (1 + 1 + 1 + 1), config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Copies the fields into locals and calls actor1 on each pair in the half-open range from
         * fromStride to toStride.
         */
        private void evbelix_stride_actor1(int fromStride, int toStride) {
            L1_S1__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = fromStride; c < toStride; c++) {
                L1_S1__L2_S2__S1__S2_Test t = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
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
     * Same loop as the actor1 worker, using affinity index 1 and consume id 1, and calling actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1__L2_S2__S1__S2_Test[] ss; IIII_Result[] rs;
        L1_S1__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * The checkpoint values and the pass structure must match the other three workers exactly,
         * or the checkpoints would never see all four parties.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int poolSize = config.strideSize;

            final Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checks = 0;
                for (int c = 0; c < size; c += poolSize) {
                    evbelix_stride_actor2(c, c + poolSize);
                    checks += 1 + 1 + 1 + 1;
                    sync.awaitCheckpoint(checks);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, (1 + 1 + 1 + 1), config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int fromStride, int toStride) {
            L1_S1__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = fromStride; c < toStride; c++) {
                L1_S1__L2_S2__S1__S2_Test t = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                t.actor2(r);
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
     * Same loop using affinity index 2 and consume id 2; its strides call actor3, which takes no
     * result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1__L2_S2__S1__S2_Test[] ss; IIII_Result[] rs;
        L1_S1__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int poolSize = config.strideSize;

            final Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checks = 0;
                for (int c = 0; c < size; c += poolSize) {
                    evbelix_stride_actor3(c, c + poolSize);
                    checks += 1 + 1 + 1 + 1;
                    sync.awaitCheckpoint(checks);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, (1 + 1 + 1 + 1), config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * rs is loaded but not read here; only consume reads the results.
         */
        private void evbelix_stride_actor3(int fromStride, int toStride) {
            L1_S1__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = fromStride; c < toStride; c++) {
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

    /**
     * Same loop using affinity index 3 and consume id 3; its strides call actor4, which takes no
     * result.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S1__L2_S2__S1__S2_Test[] ss; IIII_Result[] rs;
        L1_S1__L2_S2__S1__S2_Test test;

        public EvbelixThread_actor4(L1_S1__L2_S2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S1__L2_S2__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int poolSize = config.strideSize;

            final Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checks = 0;
                for (int c = 0; c < size; c += poolSize) {
                    evbelix_stride_actor4(c, c + poolSize);
                    checks += 1 + 1 + 1 + 1;
                    sync.awaitCheckpoint(checks);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                }

                // Handles the last quarter; with size 10 that is elements 7 to 9.
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, (1 + 1 + 1 + 1), config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int fromStride, int toStride) {
            L1_S1__L2_S2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = fromStride; c < toStride; c++) {
                ss[c].actor4();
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
