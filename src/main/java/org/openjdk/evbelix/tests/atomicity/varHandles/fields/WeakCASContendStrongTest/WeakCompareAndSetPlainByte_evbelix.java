/*
 * Drives the WeakCompareAndSetPlainByte test. A sanity pass first runs the actors once on one
 * state, then times and sizes batches through a resource estimator. internalRun then builds
 * strideSize × strideCount states and starts one thread per actor. Each actor thread walks all
 * states stride by stride and waits at a shared WorkerSync checkpoint after each stride. It then
 * arbitrates, records and resets its half of the states. Whichever thread wins tryStartUpdate
 * replaces workerSync each round, copying control.stopping into it; a round whose sync says
 * stopping ends with a final consume and no reset.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.WeakCASContendStrongTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZB_Result;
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
 * Runs the WeakCompareAndSetPlainByte actors concurrently over arrays of fresh states, and tallies
 * each arbiter result into a Counter.
 */
public final class WeakCompareAndSetPlainByte_evbelix extends Runner<ZZB_Result> {
    /**
     * Passes config to Runner; the stride, time and affinity settings read below come from it.
     */
    public WeakCompareAndSetPlainByte_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZB_Result> ttf) throws Throwable {
        // The API check runs first, so a state or actor that throws fails before any timing or
        // allocation estimate is made.
        evbelix_sanityCheck_API(ttf);
        // Every result the estimator produces is recorded into the same ttf as the API check's
        // single run.
        evbelix_sanityCheck_Resource(ttf);
    }

    /**
     * Runs actor1 exactly once on the shared state s; anything it throws is reported through
     * throwable().
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetPlainByte t;
        WeakCompareAndSetPlainByte s;
        ZZB_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetPlainByte t, WeakCompareAndSetPlainByte s, ZZB_Result r) {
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
     * Same as the actor1 check thread, but runs actor2 on the same state and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetPlainByte t;
        WeakCompareAndSetPlainByte s;
        ZZB_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetPlainByte t, WeakCompareAndSetPlainByte s, ZZB_Result r) {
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
     * Builds one state and one result, so the two actors race on a single field once. An exception
     * from either actor is rethrown instead of recording a result.
     */
    private void evbelix_sanityCheck_API(Counter<ZZB_Result> ttf) throws Throwable {
        WeakCompareAndSetPlainByte s = new WeakCompareAndSetPlainByte();
        ZZB_Result r = new ZZB_Result();
        // The first constructor argument is never read by these threads, so null is passed.
        EvbelixThread_APICheck_actor1 t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        EvbelixThread_APICheck_actor2 t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        // Each thread is joined and its throwable rethrown before the arbiter reads r, so one
        // result is recorded per clean run.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        // Purging drops the references the thread holds, so they do not outlive the check.
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        // The arbiter fills r3 only after both threads are joined, and then that one outcome is
        // counted once.
        s.arbiter1(r);
        ttf.record(r, 1);
    }
    /**
     * Runs actor1 over every state in order, with no strides or checkpoints, and returns the bytes
     * counted around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetPlainByte[] ss;
        ZZB_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetPlainByte[] ss, ZZB_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            // Bytes allocated while this actor ran; runWith adds it to estimators[0].
            return (allocAfter - allocBefore);
        }

        /**
         * size is the iteration count, so both arrays must hold at least that many entries.
         */
        private void evbelix_check_actor1(WeakCompareAndSetPlainByte[] ss, ZZB_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Works like the actor1 resource thread but runs actor2. It walks the same arrays, so each
     * state is raced once per call.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetPlainByte[] ss;
        ZZB_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetPlainByte[] ss, ZZB_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            // Same allocation delta as for actor1; runWith adds it to estimators[0].
            return (allocAfter - allocBefore);
        }

        private void evbelix_check_actor2(WeakCompareAndSetPlainByte[] ss, ZZB_Result[] rs, int size) {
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
     * Estimator handed to the config. Every batch it runs also feeds its outcomes into the sanity
     * counter ttf.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZB_Result> ttf;

        public TestResourceEstimator(Counter<ZZB_Result> ttf) {
            this.ttf = ttf;
        }

        /**
         * estimators[0] accumulates allocated bytes and estimators[1] elapsed nanoseconds; both
         * are added to, never reset here.
         */
        @Override
        public void runWith(int iterations, long[] estimators) {
            // Timing starts before the states are allocated, so estimators[1] also covers setup,
            // the arbiters and recording.
            long timeStart = System.nanoTime();
            long allocBefore = AllocProfileSupport.getAllocatedBytes();

            // Fresh states are made on each call, so every CAS starts from the field's initial
            // value.
            WeakCompareAndSetPlainByte[] ss = new WeakCompareAndSetPlainByte[iterations];
            ZZB_Result[] rs = new ZZB_Result[iterations];
            for (int c = 0; c < iterations; c++) {
                WeakCompareAndSetPlainByte s = new WeakCompareAndSetPlainByte();
                ZZB_Result r = new ZZB_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // Both threads get the same arrays and count, so actor1 and actor2 race on state c.
            // With iterations = 3, each actor runs three CASes.
            EvbelixThread_ResourceCheck_actor1 t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iterations);
            EvbelixThread_ResourceCheck_actor2 t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iterations);
            t1.start();
            t2.start();
            try {
                t1.join();
                // If join is interrupted, this thread's allocation is not added and it is not
                // purged.
                estimators[0] += t1.result(); t1.purge();
            } catch (InterruptedException e) { // ignore
            }
            try {
                t2.join();
                estimators[0] += t2.result(); t2.purge();
            } catch (InterruptedException e) { // ignore
            }
            // The arbiter only runs after both actors were joined, so it sees both actors' writes.
            for (int c = 0; c < iterations; c++) {
                ss[c].arbiter1(rs[c]);
            }
            // Recording comes only after all arbiters have filled r3.
            for (int c = 0; c < iterations; c++) {
                ttf.record(rs[c], 1);
            }
            long timeStop = System.nanoTime();
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            // Adds the bytes counted across this whole call on top of what each actor thread
            // reported.
            estimators[0] += (allocAfter - allocBefore);
            estimators[1] += (timeStop - timeStart);
        }

    }

    /**
     * Hands the estimator to config.adjustStrideCount; any runWith calls it makes also add to ttf.
     */
    private void evbelix_sanityCheck_Resource(Counter<ZZB_Result> ttf) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(ttf));
    }

    /**
     * Volatile because internalRun and the actor that wins tryStartUpdate both replace it, and
     * each actor rereads it at the start of a round.
     */
    volatile WorkerSync workerSync;

    @Override
    public ArrayList<CounterThread<ZZB_Result>> internalRun() {
        // Both actors walk the same states by index, so state c is contended by actor1 and actor2
        // together.
        int totalStates = config.strideSize * config.strideCount;
        // For example, strideSize 50 and strideCount 4 give 200 states, walked as four strides per
        // round.
        WeakCompareAndSetPlainByte[] _ss_ = new WeakCompareAndSetPlainByte[totalStates];
        ZZB_Result[] _rs_ = new ZZB_Result[totalStates];
        for (int c = 0; c < totalStates; c++) {
            _ss_[c] = new WeakCompareAndSetPlainByte();
            _rs_[c] = new ZZB_Result();
        }

        // The new sync starts with stopping false and counts two workers, one per actor.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared here so that the syncs built after each round, which copy control.stopping, stay
        // non-stopping until the sleep below ends.
        control.stopping = false;


        // Binds the calling thread when local affinity is set. A failed bind is ignored and the
        // run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<ZZB_Result>> threads = new ArrayList<>(2);
        // Both threads share one pair of arrays; the test argument is passed as null.
        threads.add(new EvbelixThread_actor1(_ss_, _rs_, null));
        threads.add(new EvbelixThread_actor2(_ss_, _rs_, null));


        for (CounterThread thread : threads) {
            thread.start();
        }
        // With time <= 0 stopping is set at once, yet each actor still finishes one full round
        // before it checks the flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            // ignore
            }
        }
        // The threads are returned still running; the flag is picked up when a worker creates the
        // next WorkerSync.
        control.stopping = true;
        return threads;
    }
    public static void evbelix_ni_consume_final(Counter<ZZB_Result> ttf, WeakCompareAndSetPlainByte[] _ss_, ZZB_Result[] _rs_, WeakCompareAndSetPlainByte _s_, int total, int index) {
        // Each of the two actors consumes a disjoint half of the states. For total = 7, index 0
        // takes 0..3 and index 1 takes 3..7.
        int begin = (index + 0) * total / (0 + 2);
        // end is exclusive and index 1 ends exactly at total, so the two halves cover every state
        // once.
        int end   = (index + 1) * total / (0 + 2);

        for (int c = begin; c < end; c++) {
            ZZB_Result r = _rs_[c];
            WeakCompareAndSetPlainByte s = _ss_[c];
            // The arbiter reads the state before it is recorded, and is not reset, because this is
            // the last round.
            s.arbiter1(r);
            ttf.record(r, 1);
        }
    }

    /**
     * Runs between rounds. It arbitrates, records and resets this thread's half, so those states
     * are ready for the next round.
     */
    public static void evbelix_consume_reinit(Counter<ZZB_Result> ttf, WeakCompareAndSetPlainByte[] _ss_, ZZB_Result[] _rs_, WeakCompareAndSetPlainByte _s_, int total, int index) {
        // Uses the same split as the final consume, so only one thread handles each state.
        int begin = (index + 0) * total / (0 + 2);
        int end   = (index + 1) * total / (0 + 2);

        for (int c = begin; c < end; c++) {
            ZZB_Result r = _rs_[c];
            WeakCompareAndSetPlainByte s = _ss_[c];
            s.arbiter1(r);
            // Reset after record, so the next round starts from field 0 and cleared results;
            // reordering would record zeroed values.
            s.field = 0;
            ttf.record(r, 1);
            // Clears the result so that old r1, r2 and r3 values cannot carry into the next
            // round's outcome.
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }

    /**
     * As an inner class, it reads the outer config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZB_Result> {
        WeakCompareAndSetPlainByte[] ss;
        ZZB_Result[] rs;
        WeakCompareAndSetPlainByte test;

        public EvbelixThread_actor1(WeakCompareAndSetPlainByte[] ss, ZZB_Result[] rs, WeakCompareAndSetPlainByte test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZB_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZB_Result> evbelix_iteration_actor1() {
            // Recomputed from config, so it must equal the length of the arrays built in
            // internalRun.
            int totalStates = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZB_Result> ttf = new Counter<>();
            if (config.localAffinity) {
                // Pins this actor to the first entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so the stride checkpoints, the stopping check and the
                // update all use the same sync even after another actor replaces workerSync.
                final WorkerSync sync = workerSync;
                // guarantee the actors state is free before proceeding to the next batch
                int cnt = 0;
                // With strideSize 50 and totalStates 200, this runs four strides and waits at
                // checkpoints 2, 4, 6 and 8.
                for (int c = 0; c < totalStates; c+=strideSize) {
                    evbelix_stride_actor1(c, c+strideSize);
                    // The count grows by 2 per stride, one for each of the two workers.
                    sync.awaitCheckpoint(cnt += 2);
                }
                // Stopping is only checked after a full round, so every state was run by both
                // actors before it is consumed.
                if (sync.stopping) {
                    // Index 0 takes the lower half of the states, and the counter is returned as
                    // this thread's result.
                    evbelix_ni_consume_final(ttf, ss, rs, null, totalStates, 0);
                    return ttf;
                }
                // When not stopping, this thread handles the lower half while the other thread
                // handles the upper half at the same time.
                evbelix_consume_reinit(ttf, ss, rs, null, totalStates, 0);
                // Only the thread that wins tryStartUpdate installs the next sync; it carries the
                // current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    // The new sync copies control.stopping, so a stop set during this round takes
                    // effect at the end of the next one.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both threads, the winner included, before the next round starts.
                sync.postUpdate();
            }
        }
        /**
         * Runs actor1 on states from from (inclusive) to to (exclusive), each with its own result
         * object.
         */
        private void evbelix_stride_actor1(int from, int to) {
            WeakCompareAndSetPlainByte[] ss = this.ss;
            ZZB_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                WeakCompareAndSetPlainByte s = ss[c];
                ZZB_Result r = rs[c];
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
     * Same loop as actor1, but it uses index 1 for its half and entry 1 of the affinity map.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZB_Result> {
        WeakCompareAndSetPlainByte[] ss;
        ZZB_Result[] rs;
        WeakCompareAndSetPlainByte test;

        public EvbelixThread_actor2(WeakCompareAndSetPlainByte[] ss, ZZB_Result[] rs, WeakCompareAndSetPlainByte test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZB_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZB_Result> evbelix_iteration_actor2() {
            int totalStates = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZB_Result> ttf = new Counter<>();
            if (config.localAffinity) {
                // Actor2 binds to the second entry of the affinity map, actor1 to the first.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                // guarantee the actors state is free before proceeding to the next batch
                int cnt = 0;
                for (int c = 0; c < totalStates; c+=strideSize) {
                    evbelix_stride_actor2(c, c+strideSize);
                    sync.awaitCheckpoint(cnt += 2);
                }
                if (sync.stopping) {
                    // Index 1 takes the upper half, from total / 2 up to total.
                    evbelix_ni_consume_final(ttf, ss, rs, null, totalStates, 1);
                    return ttf;
                }
                evbelix_consume_reinit(ttf, ss, rs, null, totalStates, 1);
                if (sync.tryStartUpdate()) {
                    // Either thread may win, and the new sync copies control.stopping just as in
                    // actor1's branch.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Runs actor2 over the same range of states that actor1's stride covers.
         */
        private void evbelix_stride_actor2(int from, int to) {
            WeakCompareAndSetPlainByte[] ss = this.ss;
            ZZB_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                WeakCompareAndSetPlainByte s = ss[c];
                ZZB_Result r = rs[c];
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
