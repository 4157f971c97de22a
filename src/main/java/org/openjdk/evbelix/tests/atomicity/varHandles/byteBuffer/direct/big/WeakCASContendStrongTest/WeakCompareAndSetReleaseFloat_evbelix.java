/*
 * Drives the two-actor race on WeakCompareAndSetReleaseFloat, calling its actor1, actor2 and
 * arbiter1 on many state instances and counting the ZZF_Result outcomes. sanityCheck first runs
 * each actor once on a single instance and rethrows any failure, then passes a resource estimator
 * to config.adjustStrideCount. internalRun builds strideSize × strideCount state/result pairs and
 * starts two actor threads that walk every pair in strides and meet at WorkerSync checkpoints. It
 * then sleeps for the configured time and sets the stop flag. Between rounds, each actor
 * arbitrates, counts and reinitialises its own half of the pairs, and a fresh WorkerSync carries
 * the stop flag into the next round.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.WeakCASContendStrongTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZF_Result;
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
 * Runner for a two-actor test on WeakCompareAndSetReleaseFloat. It first runs sanity checks, then
 * both actors run over shared arrays of state and result objects until the timed run ends.
 */
public final class WeakCompareAndSetReleaseFloat_evbelix extends Runner<ZZF_Result> {

    /**
     * Set by internalRun before the actors start and replaced at the end of each round by
     * whichever actor wins tryStartUpdate; volatile, so each actor's per-round read sees the
     * latest instance.
     */
    volatile WorkerSync workerSync;

    /**
     * The config passed up supplies the stride sizes, run time, spin style and affinity settings
     * read throughout this runner.
     */
    public WeakCompareAndSetReleaseFloat_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor or arbiter that throws ends
     * sanityCheck before any batch of instances is built.
     */
    @Override
    public void sanityCheck(Counter<ZZF_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one call of actor1 on s so it runs on its own thread; purge drops the references once
     * the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetReleaseFloat t;
        WeakCompareAndSetReleaseFloat s;
        ZZF_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetReleaseFloat t, WeakCompareAndSetReleaseFloat s, ZZF_Result r) {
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
     * The actor2 counterpart, started alongside actor1's thread on the same state and result
     * objects.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetReleaseFloat t;
        WeakCompareAndSetReleaseFloat s;
        ZZF_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetReleaseFloat t, WeakCompareAndSetReleaseFloat s, ZZF_Result r) {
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
     * Runs each actor once on a single state object, then records one arbitrated result. The actor
     * threads get null for t because only s is used.
     */
    private void evbelix_sanityCheck_API(Counter<ZZF_Result> counter) throws Throwable {
        // One state and one result are shared by both threads, so their calls contend on a single
        // instance.
        WeakCompareAndSetReleaseFloat s = new WeakCompareAndSetReleaseFloat();
        ZZF_Result r = new ZZF_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

        // Starting t1 first does not decide which actor's call takes effect first.
        t1.start();
        t2.start();

        // The first thread's failure is rethrown before the second thread is joined.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        // Purge is reached only when the thread finished without a throwable.
        t1.purge();

        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();

        // The arbiter runs only after both joins, so it sees every write the actors made.
        s.arbiter1(r);

        // The single arbitrated outcome is added to the counter with a count of 1.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size slots of the shared arrays and returns the byte count
     * measured around that loop as its result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetReleaseFloat[] ss;
        ZZF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns the bytes this thread allocated while running the actor over all size slots.
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        /**
         * Slot i pairs ss[i] with rs[i]; both arrays must hold at least size entries.
         */
        private void evbelix_check_actor1(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, int size) {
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
     * The actor2 counterpart, walking the same slots in the same order on its own thread.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetReleaseFloat[] ss;
        ZZF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor2(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, int size) {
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

    /**
     * Estimates the cost of a batch by building num fresh state/result pairs, running both actors
     * and the arbiter over them, and adding allocation and time into the caller's bd totals.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Outcomes from estimation batches are recorded here as well, so they count like any other
         * run.
         */
        final Counter<ZZF_Result> counter;

        public TestResourceEstimator(Counter<ZZF_Result> counter) {
            this.counter = counter;
        }

        /**
         * bd[0] collects allocated bytes and bd[1] collects elapsed nanoseconds for num fresh
         * instances.
         */
        @Override
        public void runWith(int num, long[] bd) {
            // The clock and allocation baseline are taken before the arrays are filled, so setup
            // cost is included in bd.
            long time = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();

            // The same index links a state to its result in the actor threads and in the arbiter
            // loop below.
            WeakCompareAndSetReleaseFloat[] ss = new WeakCompareAndSetReleaseFloat[num];
            ZZF_Result[] rs = new ZZF_Result[num];
            for (int i = 0; i < num; i++) {
                WeakCompareAndSetReleaseFloat s = new WeakCompareAndSetReleaseFloat();
                rs[i] = new ZZF_Result();
                ss[i] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, num);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, num);

            t1.start();
            t2.start();

            // If a join is interrupted, that thread's allocation is not added and it is not
            // purged.
            try {
                t1.join();
                // result() is read only after join returns. Example: if t1 reports 100 bytes, t2
                // reports 50 and 400 are measured across the whole call, bd[0] grows by 550.
                bd[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            try {
                t2.join();
                bd[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Arbitration runs on this thread for every slot once the joins are done, and
            // recording follows in a separate pass.
            for (int i = 0; i < num; i++) {
                ss[i].arbiter1(rs[i]);
            }

            for (int i = 0; i < num; i++) {
                counter.record(rs[i], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // The allocation across the whole call is added on top of the per-thread figures
            // already in bd[0].
            bd[0] += alloc2 - alloc;
            bd[1] += time2 - time;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZF_Result> counter) throws Throwable {
        // The estimator keeps this counter, so outcomes from estimation batches land in the same
        // counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up the shared slots and sync, starts both actors and returns them still running once
     * the stop flag is set; each thread ends itself after the round in which it sees the flag.
     */
    @Override
    public ArrayList<CounterThread<ZZF_Result>> internalRun() {
        // For example, strideSize 4 and strideCount 3 give 12 slots, and each actor walks all of
        // them.
        int totalStrideCount = config.strideSize * config.strideCount;

        // Every slot gets its own state and its own result, so the actors race only within a slot.
        WeakCompareAndSetReleaseFloat[] ss = new WeakCompareAndSetReleaseFloat[totalStrideCount];
        ZZF_Result[] rs = new ZZF_Result[totalStrideCount];
        for (int i = 0; i < totalStrideCount; i++) {
            ss[i] = new WeakCompareAndSetReleaseFloat();
            rs[i] = new ZZF_Result();
        }

        // The first sync starts with stopping false for the two workers.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before any actor starts, so every WorkerSync built during the sleep copies
        // false.
        control.stopping = false;

        // Binding is optional here, so a failure is ignored.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<ZZF_Result>> threads = new ArrayList<>(2);
        // Both actors get the same arrays, so slot i is where their calls meet.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        // Let everyone start spinning
        for (CounterThread<?> t : threads) {
            t.start();
        }

        // A time of zero or less skips the sleep, and stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Actors see this only through a WorkerSync created after this point, so the round in
        // progress still runs to its end.
        control.stopping = true;

        // The threads are handed back without being joined; each returns its own counter when its
        // loop breaks.
        return threads;
    }

    /**
     * Each actor consumes its own half of the slots, picked by seed. With 12 slots, seed 0 takes
     * [0,6) and seed 1 takes [6,12). With 7 slots it is [0,3) and [3,7), so every slot is consumed
     * once and no slot twice.
     */
    public static void evbelix_ni_consume_final(Counter<ZZF_Result> counter, WeakCompareAndSetReleaseFloat[] evbelix_ss, ZZF_Result[] evbelix_rs, WeakCompareAndSetReleaseFloat evbelix_current, int evbelix_totalActorStrides, int evbelix_seed) {
        int evbelix_from = (evbelix_seed + 0) * evbelix_totalActorStrides / 2;
        int evbelix_to = (evbelix_seed + 1) * evbelix_totalActorStrides / 2;
        for (int evbelix_i = evbelix_from; evbelix_i < evbelix_to; evbelix_i++) {
            ZZF_Result evbelix_r = evbelix_rs[evbelix_i];
            // Each result is arbitrated and then recorded once with a count of 1.
            evbelix_ss[evbelix_i].arbiter1(evbelix_r);
            counter.record(evbelix_r, 1);
        }
    }
    /**
     * Same split as the final consume, but each slot is also made ready for the next round.
     */
    public static void evbelix_consume_reinit(Counter<ZZF_Result> counter, WeakCompareAndSetReleaseFloat[] evbelix_ss, ZZF_Result[] evbelix_rs, WeakCompareAndSetReleaseFloat evbelix_current, int evbelix_totalActorStrides, int evbelix_seed) {
        int evbelix_from = (evbelix_seed + 0) * evbelix_totalActorStrides / 2;
        int evbelix_to = (evbelix_seed + 1) * evbelix_totalActorStrides / 2;
        for (int evbelix_i = evbelix_from; evbelix_i < evbelix_to; evbelix_i++) {
            ZZF_Result evbelix_r = evbelix_rs[evbelix_i];
            evbelix_ss[evbelix_i].arbiter1(evbelix_r);
            // A fresh state object means the next round does not start from state the actors
            // changed.
            evbelix_ss[evbelix_i] = new WeakCompareAndSetReleaseFloat();
            // Recording happens before the fields are cleared, so the counted outcome is this
            // round's.
            counter.record(evbelix_r, 1);
            // The result fields go back to their defaults so values from this round are not
            // counted again.
            evbelix_r.r1 = false;
            evbelix_r.r2 = false;
            evbelix_r.r3 = 0;
        }
    }

    /**
     * Non-static, so it reads config, control and workerSync from the enclosing runner. It repeats
     * rounds over all slots until a round ends with the stop flag set, then returns the outcomes
     * from its half of the slots.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZF_Result> {
        WeakCompareAndSetReleaseFloat[] ss;
        ZZF_Result[] rs;
        WeakCompareAndSetReleaseFloat test;

        public EvbelixThread_actor1(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetReleaseFloat test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZF_Result> evbelix_iteration_actor1() {
            // Total stride count for this test
            final int evbelix_totalActorStrides = config.strideSize * config.strideCount;

            // Stride at a time for this test
            final int evbelix_strideSize = config.strideSize;

            // The run index moves one stride per step; with strideSize 4 and strideCount 3 it
            // takes 0, 4, 8 and stops at 12.
            final int evbelix_runIncrement = evbelix_strideSize;

            // Checkpoint advances by the number of workers
            final int evbelix_checkpointIncrement = 2;

            // Local to this thread; both the per-round and the final consume write into it, and it
            // becomes the thread's result.
            final Counter<ZZF_Result> evbelix_counter = new Counter<ZZF_Result>();

            // Bind to CPU once, instead of for each task
            if (config.localAffinity) {
                // Actor 1 uses entry 0 of the affinity map and actor 2 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per round so a replacement installed by the other actor
                // does not affect the round in progress.
                WorkerSync evbelix_sync = workerSync;
                int evbelix_run = 0;
                int evbelix_checkpoint = 0;

                // With strideSize 4 and 12 slots, the strides are [0,4), [4,8) and [8,12), and the
                // checkpoints are 2, 4 and 6.
                while (evbelix_run < evbelix_totalActorStrides) {
                    // Perform this stride
                    evbelix_stride_actor1(evbelix_run, evbelix_run + evbelix_strideSize);

                    // Report to Runner that we are at the checkpoint
                    evbelix_run += evbelix_runIncrement;
                    evbelix_checkpoint += evbelix_checkpointIncrement;
                    // Both actors share stride sizes and counts, so they pass the same checkpoint
                    // numbers in the same order.
                    evbelix_sync.awaitCheckpoint(evbelix_checkpoint);
                }
                // The stop flag is checked only after a full round, so every slot holds a
                // completed run before the final consume.
                if (evbelix_sync.stopping) {
                    // Seed 0 is the lower half; no reinit is needed, since no further round
                    // follows.
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, null, evbelix_totalActorStrides, 0);
                    break;
                }
                // This runs after the last checkpoint of the round, and this actor touches only
                // its own half of the slots.
                evbelix_consume_reinit(evbelix_counter, ss, rs, null, evbelix_totalActorStrides, 0);

                // Only the thread that wins tryStartUpdate installs the next WorkerSync. It
                // carries the current stop flag into the next round.
                if (evbelix_sync.tryStartUpdate()) {
                    // Reset workerSync for the next workload
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called whether or not this thread won the update.
                evbelix_sync.postUpdate();
            }
            // Reached only through the break after the final consume.
            return evbelix_counter;
        }

        /**
         * Runs actor1 on slots from sIdx up to but not including eIdx, each with its own result
         * object.
         */
        private void evbelix_stride_actor1(int sIdx, int eIdx) {
            WeakCompareAndSetReleaseFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int i = sIdx; i < eIdx; i++) {
                // ss[i] is read from the array on every pass, so a state placed by consume_reinit
                // is the one used in the next round.
                WeakCompareAndSetReleaseFloat s = ss[i];
                ZZF_Result r = rs[i];
                // The read must stay even though its value is unused.
                int __trap = r.evbelix_trap; // acquire-fence
                s.actor1(r);
            }
        }

        /**
         * Clears the array and test references held by this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Mirrors actor1's thread with actor2, seed 1 and affinity entry 1, running over the same
     * slots at the same time.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZF_Result> {
        WeakCompareAndSetReleaseFloat[] ss;
        ZZF_Result[] rs;
        WeakCompareAndSetReleaseFloat test;

        public EvbelixThread_actor2(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetReleaseFloat test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZF_Result> evbelix_iteration_actor2() {
            // Total stride count for this test
            final int evbelix_totalActorStrides = config.strideSize * config.strideCount;

            // Stride at a time for this test
            final int evbelix_strideSize = config.strideSize;

            final int evbelix_runIncrement = evbelix_strideSize;

            // Checkpoint advances by the number of workers
            final int evbelix_checkpointIncrement = 2;

            final Counter<ZZF_Result> evbelix_counter = new Counter<ZZF_Result>();

            // Bind to CPU once, instead of for each task
            if (config.localAffinity) {
                // Actor 2 binds to entry 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Like actor1, it takes one sync per round and keeps it until the round's update
                // step.
                WorkerSync evbelix_sync = workerSync;
                int evbelix_run = 0;
                int evbelix_checkpoint = 0;

                while (evbelix_run < evbelix_totalActorStrides) {
                    // Perform this stride
                    evbelix_stride_actor2(evbelix_run, evbelix_run + evbelix_strideSize);

                    // Report to Runner that we are at the checkpoint
                    evbelix_run += evbelix_runIncrement;
                    evbelix_checkpoint += evbelix_checkpointIncrement;
                    // Checkpoints grow by 2 per stride here too, matching actor1's sequence.
                    evbelix_sync.awaitCheckpoint(evbelix_checkpoint);
                }
                if (evbelix_sync.stopping) {
                    // Seed 1 makes this actor consume the second half of the slots.
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, null, evbelix_totalActorStrides, 1);
                    break;
                }
                // Seed 1 makes this actor reset only the second half, leaving the first half to
                // actor 1.
                evbelix_consume_reinit(evbelix_counter, ss, rs, null, evbelix_totalActorStrides, 1);

                // Either actor may install the next sync; which one wins has no effect on the
                // slots.
                if (evbelix_sync.tryStartUpdate()) {
                    // Reset workerSync for the next workload
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                evbelix_sync.postUpdate();
            }
            // Reached only after the final consume of the upper half.
            return evbelix_counter;
        }

        /**
         * Walks the same stride range as actor1's stride, calling actor2 on each slot.
         */
        private void evbelix_stride_actor2(int sIdx, int eIdx) {
            WeakCompareAndSetReleaseFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int i = sIdx; i < eIdx; i++) {
                WeakCompareAndSetReleaseFloat s = ss[i];
                ZZF_Result r = rs[i];
                int __trap = r.evbelix_trap; // acquire-fence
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
