/*
 * Runs the two-actor stress test for WeakCompareAndSetChar. sanityCheck first runs each actor once
 * on one instance, then lets the config size its strides through a ResourceEstimator that times a
 * trial run and measures its allocation. internalRun builds strideSize*strideCount state and
 * result pairs shared by two CounterThread workers, sleeps for config.time milliseconds and then
 * sets control.stopping. Each worker applies its actor to every instance stride by stride, meeting
 * the other at WorkerSync checkpoints, then handles its half of the results with the arbiter and
 * counter. One worker per round installs the next WorkerSync, and a worker returns its counter
 * once it sees a stopping sync.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.WeakCASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZC_Result;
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
 * config and control are not declared here, so they come from Runner.
 */
public final class WeakCompareAndSetChar_evbelix extends Runner<ZZC_Result> {

    /**
     * Volatile so that a WorkerSync replaced by one worker is seen by the other when it starts its
     * next round.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetChar_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception from an actor ends sanityCheck before any stride
     * adjustment; both checks record into the same counter.
     */
    @Override
    public void sanityCheck(Counter<ZZC_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state. The field t is not read here, and the caller passes
     * null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetChar t;
        WeakCompareAndSetChar s;
        ZZC_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetChar t, WeakCompareAndSetChar s, ZZC_Result r) {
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
            // Clears the references after the run so this thread object no longer keeps the state
            // and result reachable.
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 thread but calls actor2 on the shared state.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetChar t;
        WeakCompareAndSetChar s;
        ZZC_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetChar t, WeakCompareAndSetChar s, ZZC_Result r) {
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
     * Runs each actor once on a single fresh instance, so API errors show up before the timed run.
     */
    private void evbelix_sanityCheck_API(Counter<ZZC_Result> counter) throws Throwable {
        // Both threads work on this one instance and one result, actor1 filling r1 and actor2
        // filling r2.
        WeakCompareAndSetChar s = new WeakCompareAndSetChar();
        ZZC_Result r = new ZZC_Result();
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, s, r);
        actor1Thread.start();
        // Both threads are started before any join, so the two actors can overlap.
        actor2Thread.start();
            // The arbiter must run only after both joins so it sees both actors' writes. A
            // throwable from either actor ends the check before anything is recorded.
            actor1Thread.join();
            if (actor1Thread.throwable() != null) {
                throw actor1Thread.throwable();
            }
            // Each thread is purged only after its throwable has been checked, so a throwing actor
            // leaves its references in place.
            actor1Thread.purge();
            actor2Thread.join();
            if (actor2Thread.throwable() != null) {
                throw actor2Thread.throwable();
            }
            actor2Thread.purge();
        s.arbiter1(r);
        counter.record(r, 1);
    }

    /**
     * Reports only the bytes this thread allocated while running actor1 over every instance.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * ss and rs are the arrays built in runWith, and size is how many leading entries to
         * visit.
         */
        WeakCompareAndSetChar[] ss;
        ZZC_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetChar[] ss, ZZC_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The difference between two readings taken around the loop is this thread's return
            // value, which runWith adds to results[0].
            long startAbytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAbytes;
        }

        private void evbelix_check_actor1(WeakCompareAndSetChar[] ss, ZZC_Result[] rs, int length) {
            // Visits indices 0 to length-1 in order; actor2's thread walks the same arrays in the
            // same order.
            for (int c = 0; c < length; c++) {
                ss[c].actor1(rs[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Mirror of the actor1 resource thread, calling actor2 for each index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetChar[] ss;
        ZZC_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetChar[] ss, ZZC_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAbytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAbytes;
        }

        private void evbelix_check_actor2(WeakCompareAndSetChar[] ss, ZZC_Result[] rs, int length) {
            for (int c = 0; c < length; c++) {
                ss[c].actor2(rs[c]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Each call adds allocated bytes to results[0] and elapsed nanoseconds to results[1]. It
     * records outcomes into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Shared with the caller, so trial outcomes from runWith are counted alongside the API
         * check.
         */
        final Counter<ZZC_Result> counter;

        public TestResourceEstimator(Counter<ZZC_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Timing and allocation start before the arrays are built, so both totals include
            // creating size instances.
            long startTime = System.nanoTime();
            long startAbytes = AllocProfileSupport.getAllocatedBytes();
            WeakCompareAndSetChar[] ss = new WeakCompareAndSetChar[size];
            ZZC_Result[] rs = new ZZC_Result[size];
            for (int i = 0; i < size; i++) {
                WeakCompareAndSetChar s = new WeakCompareAndSetChar();
                rs[i] = new ZZC_Result();
                ss[i] = s;
            }
            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            // Both threads receive the same arrays, so each instance is acted on by actor1 and
            // actor2 concurrently.
            actor1Thread.start();
            actor2Thread.start();
            // If the join is interrupted, this actor's bytes are not added and purge is skipped.
            try {
                actor1Thread.join();
                // result() is the byte count that the thread's internalRun returned.
                results[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2Thread.join();
                results[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException e) {
            }
            // The arbiter runs only after both joins, so it sees both actors' effects on each
            // instance.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long endTime = System.nanoTime();
            long endAbytes = AllocProfileSupport.getAllocatedBytes();
            // This adds the allocation for the whole call on top of the per-actor amounts already
            // summed above.
            results[0] += (endAbytes - startAbytes);
            // Elapsed time spans allocation, both actors, the arbiters and recording.
            results[1] += (endTime - startTime);
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<ZZC_Result> counter) throws Throwable {
        // The estimator carries this counter, so any trial runs the config makes with it also add
        // outcomes.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZZC_Result>> internalRun() {
        // Here ss is the stride size, not the state array name used by the other methods.
        int ss = config.strideSize;
        int sc = config.strideCount;
        // Each worker walks all length instances, one stride at a time.
        int length = ss * sc;
        // Both workers share these arrays for the whole run; the reinit step later replaces
        // entries in ntss but reuses the result objects.
        WeakCompareAndSetChar[] ntss = new WeakCompareAndSetChar[length];
        ZZC_Result[] ntrs = new ZZC_Result[length];
        for (int c = 0; c < length; c++) {
            ntss[c] = new WeakCompareAndSetChar();
            ntrs[c] = new ZZC_Result();
        }
        // The first WorkerSync is not stopping and expects two workers, matching the two threads
        // added below.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, because line 325 copies it into each new WorkerSync.
        control.stopping = false;
        if (config.localAffinity) {
            // A failed bind is ignored and the run continues unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        // A raw list, cast to CounterThread for starting and returned as the method's generic
        // type.
        ArrayList list = new ArrayList<>(2);
        list.add(new EvbelixThread_actor1(ntss, ntrs, null));
        list.add(new EvbelixThread_actor2(ntss, ntrs, null));
        {
            for (CounterThread thread : (ArrayList<CounterThread>)list) {
                thread.start();
            }
            // With time 0 there is no sleep and stopping is set at once. The workers still finish
            // the round they are in.
            if (config.time > 0) {
                try {
                    // An interrupted sleep is swallowed, which ends the timed window early.
                    TimeUnit.MILLISECONDS.sleep(config.time);
                } catch (InterruptedException e) {
                }
            }
            // Workers read this only when they build the next WorkerSync. A stop therefore takes
            // effect at the end of the round after the one running now.
            control.stopping = true;
        }
        // No join happens here; the workers may still be finishing rounds when the list is
        // returned.
        return list;
    }
    /**
     * Used on the last round: runs the arbiter and records each result in this worker's half,
     * without resetting anything.
     */
    public static void evbelix_ni_consume_final(Counter<ZZC_Result> counter,
                                                                        WeakCompareAndSetChar[] ss,
                                                                        ZZC_Result[] rs,
                                                                        WeakCompareAndSetChar ts,
                                                                        int length,
                                                                        int tid) {
        // Splits the instances between the two workers without gaps or overlap. For length 7, tid
        // 0 takes 0..2 (0 to 7*1/2=3, exclusive) and tid 1 takes 3..6.
        int start = length * tid / 2;
        int end = length * (tid + 1) / 2;
            // With length 1, tid 0 gets start 0 and end 0, an empty range, and tid 1 handles index
            // 0.
            for (int c = start; c < end; c++) {
                ZZC_Result r = rs[c];
        ss[c].arbiter1(r);
        counter.record(r, 1);
            }
    }
    /**
     * Records each result, then resets that slot for the next round. The arbiter runs before the
     * state object is replaced. The counter records before the fields are zeroed.
     */
    public static void evbelix_consume_reinit(Counter<ZZC_Result> counter,
                                                                    WeakCompareAndSetChar[] ss,
                                                                    ZZC_Result[] rs,
                                                                    WeakCompareAndSetChar ts,
                                                                    int length,
                                                                    int tid) {
        // Same split as the final consume, so the two workers never touch the same index.
        int start = length * tid / 2;
        int end = length * (tid + 1) / 2;
                        for (int c = start; c < end; c++) {
            ZZC_Result r = rs[c];
            WeakCompareAndSetChar s = ss[c];
            s.arbiter1(r);
            // The next round gets a newly constructed state instead of the one the actors just
            // used; writes into the shared ss stay within this worker's half.
            ss[c] = new WeakCompareAndSetChar();
            counter.record(r, 1);
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }

    /**
     * Non-static, so it reads config and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZC_Result> {
        WeakCompareAndSetChar[] ss;
        ZZC_Result[] rs;
        WeakCompareAndSetChar test;

        public EvbelixThread_actor1(WeakCompareAndSetChar[] ss, ZZC_Result[] rs, WeakCompareAndSetChar test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZC_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<ZZC_Result> evbelix_iteration_actor1() {

            int strideSize = config.strideSize;
            int sc = config.strideCount;
            // Same length internalRun used, so each round covers the whole array.
            int length = strideSize * sc;
            // A fresh counter per worker; it collects this worker's half of every round.
            Counter<ZZC_Result> c = new Counter<>();
            if (config.localAffinity) {
                // actor1 binds to map entry 0, and actor2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {

                // Read once per round, so a replacement made later by the other worker does not
                // change the sync used for this round.
                WorkerSync sync = workerSync;

                // checkpoint restarts at 0 every round, and both workers wait at the same sequence
                // of values.
                int index = 0;
                int checkpoint = index;
                // For strideSize 4 and strideCount 3, actor1 runs indices 0-3, 4-7 and 8-11,
                // waiting at checkpoints 2, 4 and 6.
                for (int stride = 0; stride < length; stride += strideSize) {
                    evbelix_stride_actor1(stride, stride + strideSize);
                    // The checkpoint steps by 2, matching the two workers given to WorkerSync.
                    // Each stride is awaited before the next starts.
                    sync.awaitCheckpoint(checkpoint += 2);
                }

                // The stop flag is fixed when this WorkerSync is created. On stop, results are
                // recorded without reset, and the worker returns its counter.
                if (sync.stopping) {
                    // tid 0 takes the lower half of the indices.
                    evbelix_ni_consume_final(c, ss, rs, null, length, 0);
                    return c;
                }
                // Not stopping: records this worker's half and resets it for the next round.
                evbelix_consume_reinit(c, ss, rs, null, length, 0);

                // Only a worker for which tryStartUpdate returns true creates the next WorkerSync.
                // Both workers then call postUpdate.
                if (sync.tryStartUpdate()) {
                    // The new sync takes control.stopping as read now, so a stop set during this
                    // round shows only in the next sync.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Applies actor1 to indices start up to end-1, each with its matching result.
         */
        private void evbelix_stride_actor1(int start, int end) {
            WeakCompareAndSetChar[] ss = this.ss;
            ZZC_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                WeakCompareAndSetChar s = ss[c];
                ZZC_Result r = rs[c];
                int trap = r.evbelix_trap;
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
     * Mirror of the actor1 worker, using affinity map entry 1 and tid 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZC_Result> {
        WeakCompareAndSetChar[] ss;
        ZZC_Result[] rs;
        WeakCompareAndSetChar test;

        public EvbelixThread_actor2(WeakCompareAndSetChar[] ss, ZZC_Result[] rs, WeakCompareAndSetChar test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZC_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<ZZC_Result> evbelix_iteration_actor2() {

            int strideSize = config.strideSize;
            int sc = config.strideCount;
            // Same length actor1 computes, so both walk identical stride boundaries.
            int length = strideSize * sc;
            Counter<ZZC_Result> c = new Counter<>();
            if (config.localAffinity) {
                // Uses entry 1 of localAffinityMap, so with affinity on the map needs at least two
                // entries.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {

                // Read once per round, so a replacement made later by actor1 does not change the
                // sync used for this round.
                WorkerSync sync = workerSync;

                int index = 0;
                int checkpoint = index;
                for (int stride = 0; stride < length; stride += strideSize) {
                    evbelix_stride_actor2(stride, stride + strideSize);
                    // The checkpoint steps by 2, one step per worker, the same sequence actor1
                    // uses.
                    sync.awaitCheckpoint(checkpoint += 2);
                }

                // Uses tid 1, so this worker consumes the upper half of the instances.
                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, null, length, 1);
                    return c;
                }
                evbelix_consume_reinit(c, ss, rs, null, length, 1);

                if (sync.tryStartUpdate()) {
                    // Whichever worker wins tryStartUpdate installs the sync; its stopping flag
                    // comes from control.stopping at this moment.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Applies actor2 over the same index range actor1 uses for this stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            WeakCompareAndSetChar[] ss = this.ss;
            ZZC_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                WeakCompareAndSetChar s = ss[c];
                ZZC_Result r = rs[c];
                int trap = r.evbelix_trap;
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
}
