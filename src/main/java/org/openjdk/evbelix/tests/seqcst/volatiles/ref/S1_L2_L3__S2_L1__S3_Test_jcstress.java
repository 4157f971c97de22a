/*
 * Runs the three actors of S1_L2_L3__S2_L1__S3_Test against each other and tallies the outcomes
 * the arbiter captures. sanityCheck first runs each actor once on one shared state and rethrows
 * any failure, then hands a resource estimator to the config. internalRun fills arrays of
 * strideSize times strideCount states and results, starts one thread per actor, and sleeps for the
 * configured time before raising control.stopping. Each actor thread repeats rounds over the whole
 * array, meeting the others at a checkpoint after every stride, then arbitrates, records and
 * resets its own third of the slots; it returns its counter once a round's WorkerSync reports
 * stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLLL_Result;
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

public final class S1_L2_L3__S2_L1__S3_Test_jcstress extends Runner<LLLLLL_Result> {

    /**
     * Shared by the three actor threads, which read it at the start of each round. A thread that
     * wins tryStartUpdate replaces it, and the replacement carries the current control.stopping
     * value into the next round.
     */
    volatile WorkerSync workerSync;

    public S1_L2_L3__S2_L1__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single API run goes first, so an exception thrown by an actor method propagates before
     * the resource estimator is built.
     */
    @Override
    public void sanityCheck(Counter<LLLLLL_Result> stats) throws Throwable {
        evbelix_sanityCheck_API(stats);
        evbelix_sanityCheck_Resource(stats);
    }

    /**
     * Runs actor1 once on the state and result it shares with the other two API check threads;
     * purge drops the references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        S1_L2_L3__S2_L1__S3_Test t;
        S1_L2_L3__S2_L1__S3_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2_L3__S2_L1__S3_Test t, S1_L2_L3__S2_L1__S3_Test s, LLLLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        S1_L2_L3__S2_L1__S3_Test t;
        S1_L2_L3__S2_L1__S3_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2_L3__S2_L1__S3_Test t, S1_L2_L3__S2_L1__S3_Test s, LLLLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        S1_L2_L3__S2_L1__S3_Test t;
        S1_L2_L3__S2_L1__S3_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2_L3__S2_L1__S3_Test t, S1_L2_L3__S2_L1__S3_Test s, LLLLLL_Result r) {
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
     * All three threads start before any is joined, so the actors can overlap. Joins happen in
     * order, and the first throwable found is rethrown, which skips the later joins, purges and
     * the arbiter call.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLLL_Result> counter) throws Throwable {
        S1_L2_L3__S2_L1__S3_Test s = new S1_L2_L3__S2_L1__S3_Test();
        LLLLLL_Result r = new LLLLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();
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

        // The arbiter runs only after all three joins, so r4 to r6 see every actor's store;
        // exactly one result is recorded, with count 1.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Resource probe for actor1: it runs actor1 over all size slots and returns the allocation
     * counter difference measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S1_L2_L3__S2_L1__S3_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2_L3__S2_L1__S3_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(S1_L2_L3__S2_L1__S3_Test[] ss, LLLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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

        S1_L2_L3__S2_L1__S3_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2_L3__S2_L1__S3_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(S1_L2_L3__S2_L1__S3_Test[] ss, LLLLLL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        S1_L2_L3__S2_L1__S3_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2_L3__S2_L1__S3_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(S1_L2_L3__S2_L1__S3_Test[] ss, LLLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Estimator given to the config. Each runWith call builds size fresh states and results, runs
     * all three actors over them in parallel, and then arbitrates and records every slot into the
     * shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * timeAlloc[0] gathers allocation counter differences, both from each actor thread and
         * from the whole call, and timeAlloc[1] gathers elapsed nanoseconds. Both are added to
         * rather than overwritten, so values from earlier calls with the same array remain.
         */
        @Override
        public void runWith(int size, long[] timeAlloc) {
            long before = System.nanoTime();
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();
            // Every slot gets a fresh state with null fields, so each actor call starts from the
            // initial values.
            S1_L2_L3__S2_L1__S3_Test[] ss = new S1_L2_L3__S2_L1__S3_Test[size];
            LLLLLL_Result[] rs = new LLLLLL_Result[size];
            for (int c = 0; c < size; c++) {
                S1_L2_L3__S2_L1__S3_Test s = new S1_L2_L3__S2_L1__S3_Test();
                rs[c] = new LLLLLL_Result();

                ss[c] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();

            // An interrupted join skips that thread's result and purge; the remaining threads are
            // still joined.
            try {
                t1.join();
                timeAlloc[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t2.join();
                timeAlloc[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t3.join();
                timeAlloc[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Every slot is arbitrated before any slot is recorded.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            // Elapsed time and the allocation difference cover the whole call, including array
            // setup, the actor threads, arbitration and recording.
            long after = System.nanoTime();
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            timeAlloc[0] += afterAlloc - beforeAlloc;
            timeAlloc[1] += after - before;
        }

    }

    /**
     * The estimator records into the counter passed to sanityCheck, so any runWith calls made
     * through adjustStrideCount add to the same tally as the API check's single result.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLLL_Result> counter) throws Throwable {
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * With strideSize 100 and strideCount 4, length is 400: each of the three threads walks all
     * 400 slots per round, in four strides.
     */
    @Override
    public ArrayList<CounterThread<LLLLLL_Result>> internalRun() {
        int length = config.strideSize * config.strideCount;
        S1_L2_L3__S2_L1__S3_Test[] ss = new S1_L2_L3__S2_L1__S3_Test[length];
        LLLLLL_Result[] rs = new LLLLLL_Result[length];
        for (int c = 0; c < length; c++) {
            ss[c] = new S1_L2_L3__S2_L1__S3_Test();
            rs[c] = new LLLLLL_Result();
        }

        // There are three parties, one per actor thread. The first sync is built with stopping
        // false, so the first round always ends with a reset and another pass rather than a
        // return, and at least two rounds run.
        this.workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind is swallowed and the run continues.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        // All three threads share the same two arrays; during consumption they stay apart by using
        // bases 0, 1 and 2.
        ArrayList<CounterThread<LLLLLL_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<LLLLLL_Result> t : threads) {
            t.start();
        }

        // A time of zero or less skips the sleep and raises stopping at once. The threads still
        // finish the round they are in, because stopping reaches them only through the next
        // WorkerSync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // The threads are returned while still running; they see this flag only when one of them
        // builds the next WorkerSync.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records the slots in slice number base of three, without resetting them, for
     * the last round. With size 10, base 0 covers 0 to 2, base 1 covers 3 to 5 and base 2 covers 6
     * to 9, so integer division gives the last slice the remainder and every slot is covered
     * exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLLL_Result> counter, S1_L2_L3__S2_L1__S3_Test[] ss, LLLLLL_Result[] rs, S1_L2_L3__S2_L1__S3_Test test, int size, int base) {
        int max = (base + 1) * size / 3;
        for (int i = base * size / 3; i < max; i++) {
            LLLLLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final. Besides recording, it resets each state and
     * result to null so the next round starts from the initial values.
     */
    public static void evbelix_consume_reinit(Counter<LLLLLL_Result> counter, S1_L2_L3__S2_L1__S3_Test[] ss, LLLLLL_Result[] rs, S1_L2_L3__S2_L1__S3_Test test, int size, int base) {
        int max = (base + 1) * size / 3;
        for (int c = base * size / 3; c < max; c++) {
            LLLLLL_Result r = rs[c];
            S1_L2_L3__S2_L1__S3_Test s = ss[c];
            // The arbiter reads the fields before they are cleared. The result is recorded before
            // its own fields are nulled; recording after the reset would count an all-null tuple.
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            s.x3 = null;
            counter.record(r, 1L);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
            r.r6 = null;
        }
    }

    /**
     * Inner rather than static, so it can read the runner's workerSync, config and control. It
     * runs actor1 on every slot each round and consumes slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLLL_Result> {

        S1_L2_L3__S2_L1__S3_Test[] ss;
        LLLLLL_Result[] rs;
        S1_L2_L3__S2_L1__S3_Test test;

        public EvbelixThread_actor1(S1_L2_L3__S2_L1__S3_Test[] ss, LLLLLL_Result[] rs, S1_L2_L3__S2_L1__S3_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the loop is one round over all len slots. The counter built here
         * accumulates across rounds and is returned only from a stopping round.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLLLL_Result> counter = new Counter<>();

            // Pins this thread to the first entry of the affinity map; the actor2 and actor3
            // threads use entries 1 and 2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so a replacement made during this round takes effect only
                // at the next pass.
                WorkerSync s = workerSync;

                // run the strides, meeting the other actors after each one
                int check = 0;
                // len is an exact multiple of stride, so every stride ends inside the array. check
                // rises by 3, the party count, per stride: with four strides this thread waits at
                // 3, 6, 9 and 12, the same values the other two threads use.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 3;
                    s.awaitCheckpoint(check);
                }

                // Checked only after all strides, so a stopping round still runs in full. Its
                // slice is recorded without a reset because no further round follows.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
                    return counter;
                }

                // Resets this thread's third of the states and results while the other threads
                // reset theirs, so the next round starts from null fields.
                evbelix_consume_reinit(counter, ss, rs, null, len, 0);

                // Only a thread whose tryStartUpdate returns true installs the next WorkerSync,
                // taking control.stopping as it is at that moment. Every thread then calls
                // postUpdate on the old instance.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            S1_L2_L3__S2_L1__S3_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L2_L3__S2_L1__S3_Test s = ss[c];
                LLLLLL_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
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
     * Same round structure as the actor1 thread, but it runs actor2, binds to affinity map entry 1
     * and consumes slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLLL_Result> {

        S1_L2_L3__S2_L1__S3_Test[] ss;
        LLLLLL_Result[] rs;
        S1_L2_L3__S2_L1__S3_Test test;

        public EvbelixThread_actor2(S1_L2_L3__S2_L1__S3_Test[] ss, LLLLLL_Result[] rs, S1_L2_L3__S2_L1__S3_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLLL_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;

                // run the strides, meeting the other actors after each one
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 3;
                    s.awaitCheckpoint(check);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, len, 1);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1_L2_L3__S2_L1__S3_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L2_L3__S2_L1__S3_Test s = ss[c];
                LLLLLL_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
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
     * Same round structure again for actor3, with affinity entry 2 and slice 2. Its stride loop
     * passes no result because actor3 takes none, yet it still arbitrates and records its third of
     * rs.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLLL_Result> {

        S1_L2_L3__S2_L1__S3_Test[] ss;
        LLLLLL_Result[] rs;
        S1_L2_L3__S2_L1__S3_Test test;

        public EvbelixThread_actor3(S1_L2_L3__S2_L1__S3_Test[] ss, LLLLLL_Result[] rs, S1_L2_L3__S2_L1__S3_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLLL_Result> evbelix_iteration_actor3() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;

                // run the strides, meeting the other actors after each one
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor3(start, start + stride);
                    check += 3;
                    s.awaitCheckpoint(check);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, len, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1_L2_L3__S2_L1__S3_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor3();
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
