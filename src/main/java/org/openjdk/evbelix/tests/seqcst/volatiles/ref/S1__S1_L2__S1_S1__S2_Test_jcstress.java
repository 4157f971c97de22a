/*
 * Drives one four-thread concurrency test on S1__S1_L2__S1_S1__S2_Test objects and tallies the
 * LLL_Result outcomes into Counter instances. sanityCheck first runs each actor method once on a
 * single state, then times and measures allocation of a small batch through TestResourceEstimator,
 * which it hands to config.adjustStrideCount. internalRun then fills arrays of strideSize *
 * strideCount states and results, starts the four EvbelixThread_actorN workers, sleeps for
 * config.time milliseconds and raises control.stopping. Each worker walks every state stride by
 * stride and meets the others at WorkerSync checkpoints. Between rounds it arbitrates, records and
 * resets only its own quarter of the arrays. The shared workerSync field is swapped for a fresh
 * object each round, and that swap is how the stop flag reaches the workers.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

public final class S1__S1_L2__S1_S1__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.LLL_Result> {
    /**
     * Shared by internalRun and all four actor threads: internalRun sets the first one, and after
     * each round the worker whose tryStartUpdate call returns true replaces it. Because the field
     * is volatile, a replacement written by one thread is seen by the others when they reread the
     * field at the top of their next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    public S1__S1_L2__S1_S1__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Wraps one call of actor1 on the shared state s as a VoidThread. actor1 takes no argument, so
     * r is not passed to it, and the API check passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test t,
                                                     org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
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
     * Same shape as the actor1 wrapper, but this is the only API-check thread that passes the
     * shared result r to its actor method.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test t,
                                                     org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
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
     * Wraps one call of actor3 on the shared state; like the actor1 and actor4 wrappers, it passes
     * no result object.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test t,
                                                     org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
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
     * Wraps one call of actor4; the four API-check wrappers differ only in which actor method
     * internalRun calls and whether r is passed.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test s;
        org.openjdk.evbelix.infra.results.LLL_Result r;
        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test t,
                                                     org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test s, org.openjdk.evbelix.infra.results.LLL_Result r) {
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
     * Builds one state and one result, runs each actor method once on its own thread against them,
     * and records the single arbitrated outcome with weight 1. All four threads are started before
     * any join, so the actor calls can overlap.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test();
        org.openjdk.evbelix.infra.results.LLL_Result r = new org.openjdk.evbelix.infra.results.LLL_Result();
        // All four wrappers share the same s and r, so the actors act on one object and arbiter
        // later sees their combined effect.
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in start order, and the first throwable found is rethrown at once.
        // For example, if t2 failed, t1 is joined and purged, then t2's error propagates, and t3
        // and t4 are neither joined nor purged here.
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
        // arbiter runs only after all four joins, so every actor write is complete and, through
        // Thread.join, visible to this thread before the result is finalized and recorded.
        s.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Runs actor1 over the first size states as one thread of the resource estimate and reports
     * how many bytes that loop allocated, as read from AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // The result is the allocation reading after the loop minus the reading before it, so
            // only bytes counted during evbelix_check_actor1 are returned; for example, readings
            // of 1000 and 1480 give 480.
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes);
        }
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
              // Each index is visited once, in order; rs is not handed to actor1 because it takes
              // no result object.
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
     * Same as the actor1 resource thread, except that actor2 is handed rs[c], the result paired
     * with ss[c].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes);
        }
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
              // Index c pairs a state with its own result, the same pairing runWith later uses
              // when it calls arbiter.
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
     * Runs actor3 on every state in the batch and reports its loop's allocation in the same way as
     * the other resource threads.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes);
        }
        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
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
    /**
     * Runs actor4 over the batch; runWith adds its byte count to resources[0] after join.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - startBytes);
        }
        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, int size) {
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
     * Measures one batch of the test for stride sizing. It keeps the counter, so the batch
     * outcomes are recorded as well.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int size, long[] resources) {
            long time = System.nanoTime();
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // startBytes and time are read before these arrays and objects are built, so the
            // allocation and time spent creating the batch are part of the measurement.
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[size];
            org.openjdk.evbelix.infra.results.LLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLL_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test();
                org.openjdk.evbelix.infra.results.LLL_Result r = new org.openjdk.evbelix.infra.results.LLL_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // All four threads get the same arrays and size, so each actor runs on every state,
            // giving the same overlap that internalRun produces at full scale.
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupt while joining is swallowed. That thread's byte count is then not added
            // and its purge is skipped, but the remaining threads are still joined.
            try {
              t1.join();
              resources[0] += t1.result();
              t1.purge();
              } catch (InterruptedException e) {}
            try {
              t2.join();
              resources[0] += t2.result();
              t2.purge();
              } catch (InterruptedException e) {}
            try {
              t3.join();
              resources[0] += t3.result();
              t3.purge();
              } catch (InterruptedException e) {}
            try {
              t4.join();
              resources[0] += t4.result();
              t4.purge();
              } catch (InterruptedException e) {}
            // Arbitration waits for every join, then all outcomes are recorded in a second loop.
            // Both loops fall inside the timed and measured span.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // This delta is taken on the runWith thread and is added on top of the four per-thread
            // counts summed above.
            resources[0] += (endBytes - startBytes);
            // Elapsed wall time for the whole batch, from before allocation to after recording;
            // for example, a start of 5,000 and an end of 9,200 nanoseconds adds 4,200.
            resources[1] += (endTime - time);
        }
    }
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter) throws Throwable {
        // Passes the estimator to config.adjustStrideCount. Any runWith call made through it
        // records its batch outcomes into the same counter given to sanityCheck, as well as
        // summing resources.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result>> internalRun() {
        int strideSize = config.strideSize;
        int strideCount = config.strideCount;
        // Each worker makes totalCount actor calls per round; for example, strideSize 100 and
        // strideCount 5 give 500 states and 500 results, visited in five strides of 100.
        int totalCount = strideSize * strideCount;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[totalCount];
        org.openjdk.evbelix.infra.results.LLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLL_Result[totalCount];
        for (int c = 0; c < totalCount; c++) {
            // A fresh state and result for each index means no two indices share objects, which
            // lets the consume methods split the arrays between workers by index.
            ss[c] = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.LLL_Result();
        }
        // The first WorkerSync is built with stopping false, so at least one full round runs
        // before any worker can see a stop.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Reset here because each later WorkerSync copies control.stopping when a worker replaces
        // the shared sync.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Binding failures are ignored, so the run proceeds unbound when binding is not
                // possible.
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        // Four workers, matching the 4 given to WorkerSync and the step of syncCount in the
        // iteration loops; each receives the same ss and rs arrays.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result>> threads = new java.util.ArrayList(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> t : threads) {
          t.start();
        }
        // A time of 0 or less skips the sleep, so stopping is raised right after the workers
        // start; an interrupt just ends the sleep early.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers do not read this field directly. It reaches them only when a worker builds the
        // next WorkerSync from control.stopping, so they notice it only at the end of a round
        // whose sync was created after this write. The threads are returned without being joined.
        control.stopping = true;
        return threads;
    }
    // each actor consumes its own quarter of the results
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter, S1__S1_L2__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test test, int totalCount, int agentIdx) {
        // Integer division splits totalCount unevenly but without gaps or overlap; with totalCount
        // 10, agents 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
        for (int r = agentIdx * totalCount / 4; r < (agentIdx + 1) * totalCount / 4; r++) {
            org.openjdk.evbelix.infra.results.LLL_Result l = rs[r];
              // arbiter runs before record, so the counter receives the finished outcome for this
              // state. This final pass does not reset the objects, since no round follows.
              ss[r].arbiter(l);
              counter.record(l, 1);
        }
    }
    // records the results, then resets test state and results for the next round
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter, S1__S1_L2__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test test, int totalCount, int agentIdx) {
        // The ranges here are the same as in evbelix_ni_consume_final. Each actor arbitrates,
        // records and resets only its own indices, so no two actors touch the same test or result
        // object.
        for (int r = agentIdx * totalCount / 4; r < (agentIdx + 1) * totalCount / 4; r++) {
            org.openjdk.evbelix.infra.results.LLL_Result l = rs[r];
              org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test s = ss[r];
              // arbiter is called before x1 and x2 are cleared, and the result is recorded before
              // r1 to r3 are cleared, so each round's outcome is taken from the objects as the
              // actors left them.
              s.arbiter(l);
              // Setting x1 and x2 back to null gives the next round's actors a cleared state at
              // this index.
              s.x1 = null;
              s.x2 = null;
              counter.record(l, 1);
              // The result fields are nulled only after record, so the next round starts with
              // cleared result fields.
              l.r1 = null;
              l.r2 = null;
              l.r3 = null;
        }
    }
    /**
     * Declared as an inner rather than a static class, so each worker reads config, control and
     * the current workerSync of the enclosing runner. It runs actor1 on every state each round and
     * returns a Counter built from its own quarter of the results.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test test;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Rounds repeat until one ends on a WorkerSync whose stopping is true. Every completed
         * round except the last is consumed and reset in place, and the last is consumed without
         * reset.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor1() {
            int strideSize = config.strideSize;
            int strideCount = config.strideCount;
            int totalCount = strideSize * strideCount;
            // agentIdx 0 selects the first quarter in both consume methods and the first entry of
            // localAffinityMap.
            int agentIdx = 0;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter = new org.openjdk.evbelix.util.Counter();
            if (config.localAffinity) {
              org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[agentIdx]);
            }
            while (true) {
                // Read once per round into a local, so every checkpoint of the round goes to the
                // same sync object, even after another worker publishes a new one in the field.
                org.openjdk.evbelix.infra.runners.WorkerSync workerSync = S1__S1_L2__S1_S1__S2_Test_jcstress.this.workerSync;
                int syncCount = 0;
                // With strideSize 100 and strideCount 3, the strides cover [0,100), [100,200) and
                // [200,300), and syncCount goes 4, 8, 12. All four workers pass the same sequence,
                // one unit per worker per stride.
                for (int strideIdx = 0; strideIdx < totalCount; strideIdx += strideSize) {
                    evbelix_stride_actor1(strideIdx, strideIdx + strideSize);
                    syncCount += 4;
                    // The checkpoint after each stride is the only synchronization inside a round;
                    // the actor calls within a stride run on all four threads without
                    // coordination.
                    workerSync.awaitCheckpoint(syncCount);
                }
                // Stopping is checked only after a full pass. This means the results of the final
                // round go to evbelix_ni_consume_final rather than being reset.
                if (workerSync.stopping) {
                    break;
                }
                // Touches only this worker's quarter, so all workers can run it at the same time
                // without locking.
                S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, this.test, totalCount, agentIdx);
                // Only a worker whose tryStartUpdate returns true builds the next sync, copying
                // control.stopping into it. This copy is how the stop raised by internalRun
                // reaches the workers.
                if (workerSync.tryStartUpdate()) {
                    S1__S1_L2__S1_S1__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(S1__S1_L2__S1_S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, whether or not it built the new sync, on the sync of the
                // round just ended; the next loop pass then rereads the shared field.
                workerSync.postUpdate();
            }
            // Consumes this worker's quarter of the last round once, without reset, and adds it to
            // the same counter that the earlier rounds filled.
            S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, this.test, totalCount, agentIdx);
            return counter;
        }
        /**
         * Walks the half-open range [from, to); the array fields are read into locals once, before
         * the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                    ss[i].actor1();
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
     * Same round structure as EvbelixThread_actor1, but with agentIdx 1 and the second quarter;
     * its stride loop passes each state its paired result rs[i].
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test test;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor2() {
            int strideSize = config.strideSize;
            int strideCount = config.strideCount;
            int totalCount = strideSize * strideCount;
            // Selects the second affinity entry and the second quarter, for example [2,5) when
            // totalCount is 10.
            int agentIdx = 1;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter = new org.openjdk.evbelix.util.Counter();
            if (config.localAffinity) {
              org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[agentIdx]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync workerSync = S1__S1_L2__S1_S1__S2_Test_jcstress.this.workerSync;
                int syncCount = 0;
                for (int strideIdx = 0; strideIdx < totalCount; strideIdx += strideSize) {
                    evbelix_stride_actor2(strideIdx, strideIdx + strideSize);
                    syncCount += 4;
                    workerSync.awaitCheckpoint(syncCount);
                }
                if (workerSync.stopping) {
                    break;
                }
                S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, this.test, totalCount, agentIdx);
                if (workerSync.tryStartUpdate()) {
                    S1__S1_L2__S1_S1__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(S1__S1_L2__S1_S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, this.test, totalCount, agentIdx);
            return counter;
        }
        private void evbelix_stride_actor2(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                    int evbelix_trap;
                    org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test s = ss[i];
                    // rs[i] is paired with ss[i], the same index the consume methods later pass to
                    // arbiter and record.
                    org.openjdk.evbelix.infra.results.LLL_Result l = rs[i];
                    evbelix_trap = l.evbelix_trap;
                    s.actor2(l);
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
     * Third worker: runs actor3 on every state each round, and arbitrates, records and resets the
     * third quarter.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test test;
        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor3() {
            int strideSize = config.strideSize;
            int strideCount = config.strideCount;
            int totalCount = strideSize * strideCount;
            // agentIdx 2 gives the range from 2*totalCount/4 to 3*totalCount/4, for example [5,7)
            // for totalCount 10.
            int agentIdx = 2;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter = new org.openjdk.evbelix.util.Counter();
            if (config.localAffinity) {
              org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[agentIdx]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync workerSync = S1__S1_L2__S1_S1__S2_Test_jcstress.this.workerSync;
                int syncCount = 0;
                for (int strideIdx = 0; strideIdx < totalCount; strideIdx += strideSize) {
                    evbelix_stride_actor3(strideIdx, strideIdx + strideSize);
                    syncCount += 4;
                    workerSync.awaitCheckpoint(syncCount);
                }
                if (workerSync.stopping) {
                    break;
                }
                S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, this.test, totalCount, agentIdx);
                if (workerSync.tryStartUpdate()) {
                    S1__S1_L2__S1_S1__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(S1__S1_L2__S1_S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, this.test, totalCount, agentIdx);
            return counter;
        }
        private void evbelix_stride_actor3(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                    ss[i].actor3();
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
     * Fourth worker: runs actor4 on every state and owns the last quarter, which always ends at
     * totalCount because (3+1)*totalCount/4 equals totalCount exactly.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test test;
        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> evbelix_iteration_actor4() {
            int strideSize = config.strideSize;
            int strideCount = config.strideCount;
            int totalCount = strideSize * strideCount;
            // Selects the last affinity entry; with totalCount 10 its quarter is [7,10), three
            // items, while agent 0 gets two.
            int agentIdx = 3;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLL_Result> counter = new org.openjdk.evbelix.util.Counter();
            if (config.localAffinity) {
              org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[agentIdx]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync workerSync = S1__S1_L2__S1_S1__S2_Test_jcstress.this.workerSync;
                int syncCount = 0;
                for (int strideIdx = 0; strideIdx < totalCount; strideIdx += strideSize) {
                    evbelix_stride_actor4(strideIdx, strideIdx + strideSize);
                    syncCount += 4;
                    workerSync.awaitCheckpoint(syncCount);
                }
                if (workerSync.stopping) {
                    break;
                }
                S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, this.test, totalCount, agentIdx);
                if (workerSync.tryStartUpdate()) {
                    S1__S1_L2__S1_S1__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(S1__S1_L2__S1_S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
            // Like the other workers, returns a Counter holding only its own quarter's outcomes
            // across all rounds; the four counters together cover every index once per round.
            S1__S1_L2__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, this.test, totalCount, agentIdx);
            return counter;
        }
        private void evbelix_stride_actor4(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L2__S1_S1__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                    ss[i].actor4();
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
