/*
 * Runs a four-thread concurrency test on L1_L2__S1__S1__S2_S2_Test objects, each paired with an
 * IIII_Result, and tallies the outcomes in Counter objects. sanityCheck first drives one object
 * through actor1..actor4 on four fresh threads and then the arbiter. It then hands a
 * TestResourceEstimator to config.adjustStrideCount, which runs batches while measuring allocated
 * bytes and elapsed time. internalRun fills strideSize * strideCount pairs, starts the four
 * EvbelixThread_actorN workers, sleeps for config.time milliseconds and raises control.stopping.
 * Each worker sweeps the whole array in strides, lines up with the others at WorkerSync
 * checkpoints, then arbitrates and records its own quarter; the shared volatile workerSync is
 * swapped between rounds and carries the stop flag to the workers.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.infra.runners.WorkerSync;

public final class L1_L2__S1__S1__S2_S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {
    /**
     * Shared by all four workers and replaced by whichever one wins tryStartUpdate at the end of a
     * round; being volatile, the replacement is visible to the other workers when they read the
     * field for their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1__S2_S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API pass runs before the resource pass, so a throwable from any actor on a single
     * instance surfaces before any batch feeds adjustStrideCount. Both passes record into the same
     * result counter.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> result) throws java.lang.Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance s with result r for the API pass;
     * evbelix_sanityCheck_API passes null for t, which is only cleared again in purge. Only actor1
     * is handed the result object; actor2..actor4 are called without it.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__S1__S1__S2_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1__S2_S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the test object and result so this thread object stops holding them once it has
         * been joined.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same as EvbelixThread_APICheck_actor1 but calls actor2, which takes no result argument; r is
     * kept only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__S1__S1__S2_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1__S2_S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the other API check threads, calling actor3 without the result.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__S1__S1__S2_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1__S2_S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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

    /**
     * Same shape as the other API check threads, calling actor4 without the result.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__S1__S1__S2_S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1__S2_S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Builds one test object and one result and runs the four actors on separate threads started
     * back to back, so their calls can overlap. It then arbitrates and records the single outcome
     * with count 1. Joins go in order t0..t3, and each throwable is rethrown right after its own
     * join, so if t0 failed, t1..t3 are left unjoined and unpurged here.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> result) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t0 = new EvbelixThread_APICheck_actor1(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor2(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor3(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor4(null, t, r);
        t0.start();
        t1.start();
        t2.start();
        t3.start();
        t0.join();
        if (t0.throwable() != null) {
            throw t0.throwable();
        }
        t0.purge();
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
        // arbiter runs only after all four joins, so by the Java memory model's join rule it sees
        // every actor's writes to t and r.
        t.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Resource pass thread for actor1: runs actor1 over the first s pairs and returns how many
     * bytes AllocProfileSupport reports as allocated around that work.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public long internalRun() {
            // initial alloc
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // payload
            evbelix_check_actor1(ss, rs, s);

            // final alloc
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Both readings bracket only the payload loop, so only its allocation is counted; for
            // example, readings of 10000 and 14096 give 4096.
            return endBytes - startBytes;
        }

        /**
         * Walks indices 0..s-1 in order; runWith passes its size as s, which equals the array
         * lengths, so every pair is visited exactly once.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int s) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t;
            org.openjdk.evbelix.infra.results.IIII_Result r;
            for (int i = 0; i < s; i++) {
                t = ss[i];
                r = rs[i];
                t.actor1(r);
            }
        }

        /**
         * ss and rs are cleared so the thread no longer keeps the batch arrays reachable after its
         * result is taken; the int s needs no clearing.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement as EvbelixThread_ResourceCheck_actor1 but calls actor2 on each object; rs
     * is held only to be cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public long internalRun() {
            // initial alloc
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // payload
            evbelix_check_actor2(ss, rs, s);

            // final alloc
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            return endBytes - startBytes;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int s) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t;
            for (int i = 0; i < s; i++) {
                t = ss[i];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement as the other resource threads, calling actor3 on each object.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public long internalRun() {
            // initial alloc
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // payload
            evbelix_check_actor3(ss, rs, s);

            // final alloc
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            return endBytes - startBytes;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int s) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t;
            for (int i = 0; i < s; i++) {
                t = ss[i];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement as the other resource threads, calling actor4 on each object.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public long internalRun() {
            // initial alloc
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // payload
            evbelix_check_actor4(ss, rs, s);

            // final alloc
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            return endBytes - startBytes;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int s) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t;
            for (int i = 0; i < s; i++) {
                t = ss[i];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Lets config.adjustStrideCount try a batch size and measure it. Each runWith call performs
     * one full four-actor pass over size fresh pairs and adds its cost into the caller's data
     * array, while recording the outcomes into the counter passed from sanityCheck.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * data[0] gains the bytes each actor thread reports plus the change in
         * AllocProfileSupport.getAllocatedBytes across this whole call, and data[1] gains the
         * elapsed nanoseconds. Both are added to rather than overwritten, so the caller can sum
         * over several calls.
         */
        @Override
        public void runWith(int size, long[] data) {
            long startTime = java.lang.System.nanoTime();
            long startMem  = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            // Pairs are created up front, so the actor threads run only actor code inside their
            // measured windows.
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
                rs[i] = r;
                ss[i] = t;
            }
            org.openjdk.evbelix.infra.runners.LongThread t0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four threads are started before any join, so the actors can work on the same
            // objects at the same time.
            t0.start();
            t1.start();
            t2.start();
            t3.start();
            // An InterruptedException during a join is swallowed. That thread's bytes are then not
            // added to data[0] and it is not purged, and the method moves on to the next join.
            try {
                t0.join();
                data[0] += t0.result();
                t0.purge();
            } catch (java.lang.InterruptedException e) { }
            try {
                t1.join();
                data[0] += t1.result();
                t1.purge();
            } catch (java.lang.InterruptedException e) { }
            try {
                t2.join();
                data[0] += t2.result();
                t2.purge();
            } catch (java.lang.InterruptedException e) { }
            try {
                t3.join();
                data[0] += t3.result();
                t3.purge();
            } catch (java.lang.InterruptedException e) { }
            // Arbitration waits until after every join so each result reflects all four actors;
            // recording then follows in its own loop with count 1 per pair.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++)
                counter.record(rs[i], 1);

            // The end readings come after recording, so the time and allocation figures also
            // include thread start-up, joins, arbitration and counter updates.
            long endTime = java.lang.System.nanoTime();
            long endMem  = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            data[0] += endMem - startMem;
            data[1] += endTime - startTime;
        }
    }

    /**
     * config decides how many runWith calls to make and with what sizes; the outcomes of those
     * runs land in result.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> result)  throws java.lang.Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /**
     * Allocates strideSize * strideCount pairs (for example, 100 * 3 = 300), starts the four
     * workers, waits config.time milliseconds and then raises control.stopping. It returns the
     * threads without joining them; each worker's Counter is the return value of that worker's
     * internalRun.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        int myStride = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[myStride];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[myStride];
        for (int c = 0; c < myStride; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
        }

        // The first WorkerSync is built with stopping false, so the first round never ends a
        // worker's loop; a stop only reaches the workers through a later WorkerSync built from
        // control.stopping. The count 4 matches the number of workers added below.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // This method sets the flag to true at its end, so it has to be reset before the workers
        // start or the first replacement WorkerSync would already carry a stop.
        control.stopping = false;
        // Binding is best effort: any exception from tryBind is discarded and the run continues
        // unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>>(4);
        // Workers get null for t and share ss and rs; each one's position in this list matches the
        // id 0..3 it uses for its consume slice and affinity slot.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> th : threads) {
            th.start();
        }

        // With config.time of zero or less, the stop flag is raised at once; an interrupted sleep
        // also falls through and raises it early.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {
                // break the running loop
            }
        }

        // Workers see this only when a winning worker builds the next WorkerSync, and they test it
        // only after a full round. Each worker therefore completes at least one more whole round
        // after this line and stops at a round boundary.
        control.stopping = true;

        return threads;
    }

    /**
     * Used for the final round only: it arbitrates and records worker id's quarter of the pairs
     * without resetting them. The slice bounds id*s/4 to (id+1)*s/4 tile 0..s with no gaps or
     * overlap; for s = 10, the slices are [0,2), [2,5), [5,7) and [7,10).
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t, int s, int id) {
        int threads = 4;
        int min = id * s / threads;
        int max = (id + 1) * s / threads;
        for (int i = min; i < max; i++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same slicing as evbelix_ni_consume_final, but after each pair is arbitrated and
     * recorded it zeroes r1..r4 so the next round starts from zeros. Recording must come before
     * that reset, or every outcome would be counted as all zeros.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t, int s, int id) {
        int threads = 4;
        int min = id * s / threads;
        int max = (id + 1) * s / threads;
        for (int i = min; i < max; i++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t0 = ss[i];
            t0.arbiter(r);
            // The test object is cleared only after arbiter has been given the state the actors
            // left; only x1 and x2 are reset on it.
            t0.x1 = 0;
            t0.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1 with id 0. It repeats rounds over the whole ss/rs array until a round's
     * WorkerSync says stop, then returns the Counter of the outcomes it recorded for its quarter.
     * As an inner class, it reads config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * With strideSize 100 and strideCount 3, each round runs actor1 on [0,100), [100,200) and
         * [200,300), calling awaitCheckpoint with 4, 8 and 12 after them.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
            int totalStride = config.strideSize * config.strideCount;
            int localStride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();

            if (config.localAffinity) {
                // Pinned to localAffinityMap[0]; the other workers use slots 1, 2 and 3.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so every checkpoint, the stop test and postUpdate in this
                // round use the same instance, even if another worker has already installed a
                // replacement.
                WorkerSync sync = workerSync;

                int cur = 0;
                int next = 0;
                int check = 0;
                while (next < totalStride) {
                    next += localStride;
                    evbelix_stride_actor1(cur, next);
                    cur = next;

                    // The checkpoint value grows by 4, the worker count given to WorkerSync, after
                    // each stride. All four workers pass the same sequence 4, 8, 12 and so on, so
                    // their checkpoints line up stride by stride.
                    sync.awaitCheckpoint(check += 4);
                }

                // Tested only after every stride, so a stopping round still runs to the end; its
                // results are then consumed without reset and the loop exits.
                if (sync.stopping) {
                    L1_L2__S1__S1__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 0);
                    break;
                }

                // Each worker consumes only its own quarter, chosen by id 0 here, so together the
                // four workers cover every pair once per round.
                L1_L2__S1__S1__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStride, 0);

                // Only the worker that wins tryStartUpdate builds the next WorkerSync, copying the
                // current control.stopping into it; every worker, winner or not, calls postUpdate
                // afterwards.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int min, int max) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int i = min; i < max; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t = ss[i];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[i];
                // touch the result before the actor runs
                int t1 = r.evbelix_trap;
                // In this test, actor1 is the only actor handed the result object.
                t.actor1(r);
            }
        }

        /**
         * Drops the references to the shared arrays so this thread object no longer keeps them
         * reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Worker for actor2 with id 1. It uses the same round structure as EvbelixThread_actor1, but
     * its stride loop calls actor2 without a result and it binds to localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
            int totalStride = config.strideSize * config.strideCount;
            int localStride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int cur = 0;
                int next = 0;
                int check = 0;
                while (next < totalStride) {
                    next += localStride;
                    evbelix_stride_actor2(cur, next);
                    cur = next;

                    // This worker must pass the same checkpoint sequence as the other three, or
                    // the stride-by-stride lineup would break.
                    sync.awaitCheckpoint(check += 4);
                }

                if (sync.stopping) {
                    // Id 1 selects the second quarter, for example [2,5) when there are 10 pairs.
                    L1_L2__S1__S1__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 1);
                    break;
                }

                L1_L2__S1__S1__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStride, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int min, int max) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int i = min; i < max; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t = ss[i];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Worker for actor3 with id 2, with the same round structure as the other workers, bound to
     * localAffinityMap[2].
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
            int totalStride = config.strideSize * config.strideCount;
            int localStride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int cur = 0;
                int next = 0;
                int check = 0;
                while (next < totalStride) {
                    next += localStride;
                    evbelix_stride_actor3(cur, next);
                    cur = next;

                    sync.awaitCheckpoint(check += 4);
                }

                if (sync.stopping) {
                    // Id 2 selects the third quarter, for example [5,7) when there are 10 pairs.
                    L1_L2__S1__S1__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 2);
                    break;
                }

                L1_L2__S1__S1__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStride, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int min, int max) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int i = min; i < max; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t = ss[i];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Worker for actor4 with id 3, with the same round structure as the other workers, bound to
     * localAffinityMap[3].
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
            int totalStride = config.strideSize * config.strideCount;
            int localStride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int cur = 0;
                int next = 0;
                int check = 0;
                while (next < totalStride) {
                    next += localStride;
                    evbelix_stride_actor4(cur, next);
                    cur = next;

                    sync.awaitCheckpoint(check += 4);
                }

                if (sync.stopping) {
                    // Id 3 takes the last quarter, whose upper bound (3+1)*s/4 equals s exactly,
                    // so the final pair is always included; with 10 pairs, this is [7,10).
                    L1_L2__S1__S1__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 3);
                    break;
                }

                L1_L2__S1__S1__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalStride, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int min, int max) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            // The range [min,max) comes from the caller's stride loop, so over a round this covers
            // every index 0..totalStride-1 once.
            for (int i = min; i < max; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L2__S1__S1__S2_S2_Test t = ss[i];
                t.actor4();
            }
        }

        /**
         * Clears the shared arrays and t in the same way as the other workers' purge.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
}
