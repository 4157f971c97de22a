/*
 * Drives a four-thread memory-ordering test over arrays of paired test-state and IIII_Result
 * objects and tallies the outcomes in counters. sanityCheck first runs each actor once on a single
 * pair, then lets the config size the stride count through a resource estimator. internalRun
 * allocates strideSize * strideCount pairs, installs a shared WorkerSync for four parties, starts
 * four worker threads, sleeps for the configured time and then raises control.stopping. Each
 * worker sweeps every stride of its actor, meeting the others at numbered checkpoints. After each
 * full sweep it judges and records its own quarter of the slots, then either resets them for
 * another round or, once the sync reports stopping, records them a last time.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * The four actor methods run on the same test-state object in different threads. The results are
 * judged only after all four actors have finished on that object.
 */
public final class L1_S2__S1_L1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {

    /**
     * Volatile because a worker thread may replace it between rounds, and every worker reads it
     * again at the start of each round. It is first set in internalRun before any worker starts.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S2__S1_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check. If an actor throws on a single instance, the
     * exception propagates, and stride sizing is never attempted.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot wrapper that runs actor1 once against a shared state and result; t is always passed
     * null by the shown callers and is only cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1_L1__S2__S2_Test t; L1_S2__S1_L1__S2__S2_Test s; org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_S2__S1_L1__S2__S2_Test t, L1_S2__S1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) { super("EvbelixThread_APICheck_actor1"); this.t = t; this.s = s; this.r = r; }
        /**
         * actor1 and actor2 are given the result object; actor3 and actor4 take no arguments, so
         * only the first two can write into the result.
         */
        @Override public void internalRun() { s.actor1(r); }
        /**
         * Dropping the references lets the state and result be collected even while the thread
         * object itself is still reachable.
         */
        @Override public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1_L1__S2__S2_Test t; L1_S2__S1_L1__S2__S2_Test s; org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_S2__S1_L1__S2__S2_Test t, L1_S2__S1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) { super("EvbelixThread_APICheck_actor2"); this.t = t; this.s = s; this.r = r; }
        @Override public void internalRun() { s.actor2(r); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1_L1__S2__S2_Test t; L1_S2__S1_L1__S2__S2_Test s; org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_S2__S1_L1__S2__S2_Test t, L1_S2__S1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) { super("EvbelixThread_APICheck_actor3"); this.t = t; this.s = s; this.r = r; }
        @Override public void internalRun() { s.actor3(); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1_L1__S2__S2_Test t; L1_S2__S1_L1__S2__S2_Test s; org.openjdk.evbelix.infra.results.IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_S2__S1_L1__S2__S2_Test t, L1_S2__S1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) { super("EvbelixThread_APICheck_actor4"); this.t = t; this.s = s; this.r = r; }
        @Override public void internalRun() { s.actor4(); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Runs all four actors concurrently on one fresh state and result, then calls arbiter and
     * records the outcome once with weight 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        L1_S2__S1_L1__S2__S2_Test s = new L1_S2__S1_L1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1, t2, t3, t4;
        // The first constructor argument is unused here, so null is passed; all four threads share
        // the same s and r.
        t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors can overlap in time.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order and the first stored throwable is rethrown at once; if t1
        // failed, t2 to t4 are then neither joined nor purged.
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
        // arbiter runs only after every join has returned, so it sees the final writes of all four
        // actors.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over every slot of the given arrays in turn, with no checkpoints, and returns
     * the number of bytes this thread allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1_L1__S2__S2_Test[] ss; org.openjdk.evbelix.infra.results.IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor1"); this.ss = ss; this.rs = rs; this.size = size; }
        /**
         * The result is the difference of two AllocProfileSupport.getAllocatedBytes readings taken
         * around the loop. For example, readings of 1000 and 1640 give 640.
         */
        @Override public long internalRun() { long a = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor1(ss, rs, size); return AllocProfileSupport.getAllocatedBytes() - a; }
        private void evbelix_check_actor1(L1_S2__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }
        @Override public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1_L1__S2__S2_Test[] ss; org.openjdk.evbelix.infra.results.IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor2"); this.ss = ss; this.rs = rs; this.size = size; }
        @Override public long internalRun() { long a = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor2(ss, rs, size); return AllocProfileSupport.getAllocatedBytes() - a; }
        private void evbelix_check_actor2(L1_S2__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }
        @Override public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1_L1__S2__S2_Test[] ss; org.openjdk.evbelix.infra.results.IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor3"); this.ss = ss; this.rs = rs; this.size = size; }
        @Override public long internalRun() { long a = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor3(ss, rs, size); return AllocProfileSupport.getAllocatedBytes() - a; }
        private void evbelix_check_actor3(L1_S2__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }
        @Override public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1_L1__S2__S2_Test[] ss; org.openjdk.evbelix.infra.results.IIII_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor4"); this.ss = ss; this.rs = rs; this.size = size; }
        @Override public long internalRun() { long a = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor4(ss, rs, size); return AllocProfileSupport.getAllocatedBytes() - a; }
        private void evbelix_check_actor4(L1_S2__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }
        @Override public void purge() { ss = null; rs = null; }
    }

    /**
     * Lets the config measure how much time and memory a batch of a given size costs by actually
     * running the test on it; the outcomes are also recorded into the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds into totals instead of overwriting, so repeated calls accumulate. totals[0]
         * collects allocated bytes and totals[1] collects elapsed nanoseconds; the array must have
         * at least two elements.
         */
        @Override
        public void runWith(int size, long[] totals) {
            long time = System.nanoTime();
            long allocated = AllocProfileSupport.getAllocatedBytes();

            // Fresh pairs are built for each call, so the cost of allocating them falls inside the
            // measured span.
            L1_S2__S1_L1__S2__S2_Test[] ss = new L1_S2__S1_L1__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            for (int c = 0; c < size; c++){
                L1_S2__S1_L1__S2__S2_Test s = new L1_S2__S1_L1__S2__S2_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // Each thread walks the whole array on its own. The threads do not synchronise per
            // slot, so actors on the same slot may or may not overlap.
            org.openjdk.evbelix.infra.runners.LongThread t1, t2, t3, t4;
            t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupt during a join is swallowed and skips both the result add and the purge
            // for that thread; the method continues with the next thread.
            try {
                t1.join(); totals[0] += t1.result(); t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join(); totals[0] += t2.result(); t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join(); totals[0] += t3.result(); t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join(); totals[0] += t4.result(); t4.purge();
            } catch (InterruptedException e) {}
            // Judging starts only after all four joins, so every slot has been touched by all four
            // actors. Recording follows in a separate pass.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }
            // totals[0] receives the allocation of the whole call on top of the per-thread amounts
            // already added above. The elapsed time likewise spans allocation, running, judging
            // and recording.
            long time2 = System.nanoTime();
            long allocated2 = AllocProfileSupport.getAllocatedBytes();
            totals[0] += allocated2 - allocated;
            totals[1] += time2 - time;
        }
    }

    /**
     * Hands the estimator to the config, which uses it to adjust strideCount. Later calls to
     * internalRun read the adjusted value.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four started threads without joining them. By the time this returns,
     * control.stopping is already true, and the caller must join the threads to collect their
     * counters.
     */
    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        // Every slot index used by the workers is below this size. With strideSize 50 and
        // strideCount 4, for example, the arrays hold 200 pairs.
        int totalSize = this.config.strideSize * this.config.strideCount;
        L1_S2__S1_L1__S2__S2_Test[] ss = new L1_S2__S1_L1__S2__S2_Test[totalSize];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new L1_S2__S1_L1__S2__S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
        }
        // The first WorkerSync is built with stopping false and four parties, one per actor
        // thread. Later ones are built by the workers themselves.
        this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, this.config.spinLoopStyle);
        this.control.stopping = false;

        // Binding the launching thread is best effort; any exception is dropped and the run goes
        // on unbound.
        if (this.config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // The list order fixes which actor each thread runs; the threads are given null for se.
        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> threads = new ArrayList<>(4);
        threads.add((new EvbelixThread_actor1(ss, rs, null)));
        threads.add((new EvbelixThread_actor2(ss, rs, null)));
        threads.add((new EvbelixThread_actor3(ss, rs, null)));
        threads.add((new EvbelixThread_actor4(ss, rs, null)));

        // The workers start only after workerSync and control.stopping are set, so their first
        // read of workerSync finds the sync built above.
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> t : threads) {
            t.start();
        }

        // A time of zero or less skips the sleep, and stopping is raised right after the threads
        // start. An interrupt only shortens the wait.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers do not read this flag directly. It is copied into the next WorkerSync a worker
        // builds at a round boundary, and the loops end on that sync's stopping flag.
        this.control.stopping = true;

        return threads;
    }

    /**
     * Judges and records slots from fromId up to toId without clearing them. Each of the four
     * workers calls it once with its own actorId after leaving its loop.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, L1_S2__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__S1_L1__S2__S2_Test helper, int totalSize, int actorId) {
        // Integer division splits the range into four adjacent parts that together cover every
        // index exactly once. For totalSize 10 the bounds are 0, 2, 5, 7 and 10. The product must
        // fit in an int, which holds while 4 * totalSize does.
        int fromId =  actorId      * totalSize / 4;
        int toId   = (actorId + 1) * totalSize / 4;
        for (int c = fromId; c < toId; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Same quarter split as the final consume, but each slot is also reset so it can be reused in
     * the next round.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter, L1_S2__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__S1_L1__S2__S2_Test helper, int totalSize, int actorId) {
        int fromId =  actorId      * totalSize / 4;
        int toId   = (actorId + 1) * totalSize / 4;
        for (int c = fromId; c < toId; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            L1_S2__S1_L1__S2__S2_Test s = ss[c];
            // arbiter must read the result before the fields are cleared below.
            s.arbiter(r);
            // The state fields go back to zero so the next round's actors start from a fresh
            // state.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1L);
            // The result is zeroed only after counter.record has been given this same object, so
            // the recorded outcome reflects the values set by arbiter and the actors.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Inner, not static, so it can read the runner's config, control and workerSync. It runs
     * actor1 and returns a counter holding the outcomes of the first quarter of the slots.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        /**
         * Passed on to the consume methods as their helper argument; internalRun supplies null.
         */
        L1_S2__S1_L1__S2__S2_Test se;

        public EvbelixThread_actor1(L1_S2__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__S1_L1__S2__S2_Test se) { super("EvbelixThread_actor1"); this.ss = ss; this.rs = rs; this.se = se; }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round sweeps all strides with checkpoints, then consumes the quarter for actorId 0.
         * Rounds repeat until the current round's sync reports stopping, and the counter builds up
         * across all rounds.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor1() {
            int totalSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize * L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            // localAffinityMap must have an entry at index 0. The index matches this thread's
            // actorId.
            if (L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[0]);

            while (true) {
                // Read again on every round, so a sync replaced by any worker at the end of the
                // last round is picked up here.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync;
                int syncCycle = 0;
                // strides run from 0 upward by strideSize; because totalSize is strideSize *
                // strideCount, the last toId equals totalSize.
                for (int fromId = 0; fromId < totalSize; fromId += strideSize) {
                    int toId = fromId + strideSize;
                    evbelix_stride_actor1(fromId, toId);
                    // The cycle number grows by 4 per stride, the same as the party count given to
                    // WorkerSync. With strideCount 3 the checkpoints are 4, 8 and 12.
                    syncCycle += 4;
                    sync.awaitCheckpoint(syncCycle);
                }
                // done!
                if (sync.stopping) break;

                // This is reached only when the round's sync was not stopping. The final round
                // skips reinit and is handled by evbelix_ni_consume_final after the loop.
                evbelix_consume_reinit(counter, ss, rs, se, totalSize, 0);

                // reset
                if (sync.tryStartUpdate()) {
                    // Only the thread for which tryStartUpdate returns true installs the next
                    // sync. It copies control.stopping as it stands at that moment, so a stop
                    // raised mid-round takes effect at the end of the following round.
                    L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(L1_S2__S1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, whether or not it built the new
                // one, before it rereads workerSync.
                sync.postUpdate();
            }

            // Runs once, after the loop breaks. It records the last round's slots without
            // resetting them.
            evbelix_ni_consume_final(counter, ss, rs, se, totalSize, 0);

            return counter;
        }

        /**
         * Copies the arrays into locals and applies actor1 to every slot in the half-open range.
         * Each slot gets its own result object.
         */
        private void evbelix_stride_actor1(int fromId, int toId) {
            L1_S2__S1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = fromId; c < toId; c++) {
                L1_S2__S1_L1__S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the references once the thread's work is done, so the arrays can be collected
         * while the thread object lives on.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            se = null;
        }
    }
    /**
     * Same round structure as the first worker, but it runs actor2 and consumes the second
     * quarter, actorId 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S2__S1_L1__S2__S2_Test se;

        public EvbelixThread_actor2(L1_S2__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__S1_L1__S2__S2_Test se) { super("EvbelixThread_actor2"); this.ss = ss; this.rs = rs; this.se = se; }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Returns a counter filled from slots actorId 1 covers, accumulated over every round this
         * thread completes.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor2() {
            int totalSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize * L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            // Binds to the second affinity entry, so localAffinityMap needs at least two elements
            // for this to work.
            if (L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[1]);

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync;
                int syncCycle = 0;
                // Sweeps the same strides in the same order as the other workers, so all four
                // reach each numbered checkpoint after finishing the same range.
                for (int fromId = 0; fromId < totalSize; fromId += strideSize) {
                    int toId = fromId + strideSize;
                    evbelix_stride_actor2(fromId, toId);
                    syncCycle += 4;
                    sync.awaitCheckpoint(syncCycle);
                }
                // done!
                if (sync.stopping) break;

                evbelix_consume_reinit(counter, ss, rs, se, totalSize, 1);

                // reset
                if (sync.tryStartUpdate()) {
                    // Built with the same four parties and spin style as the first sync; only the
                    // stopping value can differ between rounds.
                    L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(L1_S2__S1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Final consume for the second quarter, without reset.
            evbelix_ni_consume_final(counter, ss, rs, se, totalSize, 1);

            return counter;
        }

        /**
         * Like stride_actor1 but calls actor2, which also receives the slot's result.
         */
        private void evbelix_stride_actor2(int fromId, int toId) {
            L1_S2__S1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = fromId; c < toId; c++) {
                L1_S2__S1_L1__S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            se = null;
        }
    }
    /**
     * Runs actor3 and consumes the third quarter, actorId 2; actor3 takes no result, so this
     * thread writes only through the state object.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S2__S1_L1__S2__S2_Test se;

        public EvbelixThread_actor3(L1_S2__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__S1_L1__S2__S2_Test se) { super("EvbelixThread_actor3"); this.ss = ss; this.rs = rs; this.se = se; }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same loop as the other workers. The consume step still judges and records its quarter,
         * even though this actor never touches the results.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor3() {
            int totalSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize * L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[2]);

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync;
                int syncCycle = 0;
                for (int fromId = 0; fromId < totalSize; fromId += strideSize) {
                    int toId = fromId + strideSize;
                    evbelix_stride_actor3(fromId, toId);
                    syncCycle += 4;
                    sync.awaitCheckpoint(syncCycle);
                }
                // done!
                if (sync.stopping) break;

                evbelix_consume_reinit(counter, ss, rs, se, totalSize, 2);

                // reset
                if (sync.tryStartUpdate()) {
                    L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(L1_S2__S1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, se, totalSize, 2);

            return counter;
        }

        /**
         * rs is not needed here, because actor3 takes no argument.
         */
        private void evbelix_stride_actor3(int fromId, int toId) {
            L1_S2__S1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = fromId; c < toId; c++) {
                L1_S2__S1_L1__S2__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            se = null;
        }
    }
    /**
     * Runs actor4 and consumes the last quarter, actorId 3, which ends at totalSize and so takes
     * any remainder of the division.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        L1_S2__S1_L1__S2__S2_Test se;

        public EvbelixThread_actor4(L1_S2__S1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, L1_S2__S1_L1__S2__S2_Test se) { super("EvbelixThread_actor4"); this.ss = ss; this.rs = rs; this.se = se; }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same loop as the other workers, with affinity entry 3 and consume index 3. The loop
         * breaks only when the round's sync has stopping set.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> evbelix_iteration_actor4() {
            int totalSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize * L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[3]);

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync;
                int syncCycle = 0;
                for (int fromId = 0; fromId < totalSize; fromId += strideSize) {
                    int toId = fromId + strideSize;
                    evbelix_stride_actor4(fromId, toId);
                    syncCycle += 4;
                    sync.awaitCheckpoint(syncCycle);
                }
                // done!
                if (sync.stopping) break;

                evbelix_consume_reinit(counter, ss, rs, se, totalSize, 3);

                // reset
                if (sync.tryStartUpdate()) {
                    // Whichever worker wins tryStartUpdate builds this sync, so any of the four
                    // may replace workerSync for every thread.
                    L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(L1_S2__S1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, se, totalSize, 3);

            return counter;
        }

        /**
         * Only the state objects are used, since actor4 takes no result argument.
         */
        private void evbelix_stride_actor4(int fromId, int toId) {
            L1_S2__S1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = fromId; c < toId; c++) {
                L1_S2__S1_L1__S2__S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Same cleanup as the other workers. After this, the thread object holds no reference to
         * the arrays.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            se = null;
        }
    }
}
