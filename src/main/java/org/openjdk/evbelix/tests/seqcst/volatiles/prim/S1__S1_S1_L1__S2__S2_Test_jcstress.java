/*
 * Runs a four-thread concurrency test over arrays of S1__S1_S1_L1__S2__S2_Test instances and
 * tallies the III_Result values produced. sanityCheck first runs each actor method once in its own
 * thread and rethrows the first failure. It then hands the config an estimator that measures
 * allocation and time for a given instance count. internalRun fills arrays of
 * strideSize*strideCount instances, installs a four-party WorkerSync, starts one CounterThread per
 * actor, sleeps config.time milliseconds, raises control.stopping and returns the threads. Each
 * worker sweeps the whole array stride by stride, judges and records its own quarter after each
 * pass, and exits only once the WorkerSync it read for that pass reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.infra.runners.WorkerSync;

@SuppressWarnings("all")
public final
class S1__S1_S1_L1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {
    /**
     * Shared by all four workers and replaced between passes by whichever worker wins
     * tryStartUpdate; volatile so every worker reads the newest instance at the top of each pass.
     */
    volatile WorkerSync workerSync;
    public S1__S1_S1_L1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check before the resource check, so an actor that throws fails the run before
     * any stride sizing is attempted.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared instance. Its only caller passes null for t, and purge drops
     * all three references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_S1_L1__S2__S2_Test t;
        S1__S1_S1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S1_L1__S2__S2_Test t, S1__S1_S1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Like the actor1 check thread, but actor2 is the only actor method called with the result
     * object.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_S1_L1__S2__S2_Test t;
        S1__S1_S1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S1_L1__S2__S2_Test t, S1__S1_S1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Calls actor3 once on the shared instance, with the same reference handling as the other
     * check threads.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_S1_L1__S2__S2_Test t;
        S1__S1_S1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S1_L1__S2__S2_Test t, S1__S1_S1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Calls actor4 once on the shared instance, with the same reference handling as the other
     * check threads.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1_S1_L1__S2__S2_Test t;
        S1__S1_S1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S1_L1__S2__S2_Test t, S1__S1_S1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Runs all four actors against one instance and one result, joins them, then arbitrates and
     * records the result once. This shows that each actor method can be called from its own thread
     * without throwing.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        S1__S1_S1_L1__S2__S2_Test s = new S1__S1_S1_L1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
        org.openjdk.evbelix.infra.runners.VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);


        // All four threads start before any join, so the actor calls may run at the same time.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        // Joins run in actor order and each one rethrows that thread's failure at once. If two
        // actors fail, the lower-numbered one is reported and the later threads are left unjoined.
        actor1.join();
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

            // arbiter runs on this thread only after every join, so it sees each actor's finished
            // effects; the single result is recorded with a count of 1.
            s.arbiter(r);
            counter.record(r, 1);
    }

    /**
     * Calls actor1 on each of the first count instances and returns the change in
     * getAllocatedBytes across that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1_L1__S2__S2_Test[] ss,  org.openjdk.evbelix.infra.results.III_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            // The two readings surround only the actor loop, so the arrays already built by the
            // estimator are not part of this thread's figure.
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, count);

            long deltaBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
            return deltaBytes;
        }

        private void evbelix_check_actor1(S1__S1_S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs,  int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, but it passes rs[c] to actor2 so each
     * instance is paired with the result at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1_L1__S2__S2_Test[] ss,  org.openjdk.evbelix.infra.results.III_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, count);

            long deltaBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
            return deltaBytes;
        }

        private void evbelix_check_actor2(S1__S1_S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs,  int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, calling actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1_L1__S2__S2_Test[] ss,  org.openjdk.evbelix.infra.results.III_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, count);

            long deltaBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
            return deltaBytes;
        }

        private void evbelix_check_actor3(S1__S1_S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs,  int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, calling actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1_L1__S2__S2_Test[] ss,  org.openjdk.evbelix.infra.results.III_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(ss, rs, count);

            long deltaBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes;
            return deltaBytes;
        }

        private void evbelix_check_actor4(S1__S1_S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs,  int count) {
            for (int c = 0; c < count; c++) {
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
     * Sizing probe: for a trial count it builds count instance/result pairs, runs all four actors
     * over them in parallel, arbitrates, records into c and adds its cost to usage.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> c;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> c) {
            this.c = c;
        }
        @Override
        public void runWith(int count, long[] usage) {
            // The time and byte baselines are read before the arrays are built, so usage covers
            // allocation of the pairs as well as the actor and arbiter work.
            long start = System.nanoTime();
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Element c of ss is always paired with element c of rs, and every thread and loop
            // below relies on that index pairing.
            S1__S1_S1_L1__S2__S2_Test[] ss = new S1__S1_S1_L1__S2__S2_Test[count];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[count];
            for (int c = 0; c < count; c++) {
                S1__S1_S1_L1__S2__S2_Test s = new S1__S1_S1_L1__S2__S2_Test();
                org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
                ss[c] = s;
                rs[c] = r;
            }
                
            org.openjdk.evbelix.infra.runners.LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            org.openjdk.evbelix.infra.runners.LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            org.openjdk.evbelix.infra.runners.LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            org.openjdk.evbelix.infra.runners.LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // An interrupted join skips that actor's result and purge, so its allocation figure is
            // simply not added to usage[0].
            try {actor1.join(); usage[0] += actor1.result(); actor1.purge(); } catch (InterruptedException ex) {}
            try {actor2.join(); usage[0] += actor2.result(); actor2.purge(); } catch (InterruptedException ex) {}
            try {actor3.join(); usage[0] += actor3.result(); actor3.purge(); } catch (InterruptedException ex) {}
            try {actor4.join(); usage[0] += actor4.result(); actor4.purge(); } catch (InterruptedException ex) {}

                // Arbitration waits until all joins have returned, so each instance is judged
                // after all four actors have run on it.
                for (int c = 0; c < count; c++) {
                    ss[c].arbiter(rs[c]);
                }
            
                for (int c = 0; c < count; c++) {
                    // this.c names the counter field because the loop variable c shadows it here.
                    this.c.record(rs[c], 1);
                }
            
            long end = System.nanoTime();
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // usage[0] receives the whole-run byte change on top of the per-actor figures added
            // after the joins; usage[1] receives elapsed nanoseconds.
            usage[0] += endBytes - startBytes;
            usage[1] += end - start;
        }
    }

    /**
     * adjustStrideCount is given an estimator whose runWith can be called with trial counts;
     * results those trials record go into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Builds the test state and starts the workers, but does not wait for them. The caller
     * receives the running threads after the timed window and must collect their counters itself.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        // With strideSize 3 and strideCount 2, count is 6: each worker makes two strides, [0,3)
        // and [3,6), per pass.
        int count = config.strideSize * config.strideCount;
        S1__S1_S1_L1__S2__S2_Test[] ss = new S1__S1_S1_L1__S2__S2_Test[count];
        org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[count];
        for (int c = 0; c < count; c++) {
            S1__S1_S1_L1__S2__S2_Test s = new S1__S1_S1_L1__S2__S2_Test();
            org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
            ss[c] = s;
            rs[c] = r;
        }
        S1__S1_S1_L1__S2__S2_Test s = null;
        // The first sync is always built with stopping false, so every worker runs at least two
        // full passes before it can exit.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each worker copies control.stopping into any
        // replacement sync; a true value left from earlier would end this run after its second
        // pass.
        control.stopping = false;
        // A failed tryBind is ignored, so a missing affinity facility does not stop the run.
        if(config.localAffinity){
            try { 
                org.openjdk.evbelix.os.AffinitySupport.tryBind(); 
            } catch (Exception e) {
            }
        }
        // List order gives each worker its thread index 0 to 3, which selects both its affinity
        // slot and its quarter of the arrays.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result>> threads = new java.util.ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, s));
        threads.add(new EvbelixThread_actor2(ss, rs, s));
        threads.add(new EvbelixThread_actor3(ss, rs, s));
        threads.add(new EvbelixThread_actor4(ss, rs, s));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> t : threads) t.start();
        // With time 0 or less there is no sleep, so stopping is raised almost at once and the
        // workers end after their minimum two passes.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // should not be interrupted, do nothing
            }
        }
        // Workers never read this flag directly; it only takes effect once a later replacement
        // WorkerSync carries it.
        control.stopping = true;
        return threads;
    }

    /**
     * Last pass for one worker: arbitrates and records its quarter of the pairs without resetting
     * them, since no further pass follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> c, S1__S1_S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, S1__S1_S1_L1__S2__S2_Test s, int count, int threads) {
        // start and end use the same formula for neighbouring indices, so the four slices tile the
        // array. With count 10, threads 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
        int start = threads * count / 4;
        int end   = (threads + 1) * count / 4;
        for (int c1 = start; c1 < end; c1++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[c1];
            ss[c1].arbiter(r);
                c.record(r, 1);
        }
    }

    /**
     * Between passes, arbitrates and records one quarter, then zeroes the state so the next pass
     * starts every instance and result from 0.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> c, S1__S1_S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, S1__S1_S1_L1__S2__S2_Test s, int count, int threads) {
        int start = threads * count / 4;
        int end   = (threads + 1) * count / 4;
        for (int c1 = start; c1 < end; c1++) {
            org.openjdk.evbelix.infra.results.III_Result r = rs[c1];
            S1__S1_S1_L1__S2__S2_Test s1 = ss[c1];
            s1.arbiter(r);
                // The zeroing comes after arbiter and record, so the tallied values are those left
                // by the pass just finished.
                s1.x1 = 0;
                s1.x2 = 0;
                c.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Inner class, so it reads the runner's config, control and workerSync directly. It runs
     * actor1 over the arrays and returns the counter of results from quarter 0.
     */
    public
    class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        S1__S1_S1_L1__S2__S2_Test s;
        public EvbelixThread_actor1(S1__S1_S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, S1__S1_S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Each pass runs every stride, then tallies its quarter. The loop ends only when the sync
         * read at the top of the pass reports stopping, and c then holds all tallies from every
         * pass.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            int count = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> c = new org.openjdk.evbelix.util.Counter<>();
            // Slot 0 of localAffinityMap belongs to the actor1 worker; the other workers use slots
            // 1, 2 and 3.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once into a local so a whole pass uses a single sync even if another worker
                // replaces the field partway through.
                WorkerSync sync = workerSync;

                int inner = 0;
                // inner grows by 4, the number of parties, after each stride and is passed to
                // awaitCheckpoint. With two strides the values are 4 and then 8.
                for (int iStart = 0; iStart < count; iStart += stride) {
                    evbelix_stride_actor1(iStart, iStart + stride);
                    inner += 4;
                    sync.awaitCheckpoint(inner);
                }

                // Only the stopping flag of this pass's sync is checked, so stopping takes effect
                // at a pass boundary and never inside a pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, s, count, 0);
                    break;
                }

                // This worker touches only its own quarter here, while the other three handle
                // theirs, so all entries are reset before the next pass.
                evbelix_consume_reinit(c, ss, rs, s, count, 0);

                // Only a worker for which tryStartUpdate returns true builds the replacement,
                // copying the current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the sync it used, whether or not it built the
                // replacement.
                sync.postUpdate();
            }
            return c;
        }

        /**
         * Walks the half-open index range [cStart, cEnd) of the shared array; it is called only
         * with ranges that lie within count.
         */
        private void evbelix_stride_actor1(int cStart, int cEnd) {
            S1__S1_S1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = cStart; c < cEnd; c++) {
                S1__S1_S1_L1__S2__S2_Test s1 = ss[c];
                s1.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same pass structure as the actor1 worker, but it calls actor2 with each paired result and
     * owns quarter 1 and affinity slot 1.
     */
    public
    class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        S1__S1_S1_L1__S2__S2_Test s;
        public EvbelixThread_actor2(S1__S1_S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, S1__S1_S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            int count = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> c = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int inner = 0;
                for (int iStart = 0; iStart < count; iStart += stride) {
                    evbelix_stride_actor2(iStart, iStart + stride);
                    inner += 4;
                    sync.awaitCheckpoint(inner);
                }

                if (sync.stopping) {
                    // Thread index 1 selects the slice from count/4 up to 2*count/4.
                    evbelix_ni_consume_final(c, ss, rs, s, count,1);
                    break;
                }

                evbelix_consume_reinit(c, ss, rs, s, count,1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return c;
        }

        /**
         * Fetches the paired result rs[c] for each instance, because actor2 takes the result as
         * its argument.
         */
        private void evbelix_stride_actor2(int cStart, int cEnd) {
            S1__S1_S1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = cStart; c < cEnd; c++) {
                S1__S1_S1_L1__S2__S2_Test s1 = ss[c];
                org.openjdk.evbelix.infra.results.III_Result r = rs[c];
                int escape_r = r.evbelix_trap;
                s1.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same pass structure as the actor1 worker, calling actor3, and owns quarter 2 and affinity
     * slot 2.
     */
    public
    class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        S1__S1_S1_L1__S2__S2_Test s;
        public EvbelixThread_actor3(S1__S1_S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, S1__S1_S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor3() {
            int count = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> c = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int inner = 0;
                for (int iStart = 0; iStart < count; iStart += stride) {
                    evbelix_stride_actor3(iStart, iStart + stride);
                    inner += 4;
                    sync.awaitCheckpoint(inner);
                }

                if (sync.stopping) {
                    // Thread index 2 selects the slice from 2*count/4 up to 3*count/4.
                    evbelix_ni_consume_final(c, ss, rs, s, count, 2);
                    break;
                }

                evbelix_consume_reinit(c, ss, rs, s, count, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return c;
        }

        /**
         * Calls actor3 on each instance in [cStart, cEnd); rs is loaded but not read here.
         */
        private void evbelix_stride_actor3(int cStart, int cEnd) {
            S1__S1_S1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = cStart; c < cEnd; c++) {
                S1__S1_S1_L1__S2__S2_Test s1 = ss[c];
                s1.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same pass structure as the actor1 worker, calling actor4, and owns the last quarter and
     * affinity slot 3.
     */
    public
    class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        S1__S1_S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        S1__S1_S1_L1__S2__S2_Test s;
        public EvbelixThread_actor4(S1__S1_S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, S1__S1_S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor4() {
            int count = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> c = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;

                int inner = 0;
                for (int iStart = 0; iStart < count; iStart += stride) {
                    evbelix_stride_actor4(iStart, iStart + stride);
                    inner += 4;
                    sync.awaitCheckpoint(inner);
                }

                if (sync.stopping) {
                    // Thread index 3 ends at (3+1)*count/4, which equals count, so this slice
                    // always reaches the last element.
                    evbelix_ni_consume_final(c, ss, rs, s, count, 3);
                    break;
                }

                evbelix_consume_reinit(c, ss, rs, s, count, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return c;
        }

        /**
         * Calls actor4 on each instance in [cStart, cEnd) of the shared array.
         */
        private void evbelix_stride_actor4(int cStart, int cEnd) {
            S1__S1_S1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.III_Result[] rs = this.rs;
            for (int c = cStart; c < cEnd; c++) {
                S1__S1_S1_L1__S2__S2_Test s1 = ss[c];
                s1.actor4();
            }
        }

        /**
         * Drops the array references held by this worker; it is meant for after the worker's
         * counter has been returned, not while it is still running.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
