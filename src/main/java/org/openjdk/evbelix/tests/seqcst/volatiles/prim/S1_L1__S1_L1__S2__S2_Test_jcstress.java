/*
 * Stress-runs four actor methods of S1_L1__S1_L1__S2__S2_Test at the same time over shared arrays
 * of test objects and IIII_Result holders, then applies arbiter to each pair and tallies the
 * results in a Counter. sanityCheck first runs each actor once on its own thread against a single
 * shared instance, then builds a TestResourceEstimator and hands it to config.adjustStrideCount.
 * internalRun allocates strideSize*strideCount object/result pairs, starts four CounterThreads,
 * sleeps for config.time milliseconds, then sets control.stopping and returns the threads. Each
 * worker walks the arrays in chunks of strideSize and waits at a WorkerSync checkpoint after every
 * chunk. After a full pass, each worker arbitrates and records its own quarter of the slots, then
 * either resets them or stops, and the shared workerSync may be replaced before the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runner typed on IIII_Result, so every Counter in this class tallies four-int outcomes; config
 * and control used below come from the Runner superclass.
 */
public final class S1_L1__S1_L1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {
    /**
     * Shared by all four worker threads, each of which reads it once at the top of a pass.
     * Replacing it therefore only affects the following pass, and the field is volatile so a
     * replacement made by one worker is seen by the others.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    /**
     * Only forwards the forked-test configuration to Runner; the arrays and WorkerSync are built
     * later, in internalRun.
     */
    public S1_L1__S1_L1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check before the resource check. Any Throwable raised by an actor in the API
     * check propagates out of this method, so the resource check does not run after a failing
     * actor.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 exactly once on its own thread for the API check. The t field is always null as
     * constructed by evbelix_sanityCheck_API; only s and r are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L1__S1_L1__S2__S2_Test t;
        S1_L1__S1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L1__S1_L1__S2__S2_Test t, S1_L1__S1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
         * Drops the references once the thread has been joined, so the test object and result are
         * not kept reachable through this thread.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L1__S1_L1__S2__S2_Test t;
        S1_L1__S1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L1__S1_L1__S2__S2_Test t, S1_L1__S1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, but actor3 takes no result argument, so r is held and
     * cleared without ever being read.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L1__S1_L1__S2__S2_Test t;
        S1_L1__S1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L1__S1_L1__S2__S2_Test t, S1_L1__S1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1_L1__S1_L1__S2__S2_Test t;
        S1_L1__S1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1_L1__S1_L1__S2__S2_Test t, S1_L1__S1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Starts all four actors on one shared instance s and one shared result r, then joins them in
     * order 1 to 4. A throwable is rethrown as soon as its thread is joined, so when several
     * actors fail, the lowest-numbered one is reported and later threads are left unpurged.
     * Exactly one sample is recorded into counter.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        final S1_L1__S1_L1__S2__S2_Test s = new S1_L1__S1_L1__S2__S2_Test();
        final org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();

        EvbelixThread_APICheck_actor1 actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        EvbelixThread_APICheck_actor2 actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        EvbelixThread_APICheck_actor3 actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        EvbelixThread_APICheck_actor4 actor4 = new EvbelixThread_APICheck_actor4(null, s, r);

        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        actor1.join();
        if (actor1.throwable() != null) { throw actor1.throwable(); }
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) { throw actor2.throwable(); }
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) { throw actor3.throwable(); }
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) { throw actor4.throwable(); }
        actor4.purge();
        
        // arbiter runs only after every join has returned, so the actors' writes are visible to it
        // through join's happens-before edge.
        s.arbiter(r);
        
        counter.record(r, 1);
    }

    /**
     * Resource-check worker for actor1. It runs the actor over all size instances and returns the
     * change in AllocProfileSupport.getAllocatedBytes() measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }
        
        /**
         * Visits slots 0..size-1 in order, each pairing ss[c] with rs[c]. A size larger than
         * either array would raise ArrayIndexOutOfBoundsException here.
         */
        private void evbelix_check_actor1(S1_L1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1_L1__S1_L1__S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }
        
        private void evbelix_check_actor2(S1_L1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1_L1__S1_L1__S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Resource-check worker for actor3. It keeps rs only to clear it in purge, because actor3 is
     * called without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }
        
        private void evbelix_check_actor3(S1_L1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1_L1__S1_L1__S2__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }
        
        private void evbelix_check_actor4(S1_L1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1_L1__S1_L1__S2__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Trial run of the whole test at a given size. It accumulates, rather than overwrites, a
     * memory figure into results[0] and elapsed nanoseconds into results[1], so a caller reusing
     * the array across calls receives running totals.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // The timer and the allocation baseline are taken before the arrays are built, so
            // allocating the size test objects and results counts toward both figures.
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            S1_L1__S1_L1__S2__S2_Test[] ss = new S1_L1__S1_L1__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];

            for (int i = 0; i < size; i++) {
                S1_L1__S1_L1__S2__S2_Test s = new S1_L1__S1_L1__S2__S2_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();

                ss[i] = s;
                rs[i] = r;
            }

            // All four threads share the same ss and rs. Each one walks every slot, so each
            // instance gets all four actor calls, just as in the full run.
            org.openjdk.evbelix.infra.runners.LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // An InterruptedException while joining is swallowed. That thread's allocation delta
            // is then not added and the thread is not purged, but the remaining joins still run.
            try {
                actor1.join();
                // results[0] first gathers each thread's own allocation delta; the whole-run delta
                // is added on top of these at the end.
                results[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {}
            try {
                actor2.join();
                results[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {}
            try {
                actor3.join();
                results[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {}
            try {
                actor4.join();
                results[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {}
            
            // arbiter runs for every slot only after all four joins, so it observes the final
            // values written by every actor.
            for (int c = 0; c < size; c++) {
                S1_L1__S1_L1__S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                s.arbiter(r);
            }
            
            // One sample is recorded per slot into the same counter sanityCheck received, so trial
            // outcomes land in the caller's tally.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                counter.record(r, 1);
            }

            // The stop readings are taken after the arbitrate and record loops, so both are
            // included. For example, with startMem 1000 and stopMem 5000, results[0] grows by 4000
            // on top of the per-thread deltas.
            long stopTime = System.nanoTime();
            long stopMem = AllocProfileSupport.getAllocatedBytes();

            results[0] += stopMem - startMem;
            results[1] += stopTime - startTime;
        }
    }

    /**
     * Wraps the counter in an estimator and passes it to config.adjustStrideCount. That call runs
     * after the API check, so the strideCount it leaves behind is the one later read by
     * internalRun.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        // Total number of slots per pass. For example, strideSize 4 and strideCount 2 give 8
        // slots. Workers step through them in chunks of strideSize, so the total is always a whole
        // number of chunks.
        final int stride = config.strideSize * config.strideCount;
        S1_L1__S1_L1__S2__S2_Test[] ss = new S1_L1__S1_L1__S2__S2_Test[stride];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[stride];

        for (int c = 0; c < stride; c++) {
            ss[c] = new S1_L1__S1_L1__S2__S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
        }

        // Created before any worker starts, so every worker's first read of workerSync finds a
        // non-null sync. It is built for 4 workers with stopping false, and control.stopping is
        // cleared for this run.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A failed tryBind is ignored, and the run continues without affinity.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // well, no affinity control
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> threads = new java.util.ArrayList<>(4);

        // Each worker gets the same ss and rs arrays and a null test, which none of the iteration
        // loops read.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> t : threads) {
            t.start();
        }

        // With a non-positive config.time there is no sleep, so stopping is requested at once and
        // the workers finish after their current pass. An interrupt only ends the sleep early.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // break -- informing workers to stop
            }
        }
        // Workers pick this flag up through the WorkerSync they create next, not by reading
        // control directly. The threads are returned still running, without being joined here.
        control.stopping = true;

        return threads;
    }

    /**
     * Final-pass consumer for worker number actors, in the range 0..3. It arbitrates and records
     * the slots in [stride*actors/4, stride*(actors+1)/4) and leaves them as they are. With stride
     * 10 the four workers take [0,2), [2,5), [5,7) and [7,10), so every slot is covered once even
     * when stride is not a multiple of 4. The s parameter is unused and is passed null.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, S1_L1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, 
                S1_L1__S1_L1__S2__S2_Test s, int stride, int actors) {
        int scover = stride * actors / 4;
        int ecover = stride * (actors+1) / 4;
        for (int c = scover; c < ecover; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            S1_L1__S1_L1__S2__S2_Test s1 = ss[c];
            s1.arbiter(r);
            counter.record(r, 1);
        }
    }
    
    /**
     * Between-pass consumer. It arbitrates and records its quarter, then zeroes the test fields x1
     * and x2 and all four result ints, so the next pass starts each slot from zero.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, S1_L1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, 
                S1_L1__S1_L1__S2__S2_Test s, int stride, int actors) {
        // Same quarter split as evbelix_ni_consume_final, so each slot is reset by exactly one
        // worker. With stride 8, worker 1 takes [2,4).
        int scover = stride * actors / 4;
        int ecover = stride * (actors+1) / 4;
        for (int c = scover; c < ecover; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            S1_L1__S1_L1__S2__S2_Test s1 = ss[c];
            
            // arbiter must see this pass's values, so it comes before the reset of x1 and x2.
            s1.arbiter(r);
            
            s1.x1 = 0;
            s1.x2 = 0;
            
            // The sample is recorded before r's fields are zeroed; moving the zeroing above this
            // call would record zeros.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Long-running worker for actor1. As an inner class it reads the runner's config, control and
     * workerSync, and it returns its own Counter holding only the slots it consumed as worker 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1_L1__S1_L1__S2__S2_Test test;

        public EvbelixThread_actor1(S1_L1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1_L1__S1_L1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass runs actor1 over every chunk and raises the checkpoint target by 4 after each
         * one, the worker count given to WorkerSync. Chunk k therefore waits on 4k: with
         * strideCount 3, the targets are 4, 8 and 12. This keeps all four workers on the same
         * chunk, so actors of one slot run close together in time.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
            int evbelix_stride = config.strideSize * config.strideCount;
            int evbelix_stride_size = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // Reading the volatile field once per pass means every checkpoint, the stopping
                // test and the update below all use one sync object, even if another worker
                // installs a new one meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                
                int evbelix_checkpoint = 0;
                for (int base = 0; base < evbelix_stride; base += evbelix_stride_size) {
                    evbelix_stride_actor1(base, base+evbelix_stride_size);
                    evbelix_checkpoint += 4;
                    sync.awaitCheckpoint(evbelix_checkpoint);
                }
                // The decision comes from the stopping flag of the sync read at the top of this
                // pass. On the final pass the slots are consumed without reset, and the loop ends.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null,
                        evbelix_stride, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null,
                        evbelix_stride, 0);
                }
                
                // When tryStartUpdate returns true for this worker, it installs a fresh WorkerSync
                // carrying the current control.stopping. postUpdate is then called by every
                // worker, whether or not it performed the update.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 over slots [base, limit). The arrays are copied to locals first, so the loop
         * does not reread the fields on each iteration.
         */
        private void evbelix_stride_actor1(int base, int limit) {
            S1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            
            for (int c = base; c < limit; c++) {
                S1_L1__S1_L1__S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];

                // touch the result's trap field before running the actor
                int evbelix_trap = r.evbelix_trap;
                
                // actor1 receives this slot's result holder and may write into it; the holder is
                // read back only by arbiter in the consume step.
                s.actor1(r);
            }
        }

        /**
         * Called after the thread is done; it clears the arrays and test so they are no longer
         * reachable through this thread.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Worker for actor2. It binds to localAffinityMap[1] and consumes the second quarter of the
     * slots, so its Counter holds only those samples.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1_L1__S1_L1__S2__S2_Test test;

        public EvbelixThread_actor2(S1_L1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1_L1__S1_L1__S2__S2_Test test) {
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
            int evbelix_stride = config.strideSize * config.strideCount;
            int evbelix_stride_size = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                
                int evbelix_checkpoint = 0;
                for (int base = 0; base < evbelix_stride; base += evbelix_stride_size) {
                    // The checkpoint targets advance in step with the other three workers. A
                    // worker that skipped a chunk or used a different step would wait on a target
                    // the others never reach together.
                    evbelix_stride_actor2(base, base+evbelix_stride_size);
                    evbelix_checkpoint += 4;
                    sync.awaitCheckpoint(evbelix_checkpoint);
                }
                if (sync.stopping) {
                    // Index 1 selects [stride/4, stride*2/4); with stride 8 that is [2,4).
                    evbelix_ni_consume_final(counter, ss, rs, null,
                        evbelix_stride, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null,
                        evbelix_stride, 1);
                }
                
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor2(int base, int limit) {
            S1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            
            for (int c = base; c < limit; c++) {
                S1_L1__S1_L1__S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];

                // touch the result's trap field before running the actor
                int evbelix_trap = r.evbelix_trap;
                
                // actor2 runs on the same slot index that the other workers are reaching in the
                // same chunk, since all four walk base upward by strideSize.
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
     * Worker for actor3. It binds to localAffinityMap[2] and consumes the third quarter of the
     * slots. Its stride loop never reads rs, because actor3 takes no result.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1_L1__S1_L1__S2__S2_Test test;

        public EvbelixThread_actor3(S1_L1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1_L1__S1_L1__S2__S2_Test test) {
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
            int evbelix_stride = config.strideSize * config.strideCount;
            int evbelix_stride_size = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for (;;) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                
                int evbelix_checkpoint = 0;
                for (int base = 0; base < evbelix_stride; base += evbelix_stride_size) {
                    evbelix_stride_actor3(base, base+evbelix_stride_size);
                    evbelix_checkpoint += 4;
                    sync.awaitCheckpoint(evbelix_checkpoint);
                }
                if (sync.stopping) {
                    // Index 2 selects [stride*2/4, stride*3/4); with stride 10 that is [5,7).
                    evbelix_ni_consume_final(counter, ss, rs, null,
                        evbelix_stride, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null,
                        evbelix_stride, 2);
                }
                
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor3(int base, int limit) {
            S1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            
            for (int c = base; c < limit; c++) {
                S1_L1__S1_L1__S2__S2_Test s = ss[c];

                // Unlike actors 1 and 2, there is no result to pass here, and no trap field is
                // read before the call.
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
     * Worker for actor4. It binds to localAffinityMap[3] and consumes the last quarter, up to
     * stride itself, so it also absorbs the remainder when stride is not divisible by 4.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1_L1__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1_L1__S1_L1__S2__S2_Test test;

        public EvbelixThread_actor4(S1_L1__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1_L1__S1_L1__S2__S2_Test test) {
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
            int evbelix_stride = config.strideSize * config.strideCount;
            int evbelix_stride_size = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            for (;;) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                
                int evbelix_checkpoint = 0;
                for (int base = 0; base < evbelix_stride; base += evbelix_stride_size) {
                    evbelix_stride_actor4(base, base+evbelix_stride_size);
                    evbelix_checkpoint += 4;
                    sync.awaitCheckpoint(evbelix_checkpoint);
                }
                if (sync.stopping) {
                    // Index 3 selects [stride*3/4, stride); with stride 10 that is [7,10).
                    evbelix_ni_consume_final(counter, ss, rs, null,
                        evbelix_stride, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null,
                        evbelix_stride, 3);
                }
                
                // Any of the four workers may be the one whose tryStartUpdate succeeds, so each
                // carries the same replacement code.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor4(int base, int limit) {
            S1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            
            for (int c = base; c < limit; c++) {
                S1_L1__S1_L1__S2__S2_Test s = ss[c];

                // actor4 takes no result argument, so only the test object for this slot is
                // loaded.
                s.actor4();
            }
        }

        @Override
        public void purge() {
            // Clears the arrays and test after the worker is finished; the Counter it returned is
            // not affected.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
