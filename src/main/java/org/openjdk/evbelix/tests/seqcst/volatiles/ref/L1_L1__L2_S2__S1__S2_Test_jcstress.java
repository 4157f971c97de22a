/*
 * Runs a four-actor concurrency test over arrays of L1_L1__L2_S2__S1__S2_Test instances and their
 * paired LLLLL_Result slots, and tallies the outcomes into Counter objects. sanityCheck first runs
 * one instance once on four threads so any actor exception surfaces, then hands a resource
 * estimator to the config, which can run the actors over arrays of a chosen size while measuring
 * allocated bytes and elapsed nanoseconds. internalRun allocates strideSize*strideCount instances
 * and starts four CounterThread workers. Each worker sweeps the whole array stride by stride,
 * passing checkpoints on a shared WorkerSync, and after each sweep judges and records its own
 * quarter of the elements with the arbiter. The stop request in control.stopping reaches the
 * workers only through the stopping flag of the next WorkerSync a worker publishes.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;

/**
 * Specialises Runner for LLLLL_Result; config and control are not declared here and are read from
 * the Runner side.
 */
public final class L1_L1__L2_S2__S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<LLLLL_Result> {
    /**
     * Sync object for the current round; each worker reads it at the top of a round and one worker
     * replaces it after the round, so volatile lets the other workers see the replacement on their
     * next read.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    /**
     * Only forwards the forked config; instance arrays are built later, in internalRun and in the
     * estimator.
     */
    public L1_L1__L2_S2__S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the one-shot API check before the resource check, and both record into the same
     * counter; a throwable from either propagates out and the resource check is then skipped.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared sample, writing into the shared result.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__L2_S2__S1__S2_Test t;
        L1_L1__L2_S2__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L2_S2__S1__S2_Test t, L1_L1__L2_S2__S1__S2_Test s, LLLLL_Result r) {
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
         * Drops the references once the thread is joined so the sample and result are held only by
         * the caller.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 check thread, but calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__L2_S2__S1__S2_Test t;
        L1_L1__L2_S2__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L2_S2__S1__S2_Test t, L1_L1__L2_S2__S1__S2_Test s, LLLLL_Result r) {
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
     * Calls actor3, which takes no result, so r is held here but never passed on.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__L2_S2__S1__S2_Test t;
        L1_L1__L2_S2__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L2_S2__S1__S2_Test t, L1_L1__L2_S2__S1__S2_Test s, LLLLL_Result r) {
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
     * Calls actor4, which like actor3 takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__L2_S2__S1__S2_Test t;
        L1_L1__L2_S2__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__L2_S2__S1__S2_Test t, L1_L1__L2_S2__S1__S2_Test s, LLLLL_Result r) {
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
     * All four threads are started before any join so the actors can overlap on one instance; the
     * arbiter runs only after every join, so it sees the writes of all four actors.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter) throws java.lang.Throwable {
        L1_L1__L2_S2__S1__S2_Test sample = new L1_L1__L2_S2__S1__S2_Test();
        LLLLL_Result result = new LLLLL_Result();
        // The four threads share one sample and one result, matching how the main run pairs ss[i]
        // with rs[i].
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, sample, result);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, sample, result);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, sample, result);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, sample, result);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        // Throwables are checked in thread order, so if t1 failed the later threads are neither
        // joined nor purged here and nothing is recorded.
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
        // The single judged result goes into the counter with a count of one.
        sample.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first size elements and returns the change in getAllocatedBytes across
     * that loop, which the estimator adds into its byte total.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * ss and rs must hold at least size non-null elements, paired by index.
         */
        private void evbelix_check_actor1(L1_L1__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread, but calls actor2 on each element with its result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_L1__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Calls actor3 on each element; rs is kept only so it can be cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_L1__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            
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
     * Calls actor4 on each element; rs is likewise unused in the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_L1__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            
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
     * Measures one run of size instances, adding bytes to r[0] and nanoseconds to r[1]; it adds
     * instead of overwriting, so a caller can accumulate over several calls on the same array.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<LLLLL_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] r) {
            // Both counters are read before the arrays are allocated, so allocation of the arrays
            // and instances counts toward r[0].
            long time_start = System.nanoTime();
            long bytes_start = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Each index pairs one test instance with its own result, as in internalRun.
            L1_L1__L2_S2__S1__S2_Test[] ss = new L1_L1__L2_S2__S1__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];

            for (int i = 0; i < size; i++) {
                
                L1_L1__L2_S2__S1__S2_Test s = new L1_L1__L2_S2__S1__S2_Test();
                LLLLL_Result result = new LLLLL_Result();
                rs[i] = result;
                ss[i] = s;
            }

            // Four threads share the same arrays; each walks them start to end on its own actor.
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's bytes are not added and it is not purged,
            // but the run goes on to the next join and to the arbiter.
            try {
                t1.join();
                // r[0] gets each worker's own byte delta plus, at the end, this thread's delta;
                // for example workers reporting 100, 200, 0 and 0 bytes and an own delta of 5000
                // add 5300 to r[0].
                r[0] += t1.result();
                t1.purge();
            } catch (java.lang.InterruptedException e) {
                // Do nothing.
            }
            try {
                t2.join();
                r[0] += t2.result();
                t2.purge();
            } catch (java.lang.InterruptedException e) {
                // Do nothing.
            }
            try {
                t3.join();
                r[0] += t3.result();
                t3.purge();
            } catch (java.lang.InterruptedException e) {
                // Do nothing.
            }
            try {
                t4.join();
                r[0] += t4.result();
                t4.purge();
            } catch (java.lang.InterruptedException e) {
                // Do nothing.
            }

            // The arbiter runs over all elements after the joins, and a second pass records each
            // judged result once.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long time_stop = System.nanoTime();
            long bytes_stop = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The own delta spans allocation, the arbiter and recording; r[1] adds the wall time
            // of the whole call.
            r[0] += bytes_stop - bytes_start;
            r[1] += time_stop - time_start;
        }
    }

    /**
     * Sizing is left to config.adjustStrideCount; any run it makes through runWith records its
     * outcomes into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter) throws java.lang.Throwable {
        
        org.openjdk.evbelix.infra.runners.ResourceEstimator rr = new TestResourceEstimator(counter);
        config.adjustStrideCount(rr);
    }


    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result>> internalRun() {
        // Example: strideSize 256 and strideCount 40 give 10240 instances, swept in 40 strides per
        // round.
        int totalElements = config.strideSize * config.strideCount;

        final L1_L1__L2_S2__S1__S2_Test[] ss = new L1_L1__L2_S2__S1__S2_Test[totalElements];
        final LLLLL_Result[] rs = new LLLLL_Result[totalElements];

        // A fresh instance and result per index, so no two indices share state.
        for (int i = 0; i < totalElements; i++) {
            
            L1_L1__L2_S2__S1__S2_Test s = new L1_L1__L2_S2__S1__S2_Test();
            LLLLL_Result t = new LLLLL_Result();
            ss[i] = s;
            rs[i] = t;
        }

        // The first sync object is built with stopping false for four parties and is published
        // before any worker starts, so each worker reads a non-null sync; control.stopping is
        // reset for the same run.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored, and the test then runs without pinning.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // okay to proceed without affinity
            }
        }

        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result>> l = new ArrayList<>(4);
        org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> t;

        // The workers are inner classes, so they reach workerSync, config and control of this
        // runner; all four share the same ss and rs.
        t = new L1_L1__L2_S2__S1__S2_Test_jcstress.EvbelixThread_actor1(ss, rs, null);
        l.add(t);
        t = new L1_L1__L2_S2__S1__S2_Test_jcstress.EvbelixThread_actor2(ss, rs, null);
        l.add(t);
        t = new L1_L1__L2_S2__S1__S2_Test_jcstress.EvbelixThread_actor3(ss, rs, null);
        l.add(t);
        t = new L1_L1__L2_S2__S1__S2_Test_jcstress.EvbelixThread_actor4(ss, rs, null);
        l.add(t);
        
        // All four start before the sleep, so the sleep measures time spent running.
        for (org.openjdk.evbelix.infra.runners.CounterThread c : l) {
            c.start();
        }

        // Wait for the test duration
        if (config.time > 0) {
            // Sleeps for config.time milliseconds; an interrupt cuts the sleep short, and a
            // non-positive time skips it.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers never read this flag in their loop; it is copied into the next WorkerSync a
        // worker publishes, so at least one more round runs after it is set. The threads are
        // returned while still running.
        control.stopping = true;

        return l;
    }


    /**
     * Judges and records one quarter of the elements, picked by threadId, without resetting them.
     * Example: totalElements 10 gives bounds 0, 2, 5, 7 and 10, so the slices are [0,2), [2,5),
     * [5,7) and [7,10). Each slice's end equals the next one's start and the last end equals
     * totalElements, so each element is handled by exactly one thread.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter, L1_L1__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S2__S1__S2_Test sample, int totalElements, int threadId) {
        int strideStart = threadId * totalElements / 4;
        
        int strideEnd = (threadId + 1) * totalElements / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            LLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume, but also clears the state for the next
     * round.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter, L1_L1__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S2__S1__S2_Test sample, int totalElements, int threadId) {
        int strideStart = threadId * totalElements / 4;
        
        int strideEnd = (threadId + 1) * totalElements / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            LLLLL_Result r = rs[c];
            L1_L1__L2_S2__S1__S2_Test s = ss[c];
            // The arbiter must run before x1 and x2 are cleared, and the result must be recorded
            // before r1..r5 are nulled; clearing first would judge and count null values.
            s.arbiter(r);
            // The test fields and result fields are reset to null, so the next round starts each
            // instance from the same state.
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }
    
    /**
     * Worker that runs actor1 over the whole array each round and consumes slice 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> {
        L1_L1__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L2_S2__S1__S2_Test sample;

        public EvbelixThread_actor1(L1_L1__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S2__S1__S2_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round reads the current sync object, runs every stride with a checkpoint after
         * each, then either finishes or consumes, resets and joins the publish of the next sync
         * object.
         */
        private org.openjdk.evbelix.util.Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int totalElements = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<LLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Each worker binds to its own slot of localAffinityMap; this one uses slot 0.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            

            // Iterate over testcase instances
            while (true) {

                // Ask for workers to proceed
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                // The running total restarts at 0 for each round because each round uses a fresh
                // sync object. It grows by 4 per stride, so with 40 strides it passes 4, 8, ...
                // 160.
                int sense = 0;

                

                // Iterate over testcase instances
                for (int c = 0; c < totalElements; c += strideSize) {

                    // Execute the stride
                    evbelix_stride_actor1(c, c + strideSize);

                    // Declare that we have finished the stride batch
                    sense += 4;
                    // Every worker passes the same series of totals for the same stride, which
                    // lines the four workers up stride by stride.
                    s.awaitCheckpoint(sense);

                    
                }

                // The flag comes from this round's sync object, not from control.stopping. When it
                // is set, the worker judges and records its slice without the reset and returns
                // its counter.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, totalElements, 0);
                    return counter;
                }

                // The worker consumes slice 0, then clears it for the next round.
                evbelix_consume_reinit(counter, ss, rs, sample, totalElements, 0);

                

                

                // Only the worker for which tryStartUpdate returns true publishes a new sync
                // object. Its stopping flag is copied from control.stopping at that moment, so a
                // stop takes effect on the following round. Every worker, the publisher included,
                // then calls postUpdate.
                if (s.tryStartUpdate()) {
                    // Publish a fresh sync object for the next round.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);

                    

                    

                    
                }

                // Declare we are done updating
                s.postUpdate();
            }
        }

        /**
         * Runs actor1 on indices [c, n). Because totalElements is strideSize*strideCount, n never
         * passes the array end; for example with strideSize 256 and 40 strides, c runs 0, 256, ...
         * 9984 and the last n is 10240.
         */
        private void evbelix_stride_actor1(int c, int n) {
            L1_L1__L2_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;

            

            for (int i = c; i < n; i++) {
                L1_L1__L2_S2__S1__S2_Test s = ss[i];
                LLLLL_Result r = rs[i];
                
                
                int t = r.evbelix_trap;
                s.actor1(r);

            }
        }

        
        /**
         * Releases the shared arrays once the worker has finished.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Worker for actor2, which writes into the result. It uses affinity slot 1 and consumes slice
     * 1; otherwise it runs like the actor1 worker.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> {
        L1_L1__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L2_S2__S1__S2_Test sample;

        public EvbelixThread_actor2(L1_L1__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S2__S1__S2_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1: checkpoint per stride, stop check on the round's sync
         * object, then consume, reset and publish.
         */
        private org.openjdk.evbelix.util.Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int totalElements = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<LLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            

            // Iterate over testcase instances
            while (true) {

                // Ask for workers to proceed
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int sense = 0;

                

                // Iterate over testcase instances
                for (int c = 0; c < totalElements; c += strideSize) {

                    // Execute the stride
                    evbelix_stride_actor2(c, c + strideSize);

                    // Declare that we have finished the stride batch
                    sense += 4;
                    s.awaitCheckpoint(sense);

                    
                }

                // The final consume uses slice 1, so together with the other workers every element
                // is recorded once.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, totalElements, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, sample, totalElements, 1);

                

                

                // Whichever worker wins tryStartUpdate publishes the next sync object, so this may
                // be any of the four.
                if (s.tryStartUpdate()) {
                    // Publish a fresh sync object for the next round.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);

                    

                    

                    
                }

                // Declare we are done updating
                s.postUpdate();
            }
        }

        /**
         * Runs actor2 with its paired result on indices [c, n).
         */
        private void evbelix_stride_actor2(int c, int n) {
            L1_L1__L2_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;

            

            for (int i = c; i < n; i++) {
                L1_L1__L2_S2__S1__S2_Test s = ss[i];
                LLLLL_Result r = rs[i];
                
                
                int t = r.evbelix_trap;
                s.actor2(r);

            }
        }

        
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Worker for actor3, using affinity slot 2 and consuming slice 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> {
        L1_L1__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L2_S2__S1__S2_Test sample;

        public EvbelixThread_actor3(L1_L1__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S2__S1__S2_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int totalElements = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<LLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            

            // Iterate over testcase instances
            while (true) {

                // Ask for workers to proceed
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int sense = 0;

                

                // Iterate over testcase instances
                for (int c = 0; c < totalElements; c += strideSize) {

                    // Execute the stride
                    evbelix_stride_actor3(c, c + strideSize);

                    // Declare that we have finished the stride batch
                    sense += 4;
                    // This worker must hand over the same series of totals as the others, or the
                    // stride alignment differs between workers.
                    s.awaitCheckpoint(sense);

                    
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, totalElements, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, sample, totalElements, 2);

                

                

                if (s.tryStartUpdate()) {
                    // Publish a fresh sync object for the next round.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);

                    

                    

                    
                }

                // Declare we are done updating
                s.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so this loop reads only ss.
         */
        private void evbelix_stride_actor3(int c, int n) {
            L1_L1__L2_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;

            

            for (int i = c; i < n; i++) {
                L1_L1__L2_S2__S1__S2_Test s = ss[i];
                
                
                s.actor3();

            }
        }

        
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Worker for actor4, using affinity slot 3 and consuming the last slice, which ends at
     * totalElements.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> {
        L1_L1__L2_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__L2_S2__S1__S2_Test sample;

        public EvbelixThread_actor4(L1_L1__L2_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__L2_S2__S1__S2_Test sample) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<LLLLL_Result> evbelix_iteration_actor4() {
            int totalElements = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<LLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            

            // Iterate over testcase instances
            while (true) {

                // Ask for workers to proceed
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int sense = 0;

                

                // Iterate over testcase instances
                for (int c = 0; c < totalElements; c += strideSize) {

                    // Execute the stride
                    evbelix_stride_actor4(c, c + strideSize);

                    // Declare that we have finished the stride batch
                    sense += 4;
                    s.awaitCheckpoint(sense);

                    
                }

                // Slice 3 runs from 3*totalElements/4 up to totalElements, so any remainder of the
                // division lands here.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, sample, totalElements, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, sample, totalElements, 3);

                

                

                if (s.tryStartUpdate()) {
                    // Publish a fresh sync object for the next round.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);

                    

                    

                    
                }

                // Declare we are done updating
                s.postUpdate();
            }
        }

        /**
         * actor4 takes no result; only the test instance is touched.
         */
        private void evbelix_stride_actor4(int c, int n) {
            L1_L1__L2_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;

            

            for (int i = c; i < n; i++) {
                L1_L1__L2_S2__S1__S2_Test s = ss[i];
                
                
                s.actor4();

            }
        }

        
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

}
