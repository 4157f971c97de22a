/*
 * Drives a three-actor concurrency test on S1_S2_S3__S2_L1__S3_Test objects, with LLLL_Result
 * outcomes. sanityCheck first runs one instance on three plain threads and rethrows any actor
 * failure. It then hands a TestResourceEstimator to the config to size the strides. internalRun
 * allocates strideSize*strideCount state/result pairs, starts three CounterThread workers, sleeps
 * for the configured time and raises the stop flag. Each worker calls its own actor on every pair,
 * stride by stride, and the workers share the arrays and the volatile workerSync. Between passes
 * each worker judges, counts and resets only its own third of the pairs, and it returns its
 * Counter once a pass ends with stopping set.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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

public final class S1_S2_S3__S2_L1__S3_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Barrier for the current pass. One worker replaces it between passes and every worker
     * re-reads it at the start of each pass, so it is volatile to make the replacement visible to
     * the other workers.
     */
    volatile WorkerSync workerSync;


    public S1_S2_S3__S2_L1__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }


    /**
     * The order matters: an actor exception from the API check propagates out at once, so the
     * resource check and stride sizing never run for an instance whose actors throw.
     */
    @Override
    public void sanityCheck(
                    Counter<LLLL_Result> counter)
        throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }


    /**
     * Runs actor1 once on the single shared instance; the t and r fields are only held here and
     * cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_S2_S3__S2_L1__S3_Test t;
        S1_S2_S3__S2_L1__S3_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1_S2_S3__S2_L1__S3_Test t,
                                          S1_S2_S3__S2_L1__S3_Test s,
                                          LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }


    /**
     * Same shape as the actor1 check thread, except that actor2 is handed the shared result r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_S2_S3__S2_L1__S3_Test t;
        S1_S2_S3__S2_L1__S3_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1_S2_S3__S2_L1__S3_Test t,
                                          S1_S2_S3__S2_L1__S3_Test s,
                                          LLLL_Result r) {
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


    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_S2_S3__S2_L1__S3_Test t;
        S1_S2_S3__S2_L1__S3_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1_S2_S3__S2_L1__S3_Test t,
                                          S1_S2_S3__S2_L1__S3_Test s,
                                          LLLL_Result r) {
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
     * Runs all three actors concurrently on one state and one result, then joins them in the order
     * 1, 2, 3. A throwable from an earlier thread is rethrown before any later thread is joined or
     * purged. The arbiter runs only after all three joins, so it sees every actor's effects, and
     * the single outcome is recorded with count 1.
     */
    private  void evbelix_sanityCheck_API(
                                            Counter<LLLL_Result> counter)
        throws Throwable {
        S1_S2_S3__S2_L1__S3_Test s = new S1_S2_S3__S2_L1__S3_Test();
        LLLL_Result r = new LLLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();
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
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        s.arbiter(r);
        counter.record(r, 1);
    }


    /**
     * Runs actor1 over all size instances in one loop and returns the allocation delta measured
     * around that loop, which the estimator adds into out[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_S2_S3__S2_L1__S3_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_S2_S3__S2_L1__S3_Test[] ss,
                                               LLLL_Result[] rs,
                                               int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long conuns = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - conuns;
        }

        private void evbelix_check_actor1(S1_S2_S3__S2_L1__S3_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }


    /**
     * Like the actor1 resource thread, but pairs ss[i] with rs[i] because actor2 takes a result
     * argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_S2_S3__S2_L1__S3_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_S2_S3__S2_L1__S3_Test[] ss,
                                               LLLL_Result[] rs,
                                               int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long conuns = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - conuns;
        }

        private void evbelix_check_actor2(S1_S2_S3__S2_L1__S3_Test[] ss, LLLL_Result[] rs, int size) {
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


    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_S2_S3__S2_L1__S3_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_S2_S3__S2_L1__S3_Test[] ss,
                                               LLLL_Result[] rs,
                                               int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long conuns = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - conuns;
        }

        private void evbelix_check_actor3(S1_S2_S3__S2_L1__S3_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Runs one trial of n instances for config.adjustStrideCount. out[0] collects allocated bytes
     * and out[1] collects elapsed nanoseconds, and both are added to rather than overwritten, so
     * repeated calls accumulate. The trial's outcomes are also recorded into the sanity-check
     * counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int n, long[] out) {
            // Time and allocation are sampled before the arrays are built, so the cost of
            // constructing the n pairs counts toward the trial.
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            S1_S2_S3__S2_L1__S3_Test[] ss_v = new S1_S2_S3__S2_L1__S3_Test[n];
            LLLL_Result[] rs_v = new LLLL_Result[n];
            for (int t = 0; t < n; t++) {
                S1_S2_S3__S2_L1__S3_Test s = new S1_S2_S3__S2_L1__S3_Test();
                LLLL_Result r = new LLLL_Result();
                ss_v[t] = s;
                rs_v[t] = r;
            }

            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss_v, rs_v, n);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss_v, rs_v, n);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss_v, rs_v, n);

            t_actor1.start();
            t_actor2.start();
            t_actor3.start();

            // An interrupted join is swallowed. That thread's delta is then not added and it is
            // not purged, but the run still goes on to judge all n pairs.
            try {
            t_actor1.join();
            out[0] += t_actor1.result();
            t_actor1.purge();
            } catch (InterruptedException e) {
                /* ignore */
            }
            try {
            t_actor2.join();
            out[0] += t_actor2.result();
            t_actor2.purge();
            } catch (InterruptedException e) {
                /* ignore */
            }
            try {
            t_actor3.join();
            out[0] += t_actor3.result();
            t_actor3.purge();
            } catch (InterruptedException e) {
                /* ignore */
            }

            // Judging and counting run only after the joins, in two separate loops; with n = 4
            // there are four arbiter calls, then four records of count 1.
            for (int i = 0; i < n; i++) {
                ss_v[i].arbiter(rs_v[i]);
            }

            for (int i = 0; i < n; i++) {
                counter.record(rs_v[i], 1);
            }

            long stop = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();

            // This overall delta is added on top of the per-thread deltas accumulated above.
            out[0] += stopAlloc - startAlloc;
            out[1] += stop - start;
        }

    }



    /**
     * Outcomes recorded during the estimator's trials land in the same counter that sanityCheck
     * was given.
     */
    private  void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter)
        throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    /**
     * Runs on the controlling thread. It prepares the shared pairs and the barrier, starts the
     * three workers, waits config.time milliseconds and sets control.stopping. It returns the list
     * while the workers may still be running; each one finishes at a later pass boundary.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // n is the total number of pairs. For example, a stride size of 50 with a stride count of
        // 2 gives 100 pairs, which each worker walks as 0..49 and then 50..99.
        int n = config.strideSize * config.strideCount;
        S1_S2_S3__S2_L1__S3_Test[] ss = new S1_S2_S3__S2_L1__S3_Test[n];
        LLLL_Result[] rs = new LLLL_Result[n];
        for (int t = 0; t < n; t++) {
            ss[t] = new S1_S2_S3__S2_L1__S3_Test();
            rs[t] = new LLLL_Result();
        }
        // Built before any worker starts, with three parties and a stopping flag of false, so the
        // first pass runs under a non-stopping barrier.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Reset here because each replacement barrier takes its stopping flag from
        // control.stopping when a worker constructs it.
        control.stopping = false;

        // A binding failure is ignored and the run continues unbound; the workers' own bind calls
        // further down are not guarded this way.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<CounterThread<LLLL_Result>>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<LLLL_Result> thread : threads) {
            thread.start();
        }

        // With config.time at zero or below, the flag is raised right after the start, so the
        // barrier built at the end of the first pass can already carry stopping true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // Workers do not poll this flag. It is read only when a worker builds the next WorkerSync,
        // and a worker returns at the end of a pass whose barrier carries it.
        control.stopping = true;

        // The caller receives threads that may still be running their current pass.
        return threads;
    }

    /**
     * Final-pass consumption for one worker: it judges and records its third of the pairs without
     * resetting them, since no further pass follows.
     */
    public static void evbelix_ni_consume_final(
                                                  Counter<LLLL_Result> counter,
                                                  S1_S2_S3__S2_L1__S3_Test[] ss,
                                                  LLLL_Result[] rs,
                                                  S1_S2_S3__S2_L1__S3_Test s,
                                                  int n,
                                                  int threadId) {
        // Integer split of n into three contiguous slices. For n = 10, thread 0 gets 0..2, thread
        // 1 gets 3..5 and thread 2 gets 6..9, so the slices cover every index exactly once and the
        // last slice absorbs the remainder.
        int i_begin = threadId * n / 3;
        int i_end = (threadId + 1) * n / 3;

        for (int i = i_begin; i < i_end; i++) {
            LLLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between-pass consumption over the same slice as the final variant. After judging each pair
     * it clears the three state fields and the four result fields back to null, the value a
     * freshly allocated pair starts with, so the next pass begins from that state.
     */
    public static void evbelix_consume_reinit(
                                                Counter<LLLL_Result> counter,
                                                S1_S2_S3__S2_L1__S3_Test[] ss,
                                                LLLL_Result[] rs,
                                                S1_S2_S3__S2_L1__S3_Test s,
                                                int n,
                                                int threadId) {
        int i_begin = threadId * n / 3;
        int i_end = (threadId + 1) * n / 3;

        for (int i = i_begin; i < i_end; i++) {
            LLLL_Result r = rs[i];
            S1_S2_S3__S2_L1__S3_Test s1 = ss[i];
            s1.arbiter(r);
            s1.x1 = null;
            s1.x2 = null;
            s1.x3 = null;
            // The record runs before the result fields are cleared, so it sees the outcome the
            // arbiter just wrote; clearing first would record all nulls.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Worker for actor1. It is an inner class, so it reads the runner's config, control and
     * workerSync. It runs actor1 on every pair, not only its own third.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        S1_S2_S3__S2_L1__S3_Test[] ss;
        LLLL_Result[] rs;
        S1_S2_S3__S2_L1__S3_Test s;

        public EvbelixThread_actor1(S1_S2_S3__S2_L1__S3_Test[] ss,
                                     LLLL_Result[] rs,
                                     S1_S2_S3__S2_L1__S3_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }


        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private  Counter<LLLL_Result> evbelix_iteration_actor1() {
            int n = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            // Pins this worker to entry 0 of the affinity map; the actor2 and actor3 workers use
            // entries 1 and 2. Unlike the bind in internalRun, a failure here is not caught.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The barrier is taken once per pass, so the checkpoints and the stop check all
                // use the same instance even after another worker installs a new one.
                WorkerSync sync = workerSync;
                // c steps through the stride starts while sc rises by three per stride. With
                // strideSize 50 and n 100, the worker awaits target 3 after 0..49 and target 6
                // after 50..99.
                for (int c = 0, sc = 0; c < n; c += strideSize, sc += 3) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // Blocks on the shared barrier before the next stride, with a target that
                    // grows by three per stride, matching the three parties it was built with.
                    sync.awaitCheckpoint(sc + 3);
                }
                // stopping is read from the barrier this pass used, so a stop raised mid-pass
                // takes effect only at the end of a later pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, n, 0);
                    return counter;
                }   else {
                    evbelix_consume_reinit(counter, ss, rs, null, n, 0);
                    // Only the worker for which tryStartUpdate returns true builds the next
                    // barrier, carrying the current control.stopping. Every worker then calls
                    // postUpdate on the old barrier before looping back to re-read workerSync.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
                // volatile load; refresh locals
            }
        }

        private void evbelix_stride_actor1(int iBegin, int iEnd) {
            S1_S2_S3__S2_L1__S3_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int i = iBegin; i < iEnd; i++) {
                ss[i].actor1();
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
     * Worker for actor2. It runs the same loop as the actor1 worker, but with slice index 1 and
     * affinity entry 1, and it passes each pair's result to actor2.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        S1_S2_S3__S2_L1__S3_Test[] ss;
        LLLL_Result[] rs;
        S1_S2_S3__S2_L1__S3_Test s;

        public EvbelixThread_actor2(S1_S2_S3__S2_L1__S3_Test[] ss,
                                     LLLL_Result[] rs,
                                     S1_S2_S3__S2_L1__S3_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }


        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private  Counter<LLLL_Result> evbelix_iteration_actor2() {
            int n = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                for (int c = 0, sc = 0; c < n; c += strideSize, sc += 3) {
                    evbelix_stride_actor2(c, c + strideSize);
                    sync.awaitCheckpoint(sc + 3);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, n, 1);
                    return counter;
                }   else {
                    evbelix_consume_reinit(counter, ss, rs, null, n, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
                // volatile load; refresh locals
            }
        }

        private void evbelix_stride_actor2(int iBegin, int iEnd) {
            S1_S2_S3__S2_L1__S3_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int i = iBegin; i < iEnd; i++) {
            // State and result are taken at the same index, so actor2 on ss[i] gets rs[i], the
            // result that the arbiter later fills for ss[i].
            S1_S2_S3__S2_L1__S3_Test s = ss[i];
            LLLL_Result r = rs[i];
int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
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
     * Worker for actor3, with slice index 2 and affinity entry 2; like actor1, actor3 takes no
     * result.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        S1_S2_S3__S2_L1__S3_Test[] ss;
        LLLL_Result[] rs;
        S1_S2_S3__S2_L1__S3_Test s;

        public EvbelixThread_actor3(S1_S2_S3__S2_L1__S3_Test[] ss,
                                     LLLL_Result[] rs,
                                     S1_S2_S3__S2_L1__S3_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }


        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private  Counter<LLLL_Result> evbelix_iteration_actor3() {
            int n = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                for (int c = 0, sc = 0; c < n; c += strideSize, sc += 3) {
                    evbelix_stride_actor3(c, c + strideSize);
                    sync.awaitCheckpoint(sc + 3);
                }
                if (sync.stopping) {
                    // The last worker's slice ends at n, so this call covers the tail that the
                    // integer split leaves over.
                    evbelix_ni_consume_final(counter, ss, rs, null, n, 2);
                    return counter;
                }   else {
                    evbelix_consume_reinit(counter, ss, rs, null, n, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
                // volatile load; refresh locals
            }
        }

        private void evbelix_stride_actor3(int iBegin, int iEnd) {
            S1_S2_S3__S2_L1__S3_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int i = iBegin; i < iEnd; i++) {
                ss[i].actor3();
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
