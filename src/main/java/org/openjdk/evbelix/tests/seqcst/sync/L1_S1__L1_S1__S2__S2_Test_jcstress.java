/*
 * Drives a four-actor concurrency test over instances of L1_S1__L1_S1__S2__S2_Test. Of its actors,
 * actor1 and actor2 write into an IIII_Result, while actor3 and actor4 take no result. internalRun
 * builds one state and one result per element and starts four CounterThread workers, each running
 * its actor over every element stride by stride; after config.time milliseconds it raises
 * control.stopping. The workers share the volatile workerSync and meet at a checkpoint after each
 * stride; after each full pass they split the arrays into four slices, and in its slice each
 * worker runs arbiter, records into its own Counter, and resets state and result. sanityCheck
 * first runs the actors once on a single instance, then hands a size-driven trial run to
 * config.adjustStrideCount.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

public final class L1_S1__L1_S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {
    /**
     * Shared by all four workers: read at the top of every round and replaced by whichever
     * worker's tryStartUpdate returns true; volatile so that a replacement written by one worker
     * is visible to the others' next read.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S1__L1_S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        // The API check runs first, so a throwable from any actor propagates out of sanityCheck
        // before the resource check starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check; t is stored but only ever nulled,
     * and evbelix_sanityCheck_API passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__L1_S1__S2__S2_Test t;
        L1_S1__L1_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__L1_S1__S2__S2_Test t, L1_S1__L1_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            // Drops the references once the thread's outcome has been checked, so the instance and
            // result are no longer reachable through the finished thread object.
            t = null; s = null; r = null;
        }
    }
    
    /**
     * Same as the actor1 API thread but calls actor2, which also writes into the shared result r.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__L1_S1__S2__S2_Test t;
        L1_S1__L1_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__L1_S1__S2__S2_Test t, L1_S1__L1_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            t = null; s = null; r = null;
        }
    }
    
    /**
     * Calls actor3, which takes no result argument, so r is held only to match the other
     * constructors.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__L1_S1__S2__S2_Test t;
        L1_S1__L1_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__L1_S1__S2__S2_Test t, L1_S1__L1_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            t = null; s = null; r = null;
        }
    }
    
    /**
     * Like the actor3 thread, calls actor4 without using r.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__L1_S1__S2__S2_Test t;
        L1_S1__L1_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__L1_S1__S2__S2_Test t, L1_S1__L1_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            t = null; s = null; r = null;
        }
    }
    
    /**
     * Exercises each actor exactly once on one fresh state and one fresh result, with all four
     * threads started before any is joined so the calls can overlap.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        L1_S1__L1_S1__S2__S2_Test s = new L1_S1__L1_S1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t01 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t02 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t03 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t04 = new EvbelixThread_APICheck_actor4(null, s, r);
        t01.start();
        t02.start();
        t03.start();
        t04.start();
        // Threads are joined in actor order and the first recorded throwable is rethrown at once;
        // threads after it are then neither joined nor purged.
        t01.join();
        if (t01.throwable() != null) {
            throw t01.throwable();
        } else {
            t01.purge();
        }
        t02.join();
        if (t02.throwable() != null) {
            throw t02.throwable();
        } else {
            t02.purge();
        }
        t03.join();
        if (t03.throwable() != null) {
            throw t03.throwable();
        } else {
            t03.purge();
        }
        t04.join();
        if (t04.throwable() != null) {
            throw t04.throwable();
        } else {
            t04.purge();
        }

        // arbiter runs only after all four joins have returned, so it sees every actor's writes;
        // the single outcome is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Measures allocation rather than output: internalRun returns the difference between two
     * getAllocatedBytes readings taken around the loop over all size elements.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__L1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // This delta is what runWith later adds to out[0] through result().
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor1(L1_S1__L1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int len) {
            for (int c = 0; c < len; c++) {
                // ss and rs are index-aligned, so element c's state always pairs with element c's
                // result; both arrays must hold at least len entries.
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            // size is left as is; only the array references are dropped.
            ss = null; rs = null;
        }

    }
    
    /**
     * Same measured loop as the actor1 resource thread, calling actor2 with each element's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__L1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor2(L1_S1__L1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int len) {
            for (int c = 0; c < len; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }
    
    /**
     * Measured loop for actor3; rs is carried but unused, since actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__L1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor3(L1_S1__L1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int len) {
            for (int c = 0; c < len; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }
    
    /**
     * Measured loop for actor4; like actor3 it ignores rs.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__L1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor4(L1_S1__L1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int len) {
            for (int c = 0; c < len; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }
    
    /**
     * Trial run used for stride sizing: runWith builds size elements, runs the four actors over
     * them on separate threads, arbitrates and records every result, and adds the cost to out.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * out[0] accumulates allocated bytes and out[1] elapsed nanoseconds, both added to
         * whatever the caller already put there. For size 0 the arrays are empty and every loop is
         * skipped, so only the measurement overhead is added.
         */
        @Override
        public void runWith(int size, long[] out) {
            long t1 = System.nanoTime();
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            
            L1_S1__L1_S1__S2__S2_Test[] ss = new L1_S1__L1_S1__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S1__L1_S1__S2__S2_Test e = new L1_S1__L1_S1__S2__S2_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
                ss[c] = e;
                rs[c] = r;
            }
            // All four threads share the same arrays, so every element is hit by every actor, as
            // in the timed run.
            org.openjdk.evbelix.infra.runners.LongThread t01 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t02 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t03 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t04 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t01.start();
            t02.start();
            t03.start();
            t04.start();
            
            // If a join is interrupted, that thread's result is not added and it is not purged;
            // the remaining threads are still joined.
            try {
                t01.join();
                // Per-thread allocation is added here, and the overall delta a2 - a1 measured on
                // this thread is added again below, so out[0] counts both.
                out[0] += t01.result();
                t01.purge();
            } catch (InterruptedException e) {
                // IGNORE
            }
            try {
                t02.join();
                out[0] += t02.result();
                t02.purge();
            } catch (InterruptedException e) {
                // IGNORE
            }
            try {
                t03.join();
                out[0] += t03.result();
                t03.purge();
            } catch (InterruptedException e) {
                // IGNORE
            }
            try {
                t04.join();
                out[0] += t04.result();
                t04.purge();
            } catch (InterruptedException e) {
                // IGNORE
            }

            // Arbitration waits until every join has returned, so arbiter sees all four actors'
            // writes for each element.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            
            long t2 = System.nanoTime();
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            
            // Both readings span the whole method: array building, the four threads, arbitration
            // and recording.
            out[0] += (a2 - a1);
            out[1] += (t2 - t1);
        }

    }

    /**
     * runWith is not called here; the estimator is passed to config.adjustStrideCount and carries
     * the sanity-check counter, so any trial results land in that same counter.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        TestResourceEstimator e = new TestResourceEstimator(counter);
        config.adjustStrideCount(e);
    }

    /**
     * Inner rather than static, because the loop reads the outer runner's config, control and
     * workerSync. Its internalRun returns a Counter holding only this actor's slice of the
     * results.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S1__L1_S1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_S1__L1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
            // Despite its name this is an element count, strideSize times strideCount; e.g.
            // strideSize 3 and strideCount 2 give 6 elements, run as strides [0,3) and [3,6).
            final int totalStrides = config.strideSize * config.strideCount;
            // From whence we pick up the items to run in strides
            final int strideSize = config.strideSize;

            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Bind the current thread to the relevant place in affinity map
            if (config.localAffinity) {
                // Index 0 of localAffinityMap belongs to actor1; the other workers use 1, 2 and 3.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            int nextCheckpoint;
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                // sync is read once per round, so every checkpoint and the stopping test of that
                // round use the same object, even if another worker replaces workerSync in the
                // meantime.
                sync = workerSync;
                nextCheckpoint = 0;
                for (int strideStarts = 0; strideStarts < totalStrides; strideStarts += strideSize) {
                    evbelix_stride_actor1 (strideStarts, strideStarts + strideSize);
                    // Step 4 matches the worker count passed to WorkerSync; with 2 strides this
                    // worker waits on 4 and then 8. Every worker passes the same values, because
                    // all run the same number of strides.
                    nextCheckpoint += 4;
                    sync.awaitCheckpoint(nextCheckpoint);
                }

                // Tested only after a full pass, so a round is never cut short. The first
                // WorkerSync is built with false and later ones with control.stopping as read when
                // they are built, so the round that uses a sync made after stopping was raised is
                // the last one.
                if (sync.stopping) {
                    break;
                }

                // Arbitrates, records and resets slice 0 of the arrays, so the next round starts
                // from zeroed state and results.
                evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 0);

                // The replacement takes its stopping argument from control at this moment and is
                // written to workerSync before postUpdate is called on the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // After the final round, results are arbitrated and recorded without a reset. Each
            // worker handles only its own slice, so the four returned counters together cover
            // every element once.
            evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 0);
            return counter;
        }

        /**
         * Stride executor.
         *
         * @param from stride starts from element
         * @param to   stride ends on element
         */
        private void evbelix_stride_actor1(int from, int to) {
            // The fields are copied into locals before the loop. from and to come from the
            // caller's stride loop, so to never exceeds the element count, because that count is a
            // whole multiple of strideSize.
            L1_S1__L1_S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__L1_S1__S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int ssiTrap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

    /**
     * Worker for actor2, with the same round structure as the actor1 worker, using affinity index
     * 1 and result slice 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S1__L1_S1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_S1__L1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
            final int totalStrides = config.strideSize * config.strideCount;
            // From whence we pick up the items to run in strides
            final int strideSize = config.strideSize;

            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Bind the current thread to the relevant place in affinity map
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            int nextCheckpoint;
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                sync = workerSync;
                nextCheckpoint = 0;
                for (int strideStarts = 0; strideStarts < totalStrides; strideStarts += strideSize) {
                    evbelix_stride_actor2 (strideStarts, strideStarts + strideSize);
                    nextCheckpoint += 4;
                    sync.awaitCheckpoint(nextCheckpoint);
                }

                if (sync.stopping) {
                    break;
                }

                // Slice 1 of the arrays, e.g. elements [2,5) when there are 10.
                evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 1);
            return counter;
        }

        /**
         * Stride executor.
         *
         * @param from stride starts from element
         * @param to   stride ends on element
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S1__L1_S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__L1_S1__S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int ssiTrap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

    /**
     * Worker for actor3, using affinity index 2 and slice 2; its strides pass no result, since
     * actor3 takes none.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S1__L1_S1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_S1__L1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
            final int totalStrides = config.strideSize * config.strideCount;
            // From whence we pick up the items to run in strides
            final int strideSize = config.strideSize;

            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Bind the current thread to the relevant place in affinity map
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            int nextCheckpoint;
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                sync = workerSync;
                nextCheckpoint = 0;
                for (int strideStarts = 0; strideStarts < totalStrides; strideStarts += strideSize) {
                    evbelix_stride_actor3 (strideStarts, strideStarts + strideSize);
                    nextCheckpoint += 4;
                    sync.awaitCheckpoint(nextCheckpoint);
                }

                if (sync.stopping) {
                    break;
                }

                // Although actor3 writes no result, this worker still arbitrates and resets its
                // slice, e.g. [5,7) of 10.
                evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 2);
            return counter;
        }

        /**
         * Stride executor.
         *
         * @param from stride starts from element
         * @param to   stride ends on element
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S1__L1_S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__L1_S1__S2__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

    /**
     * Worker for actor4, with affinity index 3 and the last slice, which takes any remainder, e.g.
     * [7,10) of 10.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S1__L1_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S1__L1_S1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_S1__L1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
            final int totalStrides = config.strideSize * config.strideCount;
            // From whence we pick up the items to run in strides
            final int strideSize = config.strideSize;

            final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Bind the current thread to the relevant place in affinity map
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            int nextCheckpoint;
            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                sync = workerSync;
                nextCheckpoint = 0;
                for (int strideStarts = 0; strideStarts < totalStrides; strideStarts += strideSize) {
                    evbelix_stride_actor4 (strideStarts, strideStarts + strideSize);
                    nextCheckpoint += 4;
                    sync.awaitCheckpoint(nextCheckpoint);
                }

                if (sync.stopping) {
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 3);
            return counter;
        }

        /**
         * Stride executor.
         *
         * @param from stride starts from element
         * @param to   stride ends on element
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S1__L1_S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__L1_S1__S2__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        // Same element count every worker derives from config, so the arrays built here cover
        // exactly the index range their stride loops walk.
        final int totalStrides = config.strideSize * config.strideCount;
        L1_S1__L1_S1__S2__S2_Test[] ss = new L1_S1__L1_S1__S2__S2_Test[totalStrides];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[totalStrides];
        for (int c = 0; c < totalStrides; c++) {
            L1_S1__L1_S1__S2__S2_Test e = new L1_S1__L1_S1__S2__S2_Test();
            org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
            ss[c] = e;
            rs[c] = r;
        }

        // Start the iteration, setup the common workerSync strategy for this test iteration
        // This sync strategy should do thread sync on stride boundaries and (at least) once
        // per iteration.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);

        // After passing sync on stopping, we allow thread to "run fast":
        // workerSync will check for stopping and update results accordingly.
        control.stopping = false;

        // Binding failures are swallowed, so the run proceeds unbound if tryBind throws.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // Every worker gets the same arrays and a null test, and all four are started before the
        // timed wait, so they run concurrently.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> threads = new java.util.ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> thread : threads) {
            thread.start();
        }

        // With config.time zero or negative there is no wait, and stopping is raised right after
        // the threads start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // Raised without joining the workers; they observe it only through a WorkerSync built
        // after this point, and the returned threads may still be running.
        control.stopping = true;
        return threads;
    }

    /**
     * Final consumer. Runs the arbiter over this actor's share of the results
     * and records them.
     *
     * @param counter grand counter for all iterations
     * @param ss      @State-s
     * @param rs      local result array
     * @param test    test instance
     * @param rsize   result array size
     * @param id      actor index
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, L1_S1__L1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__L1_S1__S2__S2_Test test, int rsize, int id) {
        // Same slicing as evbelix_consume_reinit, e.g. rsize 10 gives id 3 the range [7,10). This
        // runs once, after the last round, so nothing is reset here.
        int from = rsize * id / 4;
        int to = rsize * (id + 1) / 4;
        // The bounds are computed in int, so rsize times 4 must stay within int range for the
        // slices to come out right.
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result sr = rs[c];
            L1_S1__L1_S1__S2__S2_Test s = ss[c];
            s.arbiter(sr);
            counter.record(sr, 1);
        }
    }

    /**
     * Stride re-initer. Records this actor's share of the results and reinits the state.
     *
     * @param counter grand counter for all iterations
     * @param ss      @State-s
     * @param rs      local result array
     * @param test    test instance
     * @param rsize   result array size
     * @param id      actor index
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, L1_S1__L1_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S1__L1_S1__S2__S2_Test test, int rsize, int id) {
        // Four contiguous slices: rsize 10 gives id 0 [0,2), id 1 [2,5), id 2 [5,7) and id 3
        // [7,10). Since rsize*4/4 is rsize, the slices meet exactly and cover every index once.
        int from = rsize * id / 4;
        int to = rsize * (id + 1) / 4;
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result sr = rs[c];
            L1_S1__L1_S1__S2__S2_Test s = ss[c];
            s.arbiter(sr);
            // Zeroing happens only after arbiter and record have used s and sr, so the recorded
            // outcome is this round's; x1, x2 and r1 to r4 are the only fields reset here.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(sr, 1);
            sr.r1 = 0;
            sr.r2 = 0;
            sr.r3 = 0;
            sr.r4 = 0;
        }
    }
}
