/*
 * Drives L1_L1__L1_L1__S1_Test with three worker threads, one per actor, and tallies each
 * IIIII_Result outcome in a Counter. sanityCheck first runs the three actors once on fresh threads
 * so any exception reaches the caller, then lets the config resize its stride count from a timed
 * trial run. internalRun builds strideSize * strideCount state and result pairs, starts the
 * workers, sleeps config.time milliseconds and raises control.stopping. Each worker runs its actor
 * over every pair stride by stride, meeting the others at a WorkerSync checkpoint after each
 * stride, then runs the arbiter on its third of the pairs and records it. The shared workerSync is
 * replaced between rounds, and each new one copies control.stopping, which tells workers to
 * finish.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_L1__L1_L1__S1_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Every worker reads this at the top of each round and one of them may replace it between
     * rounds; volatile makes the new object visible to the others.
     */
    volatile WorkerSync workerSync;

    public L1_L1__L1_L1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Both checks record into the same counter, so their outcomes are tallied along with those of
     * the main run.
     */
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared state for the API check; its t argument is null at the only
     * call site and internalRun uses just s and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__L1_L1__S1_Test t;
        L1_L1__L1_L1__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L1_L1__S1_Test t, L1_L1__L1_L1__S1_Test s, IIIII_Result r) {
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
         * Clears the references after the join so this thread object no longer holds the state or
         * result.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__L1_L1__S1_Test t;
        L1_L1__L1_L1__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L1_L1__S1_Test t, L1_L1__L1_L1__S1_Test s, IIIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1__L1_L1__S1_Test t;
        L1_L1__L1_L1__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L1_L1__S1_Test t, L1_L1__L1_L1__S1_Test s, IIIII_Result r) {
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
     * One state and one result are shared by all three threads, which run concurrently once. Joins
     * go in order t1, t2, t3, and the first stored throwable is rethrown at once, so if t1 failed,
     * t2 and t3 are not joined. The arbiter runs only after all three joins, and the outcome is
     * recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIIII_Result> result) throws Throwable {
        L1_L1__L1_L1__S1_Test s = new L1_L1__L1_L1__S1_Test();
        IIIII_Result r = new IIIII_Result();

        EvbelixThread_APICheck_actor1 t1;
        t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        EvbelixThread_APICheck_actor2 t2;
        t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        EvbelixThread_APICheck_actor3 t3;
        t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t2.start();
        t3.start();

        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();

        s.arbiter(r);
        result.record(r, 1);
    }


    /**
     * Runs actor1 over the first sz pairs with no checkpoints and reports the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__L1_L1__S1_Test[] ss;
        IIIII_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L1_L1__S1_Test[] ss, IIIII_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, sz);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(L1_L1__L1_L1__S1_Test[] ss, IIIII_Result[] rs, final int lim) {
            for (int i = 0; i < lim; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Only the arrays are cleared; sz is a plain int and keeps its value.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but it calls actor2 on each pair.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__L1_L1__S1_Test[] ss;
        IIIII_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L1_L1__S1_Test[] ss, IIIII_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, sz);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(L1_L1__L1_L1__S1_Test[] ss, IIIII_Result[] rs, final int lim) {
            for (int i = 0; i < lim; i++) {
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
     * Same loop for actor3, which takes no result, so rs is held but not passed.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1__L1_L1__S1_Test[] ss;
        IIIII_Result[] rs;
        int sz;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L1_L1__S1_Test[] ss, IIIII_Result[] rs, int sz) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sz = sz;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, sz);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(L1_L1__L1_L1__S1_Test[] ss, IIIII_Result[] rs, final int lim) {
            for (int i = 0; i < lim; i++) {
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
     * Trial run for stride sizing: runWith builds sz fresh pairs, runs the three actors over them
     * on their own threads, then runs the arbiter and records every outcome into the shared
     * counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIIII_Result> result;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIIII_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int sz, long[] res) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            L1_L1__L1_L1__S1_Test[] ss = new L1_L1__L1_L1__S1_Test[sz];
            IIIII_Result[] rs = new IIIII_Result[sz];
            for (int c = 0; c < sz; c++) {
                L1_L1__L1_L1__S1_Test s = new L1_L1__L1_L1__S1_Test();
                IIIII_Result r = new IIIII_Result();
                rs[c] = r;
                ss[c] = s;
            }

            EvbelixThread_ResourceCheck_actor1 t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, sz);
            EvbelixThread_ResourceCheck_actor2 t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, sz);
            EvbelixThread_ResourceCheck_actor3 t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, sz);
            t1.start();
            t2.start();
            t3.start();

            // If the join is interrupted, that thread's allocation count is not added and its
            // purge is skipped; the run goes on to the next thread.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // The arbiter loop starts only after all joins have returned, so it reads each x1
            // after the actors ran, unless a join was interrupted.
            for (int c = 0; c < sz; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < sz; c++) {
                result.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // res[0] gets the three per-thread byte counts plus the whole-run difference, and
            // res[1] the elapsed nanoseconds; for example, thread counts of 100, 0 and 0 with a
            // run difference of 5000 add 5100 to res[0].
            res[0] += endAlloc - startAlloc;
            res[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIIII_Result> result) throws Throwable {
        // internalRun sizes its arrays from config.strideCount, so a stride count set here only
        // counts if this runs before internalRun.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // For example, strideSize 256 and strideCount 4 give 1024 pairs, which every worker walks
        // in four strides.
        int sz = config.strideSize * config.strideCount;

        L1_L1__L1_L1__S1_Test[] ss = new L1_L1__L1_L1__S1_Test[sz];
        IIIII_Result[] rs = new IIIII_Result[sz];

        for (int c = 0; c < sz; c++) {
            L1_L1__L1_L1__S1_Test s = new L1_L1__L1_L1__S1_Test();
            IIIII_Result r = new IIIII_Result();
            rs[c] = r;
            ss[c] = s;
        }

        // Built for three workers and with stopping false before any thread starts, so the first
        // round never ends the run; control.stopping is reset so later syncs copy false until the
        // sleep ends.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        // A failed bind of the calling thread is ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore;
            }
        }

        ArrayList<CounterThread<IIIII_Result>> list = new ArrayList<>(3);
        // The single-state argument is null; workers only use the arrays.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIIII_Result> t : list) t.start();

        // With time 0 or less there is no sleep and stopping is raised at once, yet workers still
        // finish the round they are in, because the current WorkerSync was built with stopping
        // false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // Workers see this flag only through the next WorkerSync built in tryStartUpdate; the
        // threads are returned without being joined.
        control.stopping = true;

        return list;
    }

    /**
     * Splits [0, sz) into three slices by integer division, and the bounds chain so the slices
     * cover every index once; with sz = 10, worker 0 takes 0 to 3, worker 1 takes 3 to 6 and
     * worker 2 takes 6 to 10. Each pair gets its arbiter and is recorded with no reset, since no
     * round follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIIII_Result> counter, L1_L1__L1_L1__S1_Test[] ss, IIIII_Result[] rs, L1_L1__L1_L1__S1_Test s, int sz, int cntThreadId) {
        int from = cntThreadId * sz / 3;
        int to   = (cntThreadId+1) * sz / 3;
        for (int c = from; c < to; c++) {
            IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing as the final consume, but after the arbiter runs and the outcome is recorded,
     * x1 and all five result fields are set back to 0 so the next round starts from the default
     * state; the result is cleared only after record has seen it.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIIII_Result> counter, L1_L1__L1_L1__S1_Test[] ss, IIIII_Result[] rs, L1_L1__L1_L1__S1_Test s, int sz, int cntThreadId) {
        int from = cntThreadId * sz / 3;
        int to   = (cntThreadId+1) * sz / 3;
        for (int c = from; c < to; c++) {
            IIIII_Result r = rs[c];
            L1_L1__L1_L1__S1_Test rr = ss[c];
            rr.arbiter(r);
            rr.x1 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Inner class, so it reads the runner's config, control and workerSync directly; it runs
     * actor1 over all pairs each round and returns the outcomes it recorded from slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L1__L1_L1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_L1__S1_Test s;

        public EvbelixThread_actor1(L1_L1__L1_L1__S1_Test[] ss, IIIII_Result[] rs, L1_L1__L1_L1__S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops round after round until a round's WorkerSync reports stopping, then consumes its
         * slice one last time and returns the counter.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int sz = config.strideSize*config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Index 0 of localAffinityMap is this worker's CPU; the other workers use 1 and 2.
                final int cpu = config.localAffinityMap[0];
                AffinitySupport.bind(cpu);
            }

            while (true) {
                // Kept in a local for the whole round, so every checkpoint and the stop test use
                // one object even after another worker replaces the field.
                WorkerSync s = workerSync;
                int wc = 0;
                for (int c = 0; c < sz; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // wc rises by 3, the worker count, after each stride, so with strideCount 4
                    // the checkpoints await 3, 6, 9 and 12.
                    wc += 3;
                    s.awaitCheckpoint(wc);
                }

                // Each worker consumes only its own third of the pairs, after the last checkpoint
                // of the round.
                if (s.stopping) {
                    L1_L1__L1_L1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, sz, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, sz, 0);

                    // The worker for which tryStartUpdate returns true installs a fresh WorkerSync
                    // that carries the current control.stopping; every worker then calls
                    // postUpdate whether or not it made the swap.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }

                    s.postUpdate();
                }
            }

            return counter;
        }

        /**
         * Runs actor1 on every pair in [from, to) of this stride.
         */
        private void evbelix_stride_actor1(final int from, final int to) {
            L1_L1__L1_L1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__L1_L1__S1_Test s = ss[c];
                IIIII_Result r = rs[c];
                final int ctrl = r.evbelix_trap;
                s.actor1(r);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Same round loop as EvbelixThread_actor1, but it runs actor2, binds to localAffinityMap[1]
     * and consumes slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L1__L1_L1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_L1__S1_Test s;

        public EvbelixThread_actor2(L1_L1__L1_L1__S1_Test[] ss, IIIII_Result[] rs, L1_L1__L1_L1__S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Rounds end on the same checkpoint counts as actor1, because all three workers step wc by
         * 3 per stride.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int sz = config.strideSize*config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                final int cpu = config.localAffinityMap[1];
                AffinitySupport.bind(cpu);
            }

            while (true) {
                WorkerSync s = workerSync;
                int wc = 0;
                for (int c = 0; c < sz; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    wc += 3;
                    s.awaitCheckpoint(wc);
                }

                if (s.stopping) {
                    L1_L1__L1_L1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, sz, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, sz, 1);

                    // Only the worker for which tryStartUpdate is true replaces workerSync; the
                    // others just reach postUpdate.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }

                    s.postUpdate();
                }
            }

            return counter;
        }

        private void evbelix_stride_actor2(final int from, final int to) {
            L1_L1__L1_L1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__L1_L1__S1_Test s = ss[c];
                IIIII_Result r = rs[c];
                final int ctrl = r.evbelix_trap;
                s.actor2(r);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Same round loop again, for actor3, with localAffinityMap[2] and slice 2, the last slice,
     * which runs up to sz.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L1__L1_L1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_L1__S1_Test s;

        public EvbelixThread_actor3(L1_L1__L1_L1__S1_Test[] ss, IIIII_Result[] rs, L1_L1__L1_L1__S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int sz = config.strideSize*config.strideCount;
            int strideSize = config.strideSize;
            org.openjdk.evbelix.util.Counter<IIIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                final int cpu = config.localAffinityMap[2];
                AffinitySupport.bind(cpu);
            }

            while (true) {
                WorkerSync s = workerSync;
                int wc = 0;
                for (int c = 0; c < sz; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    wc += 3;
                    s.awaitCheckpoint(wc);
                }

                // Slice 2 takes any remainder, since its upper bound 3 * sz / 3 is exactly sz.
                if (s.stopping) {
                    L1_L1__L1_L1__S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, sz, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, sz, 2);

                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }

                    s.postUpdate();
                }
            }

            return counter;
        }

        /**
         * actor3 takes no result, so unlike the other strides this loop does not index rs.
         */
        private void evbelix_stride_actor3(final int from, final int to) {
            L1_L1__L1_L1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L1__L1_L1__S1_Test s = ss[c];
                s.actor3();
            }
        }

        /**
         * Drops the array references once the worker has been joined.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

}
