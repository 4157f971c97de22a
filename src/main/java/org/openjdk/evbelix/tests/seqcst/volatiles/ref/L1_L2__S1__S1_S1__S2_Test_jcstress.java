/*
 * Runs a four-thread concurrency harness over paired arrays of L1_L2__S1__S1_S1__S2_Test instances
 * and LLLL_Result objects. actor1 writes into the result and actors 2 to 4 act on the instance
 * alone; arbiter then completes each result before it is counted. sanityCheck first runs one
 * instance once on four plain threads so exceptions surface, then hands a resource estimator to
 * the config to size strides by measured allocation and time. internalRun builds
 * strideSize*strideCount pairs and starts four CounterThreads that walk the arrays stride by
 * stride, meeting at WorkerSync checkpoints. Each worker then consumes and resets its own quarter
 * and repeats until a WorkerSync created with stopping set ends the run.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_L2__S1__S1_S1__S2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Each worker reads this once at the start of a round, and the thread that wins tryStartUpdate
     * replaces it; volatile makes the replacement visible to the other workers when they read it
     * for their next round.
     */
    volatile WorkerSync workerSync;
    public L1_L2__S1__S1_S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // The API run comes first, so an actor that throws aborts the check before any stride
        // sizing is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check: internalRun invokes actor1 on s with the shared result r.
     * The only caller passes null for t. purge drops all three references once the thread has been
     * joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S1_S1__S2_Test t;
        L1_L2__S1__S1_S1__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1_S1__S2_Test t, L1_L2__S1__S1_S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 checker, but actor2 takes no result, so r is held only to keep the
     * constructor uniform.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S1_S1__S2_Test t;
        L1_L2__S1__S1_S1__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1_S1__S2_Test t, L1_L2__S1__S1_S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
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
     * Checker for actor3; like actor2 it ignores r when running.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S1_S1__S2_Test t;
        L1_L2__S1__S1_S1__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1_S1__S2_Test t, L1_L2__S1__S1_S1__S2_Test s, LLLL_Result r) {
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
     * Checker for actor4; runs on the same shared instance as the other three checkers.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S1_S1__S2_Test t;
        L1_L2__S1__S1_S1__S2_Test s;
        LLLL_Result r;
        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1_S1__S2_Test t, L1_L2__S1__S1_S1__S2_Test s, LLLL_Result r) {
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
     * Runs all four actors once against a single shared instance and result. Every thread is
     * started before any join, so the actors can overlap. Joins go in actor order, and the first
     * stored throwable found is rethrown, so a failure in a later actor is not examined when an
     * earlier one threw.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_L2__S1__S1_S1__S2_Test t = new L1_L2__S1__S1_S1__S2_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread EvbelixThread__api_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread EvbelixThread__api_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread EvbelixThread__api_actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread EvbelixThread__api_actor4 = new EvbelixThread_APICheck_actor4(null, t, r);
        EvbelixThread__api_actor1.start();
        EvbelixThread__api_actor2.start();
        EvbelixThread__api_actor3.start();
        EvbelixThread__api_actor4.start();
        EvbelixThread__api_actor1.join();
        // throwable() holds whatever the thread's run raised; rethrowing it here fails sanityCheck
        // with the actor's own exception.
        if (EvbelixThread__api_actor1.throwable() != null) {
            throw EvbelixThread__api_actor1.throwable();
        }
        EvbelixThread__api_actor1.purge();
        EvbelixThread__api_actor2.join();
        if (EvbelixThread__api_actor2.throwable() != null) {
            throw EvbelixThread__api_actor2.throwable();
        }
        EvbelixThread__api_actor2.purge();
        EvbelixThread__api_actor3.join();
        if (EvbelixThread__api_actor3.throwable() != null) {
            throw EvbelixThread__api_actor3.throwable();
        }
        EvbelixThread__api_actor3.purge();
        EvbelixThread__api_actor4.join();
        if (EvbelixThread__api_actor4.throwable() != null) {
            throw EvbelixThread__api_actor4.throwable();
        }
        EvbelixThread__api_actor4.purge();
        // arbiter runs only after all four joins have returned, so it observes the final state
        // left by every actor; the completed result is recorded with a count of 1.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Estimator thread that runs actor1 across the first size pairs and returns the allocated-byte
     * difference read around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S1_S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1_S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The two readings bracket only the actor loop, so the returned value covers that work
            // alone; for example, readings of 1000 and 1480 return 480.
            long startRet = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endRet = AllocProfileSupport.getAllocatedBytes();
            return (endRet - startRet);
        }

        /**
         * Walks indices 0 to size-1 in order, passing each instance its own result.
         */
        private void evbelix_check_actor1(L1_L2__S1__S1_S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__S1__S1_S1__S2_Test s = ss[i];
                LLLL_Result r = rs[i];
                s.actor1(r);
            }
        }

        /**
         * Releases the arrays after the estimator has read result(); size is a primitive and is
         * left as is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 estimator thread, but calls actor2, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S1_S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1_S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startRet = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endRet = AllocProfileSupport.getAllocatedBytes();
            return (endRet - startRet);
        }

        /**
         * rs is accepted but not used by this loop, since actor2 needs no result.
         */
        private void evbelix_check_actor2(L1_L2__S1__S1_S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__S1__S1_S1__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator thread for actor3, with the same allocation bracketing as the others.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S1_S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1_S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startRet = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endRet = AllocProfileSupport.getAllocatedBytes();
            return (endRet - startRet);
        }

        private void evbelix_check_actor3(L1_L2__S1__S1_S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__S1__S1_S1__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator thread for actor4, with the same allocation bracketing as the others.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S1_S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1_S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startRet = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endRet = AllocProfileSupport.getAllocatedBytes();
            return (endRet - startRet);
        }

        private void evbelix_check_actor4(L1_L2__S1__S1_S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__S1__S1_S1__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * ResourceEstimator handed to config: each runWith call does a full build, run, arbitrate and
     * record cycle at a given size. It adds bytes to elapsed[0] and nanoseconds to elapsed[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;
        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * elapsed is accumulated into, not overwritten, so repeated calls sum their costs in the
         * caller's array.
         */
        @Override
        public void runWith(int size, long[] elapsed) {
            // Both start readings are taken before the arrays are built, so the final difference
            // also counts the setup allocations.
            long startTime = System.nanoTime();
            long startRet = AllocProfileSupport.getAllocatedBytes();
            L1_L2__S1__S1_S1__S2_Test[] ss = new L1_L2__S1__S1_S1__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            // Every index gets a fresh instance and result, so no state carries over between
            // runWith calls.
            for (int c = 0; c < size; c++) {
                L1_L2__S1__S1_S1__S2_Test t = new L1_L2__S1__S1_S1__S2_Test();
                LLLL_Result r = new LLLL_Result();
                rs[c] = r;
                ss[c] = t;
            }
            LongThread EvbelixThread__rsc_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread EvbelixThread__rsc_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread EvbelixThread__rsc_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread EvbelixThread__rsc_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four threads start before any join, so the actors run concurrently over the same
            // arrays.
            EvbelixThread__rsc_actor1.start();
            EvbelixThread__rsc_actor2.start();
            EvbelixThread__rsc_actor3.start();
            EvbelixThread__rsc_actor4.start();
            // If the join is interrupted, the exception is swallowed: that thread's byte count is
            // not added and it is not purged.
            try {
                EvbelixThread__rsc_actor1.join();
                // elapsed[0] receives each worker's own byte count here, and this thread's overall
                // difference is added at the end.
                elapsed[0] += EvbelixThread__rsc_actor1.result();
                EvbelixThread__rsc_actor1.purge();
            } catch (InterruptedException e) {}
            try {
                EvbelixThread__rsc_actor2.join();
                elapsed[0] += EvbelixThread__rsc_actor2.result();
                EvbelixThread__rsc_actor2.purge();
            } catch (InterruptedException e) {}
            try {
                EvbelixThread__rsc_actor3.join();
                elapsed[0] += EvbelixThread__rsc_actor3.result();
                EvbelixThread__rsc_actor3.purge();
            } catch (InterruptedException e) {}
            try {
                EvbelixThread__rsc_actor4.join();
                elapsed[0] += EvbelixThread__rsc_actor4.result();
                EvbelixThread__rsc_actor4.purge();
            } catch (InterruptedException e) {}
            // Arbiters run only after every join, so each result reflects all four actors at its
            // index.
            for (int c = 0; c < size; c++) {
                L1_L2__S1__S1_S1__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                s.arbiter(r);
            }
            // Recording is a separate pass after all arbiters have finished, each result counted
            // once.
            for (int c = 0; c < size; c++) {
                LLLL_Result r = rs[c];
                counter.record(r, 1);
            }
            long endTime = System.nanoTime();
            long endRet = AllocProfileSupport.getAllocatedBytes();
            // elapsed[0] gains this thread's total byte difference for the whole call; elapsed[1]
            // gains wall-clock nanoseconds from before setup to after recording.
            elapsed[0] += (endRet - startRet);
            elapsed[1] += (endTime - startTime);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // The estimator is passed to config, which decides which sizes to run it with and adjusts
        // strideCount from the figures it collects.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        int s = config.strideSize;
        int strides = config.strideCount;
        // Total pair count; for example, strideSize 100 and strideCount 40 give 4000 pairs, walked
        // as 40 strides of 100.
        int size = s * strides;
        L1_L2__S1__S1_S1__S2_Test[] ss = new L1_L2__S1__S1_S1__S2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int c = 0; c < size; c++) {
            L1_L2__S1__S1_S1__S2_Test t = new L1_L2__S1__S1_S1__S2_Test();
            LLLL_Result r = new LLLL_Result();
            rs[c] = r;
            ss[c] = t;
        }
        // The first barrier is made with stopping false for four parties, so every worker finishes
        // at least one full round and reinit before any can stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, so a new WorkerSync built during the run picks up false
        // until the timer below expires.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Binding failure is ignored and the run continues without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // assume unsupported
            }
        }
        // Every worker shares the same ss and rs arrays; the t argument is null for all of them.
        ArrayList<CounterThread<LLLL_Result>> activeThreads = new ArrayList<CounterThread<LLLL_Result>>(4);
        activeThreads.add(new EvbelixThread_actor1(ss, rs, null));
        activeThreads.add(new EvbelixThread_actor2(ss, rs, null));
        activeThreads.add(new EvbelixThread_actor3(ss, rs, null));
        activeThreads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> thread : activeThreads) {
            thread.start();
        }
        // With time at zero or below there is no sleep, and stopping is raised at once; the
        // workers still stop only through a later WorkerSync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // This flag takes effect only when a worker builds the next WorkerSync from it; a round
        // already under way completes normally.
        control.stopping = true;
        // The threads are still running here; the caller receives them to collect their counters.
        return activeThreads;
    }

    /**
     * Final consume for one worker's quarter: arbiter then record, with no reset. Bounds use
     * integer division, so the quarters tile the array exactly; for size 10, index 0 to 3 cover
     * 0..2, 2..5, 5..7 and 7..10, each end being the next start.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_L2__S1__S1_S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1_S1__S2_Test t, int size, int index) {
        int start = index * size / 4;
        int end = (index + 1) * size / 4;
        // Only indices in this worker's quarter are touched, so the four workers never arbitrate
        // the same pair.
        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Per-round consume for one worker's quarter, using the same bounds as the final consume. Each
     * pair is arbitrated and recorded, then cleared so the next round's actors start from null
     * fields.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_L2__S1__S1_S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1_S1__S2_Test t, int size, int index) {
        int start = index * size / 4;
        int end = (index + 1) * size / 4;
        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];
            L1_L2__S1__S1_S1__S2_Test s = ss[i];
            s.arbiter(r);
            // The instance's fields are cleared only after arbiter has read them for this index.
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
// The four result slots are cleared after record, so the next round writes into an empty result.
r.r1 = null;
r.r2 = null;
r.r3 = null;
r.r4 = null;        }
    }

    /**
     * Inner, not static, so it reads the runner's config, control and workerSync directly. Runs
     * actor1 in strides and returns the counter it filled.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1_S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1_S1__S2_Test t;

         public EvbelixThread_actor1(L1_L2__S1__S1_S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1_S1__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // Recomputed here from the same config values as internalRun, so it matches the array
            // length.
            int size = config.strideSize * config.strideCount;
            int span = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                // Worker n binds to localAffinityMap[n-1], so this one uses slot 0.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Taken once per round, so the stride checkpoints, the stopping test and
                // postUpdate all use the same instance even after another worker replaces the
                // field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int step = span;
                // The checkpoint target grows by 4, the worker count, per stride; with 40 strides
                // the values passed are 4, 8, up to 160.
                for (int start = 0; start < size; start += step) {
                   // size is strideSize times strideCount, so end never passes size and the last
                   // stride ends exactly at it.
                   int end = start + step;
                   evbelix_stride_actor1(start, end);
                   checkpoint += 4;
                   sync.awaitCheckpoint(checkpoint);
                }
                // stopping is fixed in the snapshot, so all four workers take the same branch in
                // the same round.
                if (sync.stopping) {
                    // Index 0 picks the first quarter of the array; the counter holds every result
                    // this worker recorded across all rounds.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }
                // Clears this worker's quarter for the next round; the other workers clear the
                // remaining quarters.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // The thread for which tryStartUpdate returns true publishes a fresh WorkerSync
                // carrying the current control.stopping, which every worker picks up on its next
                // round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker on the old snapshot, whether or not it built the
                // replacement.
                sync.postUpdate();
            }

        }

        private void evbelix_stride_actor1(int start, int end) {
            L1_L2__S1__S1_S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L2__S1__S1_S1__S2_Test s = ss[i];
                LLLL_Result r = rs[i];
                int trap = r.evbelix_trap;
                // actor1 is the only actor given the result object, so it alone writes into the
                // slots that arbiter completes.
                s.actor1(r);
            }
        }

        /**
         * Drops the array and instance references once the runner has collected this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor2, identical in control flow to actor1 but using affinity slot 1 and quarter
     * index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1_S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1_S1__S2_Test t;

         public EvbelixThread_actor2(L1_L2__S1__S1_S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1_S1__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int span = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int step = span;
                for (int start = 0; start < size; start += step) {
                   int end = start + step;
                   evbelix_stride_actor2(start, end);
                   checkpoint += 4;
                   sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

        }

        /**
         * Only the instance array is used; actor2 writes nothing into results.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L2__S1__S1_S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L2__S1__S1_S1__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor3, using affinity slot 2 and quarter index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1_S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1_S1__S2_Test t;

         public EvbelixThread_actor3(L1_L2__S1__S1_S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1_S1__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int span = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int step = span;
                for (int start = 0; start < size; start += step) {
                   int end = start + step;
                   evbelix_stride_actor3(start, end);
                   checkpoint += 4;
                   sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Final consume for the third quarter of the pairs.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

        }

        /**
         * Runs actor3 on each instance in the stride; results are left to actor1 and arbiter.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L2__S1__S1_S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L2__S1__S1_S1__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor4, using affinity slot 3 and quarter index 3, the last quarter of the
     * arrays.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1_S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1_S1__S2_Test t;

         public EvbelixThread_actor4(L1_L2__S1__S1_S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1_S1__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int span = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int step = span;
                for (int start = 0; start < size; start += step) {
                   int end = start + step;
                   evbelix_stride_actor4(start, end);
                   checkpoint += 4;
                   sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Index 3 covers from 3*size/4 up to size, so any remainder from the division
                    // lands in this quarter.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

        }

        /**
         * Runs actor4 on each instance in the stride, in index order from start to end-1.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L2__S1__S1_S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L2__S1__S1_S1__S2_Test s = ss[i];
                s.actor4();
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
