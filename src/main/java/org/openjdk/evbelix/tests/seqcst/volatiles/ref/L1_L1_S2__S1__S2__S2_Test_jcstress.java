/*
 * Runs a four-actor concurrency test over arrays of L1_L1_S2__S1__S2__S2_Test states and
 * LLLL_Result slots, and tallies the outcomes into Counters. sanityCheck runs first: it executes
 * each actor once on a single shared instance, then hands a TestResourceEstimator to
 * config.adjustStrideCount. The estimator runs one full trial of a given size and adds the bytes
 * allocated and the nanoseconds taken. internalRun allocates strideSize * strideCount pairs,
 * starts four CounterThreads, sleeps for config.time milliseconds, and sets control.stopping. Each
 * worker walks the arrays stride by stride and meets the others at WorkerSync checkpoints. After
 * each full pass it arbitrates and records its own quarter of the slots, and one worker installs
 * the WorkerSync for the next pass.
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
 * Runner typed on LLLL_Result; the outcome tallies travel back in the Counter each thread returns,
 * not in this object.
 */
public final class L1_L1_S2__S1__S2__S2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Shared by all four workers and replaced once per pass by the worker that wins
     * tryStartUpdate. It is volatile so each worker reads the newest instance when it starts its
     * next pass.
     */
    volatile WorkerSync workerSync;
    public L1_L1_S2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an exception from any actor leaves
        // sanityCheck before adjustStrideCount is reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state and writes into the shared result r;
     * evbelix_sanityCheck_API passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1_S2__S1__S2__S2_Test t;
        L1_L1_S2__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1_S2__S1__S2__S2_Test t, L1_L1_S2__S1__S2__S2_Test s, LLLL_Result r) {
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
         * Drops the references after join so the state and result objects no longer stay reachable
         * through this thread object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same wrapper shape as the actor1 variant, but it calls actor2, which takes no result
     * argument; r is kept only so purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1_S2__S1__S2__S2_Test t;
        L1_L1_S2__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1_S2__S1__S2__S2_Test t, L1_L1_S2__S1__S2__S2_Test s, LLLL_Result r) {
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
     * Same shape as the actor2 wrapper, calling actor3 on the shared state.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1_S2__S1__S2__S2_Test t;
        L1_L1_S2__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1_S2__S1__S2__S2_Test t, L1_L1_S2__S1__S2__S2_Test s, LLLL_Result r) {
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
     * Same shape as the actor2 wrapper, calling actor4 on the shared state.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1_S2__S1__S2__S2_Test t;
        L1_L1_S2__S1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1_S2__S1__S2__S2_Test t, L1_L1_S2__S1__S2__S2_Test s, LLLL_Result r) {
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
     * All four actors run concurrently on one state and one result. The joins happen in order 1 to
     * 4, so the first actor in that order that failed has its throwable rethrown, and later
     * threads are then neither joined nor purged here.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_L1_S2__S1__S2__S2_Test s = new L1_L1_S2__S1__S2__S2_Test();
        LLLL_Result r = new LLLL_Result();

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

        // arbiter runs only after every join has returned, so it sees all writes the actors made,
        // since Thread.join orders those writes before it. The single outcome is recorded with
        // count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every one of the size pairs and returns how many bytes AllocProfileSupport
     * reports as allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the counter difference taken around the loop; for example, 1200 before
            // and 1500 after returns 300.
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor1(L1_L1_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Same measurement as the actor1 variant, running actor2 over each state; the results array is
     * carried but not passed to the actor.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor2(L1_L1_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Same measurement, running actor3 over each state.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor3(L1_L1_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Same measurement, running actor4 over each state.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor4(L1_L1_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
     * Sizing probe: each runWith call performs a complete trial at the requested size and records
     * its outcomes into the counter given at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * The method adds to overhead rather than assigning, so the caller can accumulate across
         * calls. overhead[0] gains each actor's own allocation delta plus the a2 - a1 delta
         * measured on this thread, and overhead[1] gains elapsed nanoseconds.
         */
        @Override
        public void runWith(int size, long[] overhead) {
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();

            L1_L1_S2__S1__S2__S2_Test[] ss = new L1_L1_S2__S1__S2__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];

            // Every pair is built before any actor starts, so the actors only touch objects
            // allocated on this thread before they were started.
            for (int i = 0; i < size; i++) {
                L1_L1_S2__S1__S2__S2_Test s = new L1_L1_S2__S1__S2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                rs[i] = r;
                ss[i] = s;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // An InterruptedException during a join skips that actor's result and purge, and the
            // estimator moves on to the next actor.
            try {
                actor1.join();
                overhead[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2.join();
                overhead[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3.join();
                overhead[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor4.join();
                overhead[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration happens only after all joins, then each result is recorded once. With
            // size 0 no pairs exist and only the timing and allocation deltas are added.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();

            // For example, a1 = 10000 and a2 = 60000 add 50000 to overhead[0].
            overhead[0] += a2 - a1;
            overhead[1] += t2 - t1;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // The estimator records into the same counter passed to sanityCheck, so any outcomes its
        // trials produce end up alongside the API check's single record.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Total pairs equal the stride size times the stride count; for example, strideSize 256
        // and strideCount 40 give 10240. The product is an int and is not range-checked.
        int size = config.strideSize * config.strideCount;
        L1_L1_S2__S1__S2__S2_Test[] ss = new L1_L1_S2__S1__S2__S2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];

        for (int c = 0; c < size; c++) {
            ss[c] = new L1_L1_S2__S1__S2__S2_Test();
            rs[c] = new LLLL_Result();
        }

        // The first WorkerSync is built with stopping false and four parties before any worker
        // starts, so every worker's first pass uses this instance.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the threads start so the flag left by an earlier run cannot feed into the
        // WorkerSync built after this run's first pass.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failure to bind is caught and the run continues with the threads started
                // unbound.
                AffinitySupport.tryBind();
            } catch (Exception ex) {
            }
        }

        // Each worker gets the same two arrays and null for s. The list is returned so the caller
        // can wait for the threads and collect their counters.
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }

        // wait for time limit
        if (config.time > 0) {
            // With config.time of zero or less the sleep is skipped and stopping is set almost at
            // once.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers never read control.stopping directly; it reaches them only through the
        // WorkerSync built at the end of a pass. So at least one more full pass runs after this
        // assignment, and the pass already in flight also completes.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records one worker's slice without resetting anything, on the last pass. The
     * slice bounds come from integer division. For size 10 they are 0, 2, 5, 7 and 10, giving
     * slices [0,2), [2,5), [5,7) and [7,10). Adjacent slices share a bound and the last ends at
     * size, so the four workers cover every slot exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> sink, L1_L1_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S2__S1__S2__S2_Test s, int size, int actorId) {
        int chunkStart = actorId * size / 4;
        int chunkStop  = (actorId + 1) * size / 4;
        for (int c = chunkStart; c < chunkStop; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            sink.record(r, 1);
        }
    }

    /**
     * Uses the same slicing as evbelix_ni_consume_final. arbiter and record run on the filled-in
     * state first, and only then are x1, x2 and r1 to r4 set back to null so the next pass starts
     * every slot from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> sink, L1_L1_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S2__S1__S2__S2_Test s, int size, int actorId) {
        int chunkStart = actorId * size / 4;
        int chunkStop  = (actorId + 1) * size / 4;
        for (int c = chunkStart; c < chunkStop; c++) {
            LLLL_Result r = rs[c];
            L1_L1_S2__S1__S2__S2_Test s2 = ss[c];
            s2.arbiter(r);
            s2.x1 = null;
            s2.x2 = null;
            sink.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * A non-static inner class, so it reads config, control and workerSync from the enclosing
     * runner; it is worker 0 and uses localAffinityMap[0].
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_L1_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S2__S1__S2__S2_Test s) {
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
         * Each pass runs every stride, then waits at a checkpoint whose target grows by 4 per
         * stride, one step for each of the four parties. Three strides wait on 4, 8 and 12. The
         * loop exits only through the stopping branch, returning the counter of outcomes this
         * worker recorded.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> sink = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The pass uses this snapshot throughout, so a replacement of the field by another
                // worker cannot mix two WorkerSync instances within one pass.
                WorkerSync s = workerSync;
                int c = 0;
                for (int strideStart = 0; strideStart < totalSize; strideStart += strideSize) {
                    int strideStop  = strideStart + strideSize;
                    evbelix_stride_actor1(strideStart, strideStop);
                    c += 4;
                    s.awaitCheckpoint(c);
                }
                // The snapshot's flag was fixed when that WorkerSync was built, so all four
                // workers agree on whether this pass is the last.
                if (s.stopping) {
                    evbelix_ni_consume_final(sink, ss, rs, null, totalSize, 0);
                    return sink;
                }
                // Slot contents are consumed and reset for worker 0's quarter only; the other
                // workers handle theirs.
                evbelix_consume_reinit(sink, ss, rs, null, totalSize, 0);
                // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync,
                // copying the current control.stopping into it; every worker then calls postUpdate
                // on the old instance.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor1 on each slot in [strideStart, strideStop), reading the arrays through locals
         * for the duration of the loop.
         */
        private void evbelix_stride_actor1(int strideStart, int strideStop) {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = strideStart; c < strideStop; c++) {
                L1_L1_S2__S1__S2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_L1_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass structure as worker 0, with index 1 for the affinity map and for the slice it
         * consumes.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> sink = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int c = 0;
                for (int strideStart = 0; strideStart < totalSize; strideStart += strideSize) {
                    int strideStop  = strideStart + strideSize;
                    evbelix_stride_actor2(strideStart, strideStop);
                    c += 4;
                    s.awaitCheckpoint(c);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(sink, ss, rs, null, totalSize, 1);
                    return sink;
                }
                evbelix_consume_reinit(sink, ss, rs, null, totalSize, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor2 on each state in the stride; actor2 takes no result slot.
         */
        private void evbelix_stride_actor2(int strideStart, int strideStop) {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = strideStart; c < strideStop; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_L1_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass structure as worker 0, with index 2 for the affinity map and for the slice it
         * consumes.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> sink = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int c = 0;
                for (int strideStart = 0; strideStart < totalSize; strideStart += strideSize) {
                    int strideStop  = strideStart + strideSize;
                    evbelix_stride_actor3(strideStart, strideStop);
                    c += 4;
                    s.awaitCheckpoint(c);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(sink, ss, rs, null, totalSize, 2);
                    return sink;
                }
                evbelix_consume_reinit(sink, ss, rs, null, totalSize, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor3 on each state in the stride.
         */
        private void evbelix_stride_actor3(int strideStart, int strideStop) {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = strideStart; c < strideStop; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_L1_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_L1_S2__S1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_L1_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass structure as worker 0, with index 3, which owns the last slice ending at
         * totalSize.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> sink = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int c = 0;
                for (int strideStart = 0; strideStart < totalSize; strideStart += strideSize) {
                    int strideStop  = strideStart + strideSize;
                    evbelix_stride_actor4(strideStart, strideStop);
                    c += 4;
                    s.awaitCheckpoint(c);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(sink, ss, rs, null, totalSize, 3);
                    return sink;
                }
                evbelix_consume_reinit(sink, ss, rs, null, totalSize, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor4 on each state in the stride.
         */
        private void evbelix_stride_actor4(int strideStart, int strideStop) {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = strideStart; c < strideStop; c++) {
                ss[c].actor4();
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
