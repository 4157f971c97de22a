/*
 * Runs the two actor methods of IncAndGet_IncAndGet at the same time over shared S objects and
 * tallies the JJ_Result outcomes in counters. sanityCheck first runs one actor pair once on fresh
 * objects, rethrowing any failure. It then hands a TestResourceEstimator to
 * config.adjustStrideCount. internalRun allocates strideSize * strideCount slot pairs, starts
 * EvbelixThread_actor1 and EvbelixThread_actor2 over the same arrays, sleeps for config.time
 * milliseconds and then sets control.stopping. Each worker walks every slot stride by stride,
 * meeting the other at WorkerSync checkpoints, then records and resets its own half of the slots
 * before a new WorkerSync is published for the next pass.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import org.openjdk.evbelix.infra.runners.ResourceEstimator;

public final class AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix  extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.JJ_Result> {

    /**
     * Barrier for the current pass, shared by both workers and replaced between passes by
     * whichever worker gets true from tryStartUpdate; volatile so the replacement is seen by the
     * other worker when it reads the field at its next pass.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        // The API run goes first, so an exception thrown by an actor surfaces before any stride
        // sizing or timing work starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    
    /**
     * Runs actor1 exactly once for the API check and keeps its three references only until purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;

        org.openjdk.evbelix.infra.results.JJ_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet t,
                                              org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;

            this.r = r;
        }

        @Override
        public void internalRun() {
    
    t.actor1(s, r);
    
        }

        @Override
        public void purge() {
            // Dropping the references lets the test objects be collected once the thread has been
            // joined.
            t = null;
            s = null;
    
            r = null;
        }
    }
    /**
     * Counterpart of the actor1 API-check thread that runs actor2 once on the same objects.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;

        org.openjdk.evbelix.infra.results.JJ_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet t,
                                              org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s, org.openjdk.evbelix.infra.results.JJ_Result r) {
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
            t = null;
            s = null;
    
            r = null;
        }
    }

    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;

        // Fresh S, JJ_Result and test instance, so this single run starts from default state.
        s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
        org.openjdk.evbelix.infra.results.JJ_Result r;

        r = new org.openjdk.evbelix.infra.results.JJ_Result();
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet t;

        t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet();

        org.openjdk.evbelix.infra.runners.VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        // Both actors act on the same S and write into the same JJ_Result, so the one recorded
        // outcome comes from their interleaving in this single run.
        a0.start();
        a1.start();

        // Joins in order; a throwable captured by a0 is rethrown before a1 is joined, so a failure
        // in actor1 skips the actor2 check and the recording.
        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        // Exactly one outcome is recorded, with count 1.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every slot on its own thread and returns, as its long result, the bytes
     * allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S ss[];

        org.openjdk.evbelix.infra.results.JJ_Result rs[];

        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;

            this.rs = rs;

            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1, a2;
            a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The result is a plain difference; for example readings of 4096 before and 6144 after
            // yield 2048.
            return a2 - a1;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            // One test instance serves every slot, as in internalRun where both workers share a
            // single instance.
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Counterpart of the actor1 resource thread, running actor2 over the same slots and reporting
     * its own allocation.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S ss[];

        org.openjdk.evbelix.infra.results.JJ_Result rs[];

        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;

            this.rs = rs;

            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1, a2;
            a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls, org.openjdk.evbelix.infra.results.JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures a run of a given size for stride sizing, adding bytes allocated into cnts[0] and
     * elapsed nanoseconds into cnts[1]; both slots are added to, never reset here.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        /**
         * Outcomes from estimation runs are recorded here just like the outcomes of the API check.
         */
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            // Time and allocation are sampled before the arrays are built, so setup cost counts
            // toward the measurement.
            long time1, time2, alloc1, alloc2;
            time1 = System.nanoTime();
            alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S ls[];

            ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[size];
            org.openjdk.evbelix.infra.results.JJ_Result[] lr;

            lr = new org.openjdk.evbelix.infra.results.JJ_Result[size];

            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet t  = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet();
            // Each slot gets its own S and JJ_Result; both threads index them with the same c, so
            // slot c pairs actor1 and actor2 on the same state.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s;

                s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
                org.openjdk.evbelix.infra.results.JJ_Result r;

                r = new org.openjdk.evbelix.infra.results.JJ_Result();

                lr[c] = r;
                ls[c] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            // No checkpoints are used here, so the two loops may overlap partly or not at all.
            a0.start();
    a1.start();
            // If a join is interrupted, that thread's allocation total is not added and it is not
            // purged; the method still goes on to record results.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
            }

            // Results are recorded once per slot, after the joins.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            time2 = System.nanoTime();
            alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // cnts[0] thus receives both worker totals plus the allocation seen across this whole
            // method; cnts[1] receives wall time, e.g. readings of 1,000,000 and 1,250,000 ns add
            // 250,000.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter) throws Throwable {
        ResourceEstimator e = (ResourceEstimator) new TestResourceEstimator(counter);
        // The stride count is adjusted by config using this estimator; only the estimator is
        // supplied from here.
        config.adjustStrideCount(e);
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> internalRun() {

        // One test instance is shared by both workers; per-slot state lives in ls and lr.
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet();

        // Each worker walks all len slots per pass in strides; for example strideSize 100 and
        // strideCount 10 give 1000 slots and 10 checkpoints per pass.
        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S ls[] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[len];

        org.openjdk.evbelix.infra.results.JJ_Result lr[] = new org.openjdk.evbelix.infra.results.JJ_Result[len];
        
        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
            
            lr[c] = new org.openjdk.evbelix.infra.results.JJ_Result();
        }

        // Built with stopping false; the flag each worker tests after a pass comes from the
        // barrier that pass began with, and later barriers copy control.stopping.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2 /* threads */, config.spinLoopStyle);
        control.stopping = false;

        // Binding the launching thread is best effort; any exception is swallowed and the run
        // continues unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // <- just means we should not bind this thread
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result>> threads = new java.util.ArrayList<>(2);

        threads.add(new EvbelixThread_actor1(ls, lr, test));
        
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> t : threads) {
            t.start();
        }

        // A time of zero or below skips the wait and raises the stop flag at once.
        if (config.time > 0) {
            try {
                // wait for the termination
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // can be woken up by signal
            }
        }

        // Workers do not read control.stopping directly; the stop reaches them only through the
        // next WorkerSync a worker publishes.
        control.stopping = true;

        // The threads are returned still running; each one produces its own Counter as the result
        // of its internalRun.
        return threads;
    }

    /**
     * Records the outcomes in worker a's half of the slots without resetting anything; used on the
     * last pass only.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S ls[], org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet test, int len, int a) {
        // Halves split len by integer division; for len 7, worker 0 gets 0 to 2 and worker 1 gets
        // 3 to 6, so every slot is covered exactly once.
        int left  = (len * a) / 2;
        int right = (len * (a + 1)) / 2;
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];

            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
            
            cnt.record(r, (long) 1);
        }
    }

    /**
     * Records worker a's half like the final consume, then prepares each slot in that half for
     * another pass.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S ls[], org.openjdk.evbelix.infra.results.JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet test, int len, int a) {
        int left  = (len * a) / 2;
        int right = (len * (a + 1)) / 2;
        for (int c = left; c < right; c++) {
            org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];

            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];
            // The old S is replaced with a new one rather than reset; the halves are disjoint, so
            // the two workers never write the same slot here.
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S();
            
            cnt.record(r, (long) 1);
            
            // The result fields are cleared so the next pass writes into zeroed fields.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    
    /**
     * Main worker for actor1: repeats passes over all slots and returns the Counter of outcomes
     * from its half, index 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;

        org.openjdk.evbelix.infra.results.JJ_Result[] rs;

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet test) {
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
            // Recomputed from config exactly as internalRun does, so the bounds match the arrays
            // it allocated.
            int len = AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.config.strideSize * AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.config.strideCount;
            int stride = AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Pins this worker to the first entry of the affinity map when local affinity is on.
            if (AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so this pass keeps using the barrier it began with even if
                // the other worker publishes a new one meanwhile.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.workerSync;
                int check = 0;

                // Each stride runs the actor on [start, start + stride) and then waits; check
                // grows by 2, the thread count, per stride, e.g. 2, 4, 6 for three strides, and
                // both workers compute the same sequence.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;

                    sync.awaitCheckpoint(check);
                }

                // When the barrier of this pass is marked stopping, the half is recorded without
                // reinit and returning the counter ends the thread.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                // Otherwise the half is recorded and refreshed, and the loop starts another pass.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // When tryStartUpdate returns true this worker publishes the next barrier, copying
                // control.stopping so a stop set by internalRun shows on the next pass.
                if (sync.tryStartUpdate()) {
                    AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(
                            AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.control.stopping,
                            2 /* threads */,
                            AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.config.spinLoopStyle
                    );
                }
                // postUpdate is called whether or not this worker published the new barrier.
                sync.postUpdate();
            }
        }

        /**
         * Copies the fields into locals, then runs actor1 on each slot in [start, end) with the
         * shared test instance.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet lt = test;

            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = ss;

            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];

                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;

                lt.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            // Releases the arrays and the test instance once the thread is done with them.
            ss = null;
            rs = null;
            test = null;
        }
    }
    
    /**
     * Mirror of EvbelixThread_actor1 for actor2. It uses index 1 for its half of the slots and
     * for its affinity entry.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.JJ_Result> {

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss;

        org.openjdk.evbelix.infra.results.JJ_Result[] rs;

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ss, org.openjdk.evbelix.infra.results.JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet test) {
            super("EvbelixThread_actor2");
            this.ss = ss;

            this.rs = rs;

            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> internalRun() {
            // Same pass loop as actor1, with half index 1.
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> evbelix_iteration_actor2() {
            int len = AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.config.strideSize * AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.config.strideCount;
            int stride = AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.config.strideSize;

            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.JJ_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.config.localAffinity) {
                // Pins this worker to the second entry of the affinity map.
                org.openjdk.evbelix.os.AffinitySupport.bind(AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;

                    // Passes the same checkpoint values as actor1, so the two workers wait at
                    // matching points of each pass.
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Index 1 selects the upper half of the slots, from len / 2 to len.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                // Refreshes only the upper half, leaving actor1's half to actor1.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    // Same publication step as actor1; whichever worker gets true from
                    // tryStartUpdate builds the next barrier.
                    AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(
                            AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.control.stopping,
                            2 /* threads */,
                            AtomicLongPairwiseTests_IncAndGet_IncAndGet_evbelix.this.config.spinLoopStyle
                    );
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.IncAndGet_IncAndGet lt = test;

            org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S[] ls = ss;

            org.openjdk.evbelix.infra.results.JJ_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S s = ls[c];

                org.openjdk.evbelix.infra.results.JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;

                // actor2 runs on the same S and JJ_Result that actor1 uses for this slot index.
                lt.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            // Releases the arrays and the test instance once the thread is done with them.
            ss = null;
            rs = null;
            test = null;
        }
    }
    
}
