/*
 * Drives the WeakCompareAndSetPlainInt test: a sanity run, a sizing run, then the timed run. The
 * timed run fills arrays of state and result objects, starts one thread per actor, and each thread
 * walks the arrays stride by stride, meeting the other at a checkpoint after every stride. After a
 * full pass each thread runs arbiter1 and records its own half of the slots into its own counter.
 * Then, unless stopping, it swaps in fresh state objects and clears the results for the next pass.
 * The shared workerSync field carries each pass's stopping flag and its checkpoints.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.WeakCASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZI_Result;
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
 * Runs the two actors of WeakCompareAndSetPlainInt over shared arrays of state and result
 * objects, then records each outcome after arbiter1.
 */
public final class WeakCompareAndSetPlainInt_evbelix extends Runner<ZZI_Result> {

    /**
     * Both actor threads read this at the top of each pass, and it is replaced between passes. It
     * is volatile so that a new instance written by one thread is seen by the other.
     */
    volatile WorkerSync workerSync;

    /**
     * Only hands the config to Runner; the arrays and threads are built later in internalRun.
     */
    public WeakCompareAndSetPlainInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an actor that throws fails here before the sizing run starts.
     */
    @Override
    public void sanityCheck(Counter<ZZI_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

/**
 * Runs actor1 once on its own thread for the API check. The t field is passed as null and never
 * read.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * s is the state object both API threads share, and r is the one result object they fill
         * together.
         */
        WeakCompareAndSetPlainInt t;
        WeakCompareAndSetPlainInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetPlainInt t, WeakCompareAndSetPlainInt s, ZZI_Result r) {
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
         * Drops the references so the state and result objects can be collected once the thread
         * has been joined.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

/**
 * Same as the actor1 thread, but it calls actor2.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetPlainInt t;
        WeakCompareAndSetPlainInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetPlainInt t, WeakCompareAndSetPlainInt s, ZZI_Result r) {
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
     * This is a single-instance run that surfaces any exception thrown by an actor. t1 is joined
     * and checked before t2, and arbiter1 runs only after both have finished.
     */
    private void evbelix_sanityCheck_API(Counter<ZZI_Result> result) throws Throwable {
        WeakCompareAndSetPlainInt s = new WeakCompareAndSetPlainInt();
        ZZI_Result r = new ZZI_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        // A throwable from actor1 is rethrown before t2 is joined, so t2 may still be running at
        // that point.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        // purge runs only after a clean join, so the thread's references are dropped once its
        // throwable has been checked.
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        s.arbiter1(r);
        // The single outcome is recorded with count 1 into the counter handed in by sanityCheck.
        result.record(r, 1);
    }

/**
 * Runs actor1 over every slot and returns the bytes allocated around that loop.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * These arrays are shared with the actor2 sizing thread, and both walk the same slots at
         * the same time.
         */
        WeakCompareAndSetPlainInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Allocation is read just before and just after the loop, so thread start and the
         * constructor are left out of the delta.
         */
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after  = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        /**
         * Visits slots 0 to size - 1 in order, where size is the stride passed by runWith and
         * equals the array length.
         */
        private void evbelix_check_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                WeakCompareAndSetPlainInt s = ss[i];
                ZZI_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

/**
 * Same as the actor1 sizing thread, but it calls actor2 on every slot.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetPlainInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after  = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                WeakCompareAndSetPlainInt s = ss[i];
                ZZI_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

/**
 * Runs one stride of the test so the config can size the stride count.
 */
private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Every outcome of the sizing run is recorded here, in the counter sanityCheck passed in.
         */
        final Counter<ZZI_Result> counter;

        public TestResourceEstimator(Counter<ZZI_Result> counter) {
            this.counter = counter;
        }

        /**
         * l[0] collects the allocation delta of each actor thread plus the delta around the whole
         * run. l[1] collects the elapsed nanoseconds.
         */
        @Override
        public void runWith(int stride, long l[]) {
            // Time and allocation are sampled first, so the sums in l also cover building the
            // arrays.
            long startTime = System.nanoTime();
            long startMem  = AllocProfileSupport.getAllocatedBytes();
            // Each slot gets its own fresh state and result object, so every slot starts from its
            // initial state.
            WeakCompareAndSetPlainInt[] ss = new WeakCompareAndSetPlainInt[stride];
            ZZI_Result[] rs = new ZZI_Result[stride];
            for (int i = 0; i < stride; i++) {
                WeakCompareAndSetPlainInt s = new WeakCompareAndSetPlainInt();
                ZZI_Result r = new ZZI_Result();
                rs[i] = r;
                ss[i] = s;
            }
            // Both threads get the same arrays, so in each slot actor1 and actor2 race as they do
            // in the timed run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            t1.start();
            t2.start();
            // If the join is interrupted, that thread's delta is not added and its purge is
            // skipped.
            try {
                t1.join();
                l[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { /* Ignore interrupt */ }
            try {
                t2.join();
                l[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { /* Ignore interrupt */ }
            // arbiter1 runs on every slot only after both joins, so it sees both actors' final
            // writes.
            for (int i = 0; i < stride; i++) {
                WeakCompareAndSetPlainInt s = ss[i];
                ZZI_Result r = rs[i];
                s.arbiter1(r);
            }
            // Outcomes are recorded in a second loop, after every arbiter1 call has finished.
            for (int i = 0; i < stride; i++) {
                ZZI_Result r = rs[i];
                counter.record(r, 1);
            }
            // End time is taken before end memory, so the elapsed span covers recording but not
            // the final allocation read.
            long endTime = System.nanoTime();
            long endMem  = AllocProfileSupport.getAllocatedBytes();
            l[0] += (endMem - startMem);
            l[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> result) throws Throwable {
        // Sizing outcomes are recorded into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<CounterThread<ZZI_Result>> internalRun() {
        // Total slots equal strideSize times strideCount. Each round walks all of them stride by
        // stride.
        int size = config.strideSize * config.strideCount;
        // For example, strideSize 4 and strideCount 3 give 12 slots, walked as three strides of 4.
        WeakCompareAndSetPlainInt[] ss = new WeakCompareAndSetPlainInt[size];
        ZZI_Result[] rs = new ZZI_Result[size];
        // Each slot gets its own state and result object, and nothing is shared between slots.
        for (int i = 0; i < size; i++) {
            ss[i] = new WeakCompareAndSetPlainInt();
            rs[i] = new ZZI_Result();
        }
        // The first WorkerSync is built with stopping false, so at least one full round runs even
        // when no time is configured.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // This is cleared before the threads start so that a stale true value cannot end the run
        // early.
        control.stopping = false;
        // If binding fails, the run continues without local affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing: failed to bind to certain affinity coordinates,
                // will have to use non-affinity coordinates.
            }
        }
        // Capacity 2 gives one thread per actor, and the list order matches tid 0 for actor1 and
        // tid 1 for actor2.
        ArrayList<CounterThread<ZZI_Result>> list = new ArrayList<>(2);
        // null is passed as test, so the consume methods receive null for t.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        // The threads keep running until they see a WorkerSync whose stopping flag is set.
        for (CounterThread<ZZI_Result> t: list) {
            t.start();
        }
        // With a time of zero or less, stopping is set at once. The threads still finish the
        // rounds already in progress.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Falls out if interrupted
            }
        }
        // The threads are still running when the list is returned.
        control.stopping = true;
        return list;
    }

    /**
     * Called only on the last pass, after the final checkpoint, so the actors have finished every
     * slot.
     */
    public static void evbelix_ni_consume_final(Counter<ZZI_Result> c, WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt t, int size, int tid) {
        // Each actor consumes its own half of the slots. For size 10, tid 0 takes 0..4 and tid 1
        // takes 5..9. For size 7, tid 0 takes 0..2 and tid 1 takes 3..6. The two halves together
        // always cover every slot exactly once.
        int lo = (tid * size) / 2;
        int hi = ((tid + 1) * size) / 2;
        // On the last pass the state and result objects are not reset, since no further pass
        // follows.
        for (int i = lo; i < hi; i++) {
            ZZI_Result r = rs[i];
            ss[i].arbiter1(r);
            c.record(r, 1);
        }
    }

    /**
     * Uses the same split as the final consume, so each thread refreshes only its own slots and
     * the two threads never touch the same index here.
     */
    public static void evbelix_consume_reinit(Counter<ZZI_Result> c, WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt t, int size, int tid) {
        int lo = (tid * size) / 2;
        int hi = ((tid + 1) * size) / 2;
        for (int i = lo; i < hi; i++) {
            // arbiter1 must run before record so that the counted outcome includes the arbiter's
            // view.
            ZZI_Result r = rs[i];
            ss[i].arbiter1(r);
            // A fresh state object is installed so the next round starts from its initial state,
            // not from what the actors left behind.
            ss[i] = new WeakCompareAndSetPlainInt();
            c.record(r, 1);
            // The result object is reused, so its fields are reset only after record has counted
            // this round.
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }

/**
 * Runs actor1 over all slots, pass after pass, until stopping, and returns the outcomes of its own
 * half of the slots.
 */
public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {
        WeakCompareAndSetPlainInt[] ss;
        ZZI_Result[] rs;
        WeakCompareAndSetPlainInt test;

        public EvbelixThread_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor1() {
            // Computed from config with the same product as internalRun, so it matches the array
            // length.
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<ZZI_Result> c = new Counter<>();
            // Binding happens once, before the first pass.
            if (config.localAffinity) {
                // actor1 binds to entry 0 of the affinity map and actor2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // Each turn of this loop is one full pass over all slots.
            while (true) {
                // The volatile field is read once per round so both checkpoint loops and the
                // stopping test use the same WorkerSync instance.
                WorkerSync sync = workerSync;
                // Checkpoint ids advance by the number of actors.
                int id = 0;
                // With strideCount 3, the checkpoint ids awaited are 2, 4 and 6, one per stride,
                // matched by the other actor's loop.
                for (int l = 0; l < size; l += stride) {
                    // Covers slots l to l + stride - 1. The last stride ends exactly at size,
                    // because size is a multiple of stride.
                    evbelix_stride_actor1(l, l + stride);
                    id += 2;
                    sync.awaitCheckpoint(id);
                }
                // No changes into ss[] after this point, consume the results
                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, test, size, 0);
                    break;
                }
                // Otherwise this thread refreshes its half of the slots before the next pass.
                evbelix_consume_reinit(c, ss, rs, test, size, 0);
                // Only the thread that wins tryStartUpdate publishes the next WorkerSync. It
                // copies the current control.stopping, so the round after stopping is set is the
                // last one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // postUpdate runs after the publish, so the other actor can pick up the new
                // instance on its next loop.
                sync.postUpdate();
            }
            return c;
        }

        /**
         * Runs actor1 on slots l to r - 1; here r is an index bound, not a result.
         */
        private void evbelix_stride_actor1(int l, int r) {
            WeakCompareAndSetPlainInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int i = l; i < r; i++) {
                WeakCompareAndSetPlainInt s = ss[i];
                ZZI_Result result = rs[i];
                final int trap = result.evbelix_trap;
                s.actor1(result);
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
 * Mirror of the actor1 thread: it calls actor2, binds to affinity entry 1 and consumes with tid 1,
 * which is the upper half of the slots.
 */
public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {
        WeakCompareAndSetPlainInt[] ss;
        ZZI_Result[] rs;
        WeakCompareAndSetPlainInt test;

        public EvbelixThread_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<ZZI_Result> c = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Read once per pass, as in actor1, so the checkpoints and the stopping test use
                // one instance.
                WorkerSync sync = workerSync;
                // Checkpoint ids advance by the number of actors.
                int id = 0;
                for (int l = 0; l < size; l += stride) {
                    evbelix_stride_actor2(l, l + stride);
                    id += 2;
                    // This thread must wait on the same id sequence as actor1, or the two threads
                    // would meet at different checkpoints.
                    sync.awaitCheckpoint(id);
                }
                // No changes into ss[] after this point, consume the results
                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, test, size, 1);
                    break;
                }
                // Refreshes the slots from size / 2 to size - 1.
                evbelix_consume_reinit(c, ss, rs, test, size, 1);
                // Either actor may win and publish the next WorkerSync, and the loser keeps the
                // old one until its next pass.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return c;
        }

        /**
         * Runs actor2 on slots l to r - 1.
         */
        private void evbelix_stride_actor2(int l, int r) {
            WeakCompareAndSetPlainInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int i = l; i < r; i++) {
                WeakCompareAndSetPlainInt s = ss[i];
                ZZI_Result result = rs[i];
                final int trap = result.evbelix_trap;
                s.actor2(result);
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
