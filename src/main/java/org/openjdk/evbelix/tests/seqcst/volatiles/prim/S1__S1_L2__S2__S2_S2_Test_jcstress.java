/*
 * Runs a four-actor concurrency test over S1__S1_L2__S2__S2_S2_Test objects and tallies the
 * III_Result that each object ends with. sanityCheck first runs every actor once on a single
 * object, then hands a TestResourceEstimator to config.adjustStrideCount, which sizes the batches.
 * internalRun allocates strideSize times strideCount object/result pairs and starts four
 * CounterThreads. Each thread calls one actor method on every object, stride by stride, waiting at
 * WorkerSync checkpoints, while the caller sleeps for config.time and then raises
 * control.stopping. After each round every thread arbitrates and records its own quarter of the
 * pairs, and the volatile workerSync field is replaced between rounds to carry the stop decision
 * forward.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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
 * config and control are not declared here, so they come from the Runner superclass; the worker
 * classes below are non-static so they can read both.
 */
public final class S1__S1_L2__S2__S2_S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Checkpoint object for the current round. internalRun installs the first one with stopping
     * false, and later only the thread that wins tryStartUpdate replaces it. It is volatile so
     * that a worker reading it at the top of a round sees a replacement published by another
     * thread.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }


    /**
     * Runs actor1 once on the shared object s. purge drops all three references and is called only
     * after the thread has been joined and checked.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S2__S2_S2_Test t;
        S1__S1_L2__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2__S2__S2_S2_Test t, S1__S1_L2__S2__S2_S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, except that actor2 is the only API-check actor whose call
     * is handed the shared result r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S2__S2_S2_Test t;
        S1__S1_L2__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2__S2__S2_S2_Test t, S1__S1_L2__S2__S2_S2_Test s, III_Result r) {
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
        S1__S1_L2__S2__S2_S2_Test t;
        S1__S1_L2__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2__S2__S2_S2_Test t, S1__S1_L2__S2__S2_S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2__S2__S2_S2_Test t;
        S1__S1_L2__S2__S2_S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2__S2__S2_S2_Test t, S1__S1_L2__S2__S2_S2_Test s, III_Result r) {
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
     * Starts all four actors on one fresh object so that their calls may overlap, then joins them
     * in order 1 to 4. The first stored throwable met in that order is rethrown, which skips the
     * remaining joins, arbiter and record. Only when all four finish cleanly does the single
     * outcome get arbitrated and counted.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_L2__S2__S2_S2_Test s = new S1__S1_L2__S2__S2_S2_Test();
        III_Result r = new III_Result();

        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);

        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();

        actor1.join();
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();

        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();

        actor3.join();
        if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge();

        actor4.join();
        if (actor4.throwable() != null) throw actor4.throwable();
        actor4.purge();

        // arbiter runs after every join, so it sees the effects of all four actors. The counter
        // then gains exactly one sample from this check.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 on every object of a batch and returns the difference between two
     * AllocProfileSupport.getAllocatedBytes readings taken around the loop. runWith adds this
     * figure into overheads[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        /**
         * Only the first size entries are touched, so ss must hold at least size objects. actor1
         * takes no result, so rs is not indexed here.
         */
        private void evbelix_check_actor1(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        /**
         * size is a primitive and is left as is; only the array references are cleared.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        /**
         * Indexes ss and rs with the same c, so both arrays must be at least size long, and entry
         * c of each belongs to the same race.
         */
        private void evbelix_check_actor2(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Same as the actor1 resource thread but calls actor3, with no result passed.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor3(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread but calls actor4, with no result passed.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor4(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, int size) {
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
     * Measures one batch of a given size: overheads[0] collects allocated bytes and overheads[1]
     * elapsed nanoseconds. Every outcome of the batch is also recorded into the counter that the
     * API check used.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] overheads) {
            // Both starting readings are taken before the batch is allocated, so setup, the race,
            // arbitration and recording all fall inside the measured span.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            S1__S1_L2__S2__S2_S2_Test[] ss = new S1__S1_L2__S2__S2_S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int l = 0; l < size; l++) {
                S1__S1_L2__S2__S2_S2_Test s = new S1__S1_L2__S2__S2_S2_Test();
                rs[l] = new III_Result();
                ss[l] = s;
            }

            // Each of the four threads walks the whole batch from index 0, so calls on the same
            // object overlap only as far as thread scheduling lets them.
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // An interrupt while joining skips that thread's allocation figure and its purge and
            // moves on to the next join. The arbiter pass below still runs over every object.
            try {
                actor1.join();
                overheads[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) { /* continue */ }
            try {
                actor2.join();
                overheads[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) { /* continue */ }
            try {
                actor3.join();
                overheads[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) { /* continue */ }
            try {
                actor4.join();
                overheads[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) { /* continue */ }

            // arbiter runs only after all join attempts, and counting is a separate pass. With
            // size 0 both loops do nothing, and only the overheads change.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long estimatedTime = System.nanoTime();
            long estimatedAlloc = AllocProfileSupport.getAllocatedBytes();

            // Adds the allocation of the whole span on top of the per-actor amounts summed after
            // each join.
            overheads[0] += estimatedAlloc - startAlloc;
            overheads[1] += estimatedTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The estimator is the only thing passed in; the stride count it settles on is kept in
        // config and read by internalRun.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // One object and one result per slot, strideSize times strideCount in all. For example,
        // 100 by 3 gives 300 pairs, shared by all four threads and reused in every round. The
        // product must fit in an int.
        S1__S1_L2__S2__S2_S2_Test[] ss = new S1__S1_L2__S2__S2_S2_Test[config.strideSize * config.strideCount];
        III_Result[] rs = new III_Result[config.strideSize * config.strideCount];
        for (int index = 0; index < config.strideSize * config.strideCount; index++) {
            ss[index] = new S1__S1_L2__S2__S2_S2_Test();
            rs[index] = new III_Result();
        }

        // The first checkpoint object is created with stopping false and control.stopping is
        // reset, so the first round always ends in the reinit branch.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A binding failure is ignored, and the run continues without it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // nothing to do
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);

        // Each thread gets null for its single-object field; all work goes through the shared ss
        // and rs arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads)
            t.start();

        // The sleep sets the test's running time. With a time of zero or below, the flag is raised
        // at once, and an interrupt only shortens the wait.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing to do
            }
        }

        // Raising control.stopping does not halt the threads directly. It is read only when the
        // next WorkerSync is created, so each thread finishes its current round and one more round
        // under a WorkerSync made after the flag was set before it leaves. The threads may still
        // be running when the list is returned.
        control.stopping = true;

        return threads;
    }

    /**
     * Arbitrates and records one quarter of the slots, chosen by consumeIdx from 0 to 3, without
     * resetting anything, because this is the last round.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S2_Test s, int loops, int consumeIdx) {
        // With loops 10 the quarters are [0,2), [2,5), [5,7) and [7,10). Each upper bound is the
        // next quarter's lower bound, so the four calls cover every slot exactly once. consumeIdx
        // * loops is computed in int before the division, so (consumeIdx + 1) * loops must stay
        // within int range.
        int from = consumeIdx * loops / 4;
        int to   = (consumeIdx + 1) * loops / 4;
        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final, but it also zeroes state so the same objects can be
     * raced again in the next round.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S2_Test s, int loops, int consumeIdx) {
        // The bounds match evbelix_ni_consume_final, so each thread resets a disjoint quarter and
        // no two threads touch the same slot.
        int from = consumeIdx * loops / 4;
        int to   = (consumeIdx + 1) * loops / 4;
        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            S1__S1_L2__S2__S2_S2_Test sT = ss[c];
            // arbiter reads the object before its fields are cleared, and counter.record sees r
            // before its fields are zeroed. Swapping either order would record reset values
            // instead of the race's outcome.
            sT.arbiter(r);
            sT.x1 = 0;
            sT.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1. It is pinned to affinity slot 0 when localAffinity is set, races over all
     * slots stride by stride, and consumes quarter 0 after each round. Its Counter holds outcomes
     * from that quarter only.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S2__S2_S2_Test s;

        public EvbelixThread_actor1(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            // loops is a whole number of strides, so c + stride in the loop below never passes
            // loops.
            final int loops = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each pass is one round. The volatile workerSync is copied into workerSyncL at the
            // top, so every checkpoint and the stopping test in this round use one instance even
            // after another thread replaces the field.
            while (true) {
                // Main loop
                WorkerSync workerSyncL = workerSync;

                // The phase starts at 0 each round and grows by 4, the thread count given to
                // WorkerSync, after every stride. With strideSize 100 and strideCount 3 the
                // checkpoints are 4, 8 and 12.
                int workerPhase = 0;

                // Run the race:
                for (int c = 0; c < loops; c+= stride) {
                    evbelix_stride_actor1(c, c + stride);
                    workerPhase += 4;
                    workerSyncL.awaitCheckpoint(workerPhase);
                }

                // Cleanup, reinit:
                if (workerSyncL.stopping) {
                    // On the final round this thread arbitrates and records quarter 0, then leaves
                    // the loop without resetting.
                    S1__S1_L2__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, loops, 0);
                    break;
                } else {
                    // Otherwise quarter 0 is consumed and reset. Only the thread whose
                    // tryStartUpdate succeeds publishes a new WorkerSync carrying the current
                    // control.stopping, and every thread then calls postUpdate before its next
                    // round reads the field.
                    S1__S1_L2__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, loops, 0);
                    if (workerSyncL.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSyncL.postUpdate();
                }
            }

            return counter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            // Local copies of the array fields are used in the loop; rs is copied, but actor1
            // takes no result.
            S1__S1_L2__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                S1__S1_L2__S2__S2_S2_Test s = ss[c];
                s.actor1();
            }
        }

        /**
         * Clears the references so the arrays are no longer reachable through this thread object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Same round structure as EvbelixThread_actor1, using affinity slot 1 and consume quarter 1.
     * It is the only actor that receives a result object.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S2__S2_S2_Test s;

        public EvbelixThread_actor2(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * The round loop must stay identical across all four worker classes, since the threads
         * share one WorkerSync per round and wait on the same phase numbers.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            final int loops = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Main loop
                WorkerSync workerSyncL = workerSync;

                int workerPhase = 0;

                // Run the race:
                for (int c = 0; c < loops; c+= stride) {
                    evbelix_stride_actor2(c, c + stride);
                    workerPhase += 4;
                    workerSyncL.awaitCheckpoint(workerPhase);
                }

                // Cleanup, reinit:
                if (workerSyncL.stopping) {
                    S1__S1_L2__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, loops, 1);
                    break;
                } else {
                    S1__S1_L2__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, loops, 1);
                    if (workerSyncL.tryStartUpdate()) {
                        // Any of the four threads may win tryStartUpdate, so the replacement may
                        // come from this thread or another one.
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSyncL.postUpdate();
                }
            }

            return counter;
        }

        /**
         * Unlike the other stride methods, this one loads rs[c] for each slot and passes it to
         * actor2. It is the only thread that hands result entries to the test objects during the
         * race.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_L2__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                S1__S1_L2__S2__S2_S2_Test s = ss[c];
                III_Result r = rs[c];
                // touch the result object before the actor runs
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Same round structure as EvbelixThread_actor1, using affinity slot 2 and consume quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S2__S2_S2_Test s;

        public EvbelixThread_actor3(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same loop as actor1 apart from the affinity slot and quarter index, and it must change
         * together with the other three classes.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            final int loops = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Main loop
                WorkerSync workerSyncL = workerSync;

                int workerPhase = 0;

                // Run the race:
                for (int c = 0; c < loops; c+= stride) {
                    evbelix_stride_actor3(c, c + stride);
                    workerPhase += 4;
                    workerSyncL.awaitCheckpoint(workerPhase);
                }

                // Cleanup, reinit:
                if (workerSyncL.stopping) {
                    S1__S1_L2__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, loops, 2);
                    break;
                } else {
                    S1__S1_L2__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, loops, 2);
                    if (workerSyncL.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSyncL.postUpdate();
                }
            }

            return counter;
        }

        /**
         * actor3 takes no result, so only ss is indexed here.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_L2__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                S1__S1_L2__S2__S2_S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Same round structure as EvbelixThread_actor1, using affinity slot 3 and consume quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        S1__S1_L2__S2__S2_S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S2__S2_S2_Test s;

        public EvbelixThread_actor4(S1__S1_L2__S2__S2_S2_Test[] ss, III_Result[] rs, S1__S1_L2__S2__S2_S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same loop as actor1 apart from the affinity slot and quarter index. Quarter 3 ends at
         * loops, so this thread also takes any slots left over by the integer division.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            final int loops = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                // Main loop
                WorkerSync workerSyncL = workerSync;

                int workerPhase = 0;

                // Run the race:
                for (int c = 0; c < loops; c+= stride) {
                    evbelix_stride_actor4(c, c + stride);
                    workerPhase += 4;
                    workerSyncL.awaitCheckpoint(workerPhase);
                }

                // Cleanup, reinit:
                if (workerSyncL.stopping) {
                    S1__S1_L2__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, loops, 3);
                    break;
                } else {
                    S1__S1_L2__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, loops, 3);
                    if (workerSyncL.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSyncL.postUpdate();
                }
            }

            return counter;
        }

        /**
         * actor4 takes no result, so only ss is indexed here.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_L2__S2__S2_S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                S1__S1_L2__S2__S2_S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Clears the references once the thread is done, like the other workers.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
