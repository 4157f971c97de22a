/*
 * Runs four actor methods of one test class concurrently on many test objects and counts the
 * outcomes that its arbiter leaves in each III_Result. A sanity check runs first: the actors run
 * once on a single object, then a resource estimate runs all four over an array so the config can
 * size its strides. The main run fills arrays of test objects and results and starts four worker
 * threads over them. The workers move through the strides in lock step through a shared
 * WorkerSync, each checks and resets its own quarter of the arrays, and they repeat until the stop
 * flag reaches them through a new WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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
 * The Runner base supplies config and control; the nested worker classes read both through the
 * enclosing instance.
 */
public final class S1_L2__S2__S2__S2_S1_Test_jcstress extends Runner<III_Result> {

    /**
     * Holds the WorkerSync for the current round; workers read it into a local at the start of
     * each round, and one of them swaps in a new instance between rounds, so it is volatile and
     * the swap reaches the others.
     */
    volatile WorkerSync workerSync;

    public S1_L2__S2__S2__S2_S1_Test_jcstress(
            ForkedTestConfig config
    ) {
        super(config);
    }

    /**
     * Runs the single-shot API check and then the resource estimate, in that order; any throwable
     * from an actor in the first step aborts before the second.
     */
    @Override
    public void sanityCheck(Counter<III_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Thread for the API check that calls actor1 once on the shared test object, passing the
     * shared result, which actor1 writes into.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2__S2__S2__S2_S1_Test t;
        S1_L2__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2__S2__S2__S2_S1_Test t,
            S1_L2__S2__S2__S2_S1_Test s,
            III_Result r) {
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
         * Drops the references once the thread is joined so the test object and result are not
         * kept reachable through the thread.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but actor2 is called without the result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2__S2__S2__S2_S1_Test t;
        S1_L2__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2__S2__S2__S2_S1_Test t,
            S1_L2__S2__S2__S2_S1_Test s,
            III_Result r) {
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
     * Calls actor3 once, without the result, on the shared test object.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2__S2__S2__S2_S1_Test t;
        S1_L2__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2__S2__S2__S2_S1_Test t,
            S1_L2__S2__S2__S2_S1_Test s,
            III_Result r) {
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
     * Calls actor4 once, without the result, on the shared test object.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L2__S2__S2__S2_S1_Test t;
        S1_L2__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1_L2__S2__S2__S2_S1_Test t,
            S1_L2__S2__S2__S2_S1_Test s,
            III_Result r) {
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
     * Runs each actor exactly once on one fresh test object and one result, then records the
     * arbiter's outcome in cnt once.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> cnt) throws Throwable {
        S1_L2__S2__S2__S2_S1_Test t = new S1_L2__S2__S2__S2_S1_Test();
        III_Result r = new III_Result();

        // All four threads get the same object t and result r, so they race on the same state just
        // as the workers do on each array slot.
        VoidThread threadActor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread threadActor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread threadActor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread threadActor4 = new EvbelixThread_APICheck_actor4(null, t, r);

        threadActor1.start();
        threadActor2.start();
        threadActor3.start();
        threadActor4.start();

        // Threads are joined in actor order; if actor1 threw, its throwable is rethrown at once
        // and the later threads are not joined or purged.
        threadActor1.join();
        if (threadActor1.throwable() != null) {
            throw threadActor1.throwable();
        }
        threadActor1.purge();

        threadActor2.join();
        if (threadActor2.throwable() != null) {
            throw threadActor2.throwable();
        }
        threadActor2.purge();

        threadActor3.join();
        if (threadActor3.throwable() != null) {
            throw threadActor3.throwable();
        }
        threadActor3.purge();

        threadActor4.join();
        if (threadActor4.throwable() != null) {
            throw threadActor4.throwable();
        }
        threadActor4.purge();

        // The arbiter runs only after all four joins, so it sees every write the actors made
        // before ending.
        t.arbiter(r);
        cnt.record(r, 1L);
    }

    /**
     * Thread for the resource estimate that runs actor1 across the first size slots and reports
     * how many bytes it allocated doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(
                S1_L2__S2__S2__S2_S1_Test[] ss,
                III_Result[] rs,
                int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation counter is read on this thread before and after the loop, so the
            // difference counts only this thread's work; with no allocation it is 0.
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return (endMem - startMem);
        }

        private void evbelix_check_actor1(
                S1_L2__S2__S2__S2_S1_Test[] ss,
                III_Result[] rs,
                int size) {
            // Slot i pairs ss[i] with rs[i]; both arrays must hold at least size elements.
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

    /**
     * Resource estimate thread for actor2; it walks the same slots but passes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(
                S1_L2__S2__S2__S2_S1_Test[] ss,
                III_Result[] rs,
                int size) {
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

        private void evbelix_check_actor2(
                S1_L2__S2__S2__S2_S1_Test[] ss,
                III_Result[] rs,
                int size) {
            for (int i = 0; i < size; i++) {
                    ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource estimate thread for actor3 over the same slots.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(
                S1_L2__S2__S2__S2_S1_Test[] ss,
                III_Result[] rs,
                int size) {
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

        private void evbelix_check_actor3(
                S1_L2__S2__S2__S2_S1_Test[] ss,
                III_Result[] rs,
                int size) {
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
     * Resource estimate thread for actor4 over the same slots.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(
                S1_L2__S2__S2__S2_S1_Test[] ss,
                III_Result[] rs,
                int size) {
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

        private void evbelix_check_actor4(
                S1_L2__S2__S2__S2_S1_Test[] ss,
                III_Result[] rs,
                int size) {
            for (int i = 0; i < size; i++) {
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
     * Estimator handed to the config; each runWith call does a full run of size slots and adds its
     * cost to the caller's totals.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> cnt;

        public TestResourceEstimator(Counter<III_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * Adds to res[0] the bytes allocated and to res[1] the nanoseconds spent; it adds rather
         * than sets, so the caller can sum several calls into one array.
         */
        @Override
        public void runWith(int size, long[] res) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            // A fresh object and result per slot, so a run of size 3 builds three of each before
            // any thread starts.
            S1_L2__S2__S2__S2_S1_Test[] ss = new S1_L2__S2__S2__S2_S1_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                S1_L2__S2__S2__S2_S1_Test t = new S1_L2__S2__S2__S2_S1_Test();
                III_Result r = new III_Result();
                ss[c] = t;
                rs[c] = r;
            }

            // All four threads share the same two arrays, so slot c is raced on by all four
            // actors.
            LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread threadActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread threadActor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            threadActor1.start();
            threadActor2.start();
            threadActor3.start();
            threadActor4.start();

            // Each actor's allocation is added after its join; if a join is interrupted, that
            // actor's bytes are not added and the thread is not purged.
            try {
                threadActor1.join();
                res[0] += threadActor1.result();
                threadActor1.purge();
            } catch (InterruptedException e) {
            }

            try {
                threadActor2.join();
                res[0] += threadActor2.result();
                threadActor2.purge();
            } catch (InterruptedException e) {
            }

            try {
                threadActor3.join();
                res[0] += threadActor3.result();
                threadActor3.purge();
            } catch (InterruptedException e) {
            }

            try {
                threadActor4.join();
                res[0] += threadActor4.result();
                threadActor4.purge();
            } catch (InterruptedException e) {
            }

            // check results in a tight loop
            for (int c = 0; c < size; c++) {
                // Arbiters run only after every join above, so each slot's result is final when it
                // is judged.
                ss[c].arbiter(rs[c]);
            }

            // Recording happens in a separate pass after all arbiters, with each slot counted
            // once.
            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1L);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // This adds the caller thread's own allocation, including the arrays and objects built
            // above, on top of the four workers' counts already added.
            res[0] += (endMem - startMem);
            res[1] += (endTime - startTime);
        }
    }

    /**
     * The config uses the estimator to choose the stride count; the outcomes recorded during
     * estimation go into the same cnt as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Builds the arrays, starts the four workers, sleeps for config.time milliseconds, raises the
     * stop flag and returns the threads, which keep running until they see the flag.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Every worker walks the whole array one stride at a time; for example strideSize 10 and
        // strideCount 4 give 40 slots in four strides.
        int totalSize = config.strideSize * config.strideCount;
        S1_L2__S2__S2__S2_S1_Test[] ss = new S1_L2__S2__S2__S2_S1_Test[totalSize];
        III_Result[] rs = new III_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            S1_L2__S2__S2__S2_S1_Test t = new S1_L2__S2__S2__S2_S1_Test();
            III_Result r = new III_Result();
            ss[c] = t;
            rs[c] = r;
        }
        // The first round's WorkerSync is built with stopping false and a party count of four, one
        // per worker.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each new WorkerSync copies this flag when a
        // round ends.
        control.stopping = false;

        // A bind failure is ignored so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing, not supported
            }
        }
               // Each worker gets both arrays; a worker's own index decides which quarter it
               // checks.
               ArrayList<CounterThread<III_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : list) {
            t.start();
        }

        // With config.time zero or below the sleep is skipped and the flag is raised at once; the
        // workers still finish the round they are in and one more.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Guess we are stopping early.
            }
        }
        // Takes effect only when a worker builds the next WorkerSync; the round then under way
        // runs to its end.
        control.stopping = true;

        return list;
    }

    /**
     * Last-round consumer: judges and records slots of quarter index without resetting them, since
     * no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> cnt,
            S1_L2__S2__S2__S2_S1_Test[] ss,
            III_Result[] rs,
            S1_L2__S2__S2__S2_S1_Test t,
            int totalSize,
            int index) {
        // With totalSize 10 the quarters are 0..2, 2..5, 5..7 and 7..10, so the four ranges cover
        // every slot once; the int product totalSize times 4 must not overflow.
        int off = (totalSize * index) / 4;
        int lim = (totalSize * (index + 1)) / 4;
        for (int c = off; c < lim; c++) {
            III_Result r = rs[c];
            S1_L2__S2__S2__S2_S1_Test s = ss[c];
            s.arbiter(r);
            cnt.record(r, 1L);
        }
    }

    /**
     * Judges and records the quarter index of the slots, then clears the state and result so the
     * same objects can be reused in the next round.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> cnt,
            S1_L2__S2__S2__S2_S1_Test[] ss,
            III_Result[] rs,
            S1_L2__S2__S2__S2_S1_Test t,
            int totalSize,
            int index) {
        // Same split as the final consumer, so each slot is checked by exactly one worker per
        // round.
        int off = (totalSize *  index      ) / 4;
        int lim = (totalSize * (index + 1) ) / 4;
        for (int c = off; c < lim; c++) {
            III_Result r = rs[c];
            S1_L2__S2__S2__S2_S1_Test s = ss[c];
            // The arbiter is called on s before x1 and x2 are zeroed, so it still sees this
            // round's state.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            // Recorded before r1 to r3 are cleared, so the counter sees this round's values.
            cnt.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Inner class rather than static so it can read config, control and workerSync of the
     * enclosing runner; it runs actor1 on every slot and checks quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1_L2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1_L2__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor1(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L2__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each loop pass is one round: run all strides, then either do the final check and leave,
         * or check and reset quarter 0 and help switch to the next WorkerSync.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            // Worker 0 binds to entry 0 of the affinity map; the other workers use entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so that a WorkerSync swapped in by another worker does not
                // change the one this round waits on.
                WorkerSync sync = workerSync;
                for (int off1 = 0, ctr = 0; off1 < totalSize; off1 += strideSize) {
                    evbelix_stride_actor1(off1, off1 + strideSize);
                    // ctr rises by 4 each stride, the worker count, so the checkpoints awaited are
                    // 4, 8, 12 and so on; with 4 strides the last wait is at 16.
                    int lim1 = 0 + (ctr += 4);
                    sync.awaitCheckpoint(lim1);
                }
                // The stop flag of this round's WorkerSync is checked only after all strides, so
                // every slot has had all four actors run on it before the final check.
                if (sync.stopping) {
                    S1_L2__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, t, totalSize, 0);
                    break;
                }

                // Resetting only quarter 0 here keeps the four workers off each other's slots
                // while they clear state.
                S1_L2__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, t, totalSize, 0);

                // Only the worker that wins tryStartUpdate publishes the next WorkerSync, copying
                // control.stopping at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Called by every worker, including the one that did the update, after its own
                // consume, so the round switch finishes only once they have all reached this
                // point.
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Runs actor1 on slots off up to lim, passing each slot's result for actor1 to write.
         */
        private void evbelix_stride_actor1(int off, int lim) {
            S1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int trap = off; trap < lim; trap++) {
                S1_L2__S2__S2__S2_S1_Test s = ss[trap];
                III_Result r = rs[trap];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
           }
       }

        /**
         * Clears the arrays and t so the worker no longer keeps them reachable once it has been
         * purged.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor2; same round loop as actor1's, checking quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1_L2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1_L2__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor2(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L2__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Worker 1 binds to entry 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                for (int off1 = 0, ctr = 0; off1 < totalSize; off1 += strideSize) {
                    evbelix_stride_actor2(off1, off1 + strideSize);
                    int lim1 = 0 + (ctr += 4);
                    sync.awaitCheckpoint(lim1);
                }
                if (sync.stopping) {
                    S1_L2__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, t, totalSize, 1);
                    break;
                }

                // Resets quarter 1 of the slots.
                S1_L2__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, t, totalSize, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * actor2 takes no result, so only the test object of each slot is used.
         */
        private void evbelix_stride_actor2(int off, int lim) {
            S1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int trap = off; trap < lim; trap++) {
                S1_L2__S2__S2__S2_S1_Test s = ss[trap];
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
     * Worker for actor3; same round loop, checking quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1_L2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1_L2__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor3(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L2__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Worker 2 binds to entry 2 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                for (int off1 = 0, ctr = 0; off1 < totalSize; off1 += strideSize) {
                    evbelix_stride_actor3(off1, off1 + strideSize);
                    int lim1 = 0 + (ctr += 4);
                    sync.awaitCheckpoint(lim1);
                }
                if (sync.stopping) {
                    S1_L2__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, t, totalSize, 2);
                    break;
                }

                // Resets quarter 2 of the slots.
                S1_L2__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, t, totalSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Runs actor3 on slots off up to lim, using only the test objects.
         */
        private void evbelix_stride_actor3(int off, int lim) {
            S1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int trap = off; trap < lim; trap++) {
                S1_L2__S2__S2__S2_S1_Test s = ss[trap];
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
     * Worker for actor4; same round loop, checking quarter 3, which reaches the array's end.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1_L2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1_L2__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor4(S1_L2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L2__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Worker 3 binds to entry 3 of the affinity map, so the map must hold at least
                // four entries when affinity is on.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                for (int off1 = 0, ctr = 0; off1 < totalSize; off1 += strideSize) {
                    evbelix_stride_actor4(off1, off1 + strideSize);
                    int lim1 = 0 + (ctr += 4);
                    sync.awaitCheckpoint(lim1);
                }
                if (sync.stopping) {
                    S1_L2__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, t, totalSize, 3);
                    break;
                }

                // Resets quarter 3 of the slots.
                S1_L2__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, t, totalSize, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Runs actor4 on slots off up to lim, using only the test objects.
         */
        private void evbelix_stride_actor4(int off, int lim) {
            S1_L2__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int trap = off; trap < lim; trap++) {
                S1_L2__S2__S2__S2_S1_Test s = ss[trap];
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
