/*
 * Runs the WeakCompareAndSetReleaseFloat state class with two racing actor threads and counts each
 * arbiter verdict as a ZZF_Result. sanityCheck runs one actor1, actor2, arbiter cycle on a single
 * instance, then lets the config time and size a bulk pass through TestResourceEstimator.
 * internalRun builds strideSize * strideCount slots and starts two CounterThread workers that
 * share the slot arrays and the volatile workerSync. It then sleeps for config.time and raises
 * control.stopping. Workers meet at a checkpoint after each stride and, between rounds, judge,
 * record and reset their own halves. Once a round has run under a stopping WorkerSync, they judge
 * their halves a last time and return their counts.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.little.WeakCASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZF_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Drives WeakCompareAndSetReleaseFloat with two concurrent actors and one arbiter, and collects
 * ZZF_Result outcomes in a Counter.
 */
public final class WeakCompareAndSetReleaseFloat_evbelix extends Runner<ZZF_Result> {

    /**
     * Holds the current round's WorkerSync. It is volatile because the worker whose tryStartUpdate
     * succeeds replaces it, and the other worker reads it at the start of its next round.
     */
    volatile WorkerSync workerSync;

    /**
     * The config goes to Runner, and all later reads of stride sizes, affinity, spin style and run
     * time come from it.
     */
    public WeakCompareAndSetReleaseFloat_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Both checks record into the same counter, the API check's single outcome first.
     */
    @Override
    public void sanityCheck(Counter<ZZF_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on a shared state and result; s and r are the only fields the run touches.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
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
            // Drops the references so the state and result objects can be collected while the
            // thread object is still held.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Counterpart that calls actor2 on the same s and r, so its CAS races actor1's.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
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
     * Runs each actor once on a single state and result. Any actor exception is rethrown. The
     * arbiter runs only after both actors have joined, and the outcome is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<ZZF_Result> counter) throws Throwable {
        WeakCompareAndSetReleaseFloat s = new WeakCompareAndSetReleaseFloat();
        ZZF_Result r = new ZZF_Result();
        // The t argument is unused by these threads, so null is passed.
        org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        a1.start();
        a2.start();
        // Joins happen in actor order, so an actor2 error surfaces only after actor1 has joined
        // cleanly.
        a1.join();
        if (a1.throwable() != null) { throw a1.throwable(); }
        a1.purge();
        a2.join();
        if (a2.throwable() != null) { throw a2.throwable(); }
        a2.purge();
        s.arbiter1(r);
        counter.record(r, 1L);
    }

    /**
     * Calls actor1 on every slot in order without waiting for actor2, so the two threads race over
     * the whole array.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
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
            // Returns only the bytes this thread allocated while running its actor over all slots.
            long startB = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startB;
        }

        private void evbelix_check_actor1(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                WeakCompareAndSetReleaseFloat s = ss[c];
                ZZF_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Drops the arrays so they can be collected while the thread object is still held.
            // size is a primitive and needs no clearing.
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread but calls actor2 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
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
            long startB = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startB;
        }

        private void evbelix_check_actor2(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                WeakCompareAndSetReleaseFloat s = ss[c];
                ZZF_Result r = rs[c];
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
     * Gives the config one unsynchronized bulk run to measure; the outcomes are also added to the
     * sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<ZZF_Result> counter;

        public TestResourceEstimator(Counter<ZZF_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to the totals rather than setting them. total[0] gets the bytes allocated by both
         * actor threads plus this thread. total[1] gets the elapsed nanoseconds. Here `threads` is
         * the number of state instances, one per slot. If a join is interrupted, that actor's
         * bytes are left out.
         */
        @Override
        public void runWith(int threads, long[] total) {
            long s0 = System.nanoTime();
            long mem0 = AllocProfileSupport.getAllocatedBytes();
            // Built after the start readings, so creating all states and results counts toward
            // this thread's bytes and the elapsed time.
            WeakCompareAndSetReleaseFloat[] ss = new WeakCompareAndSetReleaseFloat[threads];
            ZZF_Result[] rs = new ZZF_Result[threads];
            for (int c = 0; c < threads; c++) {
                WeakCompareAndSetReleaseFloat s = new WeakCompareAndSetReleaseFloat();
                ZZF_Result r = new ZZF_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // Both threads get the same arrays, with the array length as their loop bound.
            org.openjdk.evbelix.infra.runners.LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, threads);
            org.openjdk.evbelix.infra.runners.LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, threads);
            a1.start();
            a2.start();
            try {
                a1.join();
                total[0] += a1.result();
                a1.purge();
            } catch (InterruptedException ex) { /* Ignore */ }
            try {
                a2.join();
                total[0] += a2.result();
                a2.purge();
            } catch (InterruptedException ex) { /* Ignore */ }
            // The arbiters run after both joins, so each reads its slot's value only after both
            // actors have written.
            for (int c = 0; c < threads; c++) {
                WeakCompareAndSetReleaseFloat s = ss[c];
                ZZF_Result r = rs[c];
                s.arbiter1(r);
            }
            // Each slot is recorded once, so a run over 500 slots adds 500 outcomes.
            for (int c = 0; c < threads; c++) {
                ZZF_Result r = rs[c];
                counter.record(r, 1L);
            }
            long s1 = System.nanoTime();
            long mem1 = AllocProfileSupport.getAllocatedBytes();
            // Example: if the actor threads report 64 and 96 bytes and this thread 4000, total[0]
            // grows by 4160.
            total[0] += (mem1 - mem0);
            total[1] += (s1 - s0);
        }
    }

    /**
     * Lets the config size its stride count from what the estimator measures.
     */
    private void evbelix_sanityCheck_Resource(Counter<ZZF_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up one run: fresh slots, a first WorkerSync, optional affinity and two started workers,
     * then the timed wait.
     */
    @Override
    public ArrayList<CounterThread<ZZF_Result>> internalRun() {
        // Every round uses all strideSize * strideCount slots. Each slot has its own state and
        // result object.
        int max = config.strideSize * config.strideCount;
        WeakCompareAndSetReleaseFloat[] ss = new WeakCompareAndSetReleaseFloat[max];
        ZZF_Result[] rs = new ZZF_Result[max];
        for (int c = 0; c < max; c++) {
            WeakCompareAndSetReleaseFloat s = new WeakCompareAndSetReleaseFloat();
            ZZF_Result r = new ZZF_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // One WorkerSync for two workers, with stopping false, so the first round always runs.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so the first WorkerSync is not swapped for a stopping
        // one right away.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) { /* Ignore */ }
        }
        // List order fixes the roles: index 0 is actor1 with sid 0, index 1 is actor2 with sid 1.
        ArrayList<CounterThread<ZZF_Result>> threads = new ArrayList<>(2);
        // null as test means every slot uses its own ss[c] rather than one shared instance.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<ZZF_Result> t : threads) {
            t.start();
        }
        // The caller's thread sleeps for the run time and then raises control.stopping. The
        // workers are still running when the list is returned, so the caller must join them. If
        // config.time is 0 or less, stopping is set right away and the workers see it from the
        // next WorkerSync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) { /* Ignore */}
        }
        control.stopping = true;
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<ZZF_Result> cnt, WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetReleaseFloat s, int max, int sid) {
        // Each worker takes one half of the shared arrays by sid. With max = 10, sid 0 takes [0,
        // 5) and sid 1 takes [5, 10). With an odd max = 7 they take [0, 3) and [3, 7). The integer
        // division leaves no gap and no overlap.
        int min = sid * max / 2;
        int max2 = (sid + 1) * max / 2;
        // No reinit here: the final round's states and results are judged and recorded as they
        // are.
        for (int c = min; c < max2; c++) {
            ZZF_Result r = rs[c];
            // The arbiter writes the slot's final value into r before r is recorded.
            ss[c].arbiter1(r);
            cnt.record(r, 1L);
        }
    }

    /**
     * Runs between rounds. It judges and records each result, then gives the slot a fresh state
     * object and clears r1, r2 and r3, so the next round starts from a new state and a zeroed
     * result. The record comes before the clearing.
     */
    public static void evbelix_consume_reinit(Counter<ZZF_Result> cnt, WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetReleaseFloat s, int max, int sid) {
        // Same half bounds as evbelix_ni_consume_final, so each worker resets exactly the slots it
        // later judges.
        int min = sid * max / 2;
        int max2 = (sid + 1) * max / 2;
        for (int c = min; c < max2; c++) {
            ZZF_Result r = rs[c];
            ss[c].arbiter1(r);
            // Replaced only after arbiter1 has read the old instance, so the verdict reflects this
            // round's state.
            ss[c] = new WeakCompareAndSetReleaseFloat();
            cnt.record(r, 1L);
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;

        }
    }

    /**
     * Inner class, so it can reach the runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<ZZF_Result> {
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
            // Must match actor2's size and step, or the two workers would wait on different
            // checkpoint counts.
            int size = config.strideSize * config.strideCount;
            int stepSize = config.strideSize;
            Counter<ZZF_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Pins this worker to the first entry of the affinity map. actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Reads the volatile workerSync once per round. Only the worker whose
                // tryStartUpdate succeeds publishes the next WorkerSync. Its stopping flag is
                // copied from control.stopping, so a stop request takes effect one round later.
                WorkerSync sync = workerSync;
                // Counts up from 0 against the WorkerSync read just above.
                int phaser = 0;
                // After every stride both workers wait on the same checkpoint value, which grows
                // by 2 per stride. This keeps the two actors working on the same stride window.
                for (int step = 0; step < size; step += stepSize) {
                    // Example: strideSize 4 and strideCount 3 give windows [0,4), [4,8) and
                    // [8,12), with checkpoints 2, 4 and 6.
                    evbelix_stride_actor1(step, step + stepSize);
                    phaser += 2;
                    sync.awaitCheckpoint(phaser);
                }
                {
                    // When stopping, this skips the reinit path. The last round's results are
                    // still counted once, by evbelix_ni_consume_final, and are not reset.
                    if (sync.stopping) {
                        break;
                    }
                    // sid 0 here and sid 1 in the other worker must differ, or both would judge
                    // and reset the same slots.
                    evbelix_consume_reinit(cnt, ss, rs, null, size, 0);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync((control.stopping), 2, config.spinLoopStyle);
                    }
                    // Called by this worker whether or not it published the next WorkerSync.
                    sync.postUpdate();
                }
            }
            // Reached only through the break, after a full round under a stopping WorkerSync.
            evbelix_ni_consume_final(cnt, ss, rs, null, size, 0);
            return cnt;
        }

        /**
         * Runs actor1 on slots min to max - 1, reading the arrays through locals.
         */
        private void evbelix_stride_actor1(int min, int max) {
            WeakCompareAndSetReleaseFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int c = min; c < max; c++) {
                WeakCompareAndSetReleaseFloat s = ss[c];
                ZZF_Result r = rs[c];
                int t = r.evbelix_trap;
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
     * Mirror of EvbelixThread_actor1 using affinity entry 1 and sid 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<ZZF_Result> {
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
            int size = config.strideSize * config.strideCount;
            int stepSize = config.strideSize;
            Counter<ZZF_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Mirrors actor1 with sid 1 and affinity slot 1. The two loops must keep the same
                // stride size and checkpoint sequence.
                WorkerSync sync = workerSync;
                int phaser = 0;
                for (int step = 0; step < size; step += stepSize) {
                    evbelix_stride_actor2(step, step + stepSize);
                    phaser += 2;
                    sync.awaitCheckpoint(phaser);
                }
                {
                    if (sync.stopping) {
                        break;
                    }
                    // Upper half: with size 12 that is slots 6 to 11.
                    evbelix_consume_reinit(cnt, ss, rs, null, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync((control.stopping), 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            // Judges slots 6 to 11 when size is 12; actor1 covers slots 0 to 5.
            evbelix_ni_consume_final(cnt, ss, rs, null, size, 1);
            return cnt;
        }

        /**
         * Same stride window as actor1's call for this step, but calls actor2.
         */
        private void evbelix_stride_actor2(int min, int max) {
            WeakCompareAndSetReleaseFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int c = min; c < max; c++) {
                WeakCompareAndSetReleaseFloat s = ss[c];
                ZZF_Result r = rs[c];
                int t = r.evbelix_trap;
                s.actor2(r);
            }
        }

        /**
         * Clears references once the worker is done, so the slot arrays can be collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
