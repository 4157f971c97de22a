/*
 * Drives a concurrency test over L1_L2__S1__S2_L2_Test with three actor threads that produce
 * IIIII_Result outcomes. sanityCheck first runs each actor once on one shared instance, then lets
 * the config size its strides through a resource estimator that also records outcomes. internalRun
 * fills arrays with fresh instances and results, starts one worker per actor, sleeps for the
 * configured time, and then raises control.stopping. Each worker calls its actor across the arrays
 * stride by stride and meets the others at checkpoints of a shared WorkerSync. It then runs the
 * arbiter and records results for its own third of the arrays before starting the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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
 * The type argument fixes IIIII_Result as the outcome type held by every counter and worker thread
 * in this runner.
 */
public final class L1_L2__S1__S2_L2_Test_evbelix extends Runner<IIIII_Result> {
    /**
     * Volatile because any worker may replace it between rounds and the others must see the new
     * instance at the start of their next round.
     */
    volatile WorkerSync workerSync;
    public L1_L2__S1__S2_L2_Test_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs and records first; if it throws, the resource estimation never starts.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on s and passes the shared result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S2_L2_Test t;
        L1_L2__S1__S2_L2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2__S1__S2_L2_Test t, L1_L2__S1__S2_L2_Test s, IIIII_Result r) {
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
     * Runs actor2 once on s. actor2 takes no result, so r is held but never passed.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S2_L2_Test t;
        L1_L2__S1__S2_L2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2__S1__S2_L2_Test t, L1_L2__S1__S2_L2_Test s, IIIII_Result r) {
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
     * Runs actor3 once on s, writing into the same r that actor1 uses.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S2_L2_Test t;
        L1_L2__S1__S2_L2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2__S1__S2_L2_Test t, L1_L2__S1__S2_L2_Test s, IIIII_Result r) {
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
     * Runs each actor once on a single shared instance on three threads. The first thread that
     * failed, in join order, has its throwable rethrown. Only if none failed are the arbiter and
     * recording reached.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        // One instance and one result are shared by all three threads, so the actors race on the
        // same fields.
        L1_L2__S1__S2_L2_Test t = new L1_L2__S1__S2_L2_Test();
        IIIII_Result r = new IIIII_Result();
        // The first constructor argument is unused in the API check and passed as null.
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, t, r);
        // All three threads are started before the first join, so the actors can overlap.
        thread1.start();
        thread2.start();
        thread3.start();
        // Threads are joined in actor order. If thread1 failed, its throwable is rethrown while
        // thread2 and thread3 are left unjoined.
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        // Drops the references once the thread has finished, so the instance and result are held
        // only by this method.
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        }
        thread3.purge();
        // The arbiter reads the instance only after every actor thread has joined, and the single
        // result is then recorded once.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every instance in array order on one thread and returns the bytes allocated
     * by that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns only the bytes allocated between these two readings, which excludes thread
            // startup.
            final long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            final long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }
        /**
         * Indexes 0 to size - 1, so both arrays must hold at least size entries.
         */
        private void evbelix_check_actor1(L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Only the arrays are cleared; size is a primitive and keeps nothing reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 check, but calls actor2, which takes no result, on each
     * instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            final long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }
        private void evbelix_check_actor2(L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Same measurement as the actor1 check, but calls actor3 with each instance's matching result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            final long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }
        private void evbelix_check_actor3(L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Trial run for config.adjustStrideCount. Each call to runWith builds size fresh instances,
     * runs all three actors over them concurrently, then records every outcome into counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;
        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds the actor threads' allocation plus the allocation measured around the whole run
         * into res[0], and adds elapsed nanoseconds into res[1]. It accumulates with += rather
         * than overwriting.
         */
        @Override
        public void runWith(int size, long[] res) {
            // Both readings are taken before the arrays are built, so the totals cover setup, the
            // actor threads, the arbiter calls and recording.
            final long startTime = System.nanoTime();
            final long startMem = AllocProfileSupport.getAllocatedBytes();
            final L1_L2__S1__S2_L2_Test[] ss = new L1_L2__S1__S2_L2_Test[size];
            final IIIII_Result[] rs = new IIIII_Result[size];
            // A fresh instance and result per index make each index one independent trial.
            for (int i = 0; i < size; i++) {
                L1_L2__S1__S2_L2_Test s = new L1_L2__S1__S2_L2_Test();
                IIIII_Result r = new IIIII_Result();
                ss[i] = s;
                rs[i] = r;
            }
            // All three threads share the same arrays, so every actor touches instance i.
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            thread1.start();
            thread2.start();
            thread3.start();
            // If this join is interrupted, that thread's allocation is not added and the thread is
            // not purged.
            try {
                thread1.join();
                // result() is read only after join returns, so the thread's allocation count is
                // final by then.
                res[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                thread2.join();
                res[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                thread3.join();
                res[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // The arbiter runs only after all three joins, so it reads each instance's final
            // state.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Recording starts only after every arbiter call has finished, in a separate pass.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            final long endTime = System.nanoTime();
            final long endMem = AllocProfileSupport.getAllocatedBytes();
            // Adds the allocation across the whole call on top of the per-thread amounts already
            // added after each join.
            res[0] += (endMem - startMem);
            res[1] += (endTime - startTime);
        }
    }

    /**
     * Builds an estimator bound to the caller's counter and passes it to config.adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        // Every sample taken while estimating is recorded into counter, so sizing runs also
        // contribute results.
        config.adjustStrideCount(estimator);
    }
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // One trial per element across all strides. With strideSize 5 and strideCount 2, size is
        // 10, and every worker walks all 10 elements each round.
        int size = config.strideSize * config.strideCount;
        final L1_L2__S1__S2_L2_Test[] ss = new L1_L2__S1__S2_L2_Test[size];
        final IIIII_Result[] rs = new IIIII_Result[size];
        // Each index gets its own instance and result. The workers reuse these same arrays every
        // round, resetting them in evbelix_consume_reinit.
        for (int i = 0; i < size; i++) {
            L1_L2__S1__S2_L2_Test s = new L1_L2__S1__S2_L2_Test();
            IIIII_Result r = new IIIII_Result();
            ss[i] = s;
            rs[i] = r;
        }
        // The first sync is created with stopping false, so workers always complete at least one
        // round with reinit before they can stop.
        workerSync = new WorkerSync(/* stopping */ false, /* participants */ 3, config.spinLoopStyle);
        // Cleared before the workers start and set only after the run time elapses. Workers see it
        // only through the next WorkerSync they install.
        control.stopping = false;
        // Binding is best-effort. A failed tryBind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        // Capacity is 3, one entry per actor, and the order matches the offsets 0, 1 and 2 that
        // the workers pass when consuming.
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);
        // The threads are started but not joined here. The caller collects them from the returned
        // list.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        // Threads start in list order without waiting on each other, so the sleep below overlaps
        // the workers' rounds.
        for (CounterThread<IIIII_Result> t : threads){
            t.start();
        }
        // When time is zero or negative there is no sleep, and stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            // ignore
            }
        }
        // Workers never read this field directly. A round ends them only if its sync was built
        // after this store, so they may run the rest of the current round and one full round more.
        control.stopping = true;
        return threads;
    }
    /**
     * Final consumption for one worker. It runs the arbiter and records each result in its slice,
     * leaving instances and results as they stand, because the worker returns right after.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter,
            L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2_L2_Test t,
            int size, int offset) {
        // Splits [0, size) into three adjacent slices, one per actor offset. With size = 10,
        // offsets 0, 1 and 2 get [0,3), [3,6) and [6,10). Each end equals the next start, so every
        // index is consumed exactly once and the last slice takes the remainder.
        int start = (offset * size / 3);
        int end = ((offset + 1)* size / 3);
        for (int i = start; i < end; i++) {
            IIIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Per-round consumption for one worker. It uses the same slicing as evbelix_ni_consume_final,
     * so the three workers reset disjoint slices that together cover every index.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter,
            L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2_L2_Test t,
            int size, int offset) {
        int start = (offset * size / 3);
        int end = ((offset + 1) * size / 3);
        for (int i = start; i < end; i++) {
            IIIII_Result r = rs[i];
            L1_L2__S1__S2_L2_Test s = ss[i];
            s.arbiter(r);
            // The arbiter must run before the fields are zeroed, and the result must be recorded
            // before its fields are cleared, so the next round starts from zero state without
            // losing this sample.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // Clearing all five slots lets the next round's actors and arbiter start from zeroed
            // results.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }
    /**
     * This is an inner class so it can reach config, workerSync and control of the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        /**
         * ss and rs are the same arrays given to every worker; internalRun always passes null for
         * t.
         */
        L1_L2__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S2_L2_Test t;
        public EvbelixThread_actor1(L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2_L2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Loops over rounds until it holds a sync built with stopping true, then returns the
         * outcomes this worker recorded for its slice at offset 0.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // size and stride are read once per thread, so every round walks the same range.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Each actor binds to its own slot of localAffinityMap: index 0, 1 or 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per round, so all strides and the stopping check in this round use the
                // same sync even if another worker installs a new one meanwhile.
                final WorkerSync sync = workerSync;
                // Counts from zero within each round's sync.
                int checkpoint = 0;
                // size is strideSize * strideCount, so the strides tile the arrays exactly. For
                // example, with stride 4 and count 3, the ranges are [0,4), [4,8) and [8,12), and
                // the checkpoints are 3, 6 and 9.
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // The checkpoint advances by 3, matching the three participants given to
                    // WorkerSync, so all workers wait on the same checkpoint sequence.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The final round only consumes results. It does not reset them, because no
                // further round follows.
                if (sync.stopping) {
                    // Runs after the round's last awaitCheckpoint; offset 0 gives this worker the
                    // first third of the arrays.
                    L1_L2__S1__S2_L2_Test_evbelix.evbelix_ni_consume_final(
                            counter, ss, rs, null, size, 0);
                    return counter;
                }
                // Consumes and resets the first third before the next round reuses those elements.
                L1_L2__S1__S2_L2_Test_evbelix.evbelix_consume_reinit(
                        counter, ss, rs, null, size, 0);
                // Only the worker that wins tryStartUpdate builds the next sync. It carries the
                // value of control.stopping at that moment, which is how workers learn to stop.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, including those that lost tryStartUpdate.
                sync.postUpdate();
            }
        }
        /**
         * Calls actor1 on each index in [from, to), pairing instance i with result i.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__S1__S2_L2_Test[] ss;
            IIIII_Result[] rs;
            ss = this.ss;
            rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__S1__S2_L2_Test s = ss[i];
                IIIII_Result r = rs[i];
                final int trapValue = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the array references and t once the caller no longer needs the worker.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * Same round loop as EvbelixThread_actor1, bound to localAffinityMap[1] and consuming the
     * middle slice at offset 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S2_L2_Test t;
        public EvbelixThread_actor2(L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2_L2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    L1_L2__S1__S2_L2_Test_evbelix.evbelix_ni_consume_final(
                            counter, ss, rs, null, size, 1);
                    return counter;
                }
                L1_L2__S1__S2_L2_Test_evbelix.evbelix_consume_reinit(
                        counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * actor2 takes no result, so the stride uses only the instance array.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S1__S2_L2_Test[] ss;
            IIIII_Result[] rs;
            ss = this.ss;
            rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__S1__S2_L2_Test s = ss[i];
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
     * Same round loop as EvbelixThread_actor1, bound to localAffinityMap[2] and consuming the last
     * slice at offset 2, which also takes any remainder of size divided by 3.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S2_L2_Test t;
        public EvbelixThread_actor3(L1_L2__S1__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2_L2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    L1_L2__S1__S2_L2_Test_evbelix.evbelix_ni_consume_final(
                            counter, ss, rs, null, size, 2);
                    return counter;
                }
                L1_L2__S1__S2_L2_Test_evbelix.evbelix_consume_reinit(
                        counter, ss, rs, null, size, 2);
                // The sync built here captures control.stopping at this moment, so a later store
                // to stopping takes effect only on a following round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Calls actor3 on each index in [from, to) with its matching result.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S1__S2_L2_Test[] ss;
            IIIII_Result[] rs;
            ss = this.ss;
            rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__S1__S2_L2_Test s = ss[i];
                IIIII_Result r = rs[i];
                final int trapValue = r.evbelix_trap;
                s.actor3(r);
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
