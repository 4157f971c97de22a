/*
 * Runs four actors concurrently over an array of test objects and tallies the LLLL_Result outcomes
 * that the arbiter produces for each slot. Before the real run, sanityCheck calls each actor once
 * on a single object in four threads. It then hands a resource estimator to the config, which runs
 * the actors over arrays of a requested size while summing allocated bytes and elapsed
 * nanoseconds. internalRun fills totalSize slots, starts one CounterThread per actor, sleeps for
 * config.time milliseconds and then raises control.stopping. Each worker walks the whole array
 * stride by stride, then arbitrates and records its own quarter of the slots. Besides the ss and
 * rs arrays, the workers share the volatile workerSync field, and a worker that wins
 * tryStartUpdate swaps in a new sync built from control.stopping, which is how the stop reaches
 * the loops.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

public final class S1__S1__S1_L2__S2_L2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.LLLL_Result> {

    /**
     * Read afresh by each worker at the top of every pass and replaced by whichever worker wins
     * tryStartUpdate. It is volatile, so a replacement written by one worker is seen by the others
     * on their next read.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public S1__S1__S1_L2__S2_L2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-object API check runs first, so an exception thrown by an actor or by the arbiter
     * propagates out before any sizing work starts. The resource check then records into the same
     * cnt.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Thread wrapper that calls actor1 once on the shared object s. evbelix_sanityCheck_API passes
     * t as null, and r is held only so that purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * actor1 takes no result argument, unlike actor3 and actor4, so r is not read here.
         */
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops all three references once the thread has been joined, so the finished thread
         * object no longer keeps the test object and the result reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 checker, calling actor2 once on s with no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor3 once, passing the shared result r. This is the same object the arbiter later
     * works on and cnt records.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor4 once with the same shared r that actor3 receives, so both result-taking actors
     * and the arbiter operate on one result object.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;

        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * All four threads share one object and one result, so each actor runs exactly once, with no
     * strides and no WorkerSync. Joins happen in actor order, and the first non-null throwable
     * found is rethrown at once, leaving any later threads unjoined and unpurged. The arbiter runs
     * only after all four joins succeed, and cnt gets exactly one record.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> cnt) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test();
        org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t0 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors can overlap in time.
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
        // Runs after every join, so it sees whatever the four actors left in s and r.
        s.arbiter(r);
        cnt.record(r, 1);
    }

    /**
     * LongThread that runs actor1 over the first size slots and returns the bytes allocated during
     * that loop. The value is the difference between two AllocProfileSupport.getAllocatedBytes
     * readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long allocated = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // TestResourceEstimator.runWith adds this returned difference into res[0] after
            // joining the thread.
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        /**
         * size is the count passed to runWith, which equals the lengths of both arrays, so every
         * index stays in range.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Only the array references are dropped; size is a primitive and is left as it is.
         */
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measuring wrapper as the actor1 resource check, looping actor2 over the first size
     * slots.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long allocated = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measuring wrapper, looping actor3 and handing each call the result at the matching
     * index.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long allocated = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // actor3 gets the result object at the same index as its test object, so the
                // outcome for slot c stays paired with ss[c] for the arbiter.
                ss[i].actor3(rs[i]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measuring wrapper, looping actor4 with the result at the matching index.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long allocated = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4(rs[i]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Sizing probe handed to config.adjustStrideCount. Every runWith call also records its
     * outcomes into cnt, so the sanity counter includes the results of these runs.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> cnt;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * Adds into res rather than overwriting it. res[0] gets the four threads' allocation
         * deltas plus the outer delta across the whole call, and res[1] gets the elapsed
         * nanoseconds. Example: if the threads report 100, 0, 40 and 40 bytes and the two outer
         * readings differ by 5000, res[0] grows by 5180.
         */
        @Override
        public void runWith(int count, long[] res) {
            // Timing and the first allocation reading start before the arrays are built, so setup
            // allocation and setup time are counted too.
            long start = System.nanoTime();
            long selfSize = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[count];
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[count];
            // Each slot gets its own fresh test object and result, the same layout that
            // internalRun builds.
            for (int c = 0; c < count; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test();
                org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
                rs[c] = r;
                ss[c] = s;
            }
            org.openjdk.evbelix.infra.runners.LongThread t0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            t0.start();
            t1.start();
            t2.start();
            t3.start();
            // An interrupt while joining skips that thread's result and its purge, but the
            // remaining threads are still joined in order.
            try {
                t0.join();
                res[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            // Arbitration runs only after all four joins, and all records follow in index order.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < count; c++) {
                cnt.record(rs[c], 1);
            }
            // end and size are read last, so res also covers the arbiter and record loops.
            long end = System.nanoTime();
            long size = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            res[0] += (size - selfSize);
            res[1] += (end - start);
        }
    }

    /**
     * Passes config.adjustStrideCount an estimator bound to cnt, so any runs it triggers add their
     * outcomes to this sanity counter.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Builds the slots, starts the four workers and lets them run for config.time milliseconds. It
     * returns the list without joining, with control.stopping already true, so the caller collects
     * the counters. With config.time of zero or less, the sleep is skipped and stopping is raised
     * right after the starts.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> internalRun() {
        // Example: strideSize 10 and strideCount 3 give 30 slots, which each worker walks as the
        // strides [0,10), [10,20) and [20,30).
        int totalSize = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[totalSize];
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.LLLL_Result();
        }
        // The first WorkerSync is always built with false, so the first pass of every worker ends
        // in evbelix_consume_reinit. The stop flag can only reach a worker through a later sync
        // built from control.stopping.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so any replacement sync built during the sleep carries
        // false.
        control.stopping = false;
        // A failure to bind is swallowed, and the run continues without that binding.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (final Exception e) {
                // Ignore
            }
        }
        // Capacity 4, one entry per actor. Each worker's part index and affinity entry are fixed
        // inside its own class, not taken from its position in this list.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> list = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread t : list) {
            t.start();
        }
        // An interrupted sleep only ends the wait early; stopping is still raised below.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // From here on, the next sync a worker builds through tryStartUpdate carries true, and the
        // pass using that sync is each worker's last.
        control.stopping = true;
        return list;
    }

    /**
     * Arbitrates and records this part's quarter without clearing anything, since the loop that
     * calls it breaks right after. The bounds divide totalSize times part by 4 with integer
     * division, so the four parts tile the array with no gap or overlap even when totalSize is not
     * a multiple of 4. For example, totalSize 10 gives [0,2), [2,5), [5,7) and [7,10).
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s, int totalSize, int part) {
        int pSize = (totalSize * part) / 4;
        int pSize_next = (totalSize * (part + 1)) / 4;
        for (int c = pSize; c < pSize_next; c++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same partition as evbelix_ni_consume_final. After arbitrating and recording each
     * slot, it clears x1 and x2 on the test object and r1 to r4 on the result, so the next pass
     * over these same objects starts with those fields null.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s, int totalSize, int part) {
        int pSize = (totalSize * part) / 4;
        int pSize_next = (totalSize * (part + 1)) / 4;
        for (int c = pSize; c < pSize_next; c++) {
            org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
            remember_s2: {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test remember = ss[c];
                remember.arbiter(r);
                remember.x1 = null;
                remember.x2 = null;
                // record is called while r still holds what the arbiter left; the clearing of r1
                // to r4 below happens only after it.
                counter.record(r, 1);
            }
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Inner rather than static, because the loop reads config, control and the shared workerSync
     * of the enclosing runner. It runs actor1 on every slot in each pass, consumes part 0, and
     * returns its own Counter, so no counter is shared between workers.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * totalSize and strideSize are read from config once at thread start, so they must equal
         * the values internalRun used to size ss and rs.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            if (config.localAffinity) {
                // Binds to the first affinity map entry; the other three workers use entries 1 to
                // 3.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per pass and used for the whole pass, so a replacement
                // written mid-pass only takes effect on the next pass.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int evbelix_iter_cnt = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The checkpoint count grows by 4 per stride, the same 4 the WorkerSync is
                    // built with. With 3 strides, the calls pass 4, 8 and 12.
                    evbelix_iter_cnt += 4;
                    sync.awaitCheckpoint(evbelix_iter_cnt);
                }
                // The branch follows the flag of the sync this pass used, not control.stopping
                // directly, so all workers that shared one sync take the same branch.
                if (sync.stopping) {
                    S1__S1__S1_L2__S2_L2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 0);
                    break;
                } else {
                    S1__S1__S1_L2__S2_L2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, totalSize, 0);
                }
                // Only a worker for which tryStartUpdate returns true writes the new sync, and its
                // flag copies control.stopping at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, winner or not, before reading
                // workerSync again at the top of the loop.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Reads the array fields once into locals. The range [from, until) is exactly one stride.
         */
        private void evbelix_stride_actor1(int from, int until) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int c = from; c < until; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Drops the arrays so the finished worker no longer keeps them reachable.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same loop as EvbelixThread_actor1, but it runs actor2, consumes part 1 and uses affinity
     * entry 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int evbelix_iter_cnt = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    evbelix_iter_cnt += 4;
                    sync.awaitCheckpoint(evbelix_iter_cnt);
                }
                if (sync.stopping) {
                    // Part 1 covers slots from totalSize/4 up to totalSize*2/4. With 30 slots,
                    // that is [7,15).
                    S1__S1__S1_L2__S2_L2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 1);
                    break;
                } else {
                    S1__S1__S1_L2__S2_L2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, totalSize, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int until) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int c = from; c < until; c++) {
                ss[c].actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same loop again, but it runs actor3 with each slot's own result, consumes part 2 and uses
     * affinity entry 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int evbelix_iter_cnt = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    evbelix_iter_cnt += 4;
                    sync.awaitCheckpoint(evbelix_iter_cnt);
                }
                if (sync.stopping) {
                    // Part 2 covers totalSize*2/4 up to totalSize*3/4. With 30 slots, that is
                    // [15,22).
                    S1__S1__S1_L2__S2_L2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 2);
                    break;
                } else {
                    S1__S1__S1_L2__S2_L2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, totalSize, 2);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * The test object and the result for a slot are fetched by the same index c, keeping the
         * pairing that the arbiter and the counter see.
         */
        private void evbelix_stride_actor3(int from, int until) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int c = from; c < until; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor3(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same loop, but it runs actor4 with each slot's own result, consumes part 3 and uses affinity
     * entry 3.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int evbelix_iter_cnt = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    evbelix_iter_cnt += 4;
                    sync.awaitCheckpoint(evbelix_iter_cnt);
                }
                if (sync.stopping) {
                    // Part 3 ends at totalSize exactly, because totalSize*4/4 is totalSize, so the
                    // last slot is always covered. With 30 slots, this part is [22,30).
                    S1__S1__S1_L2__S2_L2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 3);
                    break;
                } else {
                    S1__S1__S1_L2__S2_L2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, s, totalSize, 3);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Like the actor3 stride, this pairs ss[c] with rs[c] for each index in [from, until).
         */
        private void evbelix_stride_actor4(int from, int until) {
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int c = from; c < until; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1__S1_L2__S2_L2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        /**
         * Drops the arrays and s once the worker has finished and been collected.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
