/*
 * Runs a four-thread stress test over arrays of L1_S1__S2__S2__S2_L1_Test instances and tallies
 * the IIII_Result each instance's arbiter produces. sanityCheck first runs the four actors once on
 * a single instance. It then hands a TestResourceEstimator to the config, which can time and size
 * trial runs when it adjusts the stride count. internalRun builds size = strideSize * strideCount
 * instances, starts one CounterThread per actor and sets control.stopping after config.time
 * milliseconds. Each actor thread walks every instance in strides and meets the others at
 * WorkerSync checkpoints. Between passes it arbitrates, records and resets its own quarter, and
 * the shared volatile workerSync is swapped, carrying the stopping flag that ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

public final class L1_S1__S2__S2__S2_L1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {
    /**
     * Each actor thread reads this at the start of every pass, and whichever thread wins
     * sync.tryStartUpdate() replaces it between passes. It is volatile so that the other three
     * threads see the new instance.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S1__S2__S2__S2_L1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a throwable raised by an actor surfaces
     * before any stride-count adjustment is made.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt) throws java.lang.Throwable {
        // Do API sanity checks first
        evbelix_sanityCheck_API(cnt);

        // Do the resource sanity checks next
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared instance s and writes into r. evbelix_sanityCheck_API passes
     * null for t, which purge clears like the other fields.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__S2__S2__S2_L1_Test t;
        L1_S1__S2__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S2__S2__S2_L1_Test t, L1_S1__S2__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Releases every reference this thread holds once the caller has joined it.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no result, so r is only held and
     * later cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__S2__S2__S2_L1_Test t;
        L1_S1__S2__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S2__S2__S2_L1_Test t, L1_S1__S2__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor2 check thread: actor3 is called without the result, and r is only
     * cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__S2__S2__S2_L1_Test t;
        L1_S1__S2__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S2__S2__S2_L1_Test t, L1_S1__S2__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Like actor1, actor4 receives the shared result r and may write into it.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S1__S2__S2__S2_L1_Test t;
        L1_S1__S2__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S2__S2__S2_L1_Test t, L1_S1__S2__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs a single fresh instance through all four actors concurrently, then through arbiter, and
     * records that one outcome in cnt. Threads are joined in actor order, and each join is
     * followed by a check that rethrows that thread's throwable before the next thread is joined.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt) throws java.lang.Throwable {
        L1_S1__S2__S2__S2_L1_Test t = new L1_S1__S2__S2__S2_L1_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread actorThread1 = new EvbelixThread_APICheck_actor1(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread actorThread2 = new EvbelixThread_APICheck_actor2(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread actorThread3 = new EvbelixThread_APICheck_actor3(null, t, r);
        org.openjdk.evbelix.infra.runners.VoidThread actorThread4 = new EvbelixThread_APICheck_actor4(null, t, r);
        actorThread1.start();
        actorThread2.start();
        actorThread3.start();
        actorThread4.start();
        actorThread1.join();
        if (actorThread1.throwable() != null) {
            throw actorThread1.throwable();
        }
        actorThread1.purge();
        actorThread2.join();
        if (actorThread2.throwable() != null) {
            throw actorThread2.throwable();
        }
        actorThread2.purge();
        actorThread3.join();
        if (actorThread3.throwable() != null) {
            throw actorThread3.throwable();
        }
        actorThread3.purge();
        actorThread4.join();
        if (actorThread4.throwable() != null) {
            throw actorThread4.throwable();
        }
        actorThread4.purge();
        // arbiter runs only after all four joins, so by the join rule of the Java memory model it
        // sees every write the actors made.
        t.arbiter(r);
        cnt.record(r, 1L);
    }

    // Runs one actor over all instances once and reports the bytes it allocated.
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Two AllocProfileSupport.getAllocatedBytes() readings are taken directly around the loop,
         * so the difference counts only the work inside evbelix_check_actor1.
         * TestResourceEstimator adds that difference into args[0].
         */
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor1(
                L1_S1__S2__S2__S2_L1_Test[] ss,
                org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                int size) {
            // Index c pairs ss[c] with rs[c], so both arrays must hold at least size elements.
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            // size is a primitive and is left as is; only the two array references are released.
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, running actor2. rs is passed in, but this
     * thread's loop never reads it.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor2(
                L1_S1__S2__S2__S2_L1_Test[] ss,
                org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                int size) {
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

    /**
     * Same measurement as the actor2 resource thread, running actor3 without a result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor3(
                L1_S1__S2__S2__S2_L1_Test[] ss,
                org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                int size) {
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
     * Same measurement as the actor1 resource thread; actor4 is handed rs[c] for each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor4(
                L1_S1__S2__S2__S2_L1_Test[] ss,
                org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Each call of runWith builds size fresh instances and runs all four actors across them
     * concurrently. It then arbitrates every instance, records each result into cnt, and adds
     * bytes to args[0] and elapsed nanoseconds to args[1].
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] args) {
            // Time and allocation are read before the arrays are built, so the outer figures
            // include setup, thread handling, arbitration and recording.
            long start = System.nanoTime();
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Every slot gets its own test instance and result object; for example, size 3 creates
            // three of each.
            L1_S1__S2__S2__S2_L1_Test[] ss = new L1_S1__S2__S2__S2_L1_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S1__S2__S2__S2_L1_Test s = new L1_S1__S2__S2__S2_L1_Test();
                rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
                ss[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread actorThread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actorThread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actorThread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread actorThread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four threads start before any join, so the actors overlap on the same instances.
            actorThread1.start();
            actorThread2.start();
            actorThread3.start();
            actorThread4.start();
            // If a join is interrupted, that thread's byte count and purge are skipped and the
            // estimate continues with the next thread.
            try {
                actorThread1.join();
                // args[0] collects each actor thread's own allocation figure, and later the
                // calling thread's outer difference as well.
                args[0] += actorThread1.result();
                actorThread1.purge();
            } catch (InterruptedException ignore) {
                // safe to ignore, resource sanity checks
            }
            try {
                actorThread2.join();
                args[0] += actorThread2.result();
                actorThread2.purge();
            } catch (InterruptedException ignore) {
                // safe to ignore, resource sanity checks
            }
            try {
                actorThread3.join();
                args[0] += actorThread3.result();
                actorThread3.purge();
            } catch (InterruptedException ignore) {
                // safe to ignore, resource sanity checks
            }
            try {
                actorThread4.join();
                args[0] += actorThread4.result();
                actorThread4.purge();
            } catch (InterruptedException ignore) {
                // safe to ignore, resource sanity checks
            }
            // Arbiters run only after every join. Each result is then recorded with weight 1, so
            // one call records size results.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1L);
            }

            long end = System.nanoTime();
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Example: actor threads reporting 100, 200, 0 and 50 bytes, with outer readings 1000
            // apart, raise args[0] by 1350 and args[1] by the elapsed nanoseconds.
            args[0] += endBytes - startBytes;
            args[1] += end - start;
        }
    }

    // Lets the config adjust the stride count using the resource estimator
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt) throws java.lang.Throwable {
        // The estimator gets this sanity check's cnt, so results from its trial runs are recorded
        // alongside the single API-check result.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Builds the instance and result arrays, starts the four actor threads, waits config.time
     * milliseconds and then raises control.stopping. The threads are returned still running; no
     * join happens here.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        // Example: strideSize 3 and strideCount 2 give size 6, which each actor walks as strides
        // [0,3) and [3,6).
        int size = config.strideSize * config.strideCount;

        L1_S1__S2__S2__S2_L1_Test[] ss = new L1_S1__S2__S2__S2_L1_Test[size];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];

        for (int c = 0; c < size; c++) {
            L1_S1__S2__S2__S2_L1_Test t = new L1_S1__S2__S2__S2_L1_Test();
            org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
            ss[c] = t;
            rs[c] = r;
        }

        // A WorkerSync for four parties that is not stopping must be in place before any thread
        // starts, because each actor reads workerSync as its first step of a pass.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start. Replacement WorkerSync objects built between passes
        // copy this value, and that copy is how the stop request reaches the actors.
        control.stopping = false;

        // initialize and start threads
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception ne) {
                // Binding is best-effort; failures are ignored.
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> threads = new java.util.ArrayList<>(4);
        // All four threads share the same ss and rs arrays, and all four receive null as the third
        // argument.
        threads.add(new EvbelixThread_actor1(ss, rs, null /*left-over*/));
        threads.add(new EvbelixThread_actor2(ss, rs, null /*left-over*/));
        threads.add(new EvbelixThread_actor3(ss, rs, null /*left-over*/));
        threads.add(new EvbelixThread_actor4(ss, rs, null /*left-over*/));

        for (org.openjdk.evbelix.infra.runners.CounterThread thread : threads) {
            thread.start();
        }

        // When config.time is zero or below there is no wait, and stopping is set as soon as the
        // threads have been started.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing to do
            }
        }

        // Actors only see this through the next WorkerSync created under tryStartUpdate. Each
        // therefore finishes its current pass, runs one more full pass with the new sync, and then
        // does its final consume.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records one actor's slice of instances without resetting them. Each actor
     * thread calls this once, when its pass's WorkerSync reports stopping. dummy is not read.
     */
    public static void evbelix_ni_consume_final(
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt,
            L1_S1__S2__S2__S2_L1_Test[] ss,
            org.openjdk.evbelix.infra.results.IIII_Result[] rs,
            L1_S1__S2__S2__S2_L1_Test dummy,
            int size,
            int actor) {
        // Each actor consumes its own quarter of the instances.
        int from = actor * size / 4;
        // Integer division splits [0, size) with no gaps or overlaps. For size 10, actors 0 to 3
        // get [0,2), [2,5), [5,7) and [7,10).
        int to = (actor + 1) * size / 4;
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            ss[c].arbiter(r);
            cnt.record(r, 1L);
        }
    }

    /**
     * Works like evbelix_ni_consume_final, but also zeroes each instance's x1 and x2 and its
     * result fields, so the next pass starts from zero. dummy is not read.
     */
    public static void evbelix_consume_reinit(
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt,
            L1_S1__S2__S2__S2_L1_Test[] ss,
            org.openjdk.evbelix.infra.results.IIII_Result[] rs,
            L1_S1__S2__S2__S2_L1_Test dummy,
            int size,
            int actor) {
        // Each actor consumes and resets its own quarter of the instances.
        int from = actor * size / 4;
        // Uses the same quarter split as the final consume, so the slices of all four actors cover
        // every instance exactly once per pass.
        int to = (actor + 1) * size / 4;
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            L1_S1__S2__S2__S2_L1_Test t = ss[c];
            t.arbiter(r);
            // x1 and x2 are cleared only after arbiter has read the instance's state.
            t.x1 = 0;
            t.x2 = 0;
            // The result is recorded before its r1 to r4 fields are zeroed for reuse in the next
            // pass.
            cnt.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor index 0. It runs actor1 over every instance stride by stride, syncing with
     * the other three threads after each stride, and returns its own Counter holding only the
     * results from its quarter.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S1__S2__S2__S2_L1_Test dummy;

        public EvbelixThread_actor1(L1_S1__S2__S2__S2_L1_Test[] ss,
                                      org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                                      L1_S1__S2__S2__S2_L1_Test dummy) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.dummy = dummy;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass walks all strides. If the pass's sync is stopping, the thread final-consumes
         * its quarter and exits. Otherwise it consumes and resets that quarter and takes part in
         * the WorkerSync update before the next pass.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
            // Size of test instances
            int size = config.strideSize * config.strideCount;
            int sync_count = 4;
            int stride_size = config.strideSize;

            // Internal Evbelix counter
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt = new org.openjdk.evbelix.util.Counter();

            // Pins this thread to the first entry of localAffinityMap; the other three workers use
            // entries 1 to 3.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is copied once per pass, so every checkpoint and the stopping test in
                // this pass use the same WorkerSync even if another thread replaces the field
                // meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int checksum = 0;
                for (int stride_start = 0; stride_start < size; stride_start += stride_size) {
                    // Run stride
                    int stride_end = stride_start + stride_size;
                    evbelix_stride_actor1(stride_start, stride_end);

                    // Make sure everyone has finished the stride
                    checksum += sync_count;
                    sync.awaitCheckpoint(checksum);
                }

                // Do the final consume for the leftovers
                if (sync.stopping) {
                    // Actor index 0 selects the first quarter, [0, size/4).
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, /* actor*/ 0);
                    break;
                }

                // Consume and reset for the next iteration
                evbelix_consume_reinit(cnt, ss, rs, null, size, /* actor*/ 0);

                // Allow upgrading workerSync
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, sync_count, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return cnt;
        }

        private void evbelix_stride_actor1(int start, int end) {
            L1_S1__S2__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs= this.rs;

            // Covers instances in [start, end) only. The strides tile [0, size) exactly because
            // size is a multiple of strideSize.
            for (int c = start; c < end; c++) {
                L1_S1__S2__S2__S2_L1_Test t = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int calc_trap = r.evbelix_trap;
                t.actor1(r);
            }
        }
        @Override
        public void purge() {
            // Releases the shared arrays this worker holds.
            ss = null;
            rs = null;
            dummy = null;
        }
    }

    /**
     * Worker for actor index 1. It has the same pass structure as EvbelixThread_actor1, but runs
     * actor2, uses affinity entry 1 and consumes the second quarter.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S1__S2__S2__S2_L1_Test dummy;

        public EvbelixThread_actor2(L1_S1__S2__S2__S2_L1_Test[] ss,
                                      org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                                      L1_S1__S2__S2__S2_L1_Test dummy) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.dummy = dummy;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
            // Size of test instances
            int size = config.strideSize * config.strideCount;
            int sync_count = 4;
            int stride_size = config.strideSize;

            // Internal Evbelix counter
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt = new org.openjdk.evbelix.util.Counter();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // As in actor1, a single WorkerSync is used for the whole pass.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int checksum = 0;
                for (int stride_start = 0; stride_start < size; stride_start += stride_size) {
                    // Run stride
                    int stride_end = stride_start + stride_size;
                    evbelix_stride_actor2(stride_start, stride_end);

                    // Make sure everyone has finished the stride
                    checksum += sync_count;
                    sync.awaitCheckpoint(checksum);
                }

                // Do the final consume for the leftovers
                if (sync.stopping) {
                    // Actor index 1 takes the slice [size/4, 2*size/4).
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, /* actor*/ 1);
                    break;
                }

                // Consume and reset for the next iteration
                evbelix_consume_reinit(cnt, ss, rs, null, size, /* actor*/ 1);

                // Allow upgrading workerSync
                if (sync.tryStartUpdate()) {
                    // Whichever of the four threads wins tryStartUpdate installs the next
                    // WorkerSync for all of them.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, sync_count, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return cnt;
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_S1__S2__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs= this.rs;

            // actor2 is called without a result, so only ss is indexed in this loop.
            for (int c = start; c < end; c++) {
                L1_S1__S2__S2__S2_L1_Test t = ss[c];
                t.actor2();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            dummy = null;
        }
    }

    /**
     * Worker for actor index 2. It runs actor3 with the same stride, checkpoint and consume cycle
     * as the other workers, pinned to affinity entry 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S1__S2__S2__S2_L1_Test dummy;

        public EvbelixThread_actor3(L1_S1__S2__S2__S2_L1_Test[] ss,
                                      org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                                      L1_S1__S2__S2__S2_L1_Test dummy) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.dummy = dummy;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
            // Size of test instances
            int size = config.strideSize * config.strideCount;
            int sync_count = 4;
            int stride_size = config.strideSize;

            // Internal Evbelix counter
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt = new org.openjdk.evbelix.util.Counter();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // As in the other workers, the field is read once per pass.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int checksum = 0;
                for (int stride_start = 0; stride_start < size; stride_start += stride_size) {
                    // Run stride
                    int stride_end = stride_start + stride_size;
                    evbelix_stride_actor3(stride_start, stride_end);

                    // Make sure everyone has finished the stride
                    checksum += sync_count;
                    sync.awaitCheckpoint(checksum);
                }

                // Do the final consume for the leftovers
                if (sync.stopping) {
                    // Actor index 2 takes the slice [2*size/4, 3*size/4).
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, /* actor*/ 2);
                    break;
                }

                // Consume and reset for the next iteration
                evbelix_consume_reinit(cnt, ss, rs, null, size, /* actor*/ 2);

                // Allow upgrading workerSync
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, sync_count, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return cnt;
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_S1__S2__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs= this.rs;

            for (int c = start; c < end; c++) {
                L1_S1__S2__S2__S2_L1_Test t = ss[c];
                // actor3 is called without a result argument.
                t.actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            dummy = null;
        }
    }

    /**
     * Worker for actor index 3. It runs actor4, passing each instance's result slot, is pinned to
     * affinity entry 3 and owns the last quarter.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S1__S2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S1__S2__S2__S2_L1_Test dummy;

        public EvbelixThread_actor4(L1_S1__S2__S2__S2_L1_Test[] ss,
                                      org.openjdk.evbelix.infra.results.IIII_Result[] rs,
                                      L1_S1__S2__S2__S2_L1_Test dummy) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.dummy = dummy;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
            // Size of test instances
            int size = config.strideSize * config.strideCount;
            int sync_count = 4;
            int stride_size = config.strideSize;

            // Internal Evbelix counter
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> cnt = new org.openjdk.evbelix.util.Counter();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;

                int checksum = 0;
                for (int stride_start = 0; stride_start < size; stride_start += stride_size) {
                    // Run stride
                    int stride_end = stride_start + stride_size;
                    evbelix_stride_actor4(stride_start, stride_end);

                    // Make sure everyone has finished the stride
                    checksum += sync_count;
                    // Same checkpoint sequence as the other workers (4, 8, 12 and so on), so all
                    // four threads agree on the expected value for each stride.
                    sync.awaitCheckpoint(checksum);
                }

                // Do the final consume for the leftovers
                if (sync.stopping) {
                    // Index 3 ends at 4*size/4, which is size, so this slice reaches the final
                    // slot of the arrays.
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, /* actor*/ 3);
                    break;
                }

                // Consume and reset for the next iteration
                evbelix_consume_reinit(cnt, ss, rs, null, size, /* actor*/ 3);

                // Allow upgrading workerSync
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, sync_count, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return cnt;
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_S1__S2__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs= this.rs;

            for (int c = start; c < end; c++) {
                L1_S1__S2__S2__S2_L1_Test t = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int calc_trap = r.evbelix_trap;
                // actor4 writes into rs[c]. That slot is reset in evbelix_consume_reinit by
                // whichever worker's quarter contains index c.
                t.actor4(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            dummy = null;
        }
    }
}
