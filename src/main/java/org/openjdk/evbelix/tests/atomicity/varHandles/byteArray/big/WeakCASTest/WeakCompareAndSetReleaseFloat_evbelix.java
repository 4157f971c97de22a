/*
 * Runs a two-thread concurrency test on WeakCompareAndSetReleaseFloat state objects and tallies
 * ZZF_Result outcomes in Counter instances. Before the timed run, sanityCheck first runs one
 * instance through both actors, then has a resource estimator set the stride count. internalRun
 * fills arrays with fresh states and results, starts one worker per actor, sleeps for the
 * configured time, and then raises control.stopping. Each worker walks the shared arrays stride by
 * stride and meets the other at WorkerSync checkpoints. It then scores and resets its own half of
 * the slots, and repeats until the sync it holds reports stopping.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteArray.big.WeakCASTest;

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

public final class WeakCompareAndSetReleaseFloat_evbelix extends Runner<ZZF_Result> {

    /**
     * Both workers share this field and replace it between rounds; because it is volatile, a
     * worker reading it at the top of its loop sees the sync the other worker installed.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetReleaseFloat_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZF_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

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
     * Runs a single state through actor1 and actor2 on separate threads and rethrows any failure
     * found after each join. Only after both joins does it run arbiter1, so the arbiter sees both
     * actors' writes; the one result is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<ZZF_Result> counter) throws Throwable {
        WeakCompareAndSetReleaseFloat test = new WeakCompareAndSetReleaseFloat();
        ZZF_Result r = new ZZF_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        t1.start();
        t2.start();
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
        test.arbiter1(r);
        counter.record(r, 1L);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetReleaseFloat[] ss;
        ZZF_Result[] rs;
        int n;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            // Returns the change in AllocProfileSupport.getAllocatedBytes across the loop, which
            // runWith adds to its allocation total.
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        /**
         * Applies actor1 to slots 0 to count - 1 in order; runWith passes count equal to the
         * length of both arrays, so every slot is touched.
         */
        private void evbelix_check_actor1(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, int count) {
            for (int j = 0; j < count; j++) {
                ss[j].actor1(rs[j]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetReleaseFloat[] ss;
        ZZF_Result[] rs;
        int n;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor2(WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, int count) {
            for (int j = 0; j < count; j++) {
                ss[j].actor2(rs[j]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZF_Result> counter;

        public TestResourceEstimator(Counter<ZZF_Result> counter) {
            this.counter = counter;
        }

        /**
         * Times one full pass over n fresh instances and adds its cost to objects. objects[0] gets
         * both workers' reported allocation deltas plus the allocation delta of the whole pass,
         * and objects[1] gets the elapsed nanoseconds.
         */
        @Override
        public void runWith(int n, long[] objects) {
            long time = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();

            WeakCompareAndSetReleaseFloat[] ss = new WeakCompareAndSetReleaseFloat[n];
            ZZF_Result[] rs = new ZZF_Result[n];
            for (int j = 0; j < n; j++) {
                WeakCompareAndSetReleaseFloat s = new WeakCompareAndSetReleaseFloat();
                ZZF_Result r = new ZZF_Result();
                ss[j] = s;
                rs[j] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            t1.start();
            t2.start();
            // If a join is interrupted, that worker's allocation is not added and it is not
            // purged; the arbiter loop below still runs.
            try {
                t1.join();
                objects[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t2.join();
                objects[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
            }

            // The arbiter runs only after both joins, so each slot is read after both actors have
            // written to it; the recording loop follows once every slot is settled.
            for (int j = 0; j < n; j++) {
                ss[j].arbiter1(rs[j]);
            }
            for (int j = 0; j < n; j++) {
                counter.record(rs[j], 1L);
            }

            time = System.nanoTime() - time;
            alloc = AllocProfileSupport.getAllocatedBytes() - alloc;

            objects[0] += alloc;
            objects[1] += time;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZF_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZZF_Result>> internalRun() {
        // Total slot count shared by both workers, e.g. strideCount 4 and strideSize 100 give 400
        // states and 400 results.
        int strides = config.strideCount * config.strideSize;
        WeakCompareAndSetReleaseFloat[] ss = new WeakCompareAndSetReleaseFloat[strides];
        ZZF_Result[] rs = new ZZF_Result[strides];
        for (int j = 0; j < strides; j++) {
            ss[j] = new WeakCompareAndSetReleaseFloat();
            rs[j] = new ZZF_Result();
        }
        WeakCompareAndSetReleaseFloat test = null;

        // The first sync is built with stopping false for two workers; every later sync is built
        // inside a worker loop.
        workerSync = new WorkerSync(
                false,
                2,
                config.spinLoopStyle
        );
        // Cleared before the workers start, because each worker builds the next WorkerSync from
        // this flag.
        control.stopping = false;

        // A failed bind is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<ZZF_Result>> tt = new ArrayList<>(2);
        tt.add(new EvbelixThread_actor1(ss, rs, test));
        tt.add(new EvbelixThread_actor2(ss, rs, test));
        for (CounterThread<ZZF_Result> t : tt) {
            t.start();
        }

        // Since the first sync always has stopping false, each worker completes at least two
        // rounds even when config.time is zero or negative and no sleep happens.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
            }
        }
        // Workers only see this through the next WorkerSync one of them builds, so the run ends
        // after the round that uses a sync created with stopping true.
        control.stopping = true;
        return tt;
    }

    /**
     * Scores this worker's half of the slots without resetting them. For strides 7, index 0 covers
     * 0..2 and index 1 covers 3..6, because 7/2 = 3 and 14/2 = 7, so the halves never overlap and
     * together cover every slot.
     */
    public static void evbelix_ni_consume_final(Counter<ZZF_Result> counter, WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetReleaseFloat test, int strides, int index) {
        int start = index * strides / 2;
        int end = (index + 1) * strides / 2;
        for (int j = start; j < end; j++) {
            ZZF_Result r = rs[j];
            ss[j].arbiter1(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Uses the same half split as the final consume, but after scoring it swaps in a fresh state
     * and clears the result, so the next round starts from new objects.
     */
    public static void evbelix_consume_reinit(Counter<ZZF_Result> counter, WeakCompareAndSetReleaseFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetReleaseFloat test, int strides, int index) {
        int start = index * strides / 2;
        int end = (index + 1) * strides / 2;
        for (int j = start; j < end; j++) {
            ZZF_Result r = rs[j];
            // The arbiter must read the old state before it is replaced on the next line, and the
            // result must be recorded before its fields are cleared below.
            ss[j].arbiter1(r);
            ss[j] = new WeakCompareAndSetReleaseFloat();
            counter.record(r, 1L);
            // Clears the result back to false, false, 0 so the next round's actors write into a
            // clean record.
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }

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

        /**
         * Loops over rounds until stopped. Each round runs actor1 across all slots stride by
         * stride, waits at a checkpoint after each stride, then scores half 0 of the slots.
         */
        private Counter<ZZF_Result> evbelix_iteration_actor1() {
            int strides = config.strideCount * config.strideSize;
            int stride = config.strideSize;
            Counter<ZZF_Result> counter = new Counter<>();

            // This worker binds to entry 0 of the affinity map; the actor2 worker uses entry 1.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // A local copy keeps one sync for the whole round, even after the other worker
                // replaces the field.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < strides; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // Advances by 2 per stride, the same as the worker count the sync was built
                    // with; e.g. strideCount 4 gives checkpoints 2, 4, 6, 8.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                // A stopping sync ends the loop: this worker's half is scored without
                // reinitialising, and its counter is returned.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, strides, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, strides, 0);
                    // Only the worker whose tryStartUpdate returns true installs the next sync,
                    // which takes the current control.stopping value; both workers then call
                    // postUpdate.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(
                                control.stopping,
                                2,
                                config.spinLoopStyle
                        );
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Applies actor1 to slots start to end - 1 of the shared arrays; the caller passes one
         * stride-sized window per call.
         */
        private void evbelix_stride_actor1(int start, int end) {
            WeakCompareAndSetReleaseFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                WeakCompareAndSetReleaseFloat s = ss[c];
                ZZF_Result r = rs[c];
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

        /**
         * Mirrors the actor1 loop, but runs actor2 and scores and resets half 1 of the slots, so
         * the two workers together cover every slot each round.
         */
        private Counter<ZZF_Result> evbelix_iteration_actor2() {
            int strides = config.strideCount * config.strideSize;
            int stride = config.strideSize;
            Counter<ZZF_Result> counter = new Counter<>();

            // This worker binds to entry 1 of the affinity map.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int c = 0; c < strides; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    // Must advance in step with the actor1 worker's checkpoints, since both await
                    // the same values on the shared sync.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, strides, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, strides, 1);
                    // Whichever worker wins tryStartUpdate builds the next sync; the loser only
                    // calls postUpdate.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(
                                control.stopping,
                                2,
                                config.spinLoopStyle
                        );
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Applies actor2 to slots start to end - 1 of the same arrays actor1 walks, so both actors
         * hit each state object.
         */
        private void evbelix_stride_actor2(int start, int end) {
            WeakCompareAndSetReleaseFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                WeakCompareAndSetReleaseFloat s = ss[c];
                ZZF_Result r = rs[c];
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
