/*
 * Drives a four-thread stress run of L1_L2__L2_L2__S1__S2_Test whose outcomes are six-int
 * IIIIII_Result values tallied in Counter objects. sanityCheck first runs every actor once on one
 * shared instance, then hands a ResourceEstimator to the config so it can size strides from
 * measured allocation and time. internalRun allocates strideSize * strideCount test/result pairs,
 * starts four CounterThread workers that each call one actor over every pair stride by stride,
 * sleeps for the configured time and then raises control.stopping. The workers share the volatile
 * workerSync, meet at its checkpoints after each stride, and between rounds each one arbitrates,
 * records and resets its own quarter of the pairs.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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

/**
 * Runner specialised for IIIIII_Result; the static helper threads get everything through their
 * constructors, while the non-static worker classes read config, control and workerSync from the
 * enclosing instance.
 */
public final class L1_L2__L2_L2__S1__S2_Test_jcstress extends Runner<IIIIII_Result> {

    /**
     * Coordinates the four workers for one round. Whichever worker wins tryStartUpdate replaces
     * it, and each worker reads it into a local at the top of a round. Volatile so that a
     * replacement written by one worker is seen by the others.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L2_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check before the resource estimate; a throwable from any actor
     * thread is rethrown from here, which skips the estimate.
     */
    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on s, writing into the shared result r, for the API check.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L2_L2__S1__S2_Test t;
        L1_L2__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L2_L2__S1__S2_Test t, L1_L2__L2_L2__S1__S2_Test s, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references after the thread has been joined so the test and result can be
         * collected.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once on s, writing into the shared result r, for the API check.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L2_L2__S1__S2_Test t;
        L1_L2__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L2_L2__S1__S2_Test t, L1_L2__L2_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * Runs actor3 once on s; actor3 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L2_L2__S1__S2_Test t;
        L1_L2__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L2_L2__S1__S2_Test t, L1_L2__L2_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * Runs actor4 once on s; like actor3 it takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L2_L2__S1__S2_Test t;
        L1_L2__L2_L2__S1__S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L2_L2__S1__S2_Test t, L1_L2__L2_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * Runs the four actors concurrently on one fresh instance and one shared result. The threads
     * are joined in actor order and the first throwable found in that order is rethrown, so a
     * failure in actor4 surfaces only after actors 1 to 3 joined without error. The result is
     * arbitrated and counted exactly once.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        L1_L2__L2_L2__S1__S2_Test test = new L1_L2__L2_L2__S1__S2_Test();
        IIIIII_Result r = new IIIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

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

        // arbiter must see every actor's writes, which the four joins above guarantee before this
        // call.
        test.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first evbelix_tripwire pairs and returns the bytes reported by
     * AllocProfileSupport across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int evbelix_tripwire;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int evbelix_tripwire) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.evbelix_tripwire = evbelix_tripwire;
        }

        @Override
        public long internalRun() {
            // The two readings bracket only the actor loop, so the returned figure covers that
            // loop alone.
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, evbelix_tripwire);
            return (AllocProfileSupport.getAllocatedBytes() - start);
        }

        /**
         * Runs the actor on the first evbelix_trap instances, each paired with the result at the
         * same index.
         */
        private void evbelix_check_actor1(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int evbelix_trap) {
            // runWith sizes both arrays to exactly evbelix_trap, so every index here is in range.
            for (int i = 0; i < evbelix_trap; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 variant, driving actor2 with each paired result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int evbelix_tripwire;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int evbelix_tripwire) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.evbelix_tripwire = evbelix_tripwire;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, evbelix_tripwire);
            return (AllocProfileSupport.getAllocatedBytes() - start);
        }

        private void evbelix_check_actor2(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int evbelix_trap) {
            for (int i = 0; i < evbelix_trap; i++) {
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
     * Same measurement as the actor1 variant, driving actor3, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int evbelix_tripwire;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int evbelix_tripwire) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.evbelix_tripwire = evbelix_tripwire;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, evbelix_tripwire);
            return (AllocProfileSupport.getAllocatedBytes() - start);
        }

        private void evbelix_check_actor3(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int evbelix_trap) {
            for (int i = 0; i < evbelix_trap; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 variant, driving actor4, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int evbelix_tripwire;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int evbelix_tripwire) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.evbelix_tripwire = evbelix_tripwire;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, evbelix_tripwire);
            return (AllocProfileSupport.getAllocatedBytes() - start);
        }

        private void evbelix_check_actor4(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int evbelix_trap) {
            for (int i = 0; i < evbelix_trap; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount. Each runWith call performs a complete
     * miniature run over evbelix_tripwire pairs and adds what it cost into the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * res[0] collects allocated bytes and res[1] elapsed nanoseconds. Both are only added to,
         * never reset here, so a caller can accumulate several calls into one array.
         */
        @Override
        public void runWith(int evbelix_tripwire, long[] res) {
            // Record the starting time and allocation
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // Allocate resources for this run, including Test and Result
            // objects. Their required size depend on "evbelix_tripwire",
            // so their cost is included into estimation:
            L1_L2__L2_L2__S1__S2_Test[] ss = new L1_L2__L2_L2__S1__S2_Test[evbelix_tripwire];
            IIIIII_Result[] rs = new IIIIII_Result[evbelix_tripwire];
            // One fresh test and result per slot. With evbelix_tripwire 0 the arrays are empty and
            // every loop below is skipped.
            for (int s = 0; s < evbelix_tripwire; s++) {
                L1_L2__L2_L2__S1__S2_Test t = new L1_L2__L2_L2__S1__S2_Test();
                IIIIII_Result r = new IIIIII_Result();
                rs[s] = r;
                ss[s] = t;
            }

            // Initialize the threads for all the test actions
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, evbelix_tripwire);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, evbelix_tripwire);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, evbelix_tripwire);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, evbelix_tripwire);

            // Start the threads
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An interrupted join skips both adding that thread's figure and purging it; the
            // remaining threads are still joined.
            try {
                t1.join();
                // Each thread's loop allocation is added here, and the whole-run delta from
                // startAlloc is added again at the end, so res[0] ends up holding both.
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // safe to ignore
            }

            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // safe to ignore
            }

            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // safe to ignore
            }

            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // safe to ignore
            }

            // Do the arbitration
            for (int s = 0; s < evbelix_tripwire; s++) {
                // Runs only after all joins, so each arbiter sees the final actor writes. These
                // outcomes go into the real counter, so estimation runs add to the tally.
                ss[s].arbiter(rs[s]);
            }

            // Record the results
            for (int s = 0; s < evbelix_tripwire; s++) {
                counter.record(rs[s], 1);
            }

            // Record the end time and allocation
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // Accumulate thread costs into estimates
            res[0] += (endAlloc - startAlloc);
            // Example: startTime 1000 and endTime 251000 add 250000 ns to res[1].
            res[1] += (endTime - startTime);
        }
    }

    /**
     * The estimator records into the same counter as the API check, so both sanity passes
     * contribute outcomes.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started workers without joining them. It comes back only after config.time
     * milliseconds, or at once when time is not positive, and in both cases control.stopping is
     * set before returning.
     */
    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // Example: strideSize 50 and strideCount 20 give 1000 pairs, which every worker walks in
        // 20 strides of 50.
        int size = config.strideSize * config.strideCount;

        // Populate the test references and Result objects
        L1_L2__L2_L2__S1__S2_Test[] ss                    = new L1_L2__L2_L2__S1__S2_Test[size];
        IIIIII_Result[] rs                                 = new IIIIII_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i]                   = new L1_L2__L2_L2__S1__S2_Test();
            rs[i]                   = new IIIIII_Result();
        }

        // Four parties, one per worker, built with a false stopping argument. A stop request
        // reaches the workers only through a WorkerSync rebuilt from control.stopping after a
        // round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start because each rebuilt WorkerSync takes its stopping value
        // from this field.
        control.stopping = false;
        if (config.localAffinity) {
            // A failed bind is ignored and the run continues unbound.
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // fall through
            }
        }

        // ...and fork the workers:
        ArrayList<CounterThread<IIIIII_Result>> list = new ArrayList<>(4);
        // All four workers share the same ss and rs arrays, and each worker's actor touches every
        // pair.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : list) {
            t.start();
        }

        if (config.time > 0) {
            // An interrupt ends the wait early, and the run then proceeds to the stop.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Woken up, fall-through and shutdown gracefully
            }
        }

        // Workers test stopping on their WorkerSync, not on control, so this write takes effect
        // through the next WorkerSync built after it; rounds already under way still finish.
        control.stopping = true;

        return list;
    }

    /**
     * Final tally for worker c: arbitrates and records its quarter without resetting it. The
     * bounds use integer division: size 10 gives [0,2), [2,5), [5,7), [7,10) for c = 0..3, so the
     * four quarters cover every index once even when size is not a multiple of four.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L2__S1__S2_Test test, int size, int c) {
        int from = size * c / 4;
        int to = size * (c + 1) / 4;
        for (int i = from; i < to; i++) {
            IIIIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between-round tally for worker c over the same quarter as evbelix_ni_consume_final. It then
     * zeroes x1, x2 and r1 to r6 so the next round starts every pair from zeros.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L2__S1__S2_Test test, int size, int c) {
        int from = size * c / 4;
        int to = size * (c + 1) / 4;
        for (int i = from; i < to; i++) {
            IIIIII_Result r = rs[i];
            L1_L2__L2_L2__S1__S2_Test t = ss[i];
            // arbiter reads the test's final state, so it has to run before x1 and x2 are zeroed.
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            // Recorded before r's fields are cleared below; moving the clears above this line
            // would count zeros.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
            r.r6 = 0;
        }
    }

    /**
     * Worker that repeatedly runs actor1 over every pair, stride by stride, in step with the other
     * three workers, and tallies quarter 0 between rounds.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L2_L2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs all strides, waiting at a checkpoint after each. It leaves if this
         * round's WorkerSync is stopping; otherwise it tallies and resets quarter 0, lets one
         * worker publish the next WorkerSync and calls postUpdate. The last round is tallied
         * without a reset.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            int stride_pos, stride;
            int size = config.strideSize * config.strideCount;
            int nc = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();
            // Binds to entry 0 of localAffinityMap; the other workers use entries 1 to 3.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                // Read once so the checkpoints, the stop test and postUpdate all use this round's
                // WorkerSync, even if another worker replaces the field meanwhile.
                WorkerSync sync = workerSync;
                for (stride_pos = 0, stride = 0; stride_pos < size; stride++) {
                    evbelix_stride_actor1(stride_pos, stride_pos + nc);
                    stride_pos += nc;
                    // The target grows by four per stride, matching the four parties: 4 after
                    // stride 0, 8 after stride 1, and so on.
                    sync.awaitCheckpoint((stride + 1) * 4);
                }
                if (sync.stopping) {
                    break;
                }
                // The four workers tally quarters 0 to 3, so every pair is counted once per round
                // across the four counters.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, passing the current control.stopping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, winner or not, on this round's WorkerSync.
                sync.postUpdate();
            }
            // The last round's pairs are arbitrated and recorded but not reset.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
            return counter;
        }

        /**
         * Runs actor1 on pairs [from, to); the fields are copied to locals so the loop works on
         * fixed references.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int s = from; s < to; s++) {
                L1_L2__L2_L2__S1__S2_Test t = ss[s];
                IIIIII_Result r = rs[s];
                int ok = r.evbelix_trap;
                t.actor1(r);
            }
        }

        /**
         * Clears the arrays after the run so the pairs can be collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same round structure as EvbelixThread_actor1, driving actor2, bound to localAffinityMap[1]
     * and tallying quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L2_L2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            int stride_pos, stride;
            int size = config.strideSize * config.strideCount;
            int nc = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                WorkerSync sync = workerSync;
                for (stride_pos = 0, stride = 0; stride_pos < size; stride++) {
                    evbelix_stride_actor2(stride_pos, stride_pos + nc);
                    stride_pos += nc;
                    sync.awaitCheckpoint((stride + 1) * 4);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
            return counter;
        }

        /**
         * Runs actor2 on pairs [from, to), passing each pair's result.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int s = from; s < to; s++) {
                L1_L2__L2_L2__S1__S2_Test t = ss[s];
                IIIIII_Result r = rs[s];
                int ok = r.evbelix_trap;
                t.actor2(r);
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
     * Same round structure as EvbelixThread_actor1, driving actor3, bound to localAffinityMap[2]
     * and tallying quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L2_L2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            int stride_pos, stride;
            int size = config.strideSize * config.strideCount;
            int nc = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);
            while (true) {
                WorkerSync sync = workerSync;
                for (stride_pos = 0, stride = 0; stride_pos < size; stride++) {
                    evbelix_stride_actor3(stride_pos, stride_pos + nc);
                    stride_pos += nc;
                    sync.awaitCheckpoint((stride + 1) * 4);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
            return counter;
        }

        /**
         * Runs actor3 on tests [from, to); actor3 takes no result.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int s = from; s < to; s++) {
                ss[s].actor3();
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
     * Same round structure as EvbelixThread_actor1, driving actor4, bound to localAffinityMap[3]
     * and tallying quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIIII_Result> {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L2_L2__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L2__L2_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L2_L2__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor4() {
            int stride_pos, stride;
            int size = config.strideSize * config.strideCount;
            int nc = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]);
            while (true) {
                WorkerSync sync = workerSync;
                for (stride_pos = 0, stride = 0; stride_pos < size; stride++) {
                    evbelix_stride_actor4(stride_pos, stride_pos + nc);
                    stride_pos += nc;
                    sync.awaitCheckpoint((stride + 1) * 4);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
            return counter;
        }

        /**
         * Runs actor4 on tests [from, to); actor4 takes no result.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int s = from; s < to; s++) {
                ss[s].actor4();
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
