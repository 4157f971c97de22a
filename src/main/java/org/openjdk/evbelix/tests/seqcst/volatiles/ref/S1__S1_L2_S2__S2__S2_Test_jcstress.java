/*
 * Runs a four-actor concurrency test over instances of S1__S1_L2_S2__S2__S2_Test and tallies each
 * instance's LLL_Result in a Counter. sanityCheck first runs a single instance on four plain
 * threads, then gives the config a resource estimator that times a batch run and measures its
 * allocations. internalRun allocates strideSize*strideCount instance/result pairs and starts four
 * CounterThreads. Each thread calls one actor method on every instance, stride by stride, and the
 * threads meet at WorkerSync checkpoints. After each full pass every thread arbitrates, records
 * and resets its own quarter of the pairs, and one thread publishes a fresh WorkerSync through the
 * volatile workerSync field until a stopping sync ends the loop.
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

public final class S1__S1_L2_S2__S2__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Shared by all four CounterThreads and re-read at the start of every pass; volatile so that a
     * replacement published by one thread is seen by the others on their next pass.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-shot API check before the resource check, so a failing actor or arbiter
     * throws before any batch is estimated.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // Single-shot API-default mode

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * Holds whatever the first constructor argument was; evbelix_sanityCheck_API always passes
         * null, and only s is used by internalRun.
         */
        S1__S1_L2_S2__S2__S2_Test t;
        S1__S1_L2_S2__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2_S2__S2__S2_Test t, S1__S1_L2_S2__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 takes no result; only actor2 is handed the shared LLL_Result.
            s.actor1();
        }

        /**
         * Drops the references after join so the test instance and result can be collected.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2_S2__S2__S2_Test t;
        S1__S1_L2_S2__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2_S2__S2__S2_Test t, S1__S1_L2_S2__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // The one API-check actor that writes into r, which arbiter later reads in
            // evbelix_sanityCheck_API.
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2_S2__S2__S2_Test t;
        S1__S1_L2_S2__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2_S2__S2__S2_Test t, S1__S1_L2_S2__S2__S2_Test s, LLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2_S2__S2__S2_Test t;
        S1__S1_L2_S2__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2_S2__S2__S2_Test t, S1__S1_L2_S2__S2__S2_Test s, LLL_Result r) {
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
     * Runs one test instance with all four actors racing on it and records exactly one outcome.
     * Any actor's exception is rethrown to the caller, and the checks run in actor order, so if
     * several fail the lowest-numbered actor's throwable wins.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        S1__S1_L2_S2__S2__S2_Test t = new S1__S1_L2_S2__S2__S2_Test();
        LLL_Result r = new LLL_Result();
        // All four threads share the same instance t and the same result r.
        VoidThread th1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread th2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread th3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread th4 = new EvbelixThread_APICheck_actor4(null, t, r);
        // All threads are started before any join so the actor calls can overlap.
        th1.start();
        th2.start();
        th3.start();
        th4.start();
        // Each thread is joined before its throwable is read, so the check sees the thread's final
        // state; purge follows only when no throwable was thrown.
        th1.join();
        if (th1.throwable() != null) { throw th1.throwable(); }
        th1.purge();
        th2.join();
        if (th2.throwable() != null) { throw th2.throwable(); }
        th2.purge();
        th3.join();
        if (th3.throwable() != null) { throw th3.throwable(); }
        th3.purge();
        th4.join();
        if (th4.throwable() != null) { throw th4.throwable(); }
        th4.purge();
        // arbiter runs only after all four joins, so it sees every actor's effect on t and r.
        t.arbiter(r);
        counter.record(r, 1);
    }

    // Single-shot resource-check mode

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * Holds the pre-built batch of instances shared with the other three resource-check
         * threads; rs is kept but not read by this actor.
         */
        S1__S1_L2_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2_S2__S2__S2_Test[] ss,
                                                   LLL_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        /**
         * Returns the allocation delta reported by AllocProfileSupport across the whole loop over
         * sz instances, so the value covers every actor1 call in the batch.
         */
        @Override
        public long internalRun() {
            long startBytes, endBytes;

            startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, sz);
            endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        /**
         * Calls actor1 once on each of the first sz instances, in index order; sz must not exceed
         * ss.length.
         */
        private void evbelix_check_actor1(S1__S1_L2_S2__S2__S2_Test[] ss, LLL_Result[] rs, int sz) {
            for (int c = 0; c < sz; c++) {
                S1__S1_L2_S2__S2__S2_Test s = ss[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2_S2__S2__S2_Test[] ss,
                                                   LLL_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        @Override
        public long internalRun() {
            long startBytes, endBytes;

            startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, sz);
            endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        /**
         * Pairs each instance with the result at the same index, so ss[c] and rs[c] must line up;
         * the loop visits c = 0 .. sz-1.
         */
        private void evbelix_check_actor2(S1__S1_L2_S2__S2__S2_Test[] ss, LLL_Result[] rs, int sz) {
            for (int c = 0; c < sz; c++) {
                S1__S1_L2_S2__S2__S2_Test s = ss[c];
                LLL_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2_S2__S2__S2_Test[] ss,
                                                   LLL_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        @Override
        public long internalRun() {
            long startBytes, endBytes;

            startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, sz);
            endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        /**
         * Same shape as actor1's loop: actor3 gets only the instance, never the result.
         */
        private void evbelix_check_actor3(S1__S1_L2_S2__S2__S2_Test[] ss, LLL_Result[] rs, int sz) {
            for (int c = 0; c < sz; c++) {
                S1__S1_L2_S2__S2__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2_S2__S2__S2_Test[] ss,
                                                   LLL_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        @Override
        public long internalRun() {
            long startBytes, endBytes;

            startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, sz);
            endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        /**
         * Walks the batch calling actor4 on each instance; with sz 3 it touches ss[0], ss[1],
         * ss[2].
         */
        private void evbelix_check_actor4(S1__S1_L2_S2__S2__S2_Test[] ss, LLL_Result[] rs, int sz) {
            for (int c = 0; c < sz; c++) {
                S1__S1_L2_S2__S2__S2_Test s = ss[c];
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
     * Estimates the cost of one batch for the config by running all four actors over a chosen
     * number of fresh instances and recording every outcome into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to output rather than overwriting it, so repeated calls accumulate: output[0] gains
         * allocated bytes and output[1] gains elapsed nanoseconds; output must have at least two
         * slots.
         */
        @Override
        public void runWith(int strides, long[] output) {
            long starts = System.nanoTime();
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            // One instance/result pair per stride; with strides 3 each actor thread later walks
            // indices 0, 1 and 2.
            S1__S1_L2_S2__S2__S2_Test[] ss = new S1__S1_L2_S2__S2__S2_Test[strides];
            LLL_Result[] rs = new LLL_Result[strides];
            for (int c = 0; c < strides; c++) {
                S1__S1_L2_S2__S2__S2_Test t = new S1__S1_L2_S2__S2__S2_Test();
                LLL_Result r = new LLL_Result();
                ss[c] = t;
                rs[c] = r;
            }
            // Each thread receives the full arrays and count, so every actor visits every instance
            // rather than a slice.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strides);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strides);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strides);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strides);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each thread's own allocation delta is added to output[0] once its join completes; if
            // the join is interrupted, that thread's result and its purge are skipped and the next
            // thread is still joined.
            try {
                t1.join();
                output[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                output[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join();
                output[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t4.join();
                output[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // arbiter runs only after every join has been attempted, so each result reflects all
            // four actors on that instance.
            for (int c = 0; c < strides; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Every one of the strides results is recorded once, in index order.
            for (int c = 0; c < strides; c++) {
                counter.record(rs[c], 1);
            }
            long count = System.nanoTime();
            long endAllocs = AllocProfileSupport.getAllocatedBytes();
            // The whole-run allocation delta, which spans building the arrays, the threads,
            // arbitration and recording, is added on top of the per-thread deltas already summed
            // into output[0].
            output[0] += endAllocs - startAllocs;
            output[1] += count - starts;
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount, which decides how to run it; the estimator
     * records every outcome it produces into the counter passed here.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }


    // Infinite-run stress test fork mode

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // The number of pairs is the stride size times the stride count; for example 100 * 8 gives
        // 800 pairs, split 200 per thread at consume time.
        int max = config.strideSize * config.strideCount;
        S1__S1_L2_S2__S2__S2_Test[] ss = new S1__S1_L2_S2__S2__S2_Test[max];
        LLL_Result[] rs = new LLL_Result[max];
        for (int c = 0; c < max; c++) {
            ss[c] = new S1__S1_L2_S2__S2__S2_Test();
            rs[c] = new LLL_Result();
        }
        // The first sync is built with stopping false, so the threads complete at least one full
        // pass and a consume-reinit round before they can see a stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, because each replacement WorkerSync is built from
        // control.stopping.
        control.stopping = false;
        // A failed bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { /* do nothing */ }
        }

        // Thread order matters: the list position matches the modulo each thread passes to the
        // consume methods (0..3) and the localAffinityMap slot it binds to.
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<CounterThread<LLL_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLL_Result> t : threads) {
            t.start();
        }

        // With config.time of zero or less there is no sleep, so stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Nothing, moving on
            }
        }
        // Workers do not read this flag directly; it takes effect when a thread next builds a
        // WorkerSync from it, and the loops end on the first sync that reports stopping.
        control.stopping = true;

        // The threads are returned while they may still be running; each returns its own Counter
        // from internalRun when its loop ends.
        return threads;
    }

    /**
     * Final consume for one worker: arbitrates and records its quarter of the pairs without
     * resetting any state, because no further pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1__S1_L2_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L2_S2__S2__S2_Test s, int max, int modulo) {
        // Integer division splits 0..max into four adjacent ranges with no gaps or overlap; for
        // max 10, modulo 0..3 give [0,2), [2,5), [5,7), [7,10). The products stay correct only
        // while max*4 fits in an int.
        int from = max * modulo / 4;
        int to = max * (modulo + 1) / 4;
        for (int c = from; c < to; c++) {
            LLL_Result r = rs[c];
            S1__S1_L2_S2__S2__S2_Test t = ss[c];
            t.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Consumes one worker's quarter between passes and clears the test fields and result slots so
     * the next pass starts from null values.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1__S1_L2_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L2_S2__S2__S2_Test s, int max, int modulo) {
        // Uses the same quarter split as evbelix_ni_consume_final, so each worker consumes and
        // resets only its own slice.
        int from = max * modulo / 4;
        int to = max * (modulo + 1) / 4;
        for (int c = from; c < to; c++) {
            LLL_Result r = rs[c];
            // consume the result, then reset test and result state
            S1__S1_L2_S2__S2__S2_Test t = ss[c];
            // arbiter must run before x1 and x2 are cleared, since it reads the state the actors
            // left.
            t.arbiter(r);
            t.x1 = null;
            t.x2 = null;
            // Recording happens while r still holds this pass's values; r1, r2 and r3 are nulled
            // only afterwards.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }

    /**
     * Worker for actor1; inner (non-static) so it can read config, control and the outer
     * workerSync field.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {

        S1__S1_L2_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;

        /**
         * Always null here: internalRun constructs every worker with null as the third argument,
         * and the value is only passed through to the consume methods.
         */
        S1__S1_L2_S2__S2__S2_Test s;

        public EvbelixThread_actor1(S1__S1_L2_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L2_S2__S2__S2_Test s) {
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
         * Loops pass after pass over all max instances until a stopping WorkerSync is seen, then
         * returns this thread's private counter holding every result from quarter 0.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            final int max = config.strideSize * config.strideCount;
            final int thisStride = config.strideSize;
            final Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                // Binds to slot 0 of the affinity map; each worker uses the slot matching its
                // actor number.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per pass, so a replacement published mid-pass is picked up
                // only at the start of the next pass.
                WorkerSync w = workerSync;
                int cycleOffset = 0;
                // Processes max / strideSize strides; for strideSize 100 and max 800 that is eight
                // strides, with cycleTo taking values 0, 100, ..., 700.
                for (int cycleTo = 0; cycleTo < max; cycleTo += thisStride) {
                    evbelix_stride_actor1(cycleTo, cycleTo + thisStride);
                    // Every worker passes the same rising sequence to awaitCheckpoint, so the
                    // values line up across threads; with eight strides the values are 4, 8, ...,
                    // 32.
                    cycleOffset += 4;
                    w.awaitCheckpoint(cycleOffset);
                }

                // each thread consumes its own quarter of the results
                if (w.stopping) {
                    // On a stopping sync this thread records its quarter without resetting it and
                    // leaves the loop.
                    evbelix_ni_consume_final(counter, ss, rs, s, max, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, max, 0);
                    // Only the thread for which tryStartUpdate returns true builds the next sync;
                    // it is created from the current control.stopping value, so it reports
                    // stopping once the main thread has set that flag.
                    if (w.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every thread calls postUpdate on the old sync, including the one that
                    // published the replacement, before starting the next pass.
                    w.postUpdate();
                    continue;
                }
            }
            return counter;
        }

        /**
         * Runs actor1 on the instances in [cycleFrom, cycleTo); the loop reads only the local
         * array references, so nulling the fields in purge cannot affect a stride already
         * underway.
         */
        private void evbelix_stride_actor1(int cycleFrom, int cycleTo) {
            // make a local copy of the arrays
            final S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int rIndex = cycleFrom; rIndex < cycleTo; rIndex++) {
                ss[rIndex].actor1();
            }
        }

        /**
         * Clears every array and instance reference this worker holds once it has finished.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;

            s = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {

        S1__S1_L2_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;

        S1__S1_L2_S2__S2__S2_Test s;

        public EvbelixThread_actor2(S1__S1_L2_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L2_S2__S2__S2_Test s) {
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
         * Same pass-and-consume loop as actor1's, but it binds to affinity slot 1 and consumes
         * quarter 1 of the pairs, for example indices 200..399 when max is 800.
         */
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            final int max = config.strideSize * config.strideCount;
            final int thisStride = config.strideSize;
            final Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync w = workerSync;
                int cycleOffset = 0;
                for (int cycleTo = 0; cycleTo < max; cycleTo += thisStride) {
                    evbelix_stride_actor2(cycleTo, cycleTo + thisStride);
                    cycleOffset += 4;
                    w.awaitCheckpoint(cycleOffset);
                }

                // each thread consumes its own quarter of the results
                if (w.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, max, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, max, 1);
                    if (w.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    w.postUpdate();
                    continue;
                }
            }
            return counter;
        }

        private void evbelix_stride_actor2(int cycleFrom, int cycleTo) {
            // make a local copy of the arrays
            final S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int rIndex = cycleFrom; rIndex < cycleTo; rIndex++) {
                // Results are read by index so that actor2 writes into the result paired with the
                // same instance that arbiter later inspects.
                S1__S1_L2_S2__S2__S2_Test t = ss[rIndex];
                LLL_Result r = rs[rIndex];
                int curL2 = r.evbelix_trap;
                // actor2 is the only stride actor that receives a result object.
                t.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;

            s = null;
        }
    }
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {

        S1__S1_L2_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;

        S1__S1_L2_S2__S2__S2_Test s;

        public EvbelixThread_actor3(S1__S1_L2_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L2_S2__S2__S2_Test s) {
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
         * Same loop for actor3: affinity slot 2 and consume quarter 2, for example indices
         * 400..599 when max is 800.
         */
        private Counter<LLL_Result> evbelix_iteration_actor3() {
            final int max = config.strideSize * config.strideCount;
            final int thisStride = config.strideSize;
            final Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync w = workerSync;
                int cycleOffset = 0;
                for (int cycleTo = 0; cycleTo < max; cycleTo += thisStride) {
                    evbelix_stride_actor3(cycleTo, cycleTo + thisStride);
                    cycleOffset += 4;
                    w.awaitCheckpoint(cycleOffset);
                }

                // each thread consumes its own quarter of the results
                if (w.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, max, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, max, 2);
                    if (w.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    w.postUpdate();
                    continue;
                }
            }
            return counter;
        }

        /**
         * Runs actor3 on each instance in the stride; the result array is copied locally but not
         * used.
         */
        private void evbelix_stride_actor3(int cycleFrom, int cycleTo) {
            // make a local copy of the arrays
            final S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int rIndex = cycleFrom; rIndex < cycleTo; rIndex++) {
                ss[rIndex].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;

            s = null;
        }
    }
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {

        S1__S1_L2_S2__S2__S2_Test[] ss;
        LLL_Result[] rs;

        S1__S1_L2_S2__S2__S2_Test s;

        public EvbelixThread_actor4(S1__S1_L2_S2__S2__S2_Test[] ss, LLL_Result[] rs, S1__S1_L2_S2__S2__S2_Test s) {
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
         * Same loop for actor4: affinity slot 3 and the last quarter, which always ends exactly at
         * max because (3+1)*max/4 equals max.
         */
        private Counter<LLL_Result> evbelix_iteration_actor4() {
            final int max = config.strideSize * config.strideCount;
            final int thisStride = config.strideSize;
            final Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync w = workerSync;
                int cycleOffset = 0;
                for (int cycleTo = 0; cycleTo < max; cycleTo += thisStride) {
                    evbelix_stride_actor4(cycleTo, cycleTo + thisStride);
                    cycleOffset += 4;
                    w.awaitCheckpoint(cycleOffset);
                }

                // each thread consumes its own quarter of the results
                if (w.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, max, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, max, 3);
                    if (w.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    w.postUpdate();
                    continue;
                }
            }
            return counter;
        }

        /**
         * Runs actor4 on each instance in [cycleFrom, cycleTo); the bounds come from the pass loop
         * and never exceed max.
         */
        private void evbelix_stride_actor4(int cycleFrom, int cycleTo) {
            // make a local copy of the arrays
            final S1__S1_L2_S2__S2__S2_Test[] ss = this.ss;
            final LLL_Result[] rs = this.rs;
            for (int rIndex = cycleFrom; rIndex < cycleTo; rIndex++) {
                ss[rIndex].actor4();
            }
        }

        /**
         * Clears this worker's references so the shared arrays can be collected once every worker
         * has purged.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;

            s = null;
        }
    }
}
