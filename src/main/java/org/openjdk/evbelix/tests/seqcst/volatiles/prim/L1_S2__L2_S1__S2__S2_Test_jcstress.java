/*
 * Drives four concurrent actors over arrays of L1_S2__L2_S1__S2__S2_Test objects and tallies the
 * IIII_Result each slot ends with. sanityCheck first runs the four actor methods once on one
 * shared object with plain threads, calls arbiter and records that one result. It then hands a
 * TestResourceEstimator to config.adjustStrideCount, whose runWith calls do full check runs and
 * measure allocation and time. internalRun fills strideSize * strideCount slots and starts four
 * CounterThreads that sweep the slots stride by stride, pausing at each stride boundary on a
 * shared WorkerSync. It then sleeps for config.time milliseconds and raises control.stopping.
 * After each full sweep a worker arbitrates and records its quarter of the slots, resetting them
 * for reuse unless the current WorkerSync says to stop, in which case it returns its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

/**
 * The worker classes are non-static so they can read config, control and the workerSync field of
 * this instance; the check helpers are static nested classes that hold only what their
 * constructors receive.
 */
public final class L1_S2__L2_S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Synchronizer for the current round, shared by all four workers. It is volatile because a
     * worker for which tryStartUpdate succeeds replaces it, and the others read the new one at the
     * start of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__L2_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> evbelix_counter) throws Throwable {
        evbelix_sanityCheck_API(evbelix_counter);
        evbelix_sanityCheck_Resource(evbelix_counter);
    }

    /**
     * Runs actor1 once on its own thread for the API check, passing the shared result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__L2_S1__S2__S2_Test owner;
        L1_S2__L2_S1__S2__S2_Test t;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__L2_S1__S2__S2_Test owner, L1_S2__L2_S1__S2__S2_Test t, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.t = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(r);
        }

        @Override
        public void purge() {
            owner = null;
            t = null;
            r = null;
        }

    }

    /**
     * Same pattern as the actor1 check thread, calling actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__L2_S1__S2__S2_Test owner;
        L1_S2__L2_S1__S2__S2_Test t;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__L2_S1__S2__S2_Test owner, L1_S2__L2_S1__S2__S2_Test t, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.t = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(r);
        }

        @Override
        public void purge() {
            owner = null;
            t = null;
            r = null;
        }

    }

    /**
     * Calls actor3, which takes no result argument, on its own thread.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__L2_S1__S2__S2_Test owner;
        L1_S2__L2_S1__S2__S2_Test t;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__L2_S1__S2__S2_Test owner, L1_S2__L2_S1__S2__S2_Test t, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.t = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor3();
        }

        @Override
        public void purge() {
            owner = null;
            t = null;
            r = null;
        }

    }

    /**
     * Calls actor4, which takes no result argument, on its own thread.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__L2_S1__S2__S2_Test owner;
        L1_S2__L2_S1__S2__S2_Test t;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__L2_S1__S2__S2_Test owner, L1_S2__L2_S1__S2__S2_Test t, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.t = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor4();
        }

        @Override
        public void purge() {
            owner = null;
            t = null;
            r = null;
        }

    }

    /**
     * Exercises all four actor methods plus arbiter once on one fresh test object and one result,
     * recording a single sample. All four threads are started before any join, so the actors may
     * overlap in time.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> evbelix_counter) throws Throwable {
        L1_S2__L2_S1__S2__S2_Test t = new L1_S2__L2_S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, t, r);

        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();

        // Joins go in actor order, and a throwable captured by thread1 is rethrown before threads
        // 2 to 4 are joined, so the check ends at the first failing thread in that order.
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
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

        thread4.join();
        if (thread4.throwable() != null) {
            throw thread4.throwable();
        }
        thread4.purge();

        // arbiter runs only after every join has returned and no throwable was found, so it reads
        // the result after all four actors have finished.
        t.arbiter(r);
        evbelix_counter.record(r, 1);
    }

    /**
     * Resource-check worker that runs actor1 over every slot in order on one thread. Its long
     * result is the change in AllocProfileSupport.getAllocatedBytes() across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__L2_S1__S2__S2_Test[] s;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S1__S2__S2_Test[] s, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.s = s;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(s, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Covers indexes 0 to size-1, so size must not exceed the length of either array.
         */
        private void evbelix_check_actor1(L1_S2__L2_S1__S2__S2_Test[] s, IIII_Result[] rs, int size) {
            for (int c = 0 ; c < size; c++) {
                s[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            s = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 resource thread, calling actor2 with each slot's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__L2_S1__S2__S2_Test[] s;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S1__S2__S2_Test[] s, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.s = s;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(s, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_S2__L2_S1__S2__S2_Test[] s, IIII_Result[] rs, int size) {
            for (int c = 0 ; c < size; c++) {
                s[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            s = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 resource thread, calling actor3 on each slot without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__L2_S1__S2__S2_Test[] s;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S1__S2__S2_Test[] s, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.s = s;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(s, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * actor3 takes no result, so rs is not read in this loop.
         */
        private void evbelix_check_actor3(L1_S2__L2_S1__S2__S2_Test[] s, IIII_Result[] rs, int size) {
            for (int c = 0 ; c < size; c++) {
                s[c].actor3();
            }
        }

        @Override
        public void purge() {
            s = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 resource thread, calling actor4 on each slot without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__L2_S1__S2__S2_Test[] s;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__L2_S1__S2__S2_Test[] s, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.s = s;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(s, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_S2__L2_S1__S2__S2_Test[] s, IIII_Result[] rs, int size) {
            for (int c = 0 ; c < size; c++) {
                s[c].actor4();
            }
        }

        @Override
        public void purge() {
            s = null;
            rs = null;
        }

    }

    /**
     * Estimator handed to config.adjustStrideCount. Each runWith call performs one complete check
     * over size slots and adds its cost to the caller's measurements array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * This is the same counter sanityCheck received, so outcomes from estimation runs are
         * tallied together with the API-check sample.
         */
        final Counter<IIII_Result> evbelix_counter;

        public TestResourceEstimator(Counter<IIII_Result> evbelix_counter) {
            this.evbelix_counter = evbelix_counter;
        }

        @Override
        public void runWith(int size, long[] measurements) {
            long start = System.nanoTime();
            long beforeBytes = AllocProfileSupport.getAllocatedBytes();

            // The arrays and objects are allocated after beforeBytes is taken, so their allocation
            // falls inside the overall byte delta added at the end.
            L1_S2__L2_S1__S2__S2_Test[] s = new L1_S2__L2_S1__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S2__L2_S1__S2__S2_Test t = new L1_S2__L2_S1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                rs[i] = r;
                s[i] = t;
            }
            // Unlike the main run, each resource thread walks all size slots by itself, with no
            // stride pauses or checkpoints.
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(s, rs, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(s, rs, size);
            LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(s, rs, size);
            LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(s, rs, size);

            thread1.start();
            thread2.start();
            thread3.start();
            thread4.start();
            // Each thread's own byte count is added to measurements[0] as it is joined, on top of
            // the overall delta added later. If a join is interrupted, that thread's count is
            // skipped and it is not purged.
            try {
                thread1.join();
                measurements[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                thread2.join();
                measurements[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                thread3.join();
                measurements[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                thread4.join();
                measurements[0] += thread4.result();
                thread4.purge();
            } catch (InterruptedException e) { /* ignore */ }

            // Arbitration starts only after the join attempts, and every slot is then recorded
            // once with weight 1.
            for (int i = 0; i < size; i++) {
                s[i].arbiter(rs[i]);
            }
                    
            for (int i = 0; i < size; i++) {
                evbelix_counter.record(rs[i], 1);
            }

            // The time in measurements[1] spans allocation, the four actor threads, arbitration
            // and recording.
            long stop = System.nanoTime();
            long afterBytes = AllocProfileSupport.getAllocatedBytes();
            measurements[0] += afterBytes - beforeBytes;
            measurements[1] += stop - start;
        }
    }

    /**
     * Passes an estimator bound to the same counter, so every result that estimation produces is
     * recorded as well.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> evbelix_counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(evbelix_counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total slot count. For example, with strideSize 100 and strideCount 5 this is 500, and
        // each worker sweeps the slots in five strides of 100.
        int evbelix_size = config.strideSize * config.strideCount;
        L1_S2__L2_S1__S2__S2_Test[] s = new L1_S2__L2_S1__S2__S2_Test[evbelix_size];
        IIII_Result[] rs = new IIII_Result[evbelix_size];
        // Every slot gets its own test object and result, and all four actors use the same s[c]
        // and rs[c] for slot c.
        for (int i = 0; i < evbelix_size; i++) {
            s[i] = new L1_S2__L2_S1__S2__S2_Test();
            rs[i] = new IIII_Result();
        }
        // The first synchronizer starts with stopping false for 4 workers; every later one is
        // built by the workers themselves between rounds.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // control.stopping is cleared before the threads start, because workers copy it into each
        // new WorkerSync they create.
        control.stopping = false;

        // A failure to bind is swallowed, and the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // All four threads receive the same two arrays, so each slot is touched by every actor in
        // each round.
        threads.add(new EvbelixThread_actor1(s, rs, null));
        threads.add(new EvbelixThread_actor2(s, rs, null));
        threads.add(new EvbelixThread_actor3(s, rs, null));
        threads.add(new EvbelixThread_actor4(s, rs, null));

        for (CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }

        // With a time of 0 or less, the stop flag is raised right after starting. Workers still
        // complete the round they are in, because they see a stop only through a WorkerSync
        // created after the flag is set.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers never read control.stopping in their sweep; it reaches them only when the next
        // WorkerSync is built from it.
        control.stopping = true;

        // The threads are returned still running; this method does not join them.
        return threads;
    }

    /**
     * Final consume for one worker: arbitrates and records each slot in this worker's quarter and
     * leaves the slot as it is.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__L2_S1__S2__S2_Test[] s, IIII_Result[] rs,
                                                  L1_S2__L2_S1__S2__S2_Test i, int evbelix_size, int rId) {
        int tId = 4;
        // Each of the 4 workers takes one quarter of the slots: indexes start to end-1 for rId 0
        // to 3. With a size of 10 the slices are 0-2, 2-5, 5-7 and 7-10, so every index is
        // consumed exactly once, provided evbelix_size * 4 fits in an int.
        int start = (evbelix_size * rId / tId);
        int end = (evbelix_size * (rId + 1) / tId);
        for (int j = start; j < end; j++) {
            IIII_Result r = rs[j];
            s[j].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Consume between rounds: each slot in this worker's quarter is arbitrated and recorded, then
     * its test fields and result fields are set back to 0 so the next sweep starts the slot from
     * zeros.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__L2_S1__S2__S2_Test[] s, IIII_Result[] rs,
                                                L1_S2__L2_S1__S2__S2_Test i, int evbelix_size, int rId) {
        int tId = 4;
        // This uses the same quarter split as evbelix_ni_consume_final. Each worker resets only
        // its own slice, so no two workers write the same slot.
        int start = (evbelix_size * rId / tId);
        int end = (evbelix_size * (rId + 1) / tId);
        for (int j = start; j < end; j++) {
            IIII_Result r = rs[j];
            L1_S2__L2_S1__S2__S2_Test s1 = s[j];
            // arbiter runs before any reset, and record is called before r's fields are zeroed, so
            // the tallied result is the one left after arbitration.
            s1.arbiter(r);
            s1.x1 = 0;
            s1.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Main worker for actor1. It uses rId 0 for its quarter and entry 0 of localAffinityMap.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S2__S2_Test[] s;
        IIII_Result[] rs;
        L1_S2__L2_S1__S2__S2_Test i;

        public EvbelixThread_actor1(L1_S2__L2_S1__S2__S2_Test[] s, IIII_Result[] rs, L1_S2__L2_S1__S2__S2_Test i) {
            super("EvbelixThread_actor1");
            this.s = s;
            this.rs = rs;
            this.i = i;

        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until it finishes a round whose WorkerSync has stopping set. It then
         * returns one counter holding its quarter's outcomes from every round.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int evbelix_size = config.strideSize * config.strideCount;
            int evbelix_stride = config.strideSize;

            Counter<IIII_Result> evbelix_counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            WorkerSync workerSync;
            while (true) {
                // The field is read once per round, so the strides, the stopping check and
                // postUpdate all use one synchronizer even if another worker replaces the field
                // mid-round.
                workerSync = L1_S2__L2_S1__S2__S2_Test_jcstress.this.workerSync;
                int evbelix_checkpoint_local = 0;
                // The checkpoint target rises by 4, the worker count given to WorkerSync, after
                // each stride. With strideCount 5 the targets are 4, 8, 12, 16 and 20. Since size
                // is strideSize * strideCount, the last stride ends exactly at size.
                for (int c1 = 0; c1 < evbelix_size; c1 += evbelix_stride) {
                    evbelix_stride_actor1(c1, c1 + evbelix_stride);
                    evbelix_checkpoint_local += 4;
                    workerSync.awaitCheckpoint(evbelix_checkpoint_local);
                }
                // Only a synchronizer built after control.stopping became true has stopping set,
                // so a stop takes effect no earlier than the round after the flag is raised.
                if (workerSync.stopping) {
                    L1_S2__L2_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(evbelix_counter, s, rs, i, evbelix_size, 0);
                    break;
                } else {
                    // Other workers may be resetting at the same moment, but each touches only its
                    // own quarter of the slots.
                    L1_S2__L2_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(evbelix_counter, s, rs, i, evbelix_size, 0);

                    // Only a worker for which tryStartUpdate returns true installs the next
                    // synchronizer, capturing control.stopping at that moment.
                    if (workerSync.tryStartUpdate()) {
                        L1_S2__L2_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                }
                // postUpdate is called on this round's synchronizer, not on the one just
                // installed. The stopping branch breaks out before reaching this call.
                workerSync.postUpdate();
            }
            return evbelix_counter;
        }

        /**
         * Applies actor1 to slots start to end-1, passing each slot's own result.
         */
        private void evbelix_stride_actor1(int evbelix_start, int evbelix_end) {
            L1_S2__L2_S1__S2__S2_Test[] s = this.s;
            IIII_Result[] rs = this.rs;
            for (int c = evbelix_start; c < evbelix_end; c++) {
                L1_S2__L2_S1__S2__S2_Test i = s[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                i.actor1(r);
            }
        }

        @Override
        public void purge() {
            s = null;
            rs = null;
            i = null;
        }

    }

    /**
     * Same round structure as the actor1 worker, using rId 1 and localAffinityMap entry 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S2__S2_Test[] s;
        IIII_Result[] rs;
        L1_S2__L2_S1__S2__S2_Test i;

        public EvbelixThread_actor2(L1_S2__L2_S1__S2__S2_Test[] s, IIII_Result[] rs, L1_S2__L2_S1__S2__S2_Test i) {
            super("EvbelixThread_actor2");
            this.s = s;
            this.rs = rs;
            this.i = i;

        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int evbelix_size = config.strideSize * config.strideCount;
            int evbelix_stride = config.strideSize;

            Counter<IIII_Result> evbelix_counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            WorkerSync workerSync;
            while (true) {
                workerSync = L1_S2__L2_S1__S2__S2_Test_jcstress.this.workerSync;
                int evbelix_checkpoint_local = 0;
                for (int c1 = 0; c1 < evbelix_size; c1 += evbelix_stride) {
                    evbelix_stride_actor2(c1, c1 + evbelix_stride);
                    evbelix_checkpoint_local += 4;
                    workerSync.awaitCheckpoint(evbelix_checkpoint_local);
                }
                // When stopping is set, the final consume does not reset the slots, and the loop
                // exits with this worker's counter.
                if (workerSync.stopping) {
                    L1_S2__L2_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(evbelix_counter, s, rs, i, evbelix_size, 1);
                    break;
                } else {
                    L1_S2__L2_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(evbelix_counter, s, rs, i, evbelix_size, 1);

                    // As in the actor1 worker, only a successful tryStartUpdate replaces the
                    // shared synchronizer.
                    if (workerSync.tryStartUpdate()) {
                        L1_S2__L2_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                }
                workerSync.postUpdate();
            }
            return evbelix_counter;
        }

        /**
         * Applies actor2 to slots start to end-1, passing each slot's own result.
         */
        private void evbelix_stride_actor2(int evbelix_start, int evbelix_end) {
            L1_S2__L2_S1__S2__S2_Test[] s = this.s;
            IIII_Result[] rs = this.rs;
            for (int c = evbelix_start; c < evbelix_end; c++) {
                L1_S2__L2_S1__S2__S2_Test i = s[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                i.actor2(r);
            }
        }

        @Override
        public void purge() {
            s = null;
            rs = null;
            i = null;
        }

    }

    /**
     * Same round structure as the actor1 worker, using rId 2 and localAffinityMap entry 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S2__S2_Test[] s;
        IIII_Result[] rs;
        L1_S2__L2_S1__S2__S2_Test i;

        public EvbelixThread_actor3(L1_S2__L2_S1__S2__S2_Test[] s, IIII_Result[] rs, L1_S2__L2_S1__S2__S2_Test i) {
            super("EvbelixThread_actor3");
            this.s = s;
            this.rs = rs;
            this.i = i;

        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int evbelix_size = config.strideSize * config.strideCount;
            int evbelix_stride = config.strideSize;

            Counter<IIII_Result> evbelix_counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            WorkerSync workerSync;
            while (true) {
                workerSync = L1_S2__L2_S1__S2__S2_Test_jcstress.this.workerSync;
                int evbelix_checkpoint_local = 0;
                for (int c1 = 0; c1 < evbelix_size; c1 += evbelix_stride) {
                    evbelix_stride_actor3(c1, c1 + evbelix_stride);
                    evbelix_checkpoint_local += 4;
                    workerSync.awaitCheckpoint(evbelix_checkpoint_local);
                }
                if (workerSync.stopping) {
                    L1_S2__L2_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(evbelix_counter, s, rs, i, evbelix_size, 2);
                    break;
                } else {
                    L1_S2__L2_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(evbelix_counter, s, rs, i, evbelix_size, 2);

                    if (workerSync.tryStartUpdate()) {
                        L1_S2__L2_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                }
                workerSync.postUpdate();
            }
            return evbelix_counter;
        }

        /**
         * actor3 takes no result, so this stride loop reads only the test array.
         */
        private void evbelix_stride_actor3(int evbelix_start, int evbelix_end) {
            L1_S2__L2_S1__S2__S2_Test[] s = this.s;
            IIII_Result[] rs = this.rs;
            for (int c = evbelix_start; c < evbelix_end; c++) {
                L1_S2__L2_S1__S2__S2_Test i = s[c];
                i.actor3();
            }
        }

        @Override
        public void purge() {
            s = null;
            rs = null;
            i = null;
        }

    }

    /**
     * Same round structure as the actor1 worker, using rId 3, the last quarter, and
     * localAffinityMap entry 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S2__S2_Test[] s;
        IIII_Result[] rs;
        L1_S2__L2_S1__S2__S2_Test i;

        public EvbelixThread_actor4(L1_S2__L2_S1__S2__S2_Test[] s, IIII_Result[] rs, L1_S2__L2_S1__S2__S2_Test i) {
            super("EvbelixThread_actor4");
            this.s = s;
            this.rs = rs;
            this.i = i;

        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int evbelix_size = config.strideSize * config.strideCount;
            int evbelix_stride = config.strideSize;

            Counter<IIII_Result> evbelix_counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            WorkerSync workerSync;
            while (true) {
                workerSync = L1_S2__L2_S1__S2__S2_Test_jcstress.this.workerSync;
                int evbelix_checkpoint_local = 0;
                for (int c1 = 0; c1 < evbelix_size; c1 += evbelix_stride) {
                    evbelix_stride_actor4(c1, c1 + evbelix_stride);
                    evbelix_checkpoint_local += 4;
                    workerSync.awaitCheckpoint(evbelix_checkpoint_local);
                }
                // rId 3 gives the slice from size*3/4 to size, so this worker consumes the final
                // slot.
                if (workerSync.stopping) {
                    L1_S2__L2_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(evbelix_counter, s, rs, i, evbelix_size, 3);
                    break;
                } else {
                    L1_S2__L2_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(evbelix_counter, s, rs, i, evbelix_size, 3);

                    if (workerSync.tryStartUpdate()) {
                        L1_S2__L2_S1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                }
                workerSync.postUpdate();
            }
            return evbelix_counter;
        }

        /**
         * actor4 takes no result, so this stride loop reads only the test array.
         */
        private void evbelix_stride_actor4(int evbelix_start, int evbelix_end) {
            L1_S2__L2_S1__S2__S2_Test[] s = this.s;
            IIII_Result[] rs = this.rs;
            for (int c = evbelix_start; c < evbelix_end; c++) {
                L1_S2__L2_S1__S2__S2_Test i = s[c];
                i.actor4();
            }
        }

        /**
         * Clears the array and test references once the worker has been joined and its counter has
         * been taken.
         */
        @Override
        public void purge() {
            s = null;
            rs = null;
            i = null;
        }

    }

}
