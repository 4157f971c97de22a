/*
 * Drives CharTest under stress. A sanity phase first runs each actor once on two threads, then
 * times batches and measures their allocation so the config can set the stride count. The main run
 * fills arrays with fresh CharTest states and C_Result objects and starts one thread per actor
 * over the same arrays. Each thread sweeps the arrays stride by stride, waiting at WorkerSync
 * checkpoints. After each full sweep, each thread records and resets its half of the results, and
 * rounds repeat until a stopping flag reaches the threads through a new WorkerSync.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.little.opaque;

import org.openjdk.evbelix.infra.results.C_Result;

public final class CharTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<C_Result> {
    /**
     * Replaced between rounds by whichever thread wins tryStartUpdate. It is volatile so the other
     * thread reads the new instance when its next round starts.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public CharTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<C_Result> counter) throws Throwable {
        // An actor exception from the single-instance run is thrown here before any batch is
        // allocated for the resource estimate.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on instance t; the fields are held only so purge can drop them after the
     * join.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        public EvbelixThread_APICheck_actor1(CharTest s, CharTest t, C_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.s = s;
            this.t = t;
            this.r = r;
        }
        CharTest s;
        CharTest t;
        C_Result r;

        @Override
        public void internalRun() {
            t.actor1();
        }

        @Override
        public void purge() {
            s = null;
            t = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        public EvbelixThread_APICheck_actor2(CharTest s, CharTest t, C_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.s = s;
            this.t = t;
            this.r = r;
        }
        CharTest s;
        CharTest t;
        C_Result r;

        @Override
        public void internalRun() {
            t.actor2(r);
        }

        @Override
        public void purge() {
            s = null;
            t = null;
            r = null;
        }
    }

    /**
     * Runs both actors once against one shared instance and rethrows the first failure in join
     * order. If neither fails, it records the single result with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<C_Result> counter) throws Throwable {
        CharTest s = new CharTest();
        C_Result r = new C_Result();

        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        // Purging nulls the thread's fields, so the finished thread object no longer references
        // the state or result.
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first iters instances and returns the bytes allocated meanwhile, as
     * reported by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        public EvbelixThread_ResourceCheck_actor1(CharTest[] s, C_Result[] r, int iters) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.s = s;
            this.r = r;
            this.iters = iters;
        }

        CharTest[] s;
        C_Result[] r;
        int iters;

        @Override
        public long internalRun() {
            long allocated = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(s, r, iters);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor1(CharTest[] s, C_Result[] r, int iters) {
            for (int i = 0; i < iters; i++) {
                s[i].actor1();
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        public EvbelixThread_ResourceCheck_actor2(CharTest[] s, C_Result[] r, int iters) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.s = s;
            this.r = r;
            this.iters = iters;
        }

        CharTest[] s;
        C_Result[] r;
        int iters;

        @Override
        public long internalRun() {
            long allocated = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(s, r, iters);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor2(CharTest[] s, C_Result[] r, int iters) {
            for (int i = 0; i < iters; i++) {
                s[i].actor2(r[i]);
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
        }
    }

    /**
     * Lets the config try a batch size n: runWith builds n fresh states, runs both actors over
     * them on two threads, adds the cost into ns, and records every result into the sanity
     * counter.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<C_Result> c;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<C_Result> c) {
            this.c = c;
        }

        @Override
        public void runWith(final int n, long[] ns) {
            long t1 = System.nanoTime();
            long a1 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            CharTest[] s = new CharTest[n];
            C_Result[] r = new C_Result[n];
            for (int c = 0; c < n; c++) {
                CharTest state = new CharTest();
                r[c] = new C_Result();
                s[c] = state;
            }

            org.openjdk.evbelix.infra.runners.LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(s, r, n);
            org.openjdk.evbelix.infra.runners.LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(s, r, n);

            thread1.start();
            thread2.start();

            // An interrupted join is ignored: that thread's bytes are then not added and it is not
            // purged, but the method goes on.
            try {
                thread1.join();
                ns[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
            }

            try {
                thread2.join();
                ns[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
            }

            // Results are recorded only after both joins, so each C_Result holds its final value.
            for (int cc = 0; cc < n; cc++) {
                c.record(r[cc], 1L);
            }
            long t2 = System.nanoTime();
            long a2 = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            ns[0] += (a2 - a1);
            ns[1] += (t2 - t1);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<C_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<C_Result>> internalRun() {
        // States per round are strideSize times strideCount. With strideSize 100 and strideCount
        // 10 that is 1000 states, which each thread walks in 10 strides of 100.
        int s = config.strideSize * config.strideCount;
        CharTest[] s1 = new CharTest[s];
        C_Result[] r1 = new C_Result[s];
        for (int c = 0; c < s; c++) {
            CharTest state = new CharTest();
            r1[c] = new C_Result();
            s1[c] = state;
        }
        // Built for two workers; the first argument becomes its stopping flag, false for the first
        // round.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A binding failure is swallowed, so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<C_Result>> ts = new java.util.ArrayList<>(2);
        // Both threads get the same arrays, so index c pairs actor1's write with actor2's read on
        // the same CharTest and C_Result.
        ts.add(new EvbelixThread_actor1(s1, r1, null));
        ts.add(new EvbelixThread_actor2(s1, r1, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread t : ts) {
            t.start();
        }
        // Workers run for config.time milliseconds. A non-positive time skips the wait, and an
        // interrupt ends it early.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
            }
        }

        // Threads never read control.stopping directly. It reaches them only through the next
        // WorkerSync built in their loop, so they finish the round in progress and at least one
        // more full round. The list is returned while they may still be running.
        control.stopping = true;
        return ts;
    }

    /**
     * Records results without reinitialising, for the last round. Thread index t1 picks a half: l
     * = s1*t1/2 and h = s1*(t1+1)/2. With s1 = 7, thread 0 takes indices 0 to 2 and thread 1 takes
     * 3 to 6, so the halves never overlap and together cover every index.
     */
    public static void evbelix_ni_consume_final(final org.openjdk.evbelix.util.Counter<C_Result> counter, CharTest[] s, C_Result[] r, CharTest t, int s1, int t1) {
        int l = (s1 * t1) / 2;
        int h = (s1 * (t1 + 1)) / 2;
        for (int c = l; c < h; c++) {
            C_Result v = r[c];
            CharTest t2 = s[c];
            counter.record(v, 1L);
        }
    }

    /**
     * Uses the same split as above, but each index gets a fresh CharTest, so the next round starts
     * from a zeroed buffer. Its result is reset to char 0 after being recorded; recording must
     * come first or the observed value would be lost.
     */
    public static void evbelix_consume_reinit(final org.openjdk.evbelix.util.Counter<C_Result> counter, CharTest[] s, C_Result[] r, CharTest t, int s1, int t1) {
        int l = (s1 * t1) / 2;
        int h = (s1 * (t1 + 1)) / 2;
        for (int c = l; c < h; c++) {
            C_Result v = r[c];
            CharTest t2 = s[c];
            s[c] = new CharTest();
            counter.record(v, 1L);
            v.r1 = '\0';
        }
    }

    /**
     * An inner, not static, class, so it reads config, control and workerSync of the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<C_Result> {
        public EvbelixThread_actor1(CharTest[] s, C_Result[] r, CharTest t) {
            super("EvbelixThread_actor1");
            this.s = s;
            this.r = r;
            this.t = t;
        }

        CharTest[] s;
        C_Result[] r;
        CharTest t;

        @Override
        public org.openjdk.evbelix.util.Counter<C_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<C_Result> evbelix_iteration_actor1() {
            int localS = config.strideSize * config.strideCount;
            int trail = config.strideSize;
            org.openjdk.evbelix.util.Counter<C_Result> localC = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                // This thread binds to the first entry of the affinity map; actor2's thread binds
                // to the second.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every checkpoint and the stopping test in this round use
                // the same WorkerSync even if the other thread publishes a new one.
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int trailT = 0;
                for (int c = 0; c < localS; c += trail) {
                    evbelix_stride_actor1(c, c + trail);
                    // The checkpoint value rises by 2 after each stride (2, 4, 6, ...), so both
                    // threads pass the same values at the same stride boundaries.
                    trailT += 2;
                    s.awaitCheckpoint(trailT);
                }
                // The stopping flag was fixed when this WorkerSync was built, so both threads read
                // the same value for this round.
                if (s.stopping) {
                    CharTest_evbelix.evbelix_ni_consume_final(localC, this.s, r, null, localS, 0);
                    return localC;
                }
                CharTest_evbelix.evbelix_consume_reinit(localC, this.s, r, null, localS, 0);
                // Only the thread for which tryStartUpdate returns true builds the next
                // WorkerSync, taking the current control.stopping value; postUpdate then runs on
                // both threads.
                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int c, int trail) {
            CharTest[] s_l = s;
            C_Result[] r_l = r;
            for (int c1 = c; c1 < trail; c1++) {
                s_l[c1].actor1();
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
            t = null;
        }
    }

    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<C_Result> {
        public EvbelixThread_actor2(CharTest[] s, C_Result[] r, CharTest t) {
            super("EvbelixThread_actor2");
            this.s = s;
            this.r = r;
            this.t = t;
        }

        CharTest[] s;
        C_Result[] r;
        CharTest t;

        @Override
        public org.openjdk.evbelix.util.Counter<C_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<C_Result> evbelix_iteration_actor2() {
            int localS = config.strideSize * config.strideCount;
            int trail = config.strideSize;
            org.openjdk.evbelix.util.Counter<C_Result> localC = new org.openjdk.evbelix.util.Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;
                int trailT = 0;
                for (int c = 0; c < localS; c += trail) {
                    evbelix_stride_actor2(c, c + trail);
                    trailT += 2;
                    s.awaitCheckpoint(trailT);
                }
                if (s.stopping) {
                    // Index 1 selects the upper half of the arrays for this thread.
                    CharTest_evbelix.evbelix_ni_consume_final(localC, this.s, r, null, localS, 1);
                    return localC;
                }
                CharTest_evbelix.evbelix_consume_reinit(localC, this.s, r, null, localS, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int c, int trail) {
            CharTest[] s_l = s;
            C_Result[] r_l = r;
            for (int c1 = c; c1 < trail; c1++) {
                CharTest sl = s_l[c1];
                C_Result rl = r_l[c1];
                int trap = rl.evbelix_trap;
                sl.actor2(rl);
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
            t = null;
        }
    }
}
