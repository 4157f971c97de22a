/*
 * Runs a four-actor concurrency test of S1__S1__S1_L1_L2__S2_Test under the Runner framework and
 * tallies the LLLL_Result outcomes in counters. Before the timed run, sanityCheck executes each
 * actor once on a single instance, then has config.adjustStrideCount probe batch costs through
 * TestResourceEstimator. internalRun builds size = strideSize * strideCount independent test and
 * result pairs. It starts four worker threads, each calling one actor across every pair stride by
 * stride, and sets control.stopping after config.time milliseconds. Workers meet at checkpoints of
 * a shared, volatile WorkerSync that is replaced each round, and each worker judges and records
 * its own quarter of the pairs.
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

public final class S1__S1__S1_L1_L2__S2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Current round's synchronizer, read by all four workers at the top of each round and replaced
     * by whichever worker wins tryStartUpdate; volatile so the replacement written by one thread
     * is seen by the others.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first; if it throws, the resource check is never reached.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Each API-check thread calls one actor method once on the shared instance s; of the four,
     * only actor3 receives the result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L1_L2__S2_Test t;
        S1__S1__S1_L1_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L1_L2__S2_Test t, S1__S1__S1_L1_L2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops the references after a clean join, so this thread object no longer keeps the test
         * and result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L1_L2__S2_Test t;
        S1__S1__S1_L1_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L1_L2__S2_Test t, S1__S1__S1_L1_L2__S2_Test s, LLLL_Result r) {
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
     * Same shape as the other check threads, but actor3 is handed the result object to write into.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L1_L2__S2_Test t;
        S1__S1__S1_L1_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L1_L2__S2_Test t, S1__S1__S1_L1_L2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L1_L2__S2_Test t;
        S1__S1__S1_L1_L2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L1_L2__S2_Test t, S1__S1__S1_L1_L2__S2_Test s, LLLL_Result r) {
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
     * Smoke test of the actor API: one fresh instance and one result, four concurrent actor calls,
     * then one arbiter call and one recorded outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        S1__S1__S1_L1_L2__S2_Test test = new S1__S1__S1_L1_L2__S2_Test();
        LLLL_Result result = new LLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
        // All four are started before any join, so the actors can overlap on the same instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins go in order t1 to t4, and the first thread with a stored throwable ends the check
        // by rethrowing it; threads after it are then neither joined nor purged.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        } else {
            t1.purge();
        }
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        } else {
            t2.purge();
        }
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        } else {
            t3.purge();
        }
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        } else {
            t4.purge();
        }
        // The arbiter runs only after all four threads have joined without a throwable, so it sees
        // their completed writes before the outcome is counted.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs one actor over all size instances in a loop and returns the change in
     * AllocProfileSupport's allocated-bytes reading across that loop only, excluding thread
     * start-up.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return (endMem - startMem);
        }

        /**
         * The loop bound is the size argument rather than the array length, so it relies on both
         * arrays holding at least size elements.
         */
        private void evbelix_check_actor1(S1__S1__S1_L1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return (endMem - startMem);
        }

        /**
         * Same loop as actor1's, calling actor2 on every instance.
         */
        private void evbelix_check_actor2(S1__S1__S1_L1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return (endMem - startMem);
        }

        /**
         * actor3 is the only actor here that takes a result; index c pairs instance ss[c] with
         * result rs[c].
         */
        private void evbelix_check_actor3(S1__S1__S1_L1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return (endMem - startMem);
        }

        /**
         * Same loop as actor1's, calling actor4 on every instance.
         */
        private void evbelix_check_actor4(S1__S1__S1_L1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Cost probe handed to config.adjustStrideCount: each runWith call runs one full batch of a
     * given size end to end and adds its byte and time cost to the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to res rather than overwriting it, so repeated calls sum. res[0] gets each worker's
         * byte delta plus this thread's byte delta over the whole call; res[1] gets elapsed
         * nanoseconds from before allocation to after recording.
         */
        @Override
        public void runWith(int size, long[] res) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            // Every index gets its own fresh instance and result, so the four actors share state
            // only at the same index.
            S1__S1__S1_L1_L2__S2_Test[] ss = new S1__S1__S1_L1_L2__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L1_L2__S2_Test impl = new S1__S1__S1_L1_L2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                rs[i] = r;
                ss[i] = impl;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An InterruptedException during a join is swallowed; that thread's byte count is then
            // not added and it is not purged, and the method carries on with the next thread.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException iex) {}
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException iex) {}
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException iex) {}
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException iex) {}

            // Arbiters run only after all joins, then a separate pass records each of the size
            // outcomes with count 1 into the counter given at construction.
            for (int index = 0; index < size; index++) {
                ss[index].arbiter(rs[index]);
            }

            for (int index = 0; index < size; index++) {
                counter.record(rs[index], 1);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();

            // The main-thread delta is taken last, so it spans array setup, thread runs,
            // arbitration and recording.
            res[0] += (endMem - startMem);
            res[1] += (endTime - startTime);
        }
    }

    /**
     * Delegates stride tuning to the config, which drives the estimator with whatever batch sizes
     * it chooses.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up shared state and starts the four workers, sleeps for the configured time, raises the
     * stop flag, and returns the started threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Total number of independent pairs; strides cover it exactly, e.g. strideSize 100 and
        // strideCount 5 give size 500 and strides starting at 0, 100, 200, 300, 400.
        int size = config.strideSize * config.strideCount;
        S1__S1__S1_L1_L2__S2_Test[] ss = new S1__S1__S1_L1_L2__S2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int i = 0; i < size; i++) {
            S1__S1__S1_L1_L2__S2_Test impl = new S1__S1__S1_L1_L2__S2_Test();
            LLLL_Result r = new LLLL_Result();
            rs[i] = r;
            ss[i] = impl;
        }

        // The first sync is built with stopping false and 4 participants, so the first round
        // always runs to its end and is consumed through the reinit path.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, because each replacement WorkerSync copies
        // control.stopping at the moment it is built.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        // All four workers get the same arrays, and null is passed for their t field.
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }

        // With config.time zero or negative the sleep is skipped and the stop flag is raised
        // immediately; the workers still finish the round in progress and at least one more.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Allow to quit, then
            }
        }
        // Only syncs built after this point carry stopping true, so workers stop at the end of the
        // first round whose sync was created after it.
        control.stopping = true;
        return threads;
    }

    /**
     * Last-round consumer: judges and records this actor's quarter of the pairs without clearing
     * any state, since no further round follows.
     */
    public static void evbelix_ni_consume_final(
        Counter<LLLL_Result> counter,
        S1__S1__S1_L1_L2__S2_Test[] ss,
        LLLL_Result[] rs,
        S1__S1__S1_L1_L2__S2_Test t,
        int size,
        int actorId
    ) {
        // Integer division splits size into four contiguous ranges with no gaps or overlap; for
        // size 10, actorIds 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
        int start = actorId * size / 4;
        int end = (actorId + 1) * size / 4;
        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between-rounds consumer for this actor's quarter: judges and records each pair, then resets
     * the fields the actors write so the next round starts from null.
     */
    public static void evbelix_consume_reinit(
        Counter<LLLL_Result> counter,
        S1__S1__S1_L1_L2__S2_Test[] ss,
        LLLL_Result[] rs,
        S1__S1__S1_L1_L2__S2_Test t,
        int size,
        int actorId
    ) {
        int start = actorId * size / 4;
        int end = (actorId + 1) * size / 4;
        for (int i = start; i < end; i++) {
            LLLL_Result r = rs[i];
            S1__S1__S1_L1_L2__S2_Test tt = ss[i];
            tt.arbiter(r);
            // The test's fields are cleared only after the arbiter has read them.
            tt.x1 = null;
            tt.x2 = null;
            // Recording comes before the result fields are cleared, so the counted outcome is the
            // one the arbiter produced.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Inner rather than static class, so it reads the runner's config, control and workerSync
     * directly; it drives actor1 and owns slot 0 of the partition and the affinity map.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1__S1_L1_L2__S2_Test t;

        public EvbelixThread_actor1(S1__S1__S1_L1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L1_L2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds: run actor1 over every stride with a checkpoint after each, then
         * either exit or consume this quarter, help install the next sync, and start again. The
         * counter is local to this thread and returned at the end.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            // Pins this worker to the first entry of the affinity map when local affinity is on.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Reads the volatile field once per round so every checkpoint, the stop test and
                // the update steps of the round use the same sync object even if another worker
                // replaces the field meanwhile.
                WorkerSync sync = workerSync;
                int cnt = 0;
                for (int index = 0; index < size; index += stride) {
                    evbelix_stride_actor1(index, index + stride);
                    // cnt rises by 4 per stride, matching the 4 participants the sync was built
                    // with; with strideCount 3 the checkpoints receive 4, 8 and 12.
                    cnt += 4;
                    sync.awaitCheckpoint(cnt);
                }
                // The stop test comes after all strides, so a stopping round is still fully
                // executed and is consumed by the final consumer instead of being reset.
                if (sync.stopping) break;

                // Each worker consumes only its quarter, so the four quarters together cover every
                // pair once per round.
                S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, size, 0);

                // Only the thread for which tryStartUpdate returns true builds the next sync,
                // copying control.stopping into it at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, winner or not, after the optional replacement and before
                // it reads workerSync for the next round.
                sync.postUpdate();
            }

            S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, size, 0);
            return counter;
        }

        /**
         * Reads the fields into locals once, then calls actor1 on each index in [from, to).
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1__S1_L1_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Clears the references so the thread object no longer keeps the arrays reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same round structure as actor1's worker, driving actor2 with slot 1 of the partition and the
     * affinity map.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1__S1_L1_L2__S2_Test t;

        public EvbelixThread_actor2(S1__S1__S1_L1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L1_L2__S2_Test t) {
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
            int stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int cnt = 0;
                for (int index = 0; index < size; index += stride) {
                    evbelix_stride_actor2(index, index + stride);
                    cnt += 4;
                    sync.awaitCheckpoint(cnt);
                }
                if (sync.stopping) break;

                // Consumes the second quarter of the pairs between rounds.
                S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, size, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1__S1_L1_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor2();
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
     * Same round structure as actor1's worker, driving actor3 with slot 2; this is the only worker
     * that passes result objects to its actor.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1__S1_L1_L2__S2_Test t;

        public EvbelixThread_actor3(S1__S1__S1_L1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L1_L2__S2_Test t) {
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
            int stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int cnt = 0;
                for (int index = 0; index < size; index += stride) {
                    evbelix_stride_actor3(index, index + stride);
                    cnt += 4;
                    sync.awaitCheckpoint(cnt);
                }
                if (sync.stopping) break;

                // Consumes the third quarter of the pairs between rounds.
                S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, size, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1__S1_L1_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                // Instance and result are taken from the same index, so actor3 writes into the
                // result paired with that instance.
                S1__S1__S1_L1_L2__S2_Test tt = ss[c];
                LLLL_Result r = rs[c];
                // touch the result before the actor runs, so a null result fails here
                int trap = r.evbelix_trap;
                tt.actor3(r);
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
     * Same round structure as actor1's worker, driving actor4 with slot 3 of the partition and the
     * affinity map.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        S1__S1__S1_L1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1__S1__S1_L1_L2__S2_Test t;

        public EvbelixThread_actor4(S1__S1__S1_L1_L2__S2_Test[] ss, LLLL_Result[] rs, S1__S1__S1_L1_L2__S2_Test t) {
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
            int stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int cnt = 0;
                for (int index = 0; index < size; index += stride) {
                    evbelix_stride_actor4(index, index + stride);
                    cnt += 4;
                    sync.awaitCheckpoint(cnt);
                }
                if (sync.stopping) break;

                // Consumes the last quarter, whose end is always exactly size.
                S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, t, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // After the stopping round, judges and records the last quarter once more without
            // resetting, and returns this worker's counter.
            S1__S1__S1_L1_L2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, t, size, 3);
            return counter;
        }

        /**
         * Same as actor1's stride loop, calling actor4 on each index in [from, to).
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1__S1_L1_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor4();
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
