/*
 * Runs two actor methods at the same time over arrays of shared WeakCompareAndSetReleaseInt state
 * objects, and tallies each judged ZZI_Result outcome. sanityCheck first runs a single pair on two
 * threads, then runs a sizing pass through TestResourceEstimator that lets the config adjust its
 * stride count. internalRun allocates strideSize*strideCount state/result pairs, starts two
 * CounterThreads, sleeps for config.time and then raises control.stopping. Each worker walks the
 * arrays stride by stride and meets the other at WorkerSync checkpoints. After a full pass each
 * judges its half with arbiter1 into its own Counter, then either resets that half for another
 * round or returns the counter.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.WeakCASContendStrongTest;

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

public final class WeakCompareAndSetReleaseInt_evbelix extends Runner<ZZI_Result> {
    /**
     * Shared by both workers and replaced between rounds; it is volatile so a worker reading it at
     * the top of its loop sees the object installed by whichever worker won tryStartUpdate.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetReleaseInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZI_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 exactly once on the shared state and result; purge drops the references so those
     * objects can be collected once the check is over.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetReleaseInt t;
        WeakCompareAndSetReleaseInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetReleaseInt t, WeakCompareAndSetReleaseInt s, ZZI_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetReleaseInt t;
        WeakCompareAndSetReleaseInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetReleaseInt t, WeakCompareAndSetReleaseInt s, ZZI_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<ZZI_Result> cnt) throws Throwable {
        WeakCompareAndSetReleaseInt s = new WeakCompareAndSetReleaseInt();
        ZZI_Result r = new ZZI_Result();
        // Both threads get the same s and r, so the two actors really contend on one state object.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

        t1.start();
        t2.start();
        // Joins t1 before t2 and rethrows its captured throwable, so an actor failure surfaces
        // from sanityCheck instead of being lost.
        t1.join();

        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        // arbiter1 runs only after both joins, so it sees the state the two actors left behind;
        // the outcome is recorded once.
        s.arbiter1(r);
        cnt.record(r, 1);
    }


    /**
     * Returns the bytes allocated while it ran actor1 over every index, taken as the difference of
     * two getAllocatedBytes readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetReleaseInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long memStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - memStart;
        }

        private void evbelix_check_actor1(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, int totalSize) {
            for (int i = 0; i < totalSize; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetReleaseInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long memStart = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - memStart;
        }

        private void evbelix_check_actor2(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, int totalSize) {
            for (int i = 0; i < totalSize; i++) {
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
     * Each runWith call adds allocated bytes into results[0] and elapsed nanoseconds into
     * results[1], and records every judged outcome into c.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZI_Result> c;

        public TestResourceEstimator(Counter<ZZI_Result> c) {
            this.c = c;
        }

        @Override
        public void runWith(int size, long[] results) {
            long t_start_cpu = System.nanoTime();
            long t_start_mem = AllocProfileSupport.getAllocatedBytes();

            // With size 3, this builds three fresh state/result pairs, and each actor thread later
            // walks all three indices.
            WeakCompareAndSetReleaseInt[] ss = new WeakCompareAndSetReleaseInt[size];
            ZZI_Result[] rs = new ZZI_Result[size];
            for (int i = 0; i < size; i++) {
                WeakCompareAndSetReleaseInt s = new WeakCompareAndSetReleaseInt();
                rs[i] = new ZZI_Result();
                ss[i] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            t1.start();
            t2.start();

            // If a join is interrupted, that thread's byte count is left out of results[0] and its
            // purge is skipped.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }

            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }

            // Judging starts only after both threads are joined, so each arbiter1 reads final
            // state.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                c.record(rs[i], 1);
            }

            long t_end_cpu = System.nanoTime();
            long t_end_mem = AllocProfileSupport.getAllocatedBytes();
            // This whole-run delta also covers the arrays and objects allocated above, and it is
            // added on top of the per-thread counts already in results[0].
            results[0] += t_end_mem - t_start_mem;
            results[1] += t_end_cpu - t_start_cpu;
        }
    }


    private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> cnt) throws Throwable {
        ResourceEstimator est = new TestResourceEstimator(cnt);
        // Any runWith call made by adjustStrideCount records its outcomes into cnt, so those runs
        // count as sanity results.
        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<ZZI_Result>> internalRun() {
        // For example, strideSize 4 and strideCount 3 give 12 pairs, shared by both workers.
        int totalStrideElems = config.strideSize * config.strideCount;
        WeakCompareAndSetReleaseInt[] ss = new WeakCompareAndSetReleaseInt[totalStrideElems];
        ZZI_Result[] rs = new ZZI_Result[totalStrideElems];
        for (int c = 0; c < totalStrideElems; c++) {
            ss[c] = new WeakCompareAndSetReleaseInt();
            rs[c] = new ZZI_Result();
        }

        // The first round's sync is built with stopping false and two parties, one per actor.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so a flag left set by an earlier run cannot end the
        // first round.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Binding failure is ignored; the run continues without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Failed to bind, continue in unbound mode.
            }
        }

        ArrayList<CounterThread<ZZI_Result>> res = new ArrayList<CounterThread<ZZI_Result>>(2);
        res.add(new EvbelixThread_actor1(ss, rs, null));
        res.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<ZZI_Result> t : res) {
            t.start();
        }

        // With time 0 or less there is no sleep, and stopping is raised right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Failed to sleep whole time.
                // This is OK, stopping the actors normally.
            }
        }

        // Workers never read this flag directly; a worker stops only at the end of a round whose
        // WorkerSync was built after the flag was set.
        control.stopping = true;

        return res;
    }

    /**
     * Splits the arrays in half by actor index: with 12 elements actor 0 takes 0..5 and actor 1
     * takes 6..11; with 7, the bounds 7/2=3 and 14/2=7 give 0..2 and 3..6, so odd totals are still
     * fully covered. No state is reset because this is the last round.
     */
    public static void evbelix_ni_consume_final(Counter<ZZI_Result> cnt, WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, WeakCompareAndSetReleaseInt test, int totalStrideElems, int targetActor) {
        int from = targetActor * totalStrideElems / 2;
        int to = (targetActor + 1) * totalStrideElems / 2;
        for (int c = from; c < to; c++) {
            ZZI_Result r = rs[c];
            ss[c].arbiter1(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Judges and records this actor's half like the final variant, then prepares those slots for
     * another round.
     */
    public static void evbelix_consume_reinit(Counter<ZZI_Result> cnt, WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, WeakCompareAndSetReleaseInt test, int totalStrideElems, int targetActor) {
        // Uses the same split as evbelix_ni_consume_final, so every element is judged and
        // recorded by exactly one actor per round.
        int from = targetActor * totalStrideElems / 2;
        int to = (targetActor + 1) * totalStrideElems / 2;
        for (int c = from; c < to; c++) {
            ZZI_Result r = rs[c];
            ss[c].arbiter1(r);
            // A fresh state object replaces the judged one so the next round starts from new
            // state, while the result object is reused after its fields are cleared.
            ss[c] = new WeakCompareAndSetReleaseInt();
            cnt.record(r, 1);
            // Reset the result for the next round
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }

    /**
     * An inner class, so it reads the outer runner's config, workerSync and control directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {
        WeakCompareAndSetReleaseInt[] ss;
        ZZI_Result[] rs;
        WeakCompareAndSetReleaseInt test;

        public EvbelixThread_actor1(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, WeakCompareAndSetReleaseInt test) {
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
            int totalStrideElems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZI_Result> cnt = new Counter<ZZI_Result>();

            if (config.localAffinity) {
                // Actor 0 binds to the first entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so all strides and the stop decision use the same sync
                // object even after another worker replaces the field.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int stride = 0; stride < totalStrideElems; stride += strideSize) {
                    evbelix_stride_actor1(stride, stride + strideSize);
                    // The checkpoint grows by 2 per stride, matching the two parties: with
                    // strideCount 3 the awaited values are 2, 4 and 6.
                    checkpoint+= 2;
                    s.awaitCheckpoint(checkpoint);
                }
                // A stopping sync ends the loop: this worker judges its lower half without
                // resetting it and returns its counter.
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalStrideElems, 0);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, totalStrideElems, 0);
                    // Only the worker whose tryStartUpdate succeeds installs the next WorkerSync,
                    // which carries the current control.stopping.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Both workers call postUpdate, whether or not they installed the new sync.
                    s.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 on each index in [from, to), using local copies of the array fields inside
         * the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            WeakCompareAndSetReleaseInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                WeakCompareAndSetReleaseInt s = ss[c];
                ZZI_Result r = rs[c];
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
     * Mirrors actor1's worker, but binds to affinity map entry 1, calls actor2 and judges the
     * upper half.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {
        WeakCompareAndSetReleaseInt[] ss;
        ZZI_Result[] rs;
        WeakCompareAndSetReleaseInt test;

        public EvbelixThread_actor2(WeakCompareAndSetReleaseInt[] ss, ZZI_Result[] rs, WeakCompareAndSetReleaseInt test) {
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
            int totalStrideElems = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZI_Result> cnt = new Counter<ZZI_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int stride = 0; stride < totalStrideElems; stride += strideSize) {
                    evbelix_stride_actor2(stride, stride + strideSize);
                    checkpoint+= 2;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalStrideElems, 1);
                    return cnt;
                } else {
                    // Actor index 1 consumes and resets the upper half, the part that actor 0's
                    // call leaves out.
                    evbelix_consume_reinit(cnt, ss, rs, null, totalStrideElems, 1);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * Runs actor2 on each index in [from, to), over the same elements that actor1 visits in
         * this stride.
         */
        private void evbelix_stride_actor2(int from, int to) {
            WeakCompareAndSetReleaseInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                WeakCompareAndSetReleaseInt s = ss[c];
                ZZI_Result r = rs[c];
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
