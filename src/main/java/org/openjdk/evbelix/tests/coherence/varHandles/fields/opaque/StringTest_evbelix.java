/*
 * Runs the two actors of StringTest concurrently over many fresh instances and counts the
 * LL_Result that each pair of calls produces. sanityCheck first runs one instance on two plain
 * threads so that any exception surfaces, then gives a ResourceEstimator to the config so it can
 * size the stride count from measured allocation and time. internalRun allocates strideSize times
 * strideCount test and result objects, starts one CounterThread per actor, sleeps for the
 * configured time and then raises control.stopping. The actor threads walk the arrays stride by
 * stride and meet at WorkerSync checkpoints. The shared sync field is replaced each round, so the
 * stop flag reaches both threads at the same round boundary.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.fields.opaque;

/**
 * EvbeLix runner for {@link StringTest}.
 */
public final class StringTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.LL_Result> {

    /**
     * Barrier for the current round, shared by both actor threads. Each thread reads it at the
     * start of every round, and the thread that wins tryStartUpdate replaces it; volatile lets the
     * other thread see the replacement.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync sync;

    public StringTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception thrown by either actor leaves sanityCheck before
     * any stride sizing is attempted.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Plain thread for the API check that calls actor1 once on the shared instance; the t and r it
     * holds are released by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        StringTest t;
        StringTest s;
        org.openjdk.evbelix.infra.results.LL_Result r;

        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, org.openjdk.evbelix.infra.results.LL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.s = s;
            this.t = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            s = null;
            t = null;
            r = null;
        }
    }

    /**
     * Counterpart of the actor1 check thread that passes the shared result holder to actor2, which
     * is where the outcome gets written.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        StringTest t;
        StringTest s;
        org.openjdk.evbelix.infra.results.LL_Result r;

        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, org.openjdk.evbelix.infra.results.LL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.s = s;
            this.t = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            s = null;
            t = null;
            r = null;
        }
    }

    /**
     * Both threads share one StringTest and one LL_Result, so actor1 and actor2 act on the same
     * object as they do in the timed run. Each thread is joined and its throwable rethrown before
     * the next one is handled, and the single outcome is recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> result) throws Throwable {
        StringTest t = null;
        StringTest s = new StringTest();
        org.openjdk.evbelix.infra.results.LL_Result r = new org.openjdk.evbelix.infra.results.LL_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(t, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(t, s, r);
        t1.start();
        t2.start();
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
        result.record(r, 1);
    }

    /**
     * Runs actor1 over every instance in ss and returns the bytes this thread allocated in the
     * meantime, taken as the difference between two readings around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        StringTest[] ss;
        org.openjdk.evbelix.infra.results.LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor1(StringTest[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                StringTest s = ss[c];
                org.openjdk.evbelix.infra.results.LL_Result r = rs[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but each instance's matching rs entry is passed to
     * actor2, which fills that result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        StringTest[] ss;
        org.openjdk.evbelix.infra.results.LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor2(StringTest[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                StringTest s = ss[c];
                org.openjdk.evbelix.infra.results.LL_Result r = rs[c];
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
     * Lets the config try a candidate size. runWith builds size instance and result pairs, runs
     * both actors over all of them once, records every result into the shared counter, adds
     * allocated bytes to results[0] and adds elapsed nanoseconds to results[1].
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> result;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int size, long[] results) {
            long t1 = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            StringTest[] ss = new StringTest[size];
            org.openjdk.evbelix.infra.results.LL_Result[] rs = new org.openjdk.evbelix.infra.results.LL_Result[size];
            for (int i = 0; i < size; i++) {
                StringTest s = new StringTest();
                org.openjdk.evbelix.infra.results.LL_Result r = new org.openjdk.evbelix.infra.results.LL_Result();
                rs[i] = r;
                ss[i] = s;
            }
            
            org.openjdk.evbelix.infra.runners.LongThread t1_1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t1_2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            
            t1_1.start();
            t1_2.start();
            
            try {
                t1_1.join();
                // results[0] collects bytes from two sources: each worker thread's own allocation
                // is added here, and the allocation measured on the calling thread across the
                // whole method is added at the end. If a join is interrupted, that thread's figure
                // is not added and the thread is not purged.
                results[0] += t1_1.result();
                t1_1.purge();
            } catch (InterruptedException e) {
                // ignored
            }
            
            try {
                t1_2.join();
                results[0] += t1_2.result();
                t1_2.purge();
            } catch (InterruptedException e) {
                // ignored
            }
            
            // This runs after both joins, so every actor2 write is finished before its result is
            // counted.
            for (org.openjdk.evbelix.infra.results.LL_Result r : rs) {
                result.record(r, 1);
            }
            long t2 = System.nanoTime();
            long endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            results[0] += (endAlloc - startAlloc);
            results[1] += (t2 - t1);
        }
    }

    /**
     * The estimator records its outcomes into the same counter that the API check used.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LL_Result>> internalRun() {
        StringTest t = null;
        // Example: a strideSize of 100 and a strideCount of 50 give 5000 instance and result
        // pairs, which each round walks as 50 strides of 100.
        int totalIterations = config.strideSize * config.strideCount;
        StringTest[] ss = new StringTest[totalIterations];
        org.openjdk.evbelix.infra.results.LL_Result[] rs = new org.openjdk.evbelix.infra.results.LL_Result[totalIterations];
        for (int c = 0; c < totalIterations; c++) {
            ss[c] = new StringTest();
            rs[c] = new org.openjdk.evbelix.infra.results.LL_Result();
        }
        
        // Two parties, one per actor. The initial stop flag is false, so the threads never exit
        // after the first round and every thread makes at least two full passes over the arrays.
        sync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        // The flag is cleared before the threads start, so the next sync built from it does not
        // end the run early.
        control.stopping = false;
        
        // A failure to bind is swallowed, so the test still runs unbound.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignored
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LL_Result>> result = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LL_Result>>(2);
        result.add(new EvbelixThread_actor1(ss, rs, t));
        result.add(new EvbelixThread_actor2(ss, rs, t));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LL_Result> t1 : result) {
            t1.start();
        }
        // If config.time is zero or less, stopping is raised right after the threads start; the
        // threads still finish their current round and the one after it.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignored
            }
        }
        // The threads read this flag only when they build the next WorkerSync, so they stop at a
        // round boundary rather than in the middle of a stride. The returned threads may still be
        // running at this point.
        control.stopping = true;
        return result;
    }

    /**
     * Counts the outcomes in this actor's half without resetting them, for the final round. me 0
     * takes [0, total/2) and me 1 takes [total/2, total); with a total of 7 that is indices 0 to 2
     * and 3 to 6, so the halves meet with no gap or overlap.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> result,
                             StringTest[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, StringTest t,
                             int totalIterations, int me) {
        for (int c = me * totalIterations / 2; c < (me + 1) * totalIterations / 2; c++) {
            org.openjdk.evbelix.infra.results.LL_Result r = rs[c];
            StringTest s = ss[c];
            result.record(r, 1);
        }
    }

    /**
     * Uses the same halving as the final consume, but after recording each result it resets the
     * instance field x and both result slots to null, so the next round starts from fresh state.
     * Each thread touches only its own half, which lets both threads run this at the same time.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> result,
                             StringTest[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, StringTest t,
                             int totalIterations, int me) {
        for (int c = me * totalIterations / 2; c < (me + 1) * totalIterations / 2; c++) {
            org.openjdk.evbelix.infra.results.LL_Result r = rs[c];
            StringTest s = ss[c];
            s.x = null; // Reset to null
            result.record(r, 1);
            r.r1 = null;
            r.r2 = null;
        }
    }
    /**
     * Inner class that reads config, control and sync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LL_Result> {

        StringTest[] ss;
        org.openjdk.evbelix.infra.results.LL_Result[] rs;
        StringTest t;

        public EvbelixThread_actor1(StringTest[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, StringTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks every stride. After each stride the checkpoint grows by 2, matching the
         * two parties given to WorkerSync, so with a strideCount of 3 the checkpoints awaited are
         * 2, 4 and 6.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> evbelix_iteration_actor1() {
            int totalIterations = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> counter =
                new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]); // actor[0]
            }
            while (true) {
                // The field is read once per round, so the replacement made further down does not
                // change the barrier of the round in progress.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = StringTest_evbelix.this.sync;
                int checkpoint = 0;
                for (int c = 0; c < totalIterations; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Both threads read the stopping flag of the same sync object, so they take the
                // same branch and leave in the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalIterations, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, t, totalIterations, 0);
                // Only the thread that wins tryStartUpdate builds the next sync, copying the
                // current control.stopping into it. Both threads then call postUpdate on the old
                // sync before they loop and read the field again.
                if (sync.tryStartUpdate()) {
                    StringTest_evbelix.this.sync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on each instance in [start, end). end never passes totalIterations, because
         * totalIterations is a multiple of strideSize.
         */
        private void evbelix_stride_actor1(int start, int end) {
            StringTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                StringTest s = ss[c];
                org.openjdk.evbelix.infra.results.LL_Result r = rs[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LL_Result> {

        StringTest[] ss;
        org.openjdk.evbelix.infra.results.LL_Result[] rs;
        StringTest t;

        public EvbelixThread_actor2(StringTest[] ss, org.openjdk.evbelix.infra.results.LL_Result[] rs, StringTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors the actor1 loop, but binds to affinity slot 1 and consumes the second half of
         * the arrays.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> evbelix_iteration_actor2() {
            int totalIterations = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result> counter =
                new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LL_Result>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]); // actor[1]
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = StringTest_evbelix.this.sync;
                int checkpoint = 0;
                for (int c = 0; c < totalIterations; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalIterations, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, t, totalIterations, 1);
                if (sync.tryStartUpdate()) {
                    StringTest_evbelix.this.sync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 with the matching result holder for each index in [start, end).
         */
        private void evbelix_stride_actor2(int start, int end) {
            StringTest[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                StringTest s = ss[c];
                org.openjdk.evbelix.infra.results.LL_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
