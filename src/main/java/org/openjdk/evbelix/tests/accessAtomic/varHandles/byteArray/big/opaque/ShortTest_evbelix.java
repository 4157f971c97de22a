/*
 * Runs a two-actor concurrency test over arrays of ShortTest states, with actor1 calling actor1()
 * and actor2 calling actor2(result) on every state. The sanity check first runs one pair of actors
 * on a single state and then sizes the workload through a resource estimator. The main run
 * allocates strideSize * strideCount states and results, then starts two CounterThreads that sweep
 * the same arrays stride by stride, passing checkpoints on a shared WorkerSync between strides.
 * After each full sweep, each thread records and resets its own half of the results. Whichever
 * thread wins tryStartUpdate installs a fresh WorkerSync for the next round. The stop request set
 * after config.time milliseconds only reaches the workers through the stopping flag of the next
 * WorkerSync they pick up.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.big.opaque;

import org.openjdk.evbelix.infra.results.S_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * The result type of each run is S_Result, and every state index c pairs ss[c] with rs[c]
 * throughout.
 */
public final class ShortTest_evbelix extends Runner<S_Result> {
    /**
     * Replaced between sweeps by whichever worker wins tryStartUpdate; it is volatile so both
     * workers read the newest instance at the top of each sweep.
     */
    volatile WorkerSync workerSync;
    public ShortTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }
    /**
     * The API check runs before the resource check, so a failing actor surfaces on a single state
     * before any sizing run starts.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<S_Result> cnt) throws java.lang.Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }
    /**
     * Runs actor1 on the shared state; unlike actor2, it takes no result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ShortTest t;
        ShortTest s;
        S_Result r;
        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, S_Result r) {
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
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ShortTest t;
        ShortTest s;
        S_Result r;
        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, S_Result r) {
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
     * Both actors run once on one fresh state; any throwable from either thread is rethrown after
     * its join, checking c1 before c2.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<S_Result> cnt) throws java.lang.Throwable {
        ShortTest t = new ShortTest();
        S_Result r = new S_Result();
        VoidThread c1, c2;
        c1 = new EvbelixThread_APICheck_actor1(null, t, r);
        c2 = new EvbelixThread_APICheck_actor2(null, t, r);
        c1.start();
        c2.start();
        c1.join();
        if (c1.throwable() != null) throw c1.throwable();
        c1.purge();
        c2.join();
        if (c2.throwable() != null) throw c2.throwable();
        c2.purge();
        // The single outcome is counted once, so the counter receives exactly one sample from this
        // check.
        cnt.record(r, 1L);
    }
    /**
     * Measures the bytes allocated while actor1 sweeps all size states, as the difference of two
     * getAllocatedBytes readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ShortTest[] ss;
        S_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2 - t1;
        }
        private void evbelix_check_actor1(ShortTest[] ss, S_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }
        /**
         * Drops the array references once the result has been read, so the arrays can be
         * collected; size is a primitive and is left as is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ShortTest[] ss;
        S_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long t1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long t2 = AllocProfileSupport.getAllocatedBytes();
            return t2 - t1;
        }
        private void evbelix_check_actor2(ShortTest[] ss, S_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Lets adjustStrideCount try a given stride size; ticks[0] accumulates allocated bytes and
     * ticks[1] accumulates elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<S_Result> cnt;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<S_Result> cnt) { this.cnt = cnt; }
        @Override
        public void runWith(int stride, long[] ticks) {
            long et1 = System.nanoTime();
            long at1 = AllocProfileSupport.getAllocatedBytes();
            // One state per stride entry; a stride of 100 builds 100 ShortTest and 100 S_Result
            // objects before either thread starts.
            int size = stride;
            ShortTest[] ss = new ShortTest[size];
            S_Result[] rs = new S_Result[size];
            for (int c = 0; c < size; c++) {
                ShortTest s = new ShortTest();
                S_Result r = new S_Result();
                rs[c] = r;
                ss[c] = s;
            }
            LongThread t1, t2;
            t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            try {
                t1.join();
                // ticks[0] receives each thread's own allocation delta here, and later the
                // whole-run allocation delta is added on top.
                ticks[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                ticks[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            // Every outcome of the trial is also recorded into the sanity-check counter, one
            // sample per state.
            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1L);
            }
            long et2 = System.nanoTime();
            long at2 = AllocProfileSupport.getAllocatedBytes();
            ticks[0] += at2 - at1;
            ticks[1] += et2 - et1;
        }
    }
    /**
     * The estimator's counter is the same one passed to sanityCheck, so sizing runs contribute
     * samples too.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<S_Result> cnt) throws java.lang.Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }
    @Override
    public java.util.ArrayList<CounterThread<S_Result>> internalRun() {
        // For example, strideSize 4 and strideCount 3 give 12 states, swept in 3 strides of 4.
        int stateCount = config.strideSize * config.strideCount;
        ShortTest[] ss = new ShortTest[stateCount];
        S_Result[] rs = new S_Result[stateCount];
        for (int c = 0; c < stateCount; c++) {
            ss[c] = new ShortTest();
            rs[c] = new S_Result();
        }
        // The first WorkerSync is created with stopping false, so at least one full sweep happens
        // before any stop can be seen.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // This binds the launching thread; if binding throws, the exception is ignored and the run
        // continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        java.util.ArrayList<CounterThread<S_Result>> threads = new java.util.ArrayList(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<S_Result> thread : threads) {
            thread.start();
        }
        // With time 0 or less there is no sleep, so stopping is set right away and the first
        // WorkerSync created after a sweep carries it.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        control.stopping = true;
        return threads;
    }
    // Each actor consumes its own half of the states, selected by role.
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<S_Result> cnt, ShortTest[] ss, S_Result[] rs, ShortTest plug, int size, int role) {
        // Integer division splits the range without gaps or overlap: with size 12, role 0 covers 0
        // to 5 and role 1 covers 6 to 11; with size 5, role 0 covers 0 to 1 and role 1 covers 2 to
        // 4.
        int is = role * size / 2;
        int ie = (role+1) * size / 2;
        for (int c = is; c < ie; c++) {
            S_Result r = rs[c];
            ShortTest s = ss[c];
            cnt.record(r, 1L);
        }
    }
    /**
     * Same split as the final consume, but each state in the half is replaced by a new ShortTest
     * and the result's r1 is cleared, so the next sweep starts from fresh objects.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<S_Result> cnt, ShortTest[] ss, S_Result[] rs, ShortTest plug, int size, int role) {
        int is = role * size / 2;
        int ie = (role+1) * size / 2;
        for (int c = is; c < ie; c++) {
            S_Result r = rs[c];
            ShortTest s = ss[c];
            ss[c] = new ShortTest();
            cnt.record(r, 1L);
            // Only r1 is reset; the result object itself is reused at the same index.
            r.r1 = 0;
        }
    }
    /**
     * Its ss and rs are the same arrays that actor2 sweeps, so both actors reach the same state at
     * index c.
     */
    public class EvbelixThread_actor1 extends CounterThread<S_Result>{
        ShortTest[] ss;
        S_Result[] rs;
        ShortTest test;
        public EvbelixThread_actor1(ShortTest[] ss, S_Result[] rs, ShortTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<S_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private org.openjdk.evbelix.util.Counter<S_Result> evbelix_iteration_actor1() {
            int stateCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<S_Result> cnt = new org.openjdk.evbelix.util.Counter<S_Result>();
            // When local affinity is on, actor1 binds to the first entry of the map and actor2 to
            // the second.
            int[] affinityMap = null;
            if (config.localAffinity) {
                affinityMap = config.localAffinityMap;
                AffinitySupport.bind(affinityMap[0]);
            }
            while (true) {
                // The sync object is read once per round, so a replacement installed by the other
                // worker mid-sweep does not change the checkpoints this round uses.
                WorkerSync s = workerSync;
                int updateSeq = 0;
                // updateSeq rises by 2 after each stride; with 3 strides the checkpoints passed
                // are 2, 4 and 6.
                for (int i = 0; i < stateCount; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    updateSeq += 2;
                    s.awaitCheckpoint(updateSeq);
                }
                // stopping is read from this round's WorkerSync, which was created with the value
                // control.stopping had when it was built.
                if (s.stopping) break;
                // Role 0 handles indices below stateCount / 2; actor2 passes role 1 for the upper
                // half.
                evbelix_consume_reinit(cnt, ss, rs, null, stateCount, 0);
                // Only the thread that wins tryStartUpdate builds the next WorkerSync, copying the
                // current control.stopping into it.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // postUpdate is called by both threads whether or not they won the update.
                s.postUpdate();
            }
            // On exit the last sweep's results are recorded without resetting anything, since no
            // further sweep follows.
            evbelix_ni_consume_final(cnt, ss, rs, null, stateCount, 0);
            return cnt;
        }
        private void evbelix_stride_actor1(int i, int e) {
            ShortTest[] states = ss;
            S_Result[] r = rs;
            for (int c = i; c < e; c++) {
                states[c].actor1();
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
     * Mirrors actor1 except that it passes each state's result object to actor2 and works on role
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<S_Result>{
        ShortTest[] ss;
        S_Result[] rs;
        ShortTest test;
        public EvbelixThread_actor2(ShortTest[] ss, S_Result[] rs, ShortTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public org.openjdk.evbelix.util.Counter<S_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private org.openjdk.evbelix.util.Counter<S_Result> evbelix_iteration_actor2() {
            int stateCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<S_Result> cnt = new org.openjdk.evbelix.util.Counter<S_Result>();
            int[] affinityMap = null;
            if (config.localAffinity) {
                affinityMap = config.localAffinityMap;
                // Binds to the second entry of the affinity map, so the two workers can be placed
                // on separate CPUs.
                AffinitySupport.bind(affinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int updateSeq = 0;
                for (int i = 0; i < stateCount; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    updateSeq += 2;
                    s.awaitCheckpoint(updateSeq);
                }
                if (s.stopping) break;
                // Role 1 handles indices from stateCount / 2 up to stateCount.
                evbelix_consume_reinit(cnt, ss, rs, null, stateCount, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(cnt, ss, rs, null, stateCount, 1);
            return cnt;
        }
        private void evbelix_stride_actor2(int i, int e) {
            ShortTest[] states = ss;
            S_Result[] r = rs;
            for (int c = i; c < e; c++) {
                // The state and result are read into locals before the actor call so each index is
                // loaded once per call.
                ShortTest state = states[c];
                S_Result result = r[c];
                // Touch the result object before the actor runs.
                int evbelix_trap = result.evbelix_trap;
                state.actor2(result);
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
