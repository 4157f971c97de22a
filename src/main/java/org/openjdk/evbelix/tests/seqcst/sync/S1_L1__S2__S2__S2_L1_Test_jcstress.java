/*
 * Runs a four-actor concurrency test on S1_L1__S2__S2__S2_L1_Test state objects and counts each
 * IIII_Result outcome in Counter objects. sanityCheck first runs all four actors once on one
 * shared state, then passes a ResourceEstimator to config.adjustStrideCount to measure allocation
 * and time. internalRun then allocates strideSize * strideCount state/result pairs, starts four
 * CounterThreads, and sets control.stopping after config.time milliseconds. Each worker walks the
 * arrays in strides and meets the others at WorkerSync checkpoints. After each full pass it
 * arbitrates and records its quarter of the arrays, then either resets them or returns its
 * counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class S1_L1__S2__S2__S2_L1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by all four workers. A worker that wins tryStartUpdate at the end of a pass replaces
     * it, and the field is volatile so the other workers see the new object when they reread it at
     * the top of their next pass.
     */
    volatile WorkerSync workerSync;

    public S1_L1__S2__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first, so a throwable from any actor is rethrown before the resource
        // check starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on s with r. The caller always passes null for t, and purge drops all three
     * references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L1__S2__S2__S2_L1_Test t;
        S1_L1__S2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L1__S2__S2__S2_L1_Test t, S1_L1__S2__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 and actor4 are the only actors that take a result object, so they are the
            // ones that can write into r.
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L1__S2__S2__S2_L1_Test t;
        S1_L1__S2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L1__S2__S2__S2_L1_Test t, S1_L1__S2__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor2 takes no argument, so only the state object s is touched here.
            s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L1__S2__S2__S2_L1_Test t;
        S1_L1__S2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L1__S2__S2__S2_L1_Test t, S1_L1__S2__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Like actor2, actor3 is called without the result.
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
        S1_L1__S2__S2__S2_L1_Test t;
        S1_L1__S2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1_L1__S2__S2__S2_L1_Test t, S1_L1__S2__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // The second result-writing actor, so r may be filled in by both this thread and
            // actor1.
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * One state object and one result object are shared by all four threads. The threads are
     * joined in order 1 to 4, and the first throwable found is rethrown, so a failure in thread 1
     * is thrown before threads 2 to 4 are joined.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1_L1__S2__S2__S2_L1_Test t = new S1_L1__S2__S2__S2_L1_Test();
        IIII_Result r = new IIII_Result();
        VoidThread thread_1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread thread_2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread thread_3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread thread_4 = new EvbelixThread_APICheck_actor4(null, t, r);

        thread_1.start();
        thread_2.start();
        thread_3.start();
        thread_4.start();

        thread_1.join();
        if (thread_1.throwable() != null) {
            throw thread_1.throwable();
        }
        thread_1.purge();

        thread_2.join();
        if (thread_2.throwable() != null) {
            throw thread_2.throwable();
        }
        thread_2.purge();

        thread_3.join();
        if (thread_3.throwable() != null) {
            throw thread_3.throwable();
        }
        thread_3.purge();

        thread_4.join();
        if (thread_4.throwable() != null) {
            throw thread_4.throwable();
        }
        thread_4.purge();

        // arbiter runs only after all four joins, so it sees the state each actor left. This check
        // adds exactly one sample to the counter.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first c entries in sequence. It returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int c;

        public EvbelixThread_ResourceCheck_actor1(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int c) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.c = c;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, c);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        /**
         * Both ss and rs must hold at least c entries, or the loop throws
         * ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int c) {
            for (int i = 0; i < c; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int c;

        public EvbelixThread_ResourceCheck_actor2(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int c) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.c = c;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, c);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor2(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int c) {
            for (int i = 0; i < c; i++) {
                // actor2 receives no result, so rs is carried here but not indexed.
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int c;

        public EvbelixThread_ResourceCheck_actor3(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int c) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.c = c;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, c);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor3(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int c) {
            for (int i = 0; i < c; i++) {
                // Same loop shape as actor2, calling actor3 on each state object.
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int c;

        public EvbelixThread_ResourceCheck_actor4(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int c) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.c = c;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, c);
            long b = AllocProfileSupport.getAllocatedBytes();
            return (b - a);
        }

        private void evbelix_check_actor4(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int c) {
            for (int i = 0; i < c; i++) {
                // Passes rs[i], so this loop writes results like actor1 does.
                ss[i].actor4(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount. runWith(c, costs) pushes c fresh state/result pairs
     * through all four actors concurrently, then arbitrates them and records them into the shared
     * counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * costs is only added to, never reset. Index 0 collects allocated bytes and index 1
         * collects elapsed nanoseconds, so repeated calls accumulate into the caller's array.
         */
        @Override
        public void runWith(int c, long[] costs) {
            long startTimeNs = System.nanoTime();
            long startAllocatedBytes = AllocProfileSupport.getAllocatedBytes();

            S1_L1__S2__S2__S2_L1_Test[] ss = new S1_L1__S2__S2__S2_L1_Test[c];
            IIII_Result[] rs = new IIII_Result[c];
            // Every index gets its own state and result, so the four threads share objects only at
            // the same index.
            for (int i = 0; i < c; i++) {
                S1_L1__S2__S2__S2_L1_Test s = new S1_L1__S2__S2__S2_L1_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread thread_1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, c);
            LongThread thread_2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, c);
            LongThread thread_3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, c);
            LongThread thread_4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, c);

            thread_1.start();
            thread_2.start();
            thread_3.start();
            thread_4.start();

            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged, but the remaining threads are still joined.
            try {
                thread_1.join();
                // Per-thread allocation is added here. The whole-run delta is added again at the
                // end, so costs[0] grows by the sum of both. For example, four threads reporting
                // 100 bytes each plus an overall delta of 1000 add 1400.
                costs[0] += thread_1.result();
                thread_1.purge();
            } catch (InterruptedException ignore) {}

            try {
                thread_2.join();
                costs[0] += thread_2.result();
                thread_2.purge();
            } catch (InterruptedException ignore) {}

            try {
                thread_3.join();
                costs[0] += thread_3.result();
                thread_3.purge();
            } catch (InterruptedException ignore) {}

            try {
                thread_4.join();
                costs[0] += thread_4.result();
                thread_4.purge();
            } catch (InterruptedException ignore) {}

            // Arbitration waits for all joins so each result reflects all four actors. Outcomes
            // are then recorded with a count of 1 each, adding c samples.
            for (int i = 0; i < c; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < c; i++) {
                counter.record(rs[i], 1);
            }

            long endTimeNs = System.nanoTime();
            long endAllocatedBytes = AllocProfileSupport.getAllocatedBytes();

            // The start and end byte readings bracket the array allocation, thread creation and
            // recording, so this delta covers more than the actor loops.
            costs[0] += (endAllocatedBytes - startAllocatedBytes);
            costs[1] += (endTimeNs - startTimeNs);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The estimator records into the same counter as the API check, so its c samples per call
        // end up there too.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 pairs. Each worker runs all 400
        // per pass but arbitrates and records only its own 100.
        int ss_length = config.strideSize * config.strideCount;

        S1_L1__S2__S2__S2_L1_Test[] ss = new S1_L1__S2__S2__S2_L1_Test[ss_length];
        IIII_Result[] rs = new IIII_Result[ss_length];
        S1_L1__S2__S2__S2_L1_Test s;
        IIII_Result r;

        for (int i = 0; i < ss_length; i++) {
            s = new S1_L1__S2__S2__S2_L1_Test();
            r = new IIII_Result();
            ss[i] = s;
            rs[i] = r;
        }

        // The first sync is built with stopping false and 4 parties. Because of that, the first
        // pass always ends in reinit, even when config.time is 0.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, so any WorkerSync created at the end of a pass reads
        // false until the sleep below ends.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failure to bind is ignored and the run continues without affinity for this
                // thread.
                AffinitySupport.tryBind();
            } catch (Exception ignore) {}
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        // The last argument is null for every worker, so each worker's s field stays null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // With config.time at 0 or below, stopping is set right after the threads start. The sync
        // made at the end of the first pass then carries true, so workers finish after two passes.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // falling-through
            }
        }
        // The threads are returned while still running. Each one returns its counter only after a
        // pass whose sync was created with stopping true.
        control.stopping = true;

        return threads;
    }

    /**
     * Arbitrates and records the a_id-th quarter of the arrays without resetting it. With
     * ss_length 10, integer division gives ranges 0-2, 2-5, 5-7 and 7-10, so the four a_id values
     * cover every index once with no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L1__S2__S2__S2_L1_Test s, int ss_length, int a_id) {
        int from = ss_length * a_id / 4;
        int to = ss_length * (a_id + 1) / 4;

        for (int i = from; i < to; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume. It also zeroes the state fields x1 and x2
     * and the result fields r1 to r4, so the next pass starts every pair from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L1__S2__S2__S2_L1_Test s, int ss_length, int a_id) {
        int from = ss_length * a_id / 4;
        int to = ss_length * (a_id + 1) / 4;

        for (int i = from; i < to; i++) {
            IIII_Result r = rs[i];
            S1_L1__S2__S2__S2_L1_Test s_ = ss[i];
            s_.arbiter(r);

            // The reset happens after arbiter has read the state. Doing it before would change
            // what arbiter sees.
            s_.x1 = 0;

            s_.x2 = 0;

            // Result fields are cleared only after record, so the recorded outcome is this pass's
            // values.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Declared as an inner class so it can read the outer config, control and workerSync. It keeps
     * its own Counter, which internalRun returns once the loop ends.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1_L1__S2__S2__S2_L1_Test s;

        public EvbelixThread_actor1(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L1__S2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int ss_length = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;

            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                // Each worker binds to its own entry of localAffinityMap: index 0 here, 1 to 3 for
                // the other actors.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Taking the field once per pass makes every checkpoint and the stopping test in
                // this pass use the same sync object, even if another worker replaces the field.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                int completedSize = 0;

                // right never passes ss_length because ss_length is strideSize * strideCount. For
                // example, strideSize 100 and strideCount 4 give strides ending at 100, 200, 300
                // and 400.
                while (completedSize < ss_length) {
                    int right = completedSize + stride_size;
                    evbelix_stride_actor1(completedSize, right);
                    completedSize = right;
                    // Grows by 4 per stride (4, 8, 12, ...), so all four workers wait on the same
                    // sequence of values in the same order.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The flag comes from this pass's sync, which was constructed from
                // control.stopping when that sync was made.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, ss_length, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, ss_length, 0);
                    // Only a worker for which tryStartUpdate returns true installs the next sync.
                    // Every worker then calls postUpdate on the old sync whether or not it won.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor1(int left, int right) {
            // Copying the fields into locals avoids rereading them inside the loop. purge nulls
            // the fields only after the run has finished.
            S1_L1__S2__S2__S2_L1_Test[] s = ss;
            IIII_Result[] r = rs;
            for (int i = left; i < right; i++) {
                S1_L1__S2__S2__S2_L1_Test  s_ = s[i];
                IIII_Result r_ = r[i];
                // The value read from evbelix_trap is never used. The read still happens on r_
                // before each actor1 call.
                int ___dummy = r_.evbelix_trap;
                s_.actor1(r_);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1_L1__S2__S2__S2_L1_Test s;

        public EvbelixThread_actor2(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L1__S2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass structure as actor1. This worker binds to affinity slot 1 and consumes quarter
         * 1 of the arrays.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int ss_length = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;

            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                int completedSize = 0;

                while (completedSize < ss_length) {
                    int right = completedSize + stride_size;
                    // This call runs actor2 over indices completedSize up to right.
                    evbelix_stride_actor2(completedSize, right);
                    completedSize = right;
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // The final consume covers quarter 1 (a_id 1). With ss_length 400, that is
                    // indices 100 to 199.
                    evbelix_ni_consume_final(counter, ss, rs, null, ss_length, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, ss_length, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int left, int right) {
            // The result array is copied to a local, but actor2 is called without it.
            S1_L1__S2__S2__S2_L1_Test[] s = ss;
            IIII_Result[] r = rs;
            for (int i = left; i < right; i++) {
                S1_L1__S2__S2__S2_L1_Test  s_ = s[i];
                s_.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1_L1__S2__S2__S2_L1_Test s;

        public EvbelixThread_actor3(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L1__S2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass structure as actor1. This worker binds to affinity slot 2 and consumes quarter
         * 2 of the arrays.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int ss_length = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;

            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                int completedSize = 0;

                while (completedSize < ss_length) {
                    int right = completedSize + stride_size;
                    evbelix_stride_actor3(completedSize, right);
                    completedSize = right;
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // The final consume covers quarter 2. With ss_length 400, that is indices 200
                    // to 299.
                    evbelix_ni_consume_final(counter, ss, rs, null, ss_length, 2);
                    return counter;
                } else {
                    // Reinit still runs on this worker's quarter, so the results recorded here
                    // include values written by actor1 and actor4.
                    evbelix_consume_reinit(counter, ss, rs, null, ss_length, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int left, int right) {
            S1_L1__S2__S2__S2_L1_Test[] s = ss;
            IIII_Result[] r = rs;
            for (int i = left; i < right; i++) {
                S1_L1__S2__S2__S2_L1_Test  s_ = s[i];
                // actor3 receives no result, so this loop touches only the state objects.
                s_.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1_L1__S2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1_L1__S2__S2__S2_L1_Test s;

        public EvbelixThread_actor4(S1_L1__S2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1_L1__S2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass structure as actor1. This worker binds to affinity slot 3 and consumes the
         * last quarter, which ends exactly at ss_length.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int ss_length = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;

            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                int completedSize = 0;

                while (completedSize < ss_length) {
                    int right = completedSize + stride_size;
                    evbelix_stride_actor4(completedSize, right);
                    completedSize = right;
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // The final consume covers quarter 3. With ss_length 400, that is indices 300
                    // to 399.
                    evbelix_ni_consume_final(counter, ss, rs, null, ss_length, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, ss_length, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called even when this worker did not install the new sync, matching the
                    // other three workers.
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor4(int left, int right) {
            S1_L1__S2__S2__S2_L1_Test[] s = ss;
            IIII_Result[] r = rs;
            for (int i = left; i < right; i++) {
                S1_L1__S2__S2__S2_L1_Test  s_ = s[i];
                IIII_Result r_ = r[i];
                // The value read from evbelix_trap is never used. The read still happens on r_
                // before each actor4 call.
                int ___dummy = r_.evbelix_trap;
                // actor4 writes into the same result object that actor1 fills for this index.
                s_.actor4(r_);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
