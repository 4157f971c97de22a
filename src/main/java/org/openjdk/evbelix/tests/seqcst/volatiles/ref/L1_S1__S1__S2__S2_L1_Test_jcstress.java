/*
 * Runs four actor methods of L1_S1__S1__S2__S2_L1_Test at the same time, many times over, and
 * tallies the LLLL_Result values its arbiter leaves behind. sanityCheck first runs the actors once
 * on a single shared instance, then hands a counter-recording estimator to
 * config.adjustStrideCount. internalRun fills strideSize * strideCount instance and result slots
 * and starts four workers; each sweeps every slot stride by stride with its own actor, and
 * control.stopping is set after config.time milliseconds. Between rounds each worker judges,
 * records and resets its own quarter of the slots, and one worker installs a fresh WorkerSync that
 * carries the current stopping flag. When a round's WorkerSync has stopping set, the workers judge
 * their quarter one last time and return their counters.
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

/**
 * Holds one WorkerSync at a time in workerSync. The inner worker classes read it, along with
 * config and control, through the enclosing instance, while the static nested classes get
 * everything they use through their constructors.
 */
public final class L1_S1__S1__S2__S2_L1_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * It is volatile because one worker replaces the reference between rounds while the other
     * three read it at the top of their next round, so the new reference must become visible to
     * them without locking.
     */
    volatile WorkerSync workerSync; // cannot be declared final

    /**
     * Creates a new runner instance with the given CLI options.
     *
     * @param config Specified test config
     */
    public L1_S1__S1__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> ___evbelix_counter) throws Throwable {
        // The API check runs before the resource check, so a throwable from a single actor run
        // surfaces before any sizing runs; both checks record into the same counter.
        evbelix_sanityCheck_API(___evbelix_counter);
        evbelix_sanityCheck_Resource(___evbelix_counter);
    }

    /**
     * Runs actor1 once on s with result r in its own thread; purge drops all three references
     * after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_S1__S1__S2__S2_L1_Test t;
        L1_S1__S1__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S2__S2_L1_Test t, L1_S1__S1__S2__S2_L1_Test s, LLLL_Result r) {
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
     * Same shape as the actor1 wrapper, but actor2 takes no result, so r is only held until purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_S1__S1__S2__S2_L1_Test t;
        L1_S1__S1__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S2__S2_L1_Test t, L1_S1__S1__S2__S2_L1_Test s, LLLL_Result r) {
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
     * Same shape as the actor2 wrapper, calling actor3, which also takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_S1__S1__S2__S2_L1_Test t;
        L1_S1__S1__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S2__S2_L1_Test t, L1_S1__S1__S2__S2_L1_Test s, LLLL_Result r) {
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
     * Like the actor1 wrapper, this passes r to the actor, here actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_S1__S1__S2__S2_L1_Test t;
        L1_S1__S1__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S2__S2_L1_Test t, L1_S1__S1__S2__S2_L1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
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
     * Exercises each actor once on one shared instance and one shared result, so a call that
     * throws or is rejected shows up before any timed run.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> ___evbelix_counter) throws Throwable {
        L1_S1__S1__S2__S2_L1_Test s = new L1_S1__S1__S2__S2_L1_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread th1, th2, th3, th4;
        
        th1 = new EvbelixThread_APICheck_actor1(null, s, r);
        th2 = new EvbelixThread_APICheck_actor2(null, s, r);
        th3 = new EvbelixThread_APICheck_actor3(null, s, r);
        th4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any is joined, so the four actor calls can overlap.
        th1.start();
        th2.start();
        th3.start();
        th4.start();
        th1.join();
        // A throwable from a thread is rethrown right after its join; if the first thread failed,
        // the other three are neither joined nor purged here.
        if (th1.throwable() != null) throw th1.throwable();
        th1.purge();
        th2.join();
        if (th2.throwable() != null) throw th2.throwable();
        th2.purge();
        th3.join();
        if (th3.throwable() != null) throw th3.throwable();
        th3.purge();
        th4.join();
        if (th4.throwable() != null) throw th4.throwable();
        th4.purge();
        // arbiter runs only after all four joins returned without a throwable, and the single
        // result is recorded with count 1.
        s.arbiter(r);
        ___evbelix_counter.record(r, 1);
    }

    /**
     * Runs one actor over a whole prepared batch. internalRun returns the change in
     * AllocProfileSupport.getAllocatedBytes across the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // End minus start: readings of 1000 before and 1800 after give a result of 800.
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        
        private void evbelix_check_actor1(L1_S1__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            L1_S1__S1__S2__S2_L1_Test s;
            LLLL_Result r;
            // Visits slots 0 to size - 1 in order and pairs each instance with the result at the
            // same index; size must not exceed either array's length.
            for (int i = 0; i < size; i++) {
                s = ss[i];
                r = rs[i];
                s.actor1(r);
            }
        }

        /**
         * Drops the array references so the batch can be collected; size is a plain int and stays.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as actor1's batch thread but calls actor2, which takes no result, so rs is held only
     * until purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        
        private void evbelix_check_actor2(L1_S1__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            L1_S1__S1__S2__S2_L1_Test s;
            for (int i = 0; i < size; i++) {
                s = ss[i];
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
     * Same as actor2's batch thread, calling actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        
        private void evbelix_check_actor3(L1_S1__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            L1_S1__S1__S2__S2_L1_Test s;
            for (int i = 0; i < size; i++) {
                s = ss[i];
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
     * Like actor1's batch thread, this passes each slot's result, here to actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        
        private void evbelix_check_actor4(L1_S1__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            L1_S1__S1__S2__S2_L1_Test s;
            LLLL_Result r;
            for (int i = 0; i < size; i++) {
                s = ss[i];
                r = rs[i];
                s.actor4(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Supplies a trial run of a given size. runWith builds fresh slots, runs the four batch
     * threads over them, judges and records every slot into counter, and adds byte and time costs
     * to the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * costs[0] collects bytes and costs[1] nanoseconds. Both are added to, never overwritten,
         * so the array needs at least two elements and can sum several calls.
         */
        @Override
        public void runWith(int size, long[] costs) {
            // The start readings are taken before the slot arrays are allocated, so the final
            // totals include building them.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            L1_S1__S1__S2__S2_L1_Test[] ss = new L1_S1__S1__S2__S2_L1_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            L1_S1__S1__S2__S2_L1_Test s;
            LongThread th1, th2, th3, th4;
            
            // Every slot gets its own new instance and result, so no two batch positions share
            // state.
            for (int c1 = 0; c1 < size; c1++) {
                s = new L1_S1__S1__S2__S2_L1_Test();
                rs[c1] = new LLLL_Result();
                ss[c1] = s;
            }
            
            th1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            th2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            th3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            th4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four threads start before any join, so the four actors can run on each slot at
            // the same time.
            th1.start();
            th2.start();
            th3.start();
            th4.start();
            
            // An InterruptedException during a join is swallowed. That thread's byte count is not
            // added, it is not purged, and the method moves on to the next thread.
            try {
                th1.join();
                // Each thread's own reading goes into costs[0]; the whole-method byte difference
                // is added on top of these later.
                costs[0] += th1.result();
                th1.purge();
            } catch (InterruptedException e) {}
            try {
                th2.join();
                costs[0] += th2.result();
                th2.purge();
            } catch (InterruptedException e) {}
            try {
                th3.join();
                costs[0] += th3.result();
                th3.purge();
            } catch (InterruptedException e) {}
            try {
                th4.join();
                costs[0] += th4.result();
                th4.purge();
            } catch (InterruptedException e) {}
            // Arbiters run only after every join attempt has finished, and all results are judged
            // before any is recorded.
            for (int ___ = 0; ___ < size; ___++) {
                ss[___].arbiter(rs[___]);
            }
            for (int c = 0; c < size; c++) {
                // Each result is recorded once, so a call with size n adds n entries to the
                // counter.
                counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // For example, a start of 10,000 bytes and an end of 60,000 adds 50,000 here, on top
            // of the per-thread sums already added; the elapsed nanoseconds go to costs[1].
            costs[0] += (endBytes - startBytes);
            costs[1] += (endTime - startTime);
        }
        
    }

    /**
     * Builds an estimator that records into the sanity counter and passes it to
     * config.adjustStrideCount, so any runs made through it land in the same counter as the API
     * check.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> ___evbelix_counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(___evbelix_counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Returns the four started workers without joining them. They leave their loops only after
     * seeing a WorkerSync whose stopping flag is set, so they may still be running when the list
     * is returned.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // For example, strideSize 64 and strideCount 10 give 640 slots, each with its own instance
        // and result; the product must fit in an int.
        int ___desired_size = (config.strideSize * config.strideCount);
        L1_S1__S1__S2__S2_L1_Test[] ss = new L1_S1__S1__S2__S2_L1_Test[___desired_size];
        LLLL_Result[] rs = new LLLL_Result[___desired_size];
        for (int ___index = 0; ___index < ___desired_size; ___index++) {
            ss[___index] = new L1_S1__S1__S2__S2_L1_Test();
            rs[___index] = new LLLL_Result();
        }

        // The first WorkerSync is built with stopping false, and control.stopping is reset before
        // any worker starts, so the first replacement made between rounds does not copy a stale
        // true.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // This bind uses tryBind and ignores any failure, unlike the per-worker bind calls, which
        // are not wrapped.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore on any exceptions trying to do affinity.
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        // Workers start only after all four are built and added, so the list is complete before
        // any runs.
        for (CounterThread<LLLL_Result> actor : threads) {
            actor.start();
        }

        // With time 0 or below there is no sleep and stopping is set at once; the workers still
        // finish their first round, since the first WorkerSync has stopping false.
        if (config.time > 0) {
            try {
                // An interrupt cuts the sleep short and is ignored, so stopping is then set early.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Only WorkerSync objects created after this write carry stopping true. Workers therefore
        // finish the round in progress and at least one more round before they leave.
        control.stopping = true;

        return threads;
    }

    /**
     * Worker for actor1. As an inner class it reads config, control and the runner's current
     * workerSync through the enclosing instance.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {

        L1_S1__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S1__S2__S2_L1_Test s;

        /**
         * Creates new counter thread
         */
        public EvbelixThread_actor1(L1_S1__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S1__S1__S2__S2_L1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round sweeps all slots in strides, then either leaves (if this round's WorkerSync
         * says stopping) or judges, records and resets quarter 0 before the next round; the
         * counter accumulates across rounds.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            L1_S1__S1__S2__S2_L1_Test[] ___ss = ss;
            LLLL_Result[] ___rs = rs;
            L1_S1__S1__S2__S2_L1_Test ___s = s;
            int ___desired_size = (config.strideSize * config.strideCount);
            int ___stride_size = config.strideSize;
            Counter<LLLL_Result> ___counter = new Counter<LLLL_Result>();

            // Binds this thread to entry 0 of localAffinityMap; an exception from bind is not
            // caught here and would end this worker.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The reference is read once per round and kept in a final local, so a replacement
                // made during the round does not change which sync this round's checkpoints and
                // stop test use.
                final WorkerSync ___sync = workerSync;

                int ___checkpoint = 0;
                // Strides cover [0, stride), [stride, 2*stride) and so on up to desired_size; with
                // stride 64 and 640 slots, ten strides run.
                for (int ___base = 0; ___base < ___desired_size; ___base += ___stride_size) {
                    evbelix_stride_actor1(___base, ___base + ___stride_size);
                    // The checkpoint grows by 4 per stride, the worker count given to WorkerSync:
                    // 4, 8, ..., 40 for ten strides.
                    ___checkpoint += 4;
                    ___sync.awaitCheckpoint(___checkpoint);
                }

                // The stop test comes after the strides, so a stopping round still runs every
                // actor call; those results are then judged by the final consume instead.
                if (___sync.stopping)
                    break;

                // Cycle 0 selects the first quarter of the slots and the other workers use 1, 2
                // and 3, so in each round every slot is judged by exactly one worker.
                evbelix_consume_reinit(___counter, ___ss, ___rs, ___s, ___desired_size, 0);

                // Only the caller for which tryStartUpdate returns true installs the next
                // WorkerSync, copying control.stopping as read at that moment; every worker then
                // calls postUpdate on the old sync.
                if (___sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ___sync.postUpdate();
            }

            // Judges and records quarter 0 from the last round without resetting it.
            evbelix_ni_consume_final(___counter, ___ss, ___rs, ___s, ___desired_size, 0);

            return ___counter;
        }
        
        /**
         * Calls actor1 for each slot in [m0, m1) with the result at the same index; m1 stays
         * within desired_size because desired_size is a whole number of strides.
         */
        private void evbelix_stride_actor1(final int m0, final int m1) {
            L1_S1__S1__S2__S2_L1_Test[] ___ss = ss;
            LLLL_Result[] ___rs = rs;
            L1_S1__S1__S2__S2_L1_Test ___s;
            LLLL_Result ___r;
            for (int ___index = m0; ___index < m1; ___index++) {
                ___s = ___ss[___index];
                ___r = ___rs[___index];
                int evbelix_trap;
                evbelix_trap = ___r.evbelix_trap;
                ___s.actor1(___r);
            }
            return;
        }
    
        /**
         * Drops the slot arrays and s; the counter returned from the round loop is a separate
         * object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
        
    }

    /**
     * Same round structure as the actor1 worker, but it binds to localAffinityMap[1], consumes
     * quarter 1, and its strides call actor2, which takes no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {

        L1_S1__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S1__S2__S2_L1_Test s;

        /**
         * Creates new counter thread
         */
        public EvbelixThread_actor2(L1_S1__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S1__S1__S2__S2_L1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            L1_S1__S1__S2__S2_L1_Test[] ___ss = ss;
            LLLL_Result[] ___rs = rs;
            L1_S1__S1__S2__S2_L1_Test ___s = s;
            int ___desired_size = (config.strideSize * config.strideCount);
            int ___stride_size = config.strideSize;
            Counter<LLLL_Result> ___counter = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync ___sync = workerSync;

                int ___checkpoint = 0;
                for (int ___base = 0; ___base < ___desired_size; ___base += ___stride_size) {
                    evbelix_stride_actor2(___base, ___base + ___stride_size);
                    ___checkpoint += 4;
                    ___sync.awaitCheckpoint(___checkpoint);
                }

                if (___sync.stopping)
                    break;

                // Quarter 1 of the slots runs from size/4 up to 2*size/4.
                evbelix_consume_reinit(___counter, ___ss, ___rs, ___s, ___desired_size, 1);

                if (___sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ___sync.postUpdate();
            }

            evbelix_ni_consume_final(___counter, ___ss, ___rs, ___s, ___desired_size, 1);

            return ___counter;
        }
        
        /**
         * Only the instance array is read because actor2 takes no result.
         */
        private void evbelix_stride_actor2(final int m0, final int m1) {
            L1_S1__S1__S2__S2_L1_Test[] ___ss = ss;
            L1_S1__S1__S2__S2_L1_Test ___s;
            for (int ___index = m0; ___index < m1; ___index++) {
                ___s = ___ss[___index];
                ___s.actor2();
            }
            return;
        }
    
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
        
    }

    /**
     * Same round structure again, with localAffinityMap[2], quarter 2, and strides that call
     * actor3.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {

        L1_S1__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S1__S2__S2_L1_Test s;

        /**
         * Creates new counter thread
         */
        public EvbelixThread_actor3(L1_S1__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S1__S1__S2__S2_L1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            L1_S1__S1__S2__S2_L1_Test[] ___ss = ss;
            LLLL_Result[] ___rs = rs;
            L1_S1__S1__S2__S2_L1_Test ___s = s;
            int ___desired_size = (config.strideSize * config.strideCount);
            int ___stride_size = config.strideSize;
            Counter<LLLL_Result> ___counter = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync ___sync = workerSync;

                int ___checkpoint = 0;
                for (int ___base = 0; ___base < ___desired_size; ___base += ___stride_size) {
                    evbelix_stride_actor3(___base, ___base + ___stride_size);
                    ___checkpoint += 4;
                    ___sync.awaitCheckpoint(___checkpoint);
                }

                if (___sync.stopping)
                    break;

                // Quarter 2 runs from 2*size/4 up to 3*size/4.
                evbelix_consume_reinit(___counter, ___ss, ___rs, ___s, ___desired_size, 2);

                if (___sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ___sync.postUpdate();
            }

            evbelix_ni_consume_final(___counter, ___ss, ___rs, ___s, ___desired_size, 2);

            return ___counter;
        }
        
        /**
         * Like actor2's stride, this reads only the instance array.
         */
        private void evbelix_stride_actor3(final int m0, final int m1) {
            L1_S1__S1__S2__S2_L1_Test[] ___ss = ss;
            L1_S1__S1__S2__S2_L1_Test ___s;
            for (int ___index = m0; ___index < m1; ___index++) {
                ___s = ___ss[___index];
                ___s.actor3();
            }
            return;
        }
    
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
        
    }

    /**
     * Same round structure, with localAffinityMap[3], quarter 3, and strides that pass each slot's
     * result to actor4.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {

        L1_S1__S1__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S1__S2__S2_L1_Test s;

        /**
         * Creates new counter thread
         */
        public EvbelixThread_actor4(L1_S1__S1__S2__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S1__S1__S2__S2_L1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            L1_S1__S1__S2__S2_L1_Test[] ___ss = ss;
            LLLL_Result[] ___rs = rs;
            L1_S1__S1__S2__S2_L1_Test ___s = s;
            int ___desired_size = (config.strideSize * config.strideCount);
            int ___stride_size = config.strideSize;
            Counter<LLLL_Result> ___counter = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync ___sync = workerSync;

                int ___checkpoint = 0;
                for (int ___base = 0; ___base < ___desired_size; ___base += ___stride_size) {
                    evbelix_stride_actor4(___base, ___base + ___stride_size);
                    ___checkpoint += 4;
                    ___sync.awaitCheckpoint(___checkpoint);
                }

                if (___sync.stopping)
                    break;

                // Quarter 3 ends at size itself, since 4*size/4 equals size, so the last slot is
                // always covered.
                evbelix_consume_reinit(___counter, ___ss, ___rs, ___s, ___desired_size, 3);

                if (___sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ___sync.postUpdate();
            }

            evbelix_ni_consume_final(___counter, ___ss, ___rs, ___s, ___desired_size, 3);

            return ___counter;
        }
        
        /**
         * Passes the slot's result to actor4, as actor1's stride does.
         */
        private void evbelix_stride_actor4(final int m0, final int m1) {
            L1_S1__S1__S2__S2_L1_Test[] ___ss = ss;
            LLLL_Result[] ___rs = rs;
            L1_S1__S1__S2__S2_L1_Test ___s;
            LLLL_Result ___r;
            for (int ___index = m0; ___index < m1; ___index++) {
                ___s = ___ss[___index];
                ___r = ___rs[___index];
                int evbelix_trap;
                evbelix_trap = ___r.evbelix_trap;
                ___s.actor4(___r);
            }
            return;
        }
    
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
        
    }

    

    /**
     * The last round goes through this method instead of evbelix_consume_reinit. It judges and
     * records the worker's quarter but resets nothing, because no further round will reuse the
     * slots. Its bounds are split the same way.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> ___counter, L1_S1__S1__S2__S2_L1_Test[] ___ss, LLLL_Result[] ___rs, L1_S1__S1__S2__S2_L1_Test s, int ___size, int ___cycle) {
        // With size 10, cycle 1 covers indices 2 to 4 here, the same as in the between-round
        // consume.
        int ___id_from = (___cycle * ___size / 4);
        int ___id_to = ((___cycle + 1) * ___size / 4);

        // Each slot is judged before its result is recorded.
        for (int ___index = ___id_from; ___index < ___id_to; ++___index) {
            LLLL_Result r = ___rs[___index];
            ___ss[___index].arbiter(r);
            ___counter.record(r, 1);
        }
    }

    /**
     * Judges, records and resets one quarter of the slots between rounds, chosen by cycle 0 to 3.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> ___counter, L1_S1__S1__S2__S2_L1_Test[] ___ss, LLLL_Result[] ___rs, L1_S1__S1__S2__S2_L1_Test s, int ___size, int ___cycle) {
        // With size 10: cycle 0 gives 0..2, cycle 1 2..5, cycle 2 5..7, cycle 3 7..10, end
        // exclusive. Each end is the next start, so quarters neither overlap nor skip even when
        // size is not a multiple of 4; the products stay in int range only while size is at most
        // Integer.MAX_VALUE / 4.
        int ___id_from = (___cycle * ___size / 4);
        int ___id_to = ((___cycle + 1) * ___size / 4);
        for (int ___index = ___id_from; ___index < ___id_to; ++___index) {
            LLLL_Result r = ___rs[___index];
            L1_S1__S1__S2__S2_L1_Test ___s = ___ss[___index];
            // arbiter is called before x1 and x2 are set back to null, so it sees the instance as
            // the round's actors left it.
            ___s.arbiter(r);
            ___s
                .x1
                 = null
                ;
            ___s
                .x2
                 = null
                ;
            // The result is recorded before r1 to r4 are nulled, so the counter receives r as
            // arbiter left it; the nulling then readies the slot for the next round.
            ___counter.record(r, 1);
            r
                .r1
                 = null
                ;
            r
                .r2
                 = null
                ;
            r
                .r3
                 = null
                ;
            r
                .r4
                 = null
                ;
        }
    }

}
