/*
 * Drives a four-thread concurrency test over L1_S2__L2_S2__S1__S1_Test objects and tallies the
 * IIII_Result values the runs produce. The sanity check comes first: one pass of all four actors
 * on a single shared instance, then a resource estimate that times a run and measures its
 * allocation. The main run allocates strideSize * strideCount instance/result pairs and starts
 * four workers. Each worker calls one actor method on every pair, stride by stride, and meets the
 * others at WorkerSync checkpoints after each stride. Between rounds each worker arbitrates,
 * records and resets its own quarter of the pairs, and one worker installs a fresh WorkerSync.
 * Once the stop flag, raised after config.time milliseconds, is copied into a WorkerSync, the
 * workers record their last round and return their counters.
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

public final class L1_S2__L2_S2__S1__S1_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Shared by the four workers and replaced between rounds; volatile so each worker's read at
     * the top of a round sees the latest instance installed by whichever worker built it.
     */
    volatile WorkerSync workerSync;

    public L1_S2__L2_S2__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-pass API check runs before the resource estimate, so an exception from any actor
     * or from arbiter propagates out before stride counts are adjusted.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check; purge drops the thread's
     * references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__L2_S2__S1__S1_Test t;
        L1_S2__L2_S2__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__L2_S2__S1__S1_Test t, L1_S2__L2_S2__S1__S1_Test s, IIII_Result r) {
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
     * Same as the actor1 check thread, but calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__L2_S2__S1__S1_Test t;
        L1_S2__L2_S2__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__L2_S2__S1__S1_Test t, L1_S2__L2_S2__S1__S1_Test s, IIII_Result r) {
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
     * Calls actor3, which takes no result, so r is held here only for purge to clear.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__L2_S2__S1__S1_Test t;
        L1_S2__L2_S2__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__L2_S2__S1__S1_Test t, L1_S2__L2_S2__S1__S1_Test s, IIII_Result r) {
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
     * Calls actor4, which also takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__L2_S2__S1__S1_Test t;
        L1_S2__L2_S2__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__L2_S2__S1__S1_Test t, L1_S2__L2_S2__S1__S1_Test s, IIII_Result r) {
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
     * Starts all four actors on one instance and one result so they race once, then joins them in
     * order 1 to 4. The first thread in that order that holds a throwable has it rethrown, and the
     * threads after it are neither joined nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__L2_S2__S1__S1_Test s =  new L1_S2__L2_S2__S1__S1_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        // arbiter runs only after all four joins have returned, so it sees every actor's writes;
        // the result is then counted once.
        s.arbiter(r);
        counter.record(r, 1);

    }

    /**
     * Resource-check worker that runs actor1 over the first size pairs and returns the bytes
     * AllocProfileSupport reports for the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__L2_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S2__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The reading is taken right around the loop, so constructing the thread and its
            // arrays is not counted.
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - start);
        }

        private void evbelix_check_actor1(L1_S2__L2_S2__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__L2_S2__S1__S1_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__L2_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S2__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - start);
        }

        private void evbelix_check_actor2(L1_S2__L2_S2__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__L2_S2__S1__S1_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Works like the other resource workers, but actor3 takes no result, so its loop never reads
     * rs.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__L2_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S2__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - start);
        }

        private void evbelix_check_actor3(L1_S2__L2_S2__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__L2_S2__S1__S1_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__L2_S2__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__L2_S2__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - start);
        }

        private void evbelix_check_actor4(L1_S2__L2_S2__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__L2_S2__S1__S1_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }


    /**
     * Feeds config.adjustStrideCount. Each runWith call adds to the caller's totals instead of
     * overwriting them.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * bytes[0] accumulates allocated bytes and bytes[1] elapsed nanoseconds. Whatever the
         * array already holds is added to; with iteration 0 no actor runs, yet both slots still
         * grow by the measured overhead.
         */
        @Override
        public void runWith(int iteration, long[] bytes) {
            long start = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            L1_S2__L2_S2__S1__S1_Test[] ss = new L1_S2__L2_S2__S1__S1_Test[iteration];
            IIII_Result[] rs = new IIII_Result[iteration];
            for (int i = 0; i < iteration; i++) {
                L1_S2__L2_S2__S1__S1_Test s =  new L1_S2__L2_S2__S1__S1_Test();
                rs[i] = new IIII_Result();
                ss[i] = s;
            }
            // All four threads share the same arrays, so every pair i is raced on by all four
            // actors, which is the same layout the main run uses.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iteration);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iteration);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iteration);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iteration);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's bytes are not added and its purge is
            // skipped; the estimate then moves on to the next thread.
            try {
                t1.join();
                bytes[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t2.join();
                bytes[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t3.join();
                bytes[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t4.join();
                bytes[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            // Arbitration starts only after all four join attempts, so each pair is judged after
            // the actors have run on it.
            for (int i = 0; i < iteration; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Each pair is recorded once, so three calls with iteration 100 add 300 entries to the
            // counter.
            for (int i = 0; i < iteration; i++) {
                counter.record(rs[i], 1);
            }

            long end = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();

            // The whole-call reading is added on top of the per-thread sums above, so bytes[0]
            // grows by both amounts.
            bytes[0] += endMem - startMem;
            bytes[1] += end - start;
        }
    }

    /**
     * Results recorded while estimating go into the same counter that the API check used.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Prepares the pairs, starts the four workers, lets them run for config.time milliseconds,
     * then raises the stop flag. It returns the threads without joining them; the workers only see
     * the flag through the next WorkerSync built after it is set.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // One pair per slot of every stride: strideSize 50 and strideCount 4 give 200 pairs, all
        // shared by the four workers.
        int actors = config.strideSize * config.strideCount;
        L1_S2__L2_S2__S1__S1_Test[] ss = new L1_S2__L2_S2__S1__S1_Test[actors];
        IIII_Result[] rs = new IIII_Result[actors];
        for (int c = 0; c < actors; c++) {
            ss[c] = new L1_S2__L2_S2__S1__S1_Test();
            rs[c] = new IIII_Result();
        }

        // Built with stopping false and four parties, so the first round always runs to the end
        // even when config.time is zero.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start; whichever worker builds the next WorkerSync copies
        // this flag into it.
        control.stopping = false;
        // A failure to bind is ignored, and the run goes ahead without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);

        // The single-instance argument is null; each worker reaches its pairs through the shared
        // arrays by index.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // With a time of zero or less there is no sleep and stopping is raised at once. If it is
        // already true when the first round ends, the workers run one more round under a
        // WorkerSync built with stopping set, then finish.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        // Workers never read this directly. It takes effect when the next WorkerSync is built from
        // it, so the workers finish the round in progress and record that last round without
        // resetting it.
        control.stopping = true;

        return threads;
    }

    /**
     * Records this actor's quarter of the pairs after the last round, with no reset because no
     * round follows. The range is [actor*actors/4, (actor+1)*actors/4). With 10 pairs, actor 0
     * gets 0..1, actor 1 gets 2..4, actor 2 gets 5..6 and actor 3 gets 7..9, so the ranges meet
     * end to start and cover every index exactly once even when actors is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__L2_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L2_S2__S1__S1_Test s, int actors, int actor) {
        int start = actor * actors / 4;
        int end   = (actor + 1) * actors / 4;
        for (int index = start; index < end; index++) {
            IIII_Result r = rs[index];
            L1_S2__L2_S2__S1__S1_Test s0 = ss[index];
            s0.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between rounds, judges and records this actor's quarter, split the same way as above, then
     * sets x1, x2 and r1 to r4 back to zero for the next round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__L2_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L2_S2__S1__S1_Test s, int actors, int actor) {
        int start = actor * actors / 4;
        int end   = (actor + 1) * actors / 4;
        for (int index = start; index < end; index++) {
            IIII_Result r = rs[index];
            L1_S2__L2_S2__S1__S1_Test s0 = ss[index];
            s0.arbiter(r);
            s0.x1 = 0;
            s0.x2 = 0;
            // Recording comes after arbiter and before the result fields are zeroed, so record is
            // given the judged values rather than zeros.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

/**
 * Worker for actor1. As an inner class it reads the runner's workerSync, config and control; it
 * runs actor1 on every pair each round and returns its own counter when a round ends under a
 * stopping WorkerSync.
 */
public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
    L1_S2__L2_S2__S1__S1_Test[] ss;
    IIII_Result[] rs;
    L1_S2__L2_S2__S1__S1_Test s;

    public EvbelixThread_actor1(L1_S2__L2_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L2_S2__S1__S1_Test s) {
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
        // Matches the array size internalRun allocated, so the loop covers every pair.
        int strides = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        Counter<IIII_Result> counter = new Counter<IIII_Result>();
        // Pins this thread to slot 0 of the affinity map; the other workers use slots 1 to 3.
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
        }
        while (true) {
            // Read once per round, so every stride and checkpoint in the round uses the same
            // WorkerSync even if another worker installs a new one in the meantime.
            WorkerSync sync = workerSync;

            int checkpoint = 0;
            for (int base = 0; base < strides; base += stride) {
                int end = base + stride;
                evbelix_stride_actor1(base, end);
                // The target rises by 4, the party count given to WorkerSync, per stride: with
                // strideCount 3 this worker awaits 4, 8 and 12 in turn.
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }
            // The stop decision comes from this round's WorkerSync, so every worker using that
            // instance makes the same choice.
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, strides, 0);
                return counter;
            }
            // Only quarter 0 is judged here; the other three workers handle the rest.
            evbelix_consume_reinit(counter, ss, rs, s, strides, 0);
            // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync, copying
            // control.stopping as it stands at that moment; a stop raised later waits for the
            // round after.
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            // Called by every worker, whether or not it built the new instance.
            sync.postUpdate();
        }
    }

    /**
     * Runs actor1 on pairs base through end-1, while the other workers run their actors on the
     * same indices.
     */
    private void evbelix_stride_actor1(int base, int end) {
        L1_S2__L2_S2__S1__S1_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int c1 = base; c1 < end; c1++) {
            L1_S2__L2_S2__S1__S1_Test s = ss[c1];
            IIII_Result r = rs[c1];
            int t = r.evbelix_trap;
            s.actor1(r);
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.s = null;
    }
}

/**
 * Same round structure as the actor1 worker, using affinity slot 1 and quarter 1, and calling
 * actor2 with the result.
 */
public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
    L1_S2__L2_S2__S1__S1_Test[] ss;
    IIII_Result[] rs;
    L1_S2__L2_S2__S1__S1_Test s;

    public EvbelixThread_actor2(L1_S2__L2_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L2_S2__S1__S1_Test s) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    private Counter<IIII_Result> evbelix_iteration_actor2() {
        int strides = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        Counter<IIII_Result> counter = new Counter<IIII_Result>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }
        while (true) {
            WorkerSync sync = workerSync;

            int checkpoint = 0;
            for (int base = 0; base < strides; base += stride) {
                int end = base + stride;
                evbelix_stride_actor2(base, end);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, strides, 1);
                return counter;
            }
            evbelix_consume_reinit(counter, ss, rs, s, strides, 1);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }

    private void evbelix_stride_actor2(int base, int end) {
        L1_S2__L2_S2__S1__S1_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int c1 = base; c1 < end; c1++) {
            L1_S2__L2_S2__S1__S1_Test s = ss[c1];
            IIII_Result r = rs[c1];
            int t = r.evbelix_trap;
            s.actor2(r);
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.s = null;
    }
}

/**
 * Same round structure with slot and quarter 2; actor3 takes no result, so its stride loop reads
 * only ss.
 */
public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
    L1_S2__L2_S2__S1__S1_Test[] ss;
    IIII_Result[] rs;
    L1_S2__L2_S2__S1__S1_Test s;

    public EvbelixThread_actor3(L1_S2__L2_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L2_S2__S1__S1_Test s) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    private Counter<IIII_Result> evbelix_iteration_actor3() {
        int strides = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        Counter<IIII_Result> counter = new Counter<IIII_Result>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }
        while (true) {
            WorkerSync sync = workerSync;

            int checkpoint = 0;
            for (int base = 0; base < strides; base += stride) {
                int end = base + stride;
                evbelix_stride_actor3(base, end);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, strides, 2);
                return counter;
            }
            evbelix_consume_reinit(counter, ss, rs, s, strides, 2);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }

    private void evbelix_stride_actor3(int base, int end) {
        L1_S2__L2_S2__S1__S1_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int c1 = base; c1 < end; c1++) {
            L1_S2__L2_S2__S1__S1_Test s = ss[c1];
            s.actor3();
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.s = null;
    }
}

/**
 * Same round structure with slot and quarter 3, calling actor4 without a result.
 */
public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
    L1_S2__L2_S2__S1__S1_Test[] ss;
    IIII_Result[] rs;
    L1_S2__L2_S2__S1__S1_Test s;

    public EvbelixThread_actor4(L1_S2__L2_S2__S1__S1_Test[] ss, IIII_Result[] rs, L1_S2__L2_S2__S1__S1_Test s) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<IIII_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    private Counter<IIII_Result> evbelix_iteration_actor4() {
        int strides = config.strideSize * config.strideCount;
        int stride = config.strideSize;
        Counter<IIII_Result> counter = new Counter<IIII_Result>();
        if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
        }
        while (true) {
            WorkerSync sync = workerSync;

            int checkpoint = 0;
            for (int base = 0; base < strides; base += stride) {
                int end = base + stride;
                evbelix_stride_actor4(base, end);
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }
            if (sync.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, s, strides, 3);
                return counter;
            }
            evbelix_consume_reinit(counter, ss, rs, s, strides, 3);
            if (sync.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            sync.postUpdate();
        }
    }

    private void evbelix_stride_actor4(int base, int end) {
        L1_S2__L2_S2__S1__S1_Test[] ss = this.ss;
        IIII_Result[] rs = this.rs;
        for (int c1 = base; c1 < end; c1++) {
            L1_S2__L2_S2__S1__S1_Test s = ss[c1];
            s.actor4();
        }
    }

    @Override
    public void purge() {
        this.ss = null;
        this.rs = null;
        this.s = null;
    }
}

}
