/*
 * Runs a four-actor concurrency test on L1_S1_S2__S1__S2__S2_Test instances. The test's actor1 and
 * arbiter take an LLL_Result, and arbiter fills it once all actors have run. A sanity pass first
 * runs each actor once on its own thread, then lets the config size strides through an estimator
 * that measures allocation and time. The main run allocates strideSize * strideCount test/result
 * pairs shared by four worker threads. Each worker sweeps the whole array in strides, meeting the
 * others at checkpoints, then judges and records its own quarter. A stop set in control.stopping
 * reaches the workers only through the next WorkerSync one of them publishes into the volatile
 * workerSync.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.LLL_Result;

public final class L1_S1_S2__S1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<LLL_Result> {
    
    /**
     * Volatile so that a WorkerSync published by whichever worker wins tryStartUpdate is seen by
     * the other three when they read it at the top of their next pass; internalRun installs the
     * first one.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    
    /**
     * Passes the forked config to Runner; the config read throughout this class supplies stride
     * sizes, run time, spin style and affinity settings.
     */
    public L1_S1_S2__S1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    
    /**
     * The API check runs before the resource check, so an actor that throws stops the sanity pass
     * before any stride sizing is attempted.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once with the shared result; evbelix_sanityCheck_API passes null for t, so only
     * s and r carry data.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1_S2__S1__S2__S2_Test t;
        L1_S1_S2__S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1_S2__S1__S2__S2_Test t, L1_S1_S2__S1__S2__S2_Test s, LLL_Result r) {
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
         * Drops the references after the caller has joined the thread and checked its throwable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2, which takes no result; r is stored here but internalRun does not read it.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1_S2__S1__S2__S2_Test t;
        L1_S1_S2__S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1_S2__S1__S2__S2_Test t, L1_S1_S2__S1__S2__S2_Test s, LLL_Result r) {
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
     * Runs actor3 once on the shared instance; like actor2 it takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1_S2__S1__S2__S2_Test t;
        L1_S1_S2__S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1_S2__S1__S2__S2_Test t, L1_S1_S2__S1__S2__S2_Test s, LLL_Result r) {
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
     * Runs actor4 once on the shared instance, the last of the four check threads started.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1_S2__S1__S2__S2_Test t;
        L1_S1_S2__S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1_S2__S1__S2__S2_Test t, L1_S1_S2__S1__S2__S2_Test s, LLL_Result r) {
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
     * Builds one test instance and one result, starts all four actors, then joins them in order 1
     * to 4. The first thread found with a throwable has it rethrown, which leaves any later
     * threads unjoined and unpurged. Only when all four finish cleanly does arbiter fill r, and
     * that single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<LLL_Result> counter) throws Throwable {
        L1_S1_S2__S1__S2__S2_Test s = new L1_S1_S2__S1__S2__S2_Test();
        LLL_Result r = new LLL_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four start before any join so the actors can overlap on the same instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter must follow every join, since it reads what all actors left in s.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first toProcess pairs and returns the change in AllocProfileSupport's
     * allocated-byte reading across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1_S2__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int toProcess;

        public EvbelixThread_ResourceCheck_actor1(L1_S1_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, int toProcess) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.toProcess = toProcess;
        }

        @Override
        public long internalRun() {
            long bytesBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, toProcess);
            long bytesAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Difference of the two readings; e.g. 1,000 before and 1,480 after gives 480.
            return bytesAfter - bytesBefore;
        }
        
        /**
         * Touches indices 0 to toProcess-1, so toProcess must not exceed either array's length;
         * with 0 the loop does nothing.
         */
        private void evbelix_check_actor1(L1_S1_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, int toProcess) {
            for (int i = 0; i < toProcess; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * toProcess is a primitive and is left as is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 check thread, but actor2 ignores rs, which is carried and
     * never indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1_S2__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int toProcess;

        public EvbelixThread_ResourceCheck_actor2(L1_S1_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, int toProcess) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.toProcess = toProcess;
        }

        @Override
        public long internalRun() {
            long bytesBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, toProcess);
            long bytesAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return bytesAfter - bytesBefore;
        }
        
        private void evbelix_check_actor2(L1_S1_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, int toProcess) {
            for (int i = 0; i < toProcess; i++) {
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
     * Measures allocation around actor3 on every test instance up to toProcess.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1_S2__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int toProcess;

        public EvbelixThread_ResourceCheck_actor3(L1_S1_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, int toProcess) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.toProcess = toProcess;
        }

        @Override
        public long internalRun() {
            long bytesBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, toProcess);
            long bytesAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return bytesAfter - bytesBefore;
        }
        
        private void evbelix_check_actor3(L1_S1_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, int toProcess) {
            for (int i = 0; i < toProcess; i++) {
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
     * Measures allocation around actor4 on every test instance up to toProcess.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1_S2__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int toProcess;

        public EvbelixThread_ResourceCheck_actor4(L1_S1_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, int toProcess) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.toProcess = toProcess;
        }

        @Override
        public long internalRun() {
            long bytesBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, toProcess);
            long bytesAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return bytesAfter - bytesBefore;
        }
        
        private void evbelix_check_actor4(L1_S1_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, int toProcess) {
            for (int i = 0; i < toProcess; i++) {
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
     * Passed to config.adjustStrideCount by evbelix_sanityCheck_Resource; each runWith call
     * performs a full trial of toProcess pairs and adds its cost into out.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        /**
         * Receives every outcome of the trial runs, into the same counter the API check records
         * to.
         */
        final org.openjdk.evbelix.util.Counter<LLL_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * out[0] accumulates bytes and out[1] nanoseconds. Both are added to, never reset, so a
         * caller reusing the array sees totals across calls. With toProcess 0 the actor loops do
         * nothing and only the main thread's readings contribute.
         */
        @Override
        public void runWith(int toProcess, long[] out) {
            long t1 = System.nanoTime();
            long c1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Allocating the arrays and pairs falls between c1 and c2, so it counts toward out[0].
            L1_S1_S2__S1__S2__S2_Test[] ss = new L1_S1_S2__S1__S2__S2_Test[toProcess];
            LLL_Result[] rs = new LLL_Result[toProcess];
            for (int i = 0; i < toProcess; i++) {
                L1_S1_S2__S1__S2__S2_Test s = new L1_S1_S2__S1__S2__S2_Test();
                LLL_Result r = new LLL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            org.openjdk.evbelix.infra.runners.LongThread t1_ = new EvbelixThread_ResourceCheck_actor1(ss, rs, toProcess);
            org.openjdk.evbelix.infra.runners.LongThread t2_ = new EvbelixThread_ResourceCheck_actor2(ss, rs, toProcess);
            org.openjdk.evbelix.infra.runners.LongThread t3_ = new EvbelixThread_ResourceCheck_actor3(ss, rs, toProcess);
            org.openjdk.evbelix.infra.runners.LongThread t4_ = new EvbelixThread_ResourceCheck_actor4(ss, rs, toProcess);
            // All four start before any join so the actors run concurrently on the same pairs.
            t1_.start();
            t2_.start();
            t3_.start();
            t4_.start();
            // An interrupted join skips that thread's result and purge and moves on to the next
            // thread.
            try {
                t1_.join();
                // Adds the bytes this thread measured around its own actor loop.
                out[0] += t1_.result();
                t1_.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                t2_.join();
                out[0] += t2_.result();
                t2_.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                t3_.join();
                out[0] += t3_.result();
                t3_.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                t4_.join();
                out[0] += t4_.result();
                t4_.purge();
            } catch (InterruptedException e) {
                // continue
            }
            // Arbiters run only after all joins, one per pair, before any outcome is recorded.
            for (int i = 0; i < toProcess; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < toProcess; i++) {
                counter.record(rs[i], 1);
            }
            long t2 = System.nanoTime();
            long c2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // out[0] grows by the thread deltas plus the main thread's c1-to-c2 delta; e.g. four
            // threads reporting 100 each and a main delta of 5,000 add 5,400.
            out[0] += (c2 - c1);
            out[1] += (t2 - t1);
        }
    }    
    
    /**
     * The config chooses its stride count from the estimator's measurements; trial outcomes land
     * in the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<LLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    /**
     * Sets up the shared arrays and the first WorkerSync, then starts the four workers. It lets
     * them run for config.time milliseconds, raises the stop flag, and returns the threads without
     * joining them.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result>> internalRun() {
        // Pairs per pass; e.g. strideSize 100 and strideCount 40 give 4,000 pairs, which every
        // worker sweeps each pass.
        int actualStrideCount = config.strideSize * config.strideCount;
        L1_S1_S2__S1__S2__S2_Test[] ss = new L1_S1_S2__S1__S2__S2_Test[actualStrideCount];
        LLL_Result[] rs = new LLL_Result[actualStrideCount];
        for (int i = 0; i < actualStrideCount; i++) {
            ss[i] = new L1_S1_S2__S1__S2__S2_Test();
            rs[i] = new LLL_Result();
        }
        // Built with stopping false and a party count of 4, one per worker; it must be assigned
        // before the threads start because each reads it at its first pass.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before start so any WorkerSync built from control.stopping during the run carries
        // false until the sleep ends.
        control.stopping = false;
        // A binding failure here is ignored, whereas the per-worker bind to localAffinityMap
        // entries is not wrapped.
        if (config.localAffinity) {
            try {
              org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
              // Don't care
            }
        }
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result>> threads = new ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result>>(4);
        // Every worker gets a null test argument; its loop uses only ss and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> t : threads) {
            t.start();
        }
        // With config.time 0 or less the flag is raised right after the threads start, yet every
        // worker still completes at least two passes. The first WorkerSync was built with stopping
        // false.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }
        // Workers never read this flag directly; it takes effect when the next WorkerSync is built
        // from it at the end of a pass.
        control.stopping = true;
        return threads;
    }

    /**
     * Final consume for one worker: judges and records its quarter of the pairs without resetting
     * them, since no further pass follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<LLL_Result> counter, L1_S1_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1_S2__S1__S2__S2_Test test, int totalLen, int tid) {
        // Split by tid; e.g. totalLen 10 gives [0,2), [2,5), [5,7) and [7,10) for tids 0 to 3, so
        // every index is handled exactly once. The products tid * totalLen stay in int range only
        // while totalLen is at most Integer.MAX_VALUE / 4.
        int actorsStart = tid * totalLen / 4;
        int actorsEnd = (tid + 1) * totalLen / 4;
        for (int i = actorsStart; i < actorsEnd; i++) {
            LLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }
    
    /**
     * Uses the same quarter split as evbelix_ni_consume_final. After each pair is judged and
     * recorded, it nulls the test's x1 and x2 and the result's r1 to r3 so the next pass starts
     * from empty fields.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<LLL_Result> counter, L1_S1_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1_S2__S1__S2__S2_Test test, int totalLen, int tid) {
        int actorsStart = tid * totalLen / 4;
        int actorsEnd = (tid + 1) * totalLen / 4;
        for (int i = actorsStart; i < actorsEnd; i++) {
            LLL_Result r = rs[i];
            L1_S1_S2__S1__S2__S2_Test s = ss[i];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            // The record comes before r1 to r3 are nulled, so it sees the values arbiter just
            // wrote.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }
    
    /**
     * Inner, not static, so it can read the outer config, control and workerSync. It is one of
     * four workers that each sweep the whole ss/rs array with their own actor; this one consumes
     * slice tid 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> {
        L1_S1_S2__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S1_S2__S1__S2__S2_Test test;
    
        public EvbelixThread_actor1(L1_S1_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
    
        /**
         * Each pass snapshots workerSync and runs every stride with a checkpoint wait after each.
         * It then either finishes on a stop, or consumes its slice, possibly publishes the next
         * WorkerSync, and calls postUpdate before looping.
         */
        private org.openjdk.evbelix.util.Counter<LLL_Result> evbelix_iteration_actor1() {
            final int actualStrideCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<LLL_Result> counter = new org.openjdk.evbelix.util.Counter<LLL_Result>();
            int strideIt;
            
            // Uses localAffinityMap[0]; the other workers use entries 1 to 3, so the map needs at
            // least four entries when localAffinity is on.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            
            while (true) {
                // Read once per pass so every checkpoint and the stop test in this pass use the
                // same WorkerSync, even after another worker publishes a new one.
                final org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;
                strideIt = 0;
                while (strideIt < actualStrideCount) {
                    evbelix_stride_actor1(strideIt, strideIt + strideSize);
                    strideIt += strideSize;
                    // The target rises by 4 per stride, matching the four workers; e.g. with
                    // strideCount 3 the waits are for 4, 8 and 12.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping was fixed when this WorkerSync was built, so a stop raised mid-pass is
                // seen only at the end of the following pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, actualStrideCount, 0);
                    return counter;
                }
                // Only this worker's quarter is judged and reset here; the other three workers
                // handle theirs.
                evbelix_consume_reinit(counter, ss, rs, null, actualStrideCount, 0);
                
                // Only the worker for which tryStartUpdate returns true publishes the successor,
                // which takes the current control.stopping.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls this, whether or not it published the successor.
                sync.postUpdate();
            }
        }
        
        /**
         * Runs actor1 on indices [strideStart, strideEnd); strideEnd never passes
         * actualStrideCount because that is a whole multiple of strideSize.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            L1_S1_S2__S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            int strideIt = strideStart;
            while (strideIt < strideEnd) {
                L1_S1_S2__S1__S2__S2_Test s = ss[strideIt];
                LLL_Result r = rs[strideIt];
                int t = r.evbelix_trap;
                s.actor1(r);
                strideIt++;
            }
        }
    
        /**
         * Clears the arrays and test reference held by this worker.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    /**
     * Same pass structure as the actor1 worker, using actor2, affinity entry 1 and consume slice
     * tid 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> {
        L1_S1_S2__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S1_S2__S1__S2__S2_Test test;
    
        public EvbelixThread_actor2(L1_S1_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
    
        private org.openjdk.evbelix.util.Counter<LLL_Result> evbelix_iteration_actor2() {
            final int actualStrideCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<LLL_Result> counter = new org.openjdk.evbelix.util.Counter<LLL_Result>();
            int strideIt;
            
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            
            while (true) {
                final org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;
                strideIt = 0;
                while (strideIt < actualStrideCount) {
                    evbelix_stride_actor2(strideIt, strideIt + strideSize);
                    strideIt += strideSize;
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, actualStrideCount, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, actualStrideCount, 1);
                
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * actor2 takes no result, so rs is loaded here but never indexed.
         */
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            L1_S1_S2__S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            int strideIt = strideStart;
            while (strideIt < strideEnd) {
                L1_S1_S2__S1__S2__S2_Test s = ss[strideIt];
                s.actor2();
                strideIt++;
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
     * Same pass structure as the actor1 worker, using actor3, affinity entry 2 and consume slice
     * tid 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> {
        L1_S1_S2__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S1_S2__S1__S2__S2_Test test;
    
        public EvbelixThread_actor3(L1_S1_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
    
        private org.openjdk.evbelix.util.Counter<LLL_Result> evbelix_iteration_actor3() {
            final int actualStrideCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<LLL_Result> counter = new org.openjdk.evbelix.util.Counter<LLL_Result>();
            int strideIt;
            
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            
            while (true) {
                final org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;
                strideIt = 0;
                while (strideIt < actualStrideCount) {
                    evbelix_stride_actor3(strideIt, strideIt + strideSize);
                    strideIt += strideSize;
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, actualStrideCount, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, actualStrideCount, 2);
                
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Calls actor3 on each test instance in the stride.
         */
        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            L1_S1_S2__S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            int strideIt = strideStart;
            while (strideIt < strideEnd) {
                L1_S1_S2__S1__S2__S2_Test s = ss[strideIt];
                s.actor3();
                strideIt++;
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
     * Same pass structure as the actor1 worker, using actor4, affinity entry 3 and consume slice
     * tid 3, the last quarter of the array.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<LLL_Result> {
        L1_S1_S2__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S1_S2__S1__S2__S2_Test test;
    
        public EvbelixThread_actor4(L1_S1_S2__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S1_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public org.openjdk.evbelix.util.Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
    
        private org.openjdk.evbelix.util.Counter<LLL_Result> evbelix_iteration_actor4() {
            final int actualStrideCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<LLL_Result> counter = new org.openjdk.evbelix.util.Counter<LLL_Result>();
            int strideIt;
            
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            
            while (true) {
                final org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;
                strideIt = 0;
                while (strideIt < actualStrideCount) {
                    evbelix_stride_actor4(strideIt, strideIt + strideSize);
                    strideIt += strideSize;
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, actualStrideCount, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, actualStrideCount, 3);
                
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        
        /**
         * Calls actor4 on each test instance in the stride; like actor2 and actor3 it leaves rs
         * untouched.
         */
        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            L1_S1_S2__S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            int strideIt = strideStart;
            while (strideIt < strideEnd) {
                L1_S1_S2__S1__S2__S2_Test s = ss[strideIt];
                s.actor4();
                strideIt++;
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
