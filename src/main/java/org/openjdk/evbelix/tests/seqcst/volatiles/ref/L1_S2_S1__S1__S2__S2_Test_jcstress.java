/*
 * Stress-runs a four-actor test object in which each actor runs on its own thread, and tallies the
 * outcomes that the arbiter writes into three-field results. sanityCheck first runs every actor
 * once on fresh threads, then hands a resource estimator to the config so it can size the stride
 * count. internalRun allocates strideSize * strideCount test/result pairs and starts four worker
 * threads. Each worker walks all pairs stride by stride, meeting the others at WorkerSync
 * checkpoints, then arbitrates and records its own quarter of the pairs. The workerSync field is
 * shared by all workers and replaced by one of them each round, and the main thread sets
 * control.stopping after config.time milliseconds.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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

public final class L1_S2_S1__S1__S2__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Shared by the four workers; each reads it at the top of every round and one of them replaces
     * it between rounds, so volatile is what makes the new instance visible to the other three.
     */
    volatile WorkerSync workerSync;

    public L1_S2_S1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-shot API check before the resource check, so a failing actor surfaces as a
     * thrown error before any stride sizing happens.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> toReporter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(toReporter);
        evbelix_sanityCheck_Resource(toReporter);
    }

    /**
     * Runs actor1 once for the API check; the t field is always passed null and only s and r are
     * used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_S2_S1__S1__S2__S2_Test t;
        L1_S2_S1__S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S1__S1__S2__S2_Test t, L1_S2_S1__S1__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor that receives the result object, so it is the one actor
            // that writes outcome fields directly.
            s.actor1(r);
        }

        /**
         * Drops the references once the thread has been joined, so the test object and result are
         * no longer reachable through this thread.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 checker, but actor2 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_S2_S1__S1__S2__S2_Test t;
        L1_S2_S1__S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S1__S1__S2__S2_Test t, L1_S2_S1__S1__S2__S2_Test s, LLL_Result r) {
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
     * Same pattern for actor3, which also takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_S2_S1__S1__S2__S2_Test t;
        L1_S2_S1__S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S1__S1__S2__S2_Test t, L1_S2_S1__S1__S2__S2_Test s, LLL_Result r) {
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
     * Same pattern for actor4, which also takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_S2_S1__S1__S2__S2_Test t;
        L1_S2_S1__S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2_S1__S1__S2__S2_Test t, L1_S2_S1__S1__S2__S2_Test s, LLL_Result r) {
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
     * Runs one instance of the test on four threads sharing one test object and one result, then
     * arbitrates and records the outcome with count 1. A throwable from any actor is rethrown,
     * checked in join order, so an actor1 failure is reported ahead of an actor3 failure.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> toReporter) throws java.lang.Throwable {
        L1_S2_S1__S1__S2__S2_Test s = new L1_S2_S1__S1__S2__S2_Test();
        LLL_Result r = new LLL_Result();

        // The first constructor argument is unused by these threads, so null is passed.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four are started before any join so the actors can actually overlap.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joining t1 first does not stop later threads; if t1 failed, t2 to t4 are left unjoined
        // and unpurged when the throw leaves this method.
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
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // The arbiter runs only after every actor thread has finished, so it sees the final state
        // of s and r.
        s.arbiter(r);
        toReporter.record(r, 1L);
    }

    /**
     * Measures the cost of running count test instances: result[0] collects allocated bytes and
     * result[1] collects elapsed nanoseconds, both added onto whatever the array already holds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        public TestResourceEstimator(Counter<LLL_Result> toReporter) {
            this.toReporter = toReporter;
        }

        /**
         * Outcomes from estimation runs are recorded here too, so they count toward the reported
         * totals.
         */
        final Counter<LLL_Result> toReporter;

        @Override
        public void runWith(int count, long[] result) {
            // The time and allocation baselines are taken before the arrays are built, so the cost
            // of creating the count instances is included in the totals.
            long current = System.nanoTime();
            long threadAllocatedBytes = AllocProfileSupport.getAllocatedBytes();

            L1_S2_S1__S1__S2__S2_Test[] ss = new L1_S2_S1__S1__S2__S2_Test[count];
            LLL_Result[] rs = new LLL_Result[count];
            for (int c = 0; c < count; c++) {
                L1_S2_S1__S1__S2__S2_Test s = new L1_S2_S1__S1__S2__S2_Test();
                LLL_Result r = new LLL_Result();
                rs[c] = r;
                ss[c] = s;
            }

            // Each checker thread receives the same arrays and loops over all count instances with
            // its own actor.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's bytes are not added and it is not purged;
            // the estimate then simply undercounts.
            try {
                t1.join();
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
                // pass!
            }
            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
                // pass!
            }
            try {
                t3.join();
                result[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
                // pass!
            }
            try {
                t4.join();
                result[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {
                // pass!
            }

            // Arbitration comes only after all four joins, so every actor has already run on each
            // instance.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Recording is a separate pass after arbitration; with count 3, three results are each
            // recorded once with count 1.
            for (int c = 0; c < count; c++) {
                toReporter.record(rs[c], 1);
            }

            long currentTime = System.nanoTime();
            long currentThreadAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            // Adds this thread's own allocation, covering the arrays, the instances and the
            // arbitration, to the bytes already summed from the four checker threads.
            result[0] += currentThreadAllocatedBytes - threadAllocatedBytes;
            // Wall-clock span from before allocation until after recording, in nanoseconds.
            result[1] += (currentTime - current);
        }

    }

    /**
     * Runs actor1 over all count instances and returns the bytes this thread allocated while doing
     * so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_S2_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            // The allocation reading is taken on the checker thread itself, so the difference
            // covers only this thread's work inside the loop.
            long threadAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            long currentThreadAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            return currentThreadAllocatedBytes - threadAllocatedBytes;
        }

        /**
         * Array references come in as parameters so the loop works on locals rather than
         * re-reading the fields.
         */
        private void evbelix_check_actor1(L1_S2_S1__S1__S2__S2_Test[] ss_local, LLL_Result[] rs_local, int count) {
            for (int c = 0; c < count; c++) {
                L1_S2_S1__S1__S2__S2_Test s = ss_local[c];
                LLL_Result r = rs_local[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Runs actor2 over all instances; rs is held but the loop does not touch it.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_S2_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long threadAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            long currentThreadAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            return currentThreadAllocatedBytes - threadAllocatedBytes;
        }

        private void evbelix_check_actor2(L1_S2_S1__S1__S2__S2_Test[] ss_local, LLL_Result[] rs_local, int count) {
            for (int c = 0; c < count; c++) {
                L1_S2_S1__S1__S2__S2_Test s = ss_local[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Runs actor3 over all instances and returns the bytes it allocated.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_S2_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long threadAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            long currentThreadAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            return currentThreadAllocatedBytes - threadAllocatedBytes;
        }

        private void evbelix_check_actor3(L1_S2_S1__S1__S2__S2_Test[] ss_local, LLL_Result[] rs_local, int count) {
            for (int c = 0; c < count; c++) {
                L1_S2_S1__S1__S2__S2_Test s = ss_local[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Runs actor4 over all instances and returns the bytes it allocated.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_S2_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long threadAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, count);
            long currentThreadAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            return currentThreadAllocatedBytes - threadAllocatedBytes;
        }

        private void evbelix_check_actor4(L1_S2_S1__S1__S2__S2_Test[] ss_local, LLL_Result[] rs_local, int count) {
            for (int c = 0; c < count; c++) {
                L1_S2_S1__S1__S2__S2_Test s = ss_local[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Passes the estimator to the config, which may call runWith to choose the stride count used
     * later by internalRun.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> toReporter) throws java.lang.Throwable {
        config.adjustStrideCount(new TestResourceEstimator(toReporter));
    }

    /**
     * Builds the shared arrays, starts the four workers, waits for the configured time, then
     * signals stop and returns the still-running threads.
     */
    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // One test object and one result per slot; with strideSize 100 and strideCount 5, 500
        // pairs are shared by all four workers.
        L1_S2_S1__S1__S2__S2_Test[] ss = new L1_S2_S1__S1__S2__S2_Test[config.strideSize * config.strideCount];
        LLL_Result[] rs = new LLL_Result[ss.length];
        for (int c = 0; c < ss.length; c++) {
            ss[c] = new L1_S2_S1__S1__S2__S2_Test();
            rs[c] = new LLL_Result();
        }

        // The first WorkerSync is built with stopping false and a party count of 4, one for each
        // worker thread.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each replacement WorkerSync copies
        // control.stopping at the moment it is created.
        control.stopping = false;

        // Binding the calling thread is best effort; on failure it runs unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore: we continue our life unbound.
            }
        }

        // The null third argument leaves each worker's s field unset; workers index into ss
        // instead.
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLL_Result> thread : threads) {
            thread.start();
        }
        // With a time of zero or less there is no sleep, so stop is requested at once and the
        // workers stop after their first round that begins once a new WorkerSync has been created.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Okay to miss it
            }
        }

        // Workers do not read this flag directly; it reaches them only through the next WorkerSync
        // created, so each worker finishes at least one more full round before it stops.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass for one worker: arbitrates and records its quarter of the pairs without resetting
     * them. Quarter k spans count*k/4 up to (k+1)*count/4, so each quarter ends where the next
     * begins and together they cover 0 to count; with count 10 the quarters are 0-1, 2-4, 5-6 and
     * 7-9.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> toReporter, L1_S2_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2_S1__S1__S2__S2_Test s, int count, int actorType) {
        // Multiplying before dividing keeps the rounding consistent with spanEnd; with count 10
        // and actorType 3, 30/4 gives 7.
        int span = count * actorType / 4;
        int spanEnd = (1 + actorType) * count / 4;
        for (int c = span; c < spanEnd; c++) {
            LLL_Result r = rs[c];
            ss[c].arbiter(r);
            toReporter.record(r, 1L);
        }
    }

    /**
     * Per-round pass for one worker: arbitrates and records its quarter as in the final pass, then
     * resets the test object's x1 and x2 and the result's r1 to r3 to null so the next round
     * starts from a clean state.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> toReporter, L1_S2_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2_S1__S1__S2__S2_Test s, int count, int actorType) {
        int span = count * actorType / 4;
        int spanEnd = (1 + actorType) * count / 4;
        for (int c = span; c < spanEnd; c++) {
            LLL_Result r = rs[c];
            L1_S2_S1__S1__S2__S2_Test rs_c = ss[c];
            rs_c.arbiter(r);
            // The state is cleared only after the arbiter has read it; clearing it first would
            // change what the arbiter sees.
            rs_c.x1 = null;
            rs_c.x2 = null;
            toReporter.record(r, 1L);
            // clear the result fields for the next round
            r.r1 = null;
            // These result fields are nulled after record has run, so the record call still sees
            // this round's values.
            r.r2 = null;
            r.r3 = null;
        }
    }

    /**
     * Worker that runs actor1 over every pair, once per round, and returns its tally of recorded
     * outcomes when the run stops.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {

        L1_S2_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2_S1__S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_S2_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2_S1__S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks all strides, waiting at a checkpoint after each one, then either does
         * the final consume and returns, or consumes and resets quarter 0 and moves on to the next
         * WorkerSync.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {

            WorkerSync sync;

            // Despite its name this is the total number of pairs, strideSize * strideCount, and it
            // matches the length of ss.
            int totalStrides = L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.strideCount;
            int localNextStrideIdx;
            int localSize = L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize;

            Counter<LLL_Result> toReporter = new Counter<>();

            // Worker k binds to localAffinityMap[k]; this one uses entry 0.
            if (L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }

            while (true) {
                // Captured once per round, so a replacement made by another worker takes effect
                // only at the start of the next round.
                sync = workerSync;
                localNextStrideIdx = 0;

                // The checkpoint target grows by 4 per stride, matching the four parties; with
                // strideCount 3 this thread waits at targets 4, 8 and 12 in one round.
                int nextLocalTrap = 0;
                while (localNextStrideIdx < totalStrides) {
                    // Covers slots from localNextStrideIdx up to but not including
                    // localNextStrideIdx + strideSize; strides of exactly strideSize tile the
                    // array because totalStrides is a multiple of it.
                    evbelix_stride_actor1(localNextStrideIdx, localNextStrideIdx + localSize);
                    nextLocalTrap += 4;
                    sync.awaitCheckpoint(nextLocalTrap);
                    localNextStrideIdx += localSize;
                }

                // Read after the last checkpoint of the round; it holds the value of
                // control.stopping from when this WorkerSync was built.
                if (sync.stopping) {
                    evbelix_ni_consume_final(toReporter, ss, rs, null, totalStrides, 0);
                    return toReporter;
                }

                // actorType 0 makes this worker handle the first quarter; the four workers split
                // the slots by their actor indices 0 to 3.
                evbelix_consume_reinit(toReporter, ss, rs, null, totalStrides, 0);

                // Only the worker for which tryStartUpdate succeeds installs the next WorkerSync,
                // so exactly one replacement is made per round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(L1_S2_S1__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Every worker calls postUpdate, including the one that installed the new
                // instance, before reading workerSync again.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots from start up to but not including end, passing each slot's result
         * object.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2_S1__S1__S2__S2_Test[] ss_local = ss;
            LLL_Result[] rs_local = rs;
            for (int c = start; c < end; c++) {
                L1_S2_S1__S1__S2__S2_Test s_local = ss_local[c];
                LLL_Result r = rs_local[c];
                int evbelix_trap = r.evbelix_trap;
                s_local.actor1(r);
            }
        }

        /**
         * Drops the array references so the shared pairs can be collected once the thread has
         * finished.
         */
        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

    /**
     * Worker that runs actor2 on every pair; it follows the same round protocol, binds to
     * localAffinityMap[1] and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {

        L1_S2_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2_S1__S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_S2_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2_S1__S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same loop as actor1's: stride, checkpoint, then final consume or reset of quarter 1 and
         * a possible WorkerSync swap.
         */
        private Counter<LLL_Result> evbelix_iteration_actor2() {

            WorkerSync sync;

            int totalStrides = L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.strideCount;
            int localNextStrideIdx;
            int localSize = L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize;

            Counter<LLL_Result> toReporter = new Counter<>();

            if (L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }

            while (true) {
                sync = workerSync;
                localNextStrideIdx = 0;

                int nextLocalTrap = 0;
                while (localNextStrideIdx < totalStrides) {
                    evbelix_stride_actor2(localNextStrideIdx, localNextStrideIdx + localSize);
                    nextLocalTrap += 4;
                    sync.awaitCheckpoint(nextLocalTrap);
                    localNextStrideIdx += localSize;
                }

                if (sync.stopping) {
                    // On stop, handles the second quarter without resetting it, then returns its
                    // tally.
                    evbelix_ni_consume_final(toReporter, ss, rs, null, totalStrides, 1);
                    return toReporter;
                }

                evbelix_consume_reinit(toReporter, ss, rs, null, totalStrides, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(L1_S2_S1__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so only the test objects are touched here.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2_S1__S1__S2__S2_Test[] ss_local = ss;
            for (int c = start; c < end; c++) {
                L1_S2_S1__S1__S2__S2_Test s_local = ss_local[c];
                s_local.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

    /**
     * Worker that runs actor3 on every pair; it binds to localAffinityMap[2] and consumes quarter
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {

        L1_S2_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2_S1__S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_S2_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2_S1__S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round protocol as the other workers, with actorType 2 selecting the third quarter.
         */
        private Counter<LLL_Result> evbelix_iteration_actor3() {

            WorkerSync sync;

            int totalStrides = L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.strideCount;
            int localNextStrideIdx;
            int localSize = L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize;

            Counter<LLL_Result> toReporter = new Counter<>();

            if (L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while (true) {
                sync = workerSync;
                localNextStrideIdx = 0;

                int nextLocalTrap = 0;
                while (localNextStrideIdx < totalStrides) {
                    evbelix_stride_actor3(localNextStrideIdx, localNextStrideIdx + localSize);
                    nextLocalTrap += 4;
                    sync.awaitCheckpoint(nextLocalTrap);
                    localNextStrideIdx += localSize;
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(toReporter, ss, rs, null, totalStrides, 2);
                    return toReporter;
                }

                evbelix_consume_reinit(toReporter, ss, rs, null, totalStrides, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(L1_S2_S1__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on slots from start up to but not including end.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2_S1__S1__S2__S2_Test[] ss_local = ss;
            for (int c = start; c < end; c++) {
                L1_S2_S1__S1__S2__S2_Test s_local = ss_local[c];
                s_local.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

    /**
     * Worker that runs actor4 on every pair; it binds to localAffinityMap[3] and consumes the last
     * quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {

        L1_S2_S1__S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2_S1__S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_S2_S1__S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2_S1__S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round protocol as the other workers; actorType 3 covers from 3*count/4 up to count,
         * so the last slot is always handled here.
         */
        private Counter<LLL_Result> evbelix_iteration_actor4() {

            WorkerSync sync;

            int totalStrides = L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize * L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.strideCount;
            int localNextStrideIdx;
            int localSize = L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.strideSize;

            Counter<LLL_Result> toReporter = new Counter<>();

            if (L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }

            while (true) {
                sync = workerSync;
                localNextStrideIdx = 0;

                int nextLocalTrap = 0;
                while (localNextStrideIdx < totalStrides) {
                    evbelix_stride_actor4(localNextStrideIdx, localNextStrideIdx + localSize);
                    nextLocalTrap += 4;
                    sync.awaitCheckpoint(nextLocalTrap);
                    localNextStrideIdx += localSize;
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(toReporter, ss, rs, null, totalStrides, 3);
                    return toReporter;
                }

                evbelix_consume_reinit(toReporter, ss, rs, null, totalStrides, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(L1_S2_S1__S1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S2_S1__S1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on slots from start up to but not including end.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S2_S1__S1__S2__S2_Test[] ss_local = ss;
            for (int c = start; c < end; c++) {
                L1_S2_S1__S1__S2__S2_Test s_local = ss_local[c];
                s_local.actor4();
            }
        }

        /**
         * Clears the references, as the other workers do, once the caller has finished with the
         * thread.
         */
        @Override
        public void purge() {
            ss = null; rs = null; s = null;
        }
    }

}
