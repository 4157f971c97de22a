/*
 * Runs a two-thread stress test over arrays of WeakCompareAndSetReleaseShort states, with one
 * actor per thread, then applies arbiter1 and tallies each ZZS_Result into a Counter. sanityCheck
 * first runs one shared state on two plain threads so that exceptions surface early. It then does
 * a resource run whose allocation and timing figures go to config.adjustStrideCount. internalRun
 * builds the arrays, starts two CounterThreads that share the volatile workerSync, sleeps for
 * config.time ms and then sets control.stopping. Each worker walks every stride, waiting at
 * checkpoints, then tallies and resets its own half of the arrays and moves to a fresh WorkerSync
 * for the next pass.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.WeakCASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZS_Result;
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

public final class WeakCompareAndSetReleaseShort_evbelix extends Runner<ZZS_Result> {
    /**
     * Shared by the runner and both workers. Each worker copies it into a local at the start of a
     * pass, and one worker replaces it between passes, so volatile makes the new instance visible
     * to the other.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetReleaseShort_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.ZZS_Result> result_c) throws Throwable {
        // The API check runs first so that exceptions from actor code surface before the larger
        // resource run.
        evbelix_sanityCheck_API(result_c);
        evbelix_sanityCheck_Resource(result_c);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread  {
        WeakCompareAndSetReleaseShort t;
        WeakCompareAndSetReleaseShort s;
        ZZS_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetReleaseShort t, WeakCompareAndSetReleaseShort s, ZZS_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread  {
        WeakCompareAndSetReleaseShort t;
        WeakCompareAndSetReleaseShort s;
        ZZS_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetReleaseShort t, WeakCompareAndSetReleaseShort s, ZZS_Result r) {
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
    
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.ZZS_Result> result_c) throws Throwable {
        WeakCompareAndSetReleaseShort s = new WeakCompareAndSetReleaseShort();
        ZZS_Result r = new ZZS_Result();
        // Both threads share one state s and one result r, so the actors race as in the real test;
        // the unused t slot is passed as null.
        EvbelixThread_APICheck_actor1 t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        EvbelixThread_APICheck_actor2 t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        // Each thread is joined and its captured throwable rethrown, so a failing actor aborts the
        // check instead of recording a partial result.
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
        // arbiter1 runs only after both joins, so it reads the state both actors left behind.
        s.arbiter1(r);
        result_c.record(r, 1);
    }

    /**
     * Measures what actor1 allocates over the first sz entries: internalRun returns the difference
     * of AllocProfileSupport byte readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetReleaseShort[] ss;
        ZZS_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetReleaseShort[] ss, ZZS_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        @Override
        public long internalRun() {
            long now = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, sz);
            return AllocProfileSupport.getAllocatedBytes() - now;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

        private void evbelix_check_actor1(WeakCompareAndSetReleaseShort[] ss, ZZS_Result[] rs, int strideSize) {
            for (int c = 0; c < strideSize; c ++) {
                WeakCompareAndSetReleaseShort s = ss[c];
                ZZS_Result r = rs[c];
                s.actor1(r);
            }
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetReleaseShort[] ss;
        ZZS_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetReleaseShort[] ss, ZZS_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        @Override
        public long internalRun() {
            long now = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, sz);
            return AllocProfileSupport.getAllocatedBytes() - now;
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

        private void evbelix_check_actor2(WeakCompareAndSetReleaseShort[] ss, ZZS_Result[] rs, int strideSize) {
            for (int c = 0; c < strideSize; c ++) {
                WeakCompareAndSetReleaseShort s = ss[c];
                ZZS_Result r = rs[c];
                s.actor2(r);
            }
        }
    }

    /**
     * For one trial of count fresh states, adds allocated bytes to elems[0] and elapsed
     * nanoseconds to elems[1], and records every arbitrated result into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZS_Result> counter;

        public TestResourceEstimator(Counter<ZZS_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] elems) {
            long t1 = System.nanoTime();
            long b1 = AllocProfileSupport.getAllocatedBytes();

            WeakCompareAndSetReleaseShort[] ss = new WeakCompareAndSetReleaseShort[count];
            ZZS_Result[] rs = new ZZS_Result[count];
            for (int c = 0; c < count; c ++) {
                WeakCompareAndSetReleaseShort s = new WeakCompareAndSetReleaseShort();
                ZZS_Result r = new ZZS_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t1_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            t1_actor1.start();
            t1_actor2.start();
            try {
                // An interruption skips both adding this thread's byte count and purging it; the
                // estimate then carries only the whole-run figure.
                t1_actor1.join();
                elems[0] += t1_actor1.result();
                t1_actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t1_actor2.join();
                elems[0] += t1_actor2.result();
                t1_actor2.purge();
            } catch (InterruptedException e) {
            }

            // The arbiter pass starts only after both actor threads are joined, so every state is
            // final.
            for (int c = 0; c < count; c++) {
                WeakCompareAndSetReleaseShort s = ss[c];
                ZZS_Result r = rs[c];
                s.arbiter1(r);
            }

            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1);
            }

            long t2 = System.nanoTime();
            long b2 = AllocProfileSupport.getAllocatedBytes();

            // elems[0] receives the whole-run allocation on top of the two per-thread figures
            // added above; elems[1] spans from before array allocation to after recording.
            elems[0] += b2 - b1;
            elems[1] += t2 - t1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.ZZS_Result> result_c) throws Throwable {
        this.config.adjustStrideCount(new TestResourceEstimator(result_c));
    }

    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.ZZS_Result>> internalRun() {
        // Example: strideSize 10 and strideCount 5 give 50 state/result pairs, which both workers
        // share for the whole run.
        int count = config.strideSize * config.strideCount;
        WeakCompareAndSetReleaseShort[] ss = new WeakCompareAndSetReleaseShort[count];
        ZZS_Result[] rs = new ZZS_Result[count];
        for (int c = 0; c < count; c ++) {
            ss[c] = new WeakCompareAndSetReleaseShort();
            rs[c] = new ZZS_Result();
        }
        // A fresh sync for two workers, built with stopping false so the first pass is never a
        // final one.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        
        // A binding failure is ignored and the run continues unpinned.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // something bad happened during binding: ignore
            }
        }            

        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.ZZS_Result>> threads = new ArrayList<>(2);
        // Both workers get the same arrays; each one runs its own actor on every entry.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<ZZS_Result> thread : threads) thread.start();
    
        // With time 0 or less, stopping is set right after the threads start. The threads are
        // returned unjoined, and the caller collects their counters.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
           } catch (InterruptedException ex) {
           }
        }
        // Workers see this only through the next WorkerSync, which is built from control.stopping,
        // so they stop at the end of a pass and never mid-stride.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits [0, bound) in two by tid: with bound 50, tid 0 gets 0..24 and tid 1 gets 25..49; with
     * bound 7, tid 0 gets 0..2 and tid 1 gets 3..6. Every index is thus covered exactly once.
     * Nothing is reset because no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<org.openjdk.evbelix.infra.results.ZZS_Result> result_c, WeakCompareAndSetReleaseShort[] ss, ZZS_Result[] rs, WeakCompareAndSetReleaseShort a, int bound, int tid) {
        int from = tid * bound / 2;
        int to = (tid + 1) * bound / 2;
        for (int c = from; c < to; c ++) {
            ZZS_Result r = rs[c];
            WeakCompareAndSetReleaseShort s = ss[c];
            s.arbiter1(r);
            result_c.record(r, 1);
        }
    }

    /**
     * Uses the same split as evbelix_ni_consume_final. Recording comes before the reset so the
     * counted outcome is the one just produced; then field and r1, r2, r3 are cleared so the next
     * pass starts from the initial state.
     */
    public static void evbelix_consume_reinit(Counter<org.openjdk.evbelix.infra.results.ZZS_Result> result_c, WeakCompareAndSetReleaseShort[] ss, ZZS_Result[] rs, WeakCompareAndSetReleaseShort a, int bound, int tid) {
        int from = tid * bound / 2;
        int to = (tid + 1) * bound / 2;
        for (int c = from; c < to; c ++) {
            ZZS_Result r = rs[c];
            WeakCompareAndSetReleaseShort s = ss[c];
            s.arbiter1(r);
            s.field = 0;
            result_c.record(r, 1);
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.ZZS_Result> {
        WeakCompareAndSetReleaseShort[] ss;
        ZZS_Result[] rs;
        WeakCompareAndSetReleaseShort test;

        public EvbelixThread_actor1(WeakCompareAndSetReleaseShort[] ss, ZZS_Result[] rs, WeakCompareAndSetReleaseShort test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.ZZS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

        private Counter<org.openjdk.evbelix.infra.results.ZZS_Result> evbelix_iteration_actor1() {
            int checkpoint;
            int count = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.ZZS_Result> delta = new Counter<>();
            if (config.localAffinity) {
                // Each worker pins to its own slot of localAffinityMap: slot 0 here and slot 1 for
                // actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The local copy keeps one WorkerSync for the whole pass, even after the other
                // worker installs a new one.
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (int c = 0; c < count; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // After stride k the checkpoint is 2(k+1), matching the two parties the
                    // WorkerSync was built with.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Caught: means the worker thread is stopping
                if (sync.stopping) {
                    // Final pass: worker 0 tallies the lower half without resetting it and returns
                    // its delta.
                    evbelix_ni_consume_final(delta, ss, rs, null, count, 0);
                    return delta;
                }
                // Each worker tallies and resets only its own half of the entries.
                evbelix_consume_reinit(delta, ss, rs, null, count, 0);
                // Only the worker whose tryStartUpdate returns true installs the next WorkerSync,
                // carrying control.stopping into it; both workers call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor1 to entries f through t-1, using local copies of the array fields.
         */
        private void evbelix_stride_actor1(int f, int t) {
            WeakCompareAndSetReleaseShort[] ss = this.ss;
            ZZS_Result[] rs = this.rs;
            WeakCompareAndSetReleaseShort s;
            ZZS_Result r;
            int trap;
            for (int c = f; c < t; c++) {
                s = ss[c];
                r = rs[c];
                trap = r.evbelix_trap;
                s.actor1(r);
            }
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.ZZS_Result> {
        WeakCompareAndSetReleaseShort[] ss;
        ZZS_Result[] rs;
        WeakCompareAndSetReleaseShort test;

        public EvbelixThread_actor2(WeakCompareAndSetReleaseShort[] ss, ZZS_Result[] rs, WeakCompareAndSetReleaseShort test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.ZZS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

        /**
         * Mirrors evbelix_iteration_actor1 with affinity slot 1 and tid 1, so this worker tallies
         * and resets the upper half.
         */
        private Counter<org.openjdk.evbelix.infra.results.ZZS_Result> evbelix_iteration_actor2() {
            int checkpoint;
            int count = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.ZZS_Result> delta = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (int c = 0; c < count; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Caught: means the worker thread is stopping
                if (sync.stopping) {
                    evbelix_ni_consume_final(delta, ss, rs, null, count, 1);
                    return delta;
                }
                evbelix_consume_reinit(delta, ss, rs, null, count, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor2 to entries f through t-1 of the same arrays actor1 walks.
         */
        private void evbelix_stride_actor2(int f, int t) {
            WeakCompareAndSetReleaseShort[] ss = this.ss;
            ZZS_Result[] rs = this.rs;
            WeakCompareAndSetReleaseShort s;
            ZZS_Result r;
            int trap;
            for (int c = f; c < t; c++) {
                s = ss[c];
                r = rs[c];
                trap = r.evbelix_trap;
                s.actor2(r);
            }
        }
    }
}
