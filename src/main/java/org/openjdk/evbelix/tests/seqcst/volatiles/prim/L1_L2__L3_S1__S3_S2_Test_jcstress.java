/*
 * Drives the three-actor volatile test over large arrays of test instances and result holders.
 * sanityCheck first runs one instance on plain threads, then hands a resource estimator to the
 * config to size strides. internalRun allocates strideSize * strideCount instance/result pairs,
 * starts one worker per actor, sleeps for config.time and then raises control.stopping. Each
 * round, every worker runs its actor across the arrays stride by stride, meeting the others at
 * checkpoints on the shared workerSync. It then judges and records its own third of the results,
 * and either publishes a fresh WorkerSync or, once the round's sync carries the stopping flag,
 * returns its counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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

public final  class L1_L2__L3_S1__S3_S2_Test_jcstress extends Runner<IIIIII_Result> {
    /**
     * Replaced once per round by whichever worker wins tryStartUpdate; workers re-read it at the
     * top of each round, so it is volatile to make the new instance visible to all three.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L3_S1__S3_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a failing actor call surfaces as an
        // exception before any stride sizing starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
     /**
      * Runs actor1 once on s; t is always passed as null by the sanity check and is kept only so
      * purge can clear it.
      */
     private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L3_S1__S3_S2_Test t;
        L1_L2__L3_S1__S3_S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L3_S1__S3_S2_Test t, L1_L2__L3_S1__S3_S2_Test s, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }	@Override
        public void purge() {
            // Dropping the references after the join lets the test instance and result be
            // collected while the runner lives on.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L3_S1__S3_S2_Test t;
        L1_L2__L3_S1__S3_S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L3_S1__S3_S2_Test t, L1_L2__L3_S1__S3_S2_Test s, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }	@Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L3_S1__S3_S2_Test t;
        L1_L2__L3_S1__S3_S2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L3_S1__S3_S2_Test t, L1_L2__L3_S1__S3_S2_Test s, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }	@Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs each actor exactly once against one shared instance and result, then joins the threads
     * in order 1, 2, 3 and rethrows the first throwable found. The arbiter is called only after
     * all three joins, so it reads the final field values, and the single result is recorded with
     * count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        L1_L2__L3_S1__S3_S2_Test t = new L1_L2__L3_S1__S3_S2_Test();
        IIIIII_Result r = new IIIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);

        t1.start();
        t2.start();
        t3.start();
        t1.join();if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t.arbiter(r);

        counter.record(r, 1);
    }

     /**
      * Runs actor1 across the first size entries of the arrays and reports how many bytes this
      * thread allocated while doing so.
      */
     private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L3_S1__S3_S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L3_S1__S3_S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // Allocation is the difference of the thread's allocated-byte counts around the loop;
            // for example, 5,000 before and 5,400 after gives 400.
            return AllocProfileSupport.getAllocatedBytes() - allocs;
        }

        private void evbelix_check_actor1(L1_L2__L3_S1__S3_S2_Test[] ss, IIIIII_Result[] rs, int n) {
                for (int i = 0; i < n; i++) {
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
        L1_L2__L3_S1__S3_S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L3_S1__S3_S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocs;
        }

        private void evbelix_check_actor2(L1_L2__L3_S1__S3_S2_Test[] ss, IIIIII_Result[] rs, int n) {
                for (int i = 0; i < n; i++) {
                    ss[i].actor2(rs[i]);
                }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L3_S1__S3_S2_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L3_S1__S3_S2_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocs;
        }

        private void evbelix_check_actor3(L1_L2__L3_S1__S3_S2_Test[] ss, IIIIII_Result[] rs, int n) {
                for (int i = 0; i < n; i++) {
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
     * Sizes a trial run for the config. runWith(n, totalAllocs) builds n fresh pairs, runs the
     * three actors on their own threads, applies the arbiter and records every result into the
     * shared counter. It adds allocation figures to totalAllocs[0] and elapsed nanoseconds to
     * totalAllocs[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int n, long[] totalAllocs) {
            long startTS = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_L2__L3_S1__S3_S2_Test[] ss = new L1_L2__L3_S1__S3_S2_Test[n];
            IIIIII_Result[] rs = new IIIIII_Result[n];
            for (int i = 0; i < n; i++) {
                L1_L2__L3_S1__S3_S2_Test s;
                s = new L1_L2__L3_S1__S3_S2_Test();
                rs[i] = new IIIIII_Result();
                ss[i] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, n);
            t1.start();
            t2.start();
            t3.start();
            // An interrupted join skips both the allocation sum and the purge for that thread, and
            // the run continues with the next thread.
            try {
                    t1.join();
                    totalAllocs[0] += t1.result();
                    t1.purge();
            } catch (InterruptedException ignore) {}
            try {
                    t2.join();
                    totalAllocs[0] += t2.result();
                    t2.purge();
            } catch (InterruptedException ignore) {}
            try {
                    t3.join();
                    totalAllocs[0] += t3.result();
                    t3.purge();
            } catch (InterruptedException ignore) {}
            // The arbiter runs only after the join loop, so each result reflects all three actors'
            // writes.
            for (int i = 0; i < n; i++) {
                ss[i].arbiter(rs[i]);
            }

            // consume results
            for (int i = 0; i < n; i++) {
                counter.record(rs[i], 1);
            }
            long endTS = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Besides the per-thread figures, the calling thread's own allocation delta across the
            // whole run, arrays and results included, is added to the same slot.
            totalAllocs[0] += endAlloc - startAlloc;
            totalAllocs[1] += endTS - startTS;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        // The estimator records into the same counter, so results from the trial runs are counted
        // as well.
        config.adjustStrideCount(
            new TestResourceEstimator(counter)
        );
    }

   @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // All three workers share these arrays; for example, strideSize 100 and strideCount 10
        // give 1,000 pairs.
        int count = config.strideSize * config.strideCount;
        L1_L2__L3_S1__S3_S2_Test[] ss = new L1_L2__L3_S1__S3_S2_Test[count];
        IIIIII_Result[] rs = new IIIIII_Result[count];
        for (int i = 0; i < count; i++) {
            ss[i] = new L1_L2__L3_S1__S3_S2_Test();
            rs[i] = new IIIIII_Result();
        }

        
        // Three is the worker count. The first argument is the stopping flag the workers read
        // after each round, so the first round always starts as not stopping.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // Binding failure is swallowed: affinity is optional and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<IIIIII_Result>> list = new ArrayList<>(3);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<IIIIII_Result> t : list) {
            t.start();
        }

        // With time 0 or less, stopping is raised at once and the workers stop after their first
        // round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Going to stop the run anyhow.
            }
        }
        // Workers see this flag only through the next WorkerSync that one of them publishes, so
        // each finishes its current round first. The list is returned while the threads may still
        // be running.
        control.stopping = true;

        return list;
    }

    /**
     * Final pass for one worker: applies the arbiter to its third of the pairs and records each
     * result, leaving fields and results as they are because no further round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter,
                                                                 L1_L2__L3_S1__S3_S2_Test[] ss,
                                                                 IIIIII_Result[] rs,
                                                                 L1_L2__L3_S1__S3_S2_Test s, int count, int index) {
        // Splits the arrays into three contiguous slices by worker index; with count 1,000, index
        // 0 takes 0–332, index 1 takes 333–665 and index 2 takes 666–999, so every entry is
        // covered exactly once.
        int start = count * index / 3;
        int end = count * (index + 1) / 3;
        for (int j = start; j < end; j++) {
            IIIIII_Result r = rs[j];
            ss[j].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Per-round pass for one worker: judges and records its third of the pairs, then zeroes the
     * instance fields and result values so the next round starts from the initial state.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter,
                                                                 L1_L2__L3_S1__S3_S2_Test[] ss,
                                                                 IIIIII_Result[] rs,
                                                                 L1_L2__L3_S1__S3_S2_Test s, int count, int index) {
        int start = count * index / 3;
        int end = count * (index + 1) / 3;
        for (int j = start; j < end; j++) {
            IIIIII_Result r = rs[j];
            L1_L2__L3_S1__S3_S2_Test s1 = ss[j];
            s1.arbiter(r);
            s1.x1 = 0;s1.x2 = 0;s1.x3 = 0;
            // The result is recorded before its six values are cleared; clearing first would
            // record zeros.
            counter.record(r, 1);
                    r.r1 = 0;
                    r.r2 = 0;
                    r.r3 = 0;
                    r.r4 = 0;
                    r.r5 = 0;
                    r.r6 = 0;

        }
    }

      /**
       * An inner class, so it reads the runner's config, control and workerSync directly; s is
       * passed as null and never used in the loop.
       */
      public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        L1_L2__L3_S1__S3_S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L3_S1__S3_S2_Test s;

        public EvbelixThread_actor1(L1_L2__L3_S1__S3_S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L3_S1__S3_S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

           private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            int count = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Worker 0 takes the first affinity map entry; actor2 and actor3 take entries 1
                // and 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            WorkerSync s0;

            while (true) {
                int checkpoint = 0;

                // Run stride by stride, meeting the other actors at each checkpoint.
                s0 = workerSync;

                // After each stride the checkpoint target grows by 3, the worker count: with
                // strideCount 10 the targets are 3, 6, … 30, and the stride bounds run 0–100,
                // 100–200 and so on.
                for (int c = 0; c < count; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    checkpoint += 3;
                    s0.awaitCheckpoint(checkpoint);
                }

                // The decision comes from this round's sync rather than control.stopping, so all
                // three workers take the same branch for the same round.
                if (s0.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, count, 0);
                    return counter;
                }
                // Only slice 0 is consumed here; the other two workers handle slices 1 and 2 of
                // the same arrays.
                evbelix_consume_reinit(counter, ss, rs, null, count, 0);

                // try and publish another set of instances...
                if (s0.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s0.postUpdate();
            }
        }

        /**
         * Applies actor1 to each pair in the half-open range [from, to).
         */
        private void evbelix_stride_actor1(int from, int to) {
                L1_L2__L3_S1__S3_S2_Test[] ss = this.ss;
                IIIIII_Result[] rs = this.rs;
                for (int i = from; i < to; i++) {
                    L1_L2__L3_S1__S3_S2_Test s1 = ss[i];
                    IIIIII_Result r1 = rs[i];
                    int trap = r1.evbelix_trap;
                    s1.actor1(r1);
                }
        }

        /**
         * Clears the array references so they can be collected after the counters are gathered.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but it runs actor2 and owns result slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        L1_L2__L3_S1__S3_S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L3_S1__S3_S2_Test s;

        public EvbelixThread_actor2(L1_L2__L3_S1__S3_S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L3_S1__S3_S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

           private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            int count = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            WorkerSync s0;

            while (true) {
                int checkpoint = 0;

                // Run stride by stride, meeting the other actors at each checkpoint.
                s0 = workerSync;

                for (int c = 0; c < count; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 3;
                    s0.awaitCheckpoint(checkpoint);
                }

                // A stopping round ends with a final, non-resetting consume of slice 1 and returns
                // this worker's counter.
                if (s0.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, count, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, count, 1);

                // try and publish another set of instances...
                if (s0.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s0.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
                L1_L2__L3_S1__S3_S2_Test[] ss = this.ss;
                IIIIII_Result[] rs = this.rs;
                for (int i = from; i < to; i++) {
                    L1_L2__L3_S1__S3_S2_Test s1 = ss[i];
                    IIIIII_Result r1 = rs[i];
                    int trap = r1.evbelix_trap;
                    s1.actor2(r1);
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
     * Same round structure as the other workers, but it runs actor3 and owns result slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        L1_L2__L3_S1__S3_S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L3_S1__S3_S2_Test s;

        public EvbelixThread_actor3(L1_L2__L3_S1__S3_S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L3_S1__S3_S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

           private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            int count = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            WorkerSync s0;

            while (true) {
                int checkpoint = 0;

                // Run stride by stride, meeting the other actors at each checkpoint.
                s0 = workerSync;

                for (int c = 0; c < count; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 3;
                    s0.awaitCheckpoint(checkpoint);
                }

                // A stopping round ends with a final, non-resetting consume of slice 2 and returns
                // this worker's counter.
                if (s0.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, count, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, count, 2);

                // try and publish another set of instances...
                if (s0.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s0.postUpdate();
            }
        }

        /**
         * actor3 takes no result holder, so only the instance array is indexed; rs is read but not
         * used in the loop.
         */
        private void evbelix_stride_actor3(int from, int to) {
                L1_L2__L3_S1__S3_S2_Test[] ss = this.ss;
                IIIIII_Result[] rs = this.rs;
                for (int i = from; i < to; i++) {
                    L1_L2__L3_S1__S3_S2_Test s1 = ss[i];
                    s1.actor3();
                }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
