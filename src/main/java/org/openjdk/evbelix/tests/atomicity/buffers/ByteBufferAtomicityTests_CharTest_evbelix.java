/*
 * Runs a two-actor concurrency test in which CharTest.actor1 and CharTest.actor2 both act on the
 * same MyState and J_Result at each array index, and the resulting J_Result values are tallied in
 * Counters. sanityCheck first runs one concurrent pair of calls and rethrows any failure, then
 * hands the config an estimator that times trial runs and measures their allocation. internalRun
 * allocates strideSize * strideCount state/result pairs, starts two CounterThreads over the same
 * arrays, sleeps for config.time and then raises control.stopping. In each round, each thread
 * walks the whole array stride by stride, meeting its partner at checkpoints on a shared
 * WorkerSync, then counts its half of the results. Once per round one thread installs a fresh
 * WorkerSync, and the threads return their counters after a round whose sync carries the stop
 * flag.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

public final class ByteBufferAtomicityTests_CharTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.J_Result> {

    /**
     * Both actor threads read this field at the start of every round, and one of them replaces it.
     * It is volatile so that the new reference written by one thread is seen by the other.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public ByteBufferAtomicityTests_CharTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter) throws java.lang.Throwable {
        // The API check runs before the resource check. An exception thrown by either actor
        // propagates out of sanityCheck before any sizing is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps a single actor1 call for the API check. purge drops the references once the thread has
     * been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest t;
		org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s;
		org.openjdk.evbelix.infra.results.J_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest t, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s, org.openjdk.evbelix.infra.results.J_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;            this.s = s;            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            t = null;            s = null;            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest t;
		org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s;
		org.openjdk.evbelix.infra.results.J_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest t, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s, org.openjdk.evbelix.infra.results.J_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;            this.s = s;            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;            s = null;            r = null;
        }

    }

    /**
     * Both actors run once, concurrently, on one shared state and result. thread1 is joined and
     * its throwable rethrown before thread2 is joined, so a failure in actor1 ends the check
     * without waiting on thread2. A run without failures records the single result with weight 1.
     */
    private void evbelix_sanityCheck_API(final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter) throws java.lang.Throwable {
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState();
        org.openjdk.evbelix.infra.results.J_Result r = new org.openjdk.evbelix.infra.results.J_Result();
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest t = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest();

        org.openjdk.evbelix.infra.runners.VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        thread1.join();
if (thread1.throwable() != null) {
	throw thread1.throwable();
}
thread1.purge();
        thread2.join();
if (thread2.throwable() != null) {
	throw thread2.throwable();
}
thread2.purge();

        // This is reached only when neither thread reported a throwable.
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size state/result pairs and returns the bytes this thread
     * allocated while doing so. The CharTest instance is created inside the measured window, so
     * its allocation is included.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss;
		org.openjdk.evbelix.infra.results.J_Result[] rs;
		int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls, org.openjdk.evbelix.infra.results.J_Result[] lr, int size) {
org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest t = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest();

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

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss;
		org.openjdk.evbelix.infra.results.J_Result[] rs;
		int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls, org.openjdk.evbelix.infra.results.J_Result[] lr, int size) {
org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest t = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest();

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
     * For a trial size, runWith adds allocated bytes to cnts[0] and elapsed nanoseconds to
     * cnts[1], accumulating across calls rather than overwriting.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // The arrays, states and results are built on the calling thread between alloc1 and
            // alloc2, so their allocation is counted by the final alloc2 - alloc1 term. The actor
            // threads' own allocation is counted separately through their results.
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[size];
            org.openjdk.evbelix.infra.results.J_Result[] lr = new org.openjdk.evbelix.infra.results.J_Result[size];

            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest test = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest();

            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState();
                org.openjdk.evbelix.infra.results.J_Result r = new org.openjdk.evbelix.infra.results.J_Result();

                lr[c] = r;
                ls[c] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            org.openjdk.evbelix.infra.runners.LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();
            // If a join is interrupted, that thread's byte count is not added and the thread is
            // not purged, but the run still goes on to record results.
            try {
                 thread1.join();
                 cnts[0] += thread1.result();
                 thread1.purge();
            } catch (InterruptedException e) {}
            try {
                 thread2.join();
                 cnts[0] += thread2.result();
                 thread2.purge();
            } catch (InterruptedException e) {}

            // Results are recorded only after both threads have been joined, so each counted
            // J_Result reflects both actors' calls, unless a join was interrupted.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }

            long time2 = System.nanoTime();
            long alloc2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Calling-thread allocation is added to the per-thread figures already summed. For
            // example, if the actor threads report 1,000 and 1,200 bytes and alloc2 - alloc1 is
            // 5,000, cnts[0] grows by 7,200 in this call.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter) throws java.lang.Throwable {
        // Gives the config an estimator whose runWith reports cost for a trial size, and records
        // trial outcomes into the same counter used by the API check.
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result>> internalRun() {
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest test = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest();
        // The total number of pairs. For example, strideSize 100 and strideCount 40 give 4,000
        // pairs, and each actor thread visits all of them in 40 strides per round.
        int len = this.config.strideSize * this.config.strideCount;

        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[len];
        org.openjdk.evbelix.infra.results.J_Result[] lr = new org.openjdk.evbelix.infra.results.J_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState();
lr[c] = new org.openjdk.evbelix.infra.results.J_Result();
        }

        // The first sync is created before any thread starts, because each thread reads workerSync
        // as soon as its loop begins. It is built with stopping false and 2 parties, matching the
        // two actor threads.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // A failed bind attempt is ignored, and the test runs without the initial binding.
        if (this.config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (java.lang.Exception e) {
            }
        }

        // Both threads share ls, lr and test. The list is returned so that the caller can collect
        // each thread's Counter.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result>> threads = new java.util.ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result> t : threads) {
            t.start();
        }

        // A time of zero or less skips the sleep. Because the first sync was built with stopping
        // false, the threads still finish at least one round and a reinit before any round can end
        // the loop.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {}
        }
        // Threads do not read this flag directly. It reaches them only when a later WorkerSync is
        // built from control.stopping.
        control.stopping = true;

        return threads;
    }

    /*
       Records this actor's share of the results after the last iteration.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls, org.openjdk.evbelix.infra.results.J_Result[] lr, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest test, int len, int actorIndex) {
        // The two actors split the array at len / 2. For example, with len 5, actor 0 covers [0,
        // 2) and actor 1 covers [2, 5). Actor 0's right bound equals actor 1's left bound, so
        // every index is covered exactly once.
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            
            org.openjdk.evbelix.infra.results.J_Result r = lr[c];
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = ls[c];

            // Each pair contributes weight 1 to this actor's own counter, which the thread later
            // returns.
            cnt.record(r, 1L);

        }
    }

    /*
       Records this actor's share of the results and resets state and results for the next iteration.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> cnt, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls, org.openjdk.evbelix.infra.results.J_Result[] lr, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest test, int len, int actorIndex) {
        int left = actorIndex * len / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            
            org.openjdk.evbelix.infra.results.J_Result r = lr[c];
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = ls[c];

            // The next round starts from a new MyState. The J_Result object is reused instead of
            // replaced.
            ls[c] = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState();
            // The result is recorded before r1 is cleared, so the counted outcome is the one the
            // actors produced in this round.
            cnt.record(r, 1L);
            r.r1 = 0;
            
        }
    }

    /**
     * This is an inner class rather than a static one, because its loop reads config, control and
     * workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result> {

        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss;
        org.openjdk.evbelix.infra.results.J_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> evbelix_iteration_actor1() {
            // len and stride are recomputed exactly as in internalRun. Since len is a multiple of
            // stride, the last stride ends at len.
            final int len = ByteBufferAtomicityTests_CharTest_evbelix.this.config.strideSize * ByteBufferAtomicityTests_CharTest_evbelix.this.config.strideCount;
            final int stride = ByteBufferAtomicityTests_CharTest_evbelix.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result>();
            if (ByteBufferAtomicityTests_CharTest_evbelix.this.config.localAffinity) {
                // Pins this thread to entry 0 of localAffinityMap, while actor2 uses entry 1.
                org.openjdk.evbelix.os.AffinitySupport.bind(ByteBufferAtomicityTests_CharTest_evbelix.this.config.localAffinityMap[0]);
            }

            while (true) {
                // The field is read once per round into a local, so the whole round, including its
                // checkpoints and update, uses one sync object even after the field is replaced.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = ByteBufferAtomicityTests_CharTest_evbelix.this.workerSync;
                int check = 0;

                // After each stride, the value passed to awaitCheckpoint rises by 2, the party
                // count given to WorkerSync. With len 4,000 and stride 100, the values passed are
                // 2, 4, and so on up to 80.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Both threads hold the same sync here, so the decision rests on that sync's
                // stopping flag.
                if (sync.stopping) {
                    // On the last round, the results are counted but not reset, and the
                    // accumulated counter is handed back as this thread's output.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only a thread for which tryStartUpdate returns true builds the next sync. It
                // copies control.stopping as it is at that moment, so a stop raised during this
                // round ends the following round.
                if (sync.tryStartUpdate()) {
                    ByteBufferAtomicityTests_CharTest_evbelix.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(ByteBufferAtomicityTests_CharTest_evbelix.this.control.stopping, 2, ByteBufferAtomicityTests_CharTest_evbelix.this.config.spinLoopStyle);
                }
                // Both threads call postUpdate on the old sync, whether or not they installed the
                // new one.
                sync.postUpdate();
            }
        }
        /**
         * Runs actor1 on each index in [start, end). The fields are copied into locals first, and
         * the loop works on those locals.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest lt = test;
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls = ss;
            org.openjdk.evbelix.infra.results.J_Result[] lr = rs;

            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = ls[c];
                org.openjdk.evbelix.infra.results.J_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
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
     * Mirrors EvbelixThread_actor1 but calls actor2, binds to localAffinityMap entry 1, and counts
     * and reinitializes the upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.J_Result> {

        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss;
        org.openjdk.evbelix.infra.results.J_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss, org.openjdk.evbelix.infra.results.J_Result[] rs, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> evbelix_iteration_actor2() {
            final int len = ByteBufferAtomicityTests_CharTest_evbelix.this.config.strideSize * ByteBufferAtomicityTests_CharTest_evbelix.this.config.strideCount;
            final int stride = ByteBufferAtomicityTests_CharTest_evbelix.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.J_Result>();
            if (ByteBufferAtomicityTests_CharTest_evbelix.this.config.localAffinity) {
                // Uses a different affinity entry from actor1's thread, so that when localAffinity
                // is on, the two actors are bound according to separate map entries.
                org.openjdk.evbelix.os.AffinitySupport.bind(ByteBufferAtomicityTests_CharTest_evbelix.this.config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = ByteBufferAtomicityTests_CharTest_evbelix.this.workerSync;
                int check = 0;

                // Uses the same stride walk and checkpoint sequence as actor1. Both threads pass
                // the same values to the same sync in the same order.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Actor index 1 selects the range [len / 2, len) in the final consume.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                // Counts the upper half and resets it, so together with actor1's call on the lower
                // half, every pair is counted once per round.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                // Either thread may win this update. Whichever one does, it builds the same kind
                // of sync from the current control.stopping.
                if (sync.tryStartUpdate()) {
                    ByteBufferAtomicityTests_CharTest_evbelix.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(ByteBufferAtomicityTests_CharTest_evbelix.this.control.stopping, 2, ByteBufferAtomicityTests_CharTest_evbelix.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.CharTest lt = test;
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls = ss;
            org.openjdk.evbelix.infra.results.J_Result[] lr = rs;

            // Each index is read from the same shared arrays that actor1's thread uses, so both
            // actors act on the same state and result at each index.
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = ls[c];
                org.openjdk.evbelix.infra.results.J_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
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
