/*
 * Runs a four-actor concurrency test on arrays of L1_L1__S1_L2__S2__S2_Test state objects paired
 * index by index with LLLLL_Result objects, and tallies each outcome in a Counter. sanityCheck
 * runs first: it runs the four actors once on a single shared instance, then hands a resource
 * estimator to the config so the stride count can be tuned. internalRun allocates stride pairs,
 * starts four CounterThread workers that share the arrays and the volatile workerSync, sleeps for
 * config.time and then raises control.stopping. Each worker runs every stride, waits at a
 * checkpoint after each stride, and then consumes its own quarter of the results. The first worker
 * whose tryStartUpdate succeeds replaces workerSync, and the last round ends with a final consume.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_L1__S1_L2__S2__S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Read by all four workers at the start of each round and replaced by one of them between
     * rounds. The volatile keyword makes the replacement visible to the other workers when they
     * next read it.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an exception thrown by any actor surfaces
     * before any sizing work is done.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        // API sanity check
        evbelix_sanityCheck_API(counter);

        // RS resource sanity check
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s, writing into r. Every caller in this class passes
     * null for t. purge drops all three references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1_L2__S2__S2_Test t, s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1_L2__S2__S2_Test t, L1_L1__S1_L2__S2__S2_Test s, LLLLL_Result r) {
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
            t = null; s = null; r = null;
        }
    }
    /**
     * Same as the actor1 check thread, but it calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1_L2__S2__S2_Test t, s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1_L2__S2__S2_Test t, L1_L1__S1_L2__S2__S2_Test s, LLLLL_Result r) {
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
            t = null; s = null; r = null;
        }
    }
    /**
     * Calls actor3, which takes no result argument, so r is held here only so that purge can clear
     * it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1_L2__S2__S2_Test t, s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S1_L2__S2__S2_Test t, L1_L1__S1_L2__S2__S2_Test s, LLLLL_Result r) {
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
            t = null; s = null; r = null;
        }
    }
    /**
     * Calls actor4, which takes no result argument, just like the actor3 check thread.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1_L2__S2__S2_Test t, s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S1_L2__S2__S2_Test t, L1_L1__S1_L2__S2__S2_Test s, LLLLL_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * One instance and one result are shared by all four actors, so they really run concurrently
     * against the same state. arbiter runs only after every thread has been joined, so it sees all
     * actor writes. The single outcome is recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L1__S1_L2__S2__S2_Test t = new L1_L1__S1_L2__S2__S2_Test();
        LLLLL_Result r = new LLLLL_Result();

        VoidThread t_11 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t_12 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t_13 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t_14 = new EvbelixThread_APICheck_actor4(null, t, r);

        t_11.start();
        t_12.start();
        t_13.start();
        t_14.start();

        // The threads are joined in actor order, and the first throwable found is rethrown. When
        // that happens, the threads after it are not joined or purged, and arbiter is never
        // reached.
        t_11.join(); if (t_11.throwable() != null) { throw t_11.throwable(); } t_11.purge();
        t_12.join(); if (t_12.throwable() != null) { throw t_12.throwable(); } t_12.purge();
        t_13.join(); if (t_13.throwable() != null) { throw t_13.throwable(); } t_13.purge();
        t_14.join(); if (t_14.throwable() != null) { throw t_14.throwable(); } t_14.purge();

        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs. internalRun returns the difference between two
     * getAllocatedBytes readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The reading is taken just before the loop, so the returned delta covers only the
            // actor calls and not the thread setup.
            long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - b;
        }

        /**
         * Walks indices 0 to size-1 and passes the result at the same index to each actor1 call.
         * Both arrays must therefore hold at least size entries.
         */
        private void evbelix_check_actor1(L1_L1__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Same measurement as the actor1 resource thread, applied to actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - b;
        }

        private void evbelix_check_actor2(L1_L1__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Same measurement, applied to actor3. The rs array is kept but never read, because actor3
     * takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - b;
        }

        private void evbelix_check_actor3(L1_L1__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Passes no result, so actor3 can only change the shared state object.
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
     * Same measurement, applied to actor4, which also takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - b;
        }

        private void evbelix_check_actor4(L1_L1__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Sizes a trial run for the config. runWith builds size fresh pairs, runs the four actors over
     * them on separate threads, arbitrates and records every result, and adds the measurements to
     * results.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * The results array is only ever added to, with +=. results[0] collects the four
         * per-thread allocation deltas plus the overall allocation delta of the whole call, and
         * results[1] collects the elapsed nanoseconds. Starting values therefore come from the
         * caller.
         */
        @Override
        public void runWith(int size, long[] results) {
            // Both readings are taken before any allocation happens, so the array and object
            // creation below is included in the totals at the end.
            long time = System.nanoTime();
            long b = AllocProfileSupport.getAllocatedBytes();
            L1_L1__S1_L2__S2__S2_Test[] ss = new L1_L1__S1_L2__S2__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L1__S1_L2__S2__S2_Test s = new L1_L1__S1_L2__S2__S2_Test();
                LLLLL_Result r = new LLLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread t_11 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_12 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t_13 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t_14 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t_11.start();
            t_12.start();
            t_13.start();
            t_14.start();

            // If join is interrupted, that thread's delta is not added and it is not purged, but
            // the remaining threads are still joined.
            try {
                t_11.join();
                results[0] += t_11.result();
                t_11.purge();
            } catch (InterruptedException e) {
                // consume
            }
            try {
                t_12.join();
                results[0] += t_12.result();
                t_12.purge();
            } catch (InterruptedException e) {
                // consume
            }
            try {
                t_13.join();
                results[0] += t_13.result();
                t_13.purge();
            } catch (InterruptedException e) {
                // consume
            }
            try {
                t_14.join();
                results[0] += t_14.result();
                t_14.purge();
            } catch (InterruptedException e) {
                // consume
            }

            // arbiter runs only after all four joins, so every actor has finished with each pair
            // before its result is judged.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            // Each result is recorded with a count of 1. For example, size 50 adds 50 observations
            // to the counter passed in by sanityCheck.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long time2 = System.nanoTime();
            long b2 = AllocProfileSupport.getAllocatedBytes();
            results[0] += (b2 - b);
            results[1] += (time2 - time);
        }
    }

    /**
     * The estimator shares the sanity-check counter, so the trial outcomes from runWith are
     * recorded alongside the API-check outcome.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // Total number of pairs per round. For example, strideSize 100 and strideCount 8 give 800
        // pairs, which all four workers walk in 8 strides of 100.
        final int stride = config.strideSize * config.strideCount;
        final L1_L1__S1_L2__S2__S2_Test[] ss = new L1_L1__S1_L2__S2__S2_Test[stride];
        final LLLLL_Result[] rs = new LLLLL_Result[stride];
        for (int i = 0; i < stride; i++) {
            ss[i] = new L1_L1__S1_L2__S2__S2_Test();
            rs[i] = new LLLLL_Result();
        }

        // Launch workers
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Reset before any worker starts, so an earlier run's stop flag cannot end this run at
        // once.
        control.stopping = false;
        // Binding is attempted only when local affinity is configured. Any exception is ignored
        // and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        // The fourth constructor argument is null for every worker, so _1 stays null throughout
        // the run.
        ArrayList<CounterThread<LLLLL_Result>> workers = new ArrayList<>(4);
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));
        
        // All four workers start back to back, after the arrays and workerSync are ready.
        for (CounterThread<LLLLL_Result> r : workers) {
            r.start();
        }

        // Wait for the specified time limit.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignored) {
                // do nothing
            }
        }

        // Workers see this flag only through the value captured when a new WorkerSync is built.
        // The round that is running when the flag rises finishes normally.
        control.stopping = true;
        
        // Return.
        return workers;
    }

    /**
     * Arbitrates and records the outcomes in this worker's quarter without resetting anything; it
     * is used on the last round. Integer division splits [0, stride) into four parts that do not
     * overlap and together cover every index. For example, stride 10 gives worker 0 indices 0–1,
     * worker 1 indices 2–4, worker 2 indices 5–6 and worker 3 indices 7–9. (worker + 1) * stride
     * must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter,
                                                 L1_L1__S1_L2__S2__S2_Test[] ss,
                                                 LLLLL_Result[] rs,
                                                 L1_L1__S1_L2__S2__S2_Test _1,
                                                 int stride, int worker) {
        int sliceStart   = worker * stride / 4;
        int sliceStop    = (worker + 1) * stride / 4;
        for (int c = sliceStart; c < sliceStop; c++) {
            LLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing as the final consume. It also resets the state fields x1 and x2 and the result
     * fields r1–r5 to null, so the next round starts every pair from the same blank state.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter,
                                               L1_L1__S1_L2__S2__S2_Test[] ss,
                                               LLLLL_Result[] rs,
                                               L1_L1__S1_L2__S2__S2_Test _1,
                                               int stride, int worker) {
        int sliceStart   = worker * stride / 4;
        int sliceStop    = (worker + 1) * stride / 4;
        for (int c = sliceStart; c < sliceStop; c++) {
            LLLLL_Result r = rs[c];
            L1_L1__S1_L2__S2__S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            // Recording happens before r1–r5 are cleared, because the counter must see this
            // round's values.
            counter.record(r, 1);
            
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * An inner class, so it can read config, control and the outer workerSync directly. It drives
     * actor1 across every pair and returns its own Counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__S1_L2__S2__S2_Test _1;

        public EvbelixThread_actor1(L1_L1__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__S1_L2__S2__S2_Test _1) {
            super("EvbelixThread_actor1");
            
            this.ss = ss;
            this.rs = rs;
            
            this._1 = _1;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Each round walks the whole array stride by stride, then consumes slice 0. The loop exits
         * only after the final consume, and the Counter it returns holds only this worker's slice
         * outcomes.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            final LLLLL_Result[] rs = this.rs;
            final L1_L1__S1_L2__S2__S2_Test _1 = this._1;
            Counter<LLLLL_Result> counter = new Counter<>();

            // Index 0 of the affinity map belongs to this worker. The other workers use indices
            // 1–3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Captured once per round, so all checkpoints and the stopping test in this round
                // use the same WorkerSync, even if another worker replaces the field.
                WorkerSync s = workerSync;
                int check = 0;
                // check grows by 4, once per worker, after every stride. For example, a
                // strideCount of 3 gives checkpoints 4, 8 and 12.
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    
                    check += 4;
                    s.awaitCheckpoint(check);
                }

                // the run has been stopped: consume the final results
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, _1, stride, 0);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, _1, stride, 0);
                
                // make sure workerSync is shared consistently
                if (s.tryStartUpdate()) {
                   workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old WorkerSync, whether or not it built the
                // replacement.
                s.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor1 on each index in [start, stop), passing the result at the same index.
         */
        private void evbelix_stride_actor1(int start, int stop) {
            L1_L1__S1_L2__S2__S2_Test[] sts = this.ss;
            LLLLL_Result[] res = this.rs;
            for (int c = start; c < stop; c++) {
                L1_L1__S1_L2__S2__S2_Test s = sts[c];
                LLLLL_Result r = res[c];
                int s_idx = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references once the thread is done. _1 is cleared as well, though every
         * caller passes null for it.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            
            _1 = null;
        }
    }
    /**
     * Same round structure as the actor1 worker, but it uses slice 1, affinity map index 1 and
     * actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__S1_L2__S2__S2_Test _1;

        public EvbelixThread_actor2(L1_L1__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__S1_L2__S2__S2_Test _1) {
            super("EvbelixThread_actor2");
            
            this.ss = ss;
            this.rs = rs;
            
            this._1 = _1;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        /**
         * Rounds repeat until the captured WorkerSync reports stopping, and then slice 1 is
         * consumed for the last time.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            final LLLLL_Result[] rs = this.rs;
            final L1_L1__S1_L2__S2__S2_Test _1 = this._1;
            Counter<LLLLL_Result> counter = new Counter<>();

            // Index 1 of the affinity map belongs to this second worker.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int check = 0;
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    
                    check += 4;
                    s.awaitCheckpoint(check);
                }

                // the run has been stopped: consume the final results
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, _1, stride, 1);
                    break;
                }

                // Consumes slice 1, which is disjoint from the other three workers' slices, so no
                // result is recorded twice in a round.
                evbelix_consume_reinit(counter, ss, rs, _1, stride, 1);
                
                // make sure workerSync is shared consistently
                if (s.tryStartUpdate()) {
                   workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return counter;
        }

        /**
         * Calls actor2 on each index in [start, stop), passing the result at the same index.
         */
        private void evbelix_stride_actor2(int start, int stop) {
            L1_L1__S1_L2__S2__S2_Test[] sts = this.ss;
            LLLLL_Result[] res = this.rs;
            for (int c = start; c < stop; c++) {
                L1_L1__S1_L2__S2__S2_Test s = sts[c];
                LLLLL_Result r = res[c];
                int s_idx = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            
            _1 = null;
        }
    }
    /**
     * Same round structure as the actor1 worker, but it uses slice 2, affinity map index 2 and
     * actor3.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__S1_L2__S2__S2_Test _1;

        public EvbelixThread_actor3(L1_L1__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__S1_L2__S2__S2_Test _1) {
            super("EvbelixThread_actor3");
            
            this.ss = ss;
            this.rs = rs;
            
            this._1 = _1;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        /**
         * The checkpoint sequence matches the other workers, because all four compute the same
         * stride and strideSize from config.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            final LLLLL_Result[] rs = this.rs;
            final L1_L1__S1_L2__S2__S2_Test _1 = this._1;
            Counter<LLLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int check = 0;
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    
                    check += 4;
                    s.awaitCheckpoint(check);
                }

                // the run has been stopped: consume the final results
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, _1, stride, 2);
                    break;
                }

                // Consumes slice 2 and resets those pairs for the next round.
                evbelix_consume_reinit(counter, ss, rs, _1, stride, 2);
                
                // make sure workerSync is shared consistently
                if (s.tryStartUpdate()) {
                   workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return counter;
        }

        /**
         * Only the state array is read, because actor3 takes no result argument.
         */
        private void evbelix_stride_actor3(int start, int stop) {
            L1_L1__S1_L2__S2__S2_Test[] sts = this.ss;
            for (int c = start; c < stop; c++) {
                L1_L1__S1_L2__S2__S2_Test s = sts[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            
            _1 = null;
        }
    }
    /**
     * Same round structure as the actor1 worker, but it uses slice 3, affinity map index 3 and
     * actor4.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L1__S1_L2__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L1__S1_L2__S2__S2_Test _1;

        public EvbelixThread_actor4(L1_L1__S1_L2__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L1__S1_L2__S2__S2_Test _1) {
            super("EvbelixThread_actor4");
            
            this.ss = ss;
            this.rs = rs;
            
            this._1 = _1;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        /**
         * Slice 3 ends at stride itself, so it picks up any remainder left by the integer
         * division.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final L1_L1__S1_L2__S2__S2_Test[] ss = this.ss;
            final LLLLL_Result[] rs = this.rs;
            final L1_L1__S1_L2__S2__S2_Test _1 = this._1;
            Counter<LLLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Index 3 of the affinity map belongs to this last worker, so the map needs at
                // least four entries when affinity is on.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int check = 0;
                for (int c = 0; c < stride; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    
                    check += 4;
                    s.awaitCheckpoint(check);
                }

                // the run has been stopped: consume the final results
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, _1, stride, 3);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, _1, stride, 3);
                
                // make sure workerSync is shared consistently
                if (s.tryStartUpdate()) {
                   // Any of the four workers may be the one that builds the new WorkerSync,
                   // depending on which call to tryStartUpdate returns true.
                   workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }

            return counter;
        }

        /**
         * Like actor3, this passes no result, so only the state array is read.
         */
        private void evbelix_stride_actor4(int start, int stop) {
            L1_L1__S1_L2__S2__S2_Test[] sts = this.ss;
            for (int c = start; c < stop; c++) {
                L1_L1__S1_L2__S2__S2_Test s = sts[c];
                s.actor4();
            }
        }

        /**
         * The arrays are shared with the other workers, so this only drops this thread's
         * references to them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            
            _1 = null;
        }
    }
}
