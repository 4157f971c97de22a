/*
 * Runs a two-actor concurrency test over arrays of S state objects and JJ_Result result objects,
 * and counts how often each result appears. sanityCheck first runs both actors once on a single
 * shared state and then lets the config tune its stride count through TestResourceEstimator, which
 * measures time and allocation. internalRun fills arrays of strideSize * strideCount elements and
 * starts two CounterThreads that apply one actor each to every element, stride by stride, meeting
 * at WorkerSync checkpoints. After each full pass, each worker counts and resets only its own half
 * of the elements, and the pass whose sync carries the stop flag ends both loops. The volatile
 * workerSync field is the one piece of state the workers share besides the arrays, and one of them
 * replaces it between passes.
 */
package org.openjdk.evbelix.tests.atomics.longs;

public final class AtomicLongPairwiseTests_IncAndGet_Set_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JJ_Result> {

    /**
     * Read once at the top of each pass by both workers and replaced by whichever worker wins
     * tryStartUpdate; being volatile, a replacement written by one worker is visible to the other
     * on its next read.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public AtomicLongPairwiseTests_IncAndGet_Set_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) { super(config); }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        // The API check comes first, and any throwable from an actor propagates out of it, so the
        // resource tuning below runs only after one clean concurrent run.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /*****************************************************
     *
     * API sanity checks.
     *
     *****************************************************/

    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Both API threads receive the same s and r, so the two actor calls act on one state
            // and fill one result object.
            t.actor1(s, r);
        }


        @Override
        public void purge() {
            // Called after join so that the thread object no longer holds the test, state and
            // result.
            t = null; s = null; r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;
        org.openjdk.evbelix.infra.results.JJ_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }


        @Override
        public void purge() {
            t = null; s = null; r = null;
        }

    }

    /**
     * Makes one S, one JJ_Result and one test instance, runs actor1 and actor2 on two threads at
     * once, then joins them in order and records the single combined result.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
        org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set();
        org.openjdk.evbelix.infra.runners.VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();

        // The throwable is checked only after join, when the thread has finished; if a0 failed,
        // the method throws before a1 is joined or purged.
        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();

        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();

        // Recorded only after both joins, so r holds what both actors wrote.
        counter.record(r, 1);
    }

    /*****************************************************
     *
     * Resource sanity checks.
     *
     *
     *****************************************************/


    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        /**
         * The arrays are shared with the other resource thread, so index c refers to the same S
         * and JJ_Result in both threads.
         */
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation count is read before and after the loop, and the difference becomes
            // this thread's result, which runWith reads through result().
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            // Each resource thread builds its own test instance, while the S and JJ_Result
            // elements it passes in are shared with the other thread.
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set();
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                t.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        /**
         * Same layout as actor1's fields; only the actor method called in the loop differs.
         */
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Same before-and-after allocation measure as actor1, returned as this thread's
            // result.
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set();
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                t.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }

    }

    /**
     * Given to config.adjustStrideCount, which calls runWith; each call runs one unsynchronized
     * pass over size fresh elements and adds allocated bytes to cnts[0] and elapsed nanoseconds to
     * cnts[1].
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = java.lang.System.nanoTime();
            // The calling thread's reading brackets the array and object creation, the joins and
            // the recording; the actor threads' own differences are added on top.
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[size];
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[size];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set();

            // Every element gets a new S and a new JJ_Result, so a tuning pass never sees state
            // left over from an earlier one.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
                org.openjdk.evbelix.infra.results.JJ_Result r = new org.openjdk.evbelix.infra.results.JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();

            // If a join is interrupted, that thread's allocation count and its purge are skipped,
            // but the results below are still recorded.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // failure, ignore
            }

            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // failure, ignore
            }

            // Every result of the tuning pass is recorded, so the counter also holds outcomes from
            // these runs, not only from internalRun.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = java.lang.System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Worked example: if the caller's difference is 48000 bytes and the two actors
            // reported 0 and 4000, cnts[0] grows by 52000 in total for this call.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        // Whatever the config decides here is read later through config.strideCount when
        // internalRun sizes its arrays.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /*****************************************************
     *
     * Actual test invocation code.
     *
     *
     *****************************************************/

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set();
        // Every worker walks all len elements on each pass; for example strideSize 100 and
        // strideCount 40 give 4000 elements, handled in 40 strides.
        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[len];
        org.openjdk.evbelix.infra.results.JJ_Result[] lr = new org.openjdk.evbelix.infra.results.JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
            lr[c] = new org.openjdk.evbelix.infra.results.JJ_Result();
        }
        // The count of 2 matches the two worker threads; the first argument is the value read back
        // as sync.stopping, which is why the worker loop passes control.stopping there when it
        // builds a replacement.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start, so that a replacement sync built after the first pass
        // does not carry the stop flag too early.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored; when localAffinity is set, each worker still binds
                // itself to its own entry in localAffinityMap.
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Failed to bind around this test run, move along.
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads = new java.util.ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> t : threads) {
            t.start();
        }
        // With time at zero or below there is no sleep; because the first WorkerSync was built
        // with stopping false, each worker still finishes one count-and-reset pass before a later
        // sync can carry the stop flag.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // fallthrough;
            }
        }
        // Workers do not read this flag directly; it reaches them only through the next WorkerSync
        // one of them builds, so the run ends on the pass after that replacement.
        control.stopping = true;
        // The list is returned without joining; each thread ends on its own and yields the counter
        // built by its iteration method.
        return threads;
    }

    /**
     * Worker index a picks its half of the arrays by integer division: with len 4001, a = 0 covers
     * 0 to 1999 and a = 1 covers 2000 to 4000, so an odd element goes to the second half.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set test, int len, int a) {
        int left  = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
            // On the final pass results are only counted, not reset, since no further pass
            // follows.
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same half-split as evbelix_ni_consume_final, so the two workers count and reset
     * disjoint elements and together cover the whole array once.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set test, int len, int a) {
        int left  = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
            // Each element gets a new S, so the next pass starts from a freshly constructed state
            // rather than the one the actors just changed.
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
            // Recorded before r1 and r2 are zeroed, so the counter sees this pass's values and the
            // next pass starts from zero.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    // ------------------------------ Forked runners --------------------------------------

    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set test;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor1() {
            // Must match the len used in internalRun to size the arrays, or the stride loop would
            // go past their end or leave elements untouched.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // actor1 binds to entry 0 of the affinity map and actor2 to entry 1.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The field is copied once per pass so that every checkpoint and the stopping test
                // of this pass use the same instance, even if the other worker installs a new one
                // meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // check grows by 2 per stride, matching the two workers the sync was built
                    // for; with strideCount 3 the awaited values are 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The flag comes from this pass's sync snapshot, not from control.stopping, so
                // both workers see the same value and stop on the same pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    break;
                }
                // Only this worker's half, index 0, is counted and reset here; actor2 handles the
                // other half with index 1.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the worker that wins tryStartUpdate builds the replacement; both then call
                // postUpdate on the old sync before reading the field again.
                if (sync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            // Fields are copied to locals once, before the inner loop over this stride's elements.
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // Each call gets the element at the same index c that the other worker uses, so
                // both actors act on one shared S and fill one JJ_Result per element.
                lt.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            // Clearing the references lets the arrays and the test instance be released once the
            // thread is done.
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Mirror of EvbelixThread_actor1 that calls actor2, binds to affinity entry 1 and consumes the
     * second half of the arrays.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;
        org.openjdk.evbelix.infra.results.JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set test;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
            // Same element count as internalRun and actor1, so both workers walk identical index
            // ranges on each pass.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // As in actor1, one snapshot of workerSync serves the whole pass.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    // The checkpoint values 2, 4, 6 and so on are the same ones actor1 awaits,
                    // which keeps the two workers on the same stride.
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Index 1 selects the upper half, from len / 2 to len, for the final count.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    break;
                }
                // Resets only the upper half, leaving the lower half to actor1.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    // Either worker may build the replacement; tryStartUpdate decides which one
                    // does it on each pass.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_Set lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = ss;
            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // Applies actor2 to the same element actor1 uses at this index.
                lt.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            // Same cleanup as actor1's purge.
            ss = null;
            rs = null;
            test = null;
        }

    }

}
