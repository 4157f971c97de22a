/*
 * Runs a four-actor concurrency test over arrays of S1__S1__S1_L2__S2_S1_Test objects and their
 * LLL_Result holders, and counts how often each result occurs. sanityCheck first runs each actor
 * once on its own thread and arbitrates. It then gives the config a resource estimator that runs
 * trial batches. internalRun allocates strideSize * strideCount pairs and starts four workers that
 * each walk the whole array stride by stride, meeting at WorkerSync checkpoints, then sleeps for
 * the configured time and raises control.stopping. At the end of each pass every worker arbitrates
 * and records its own quarter of the pairs, and a replacement WorkerSync carrying the current stop
 * flag is published; a pass run under a stopping sync ends with a final consume that returns the
 * worker's counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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

public final class S1__S1__S1_L2__S2_S1_Test_jcstress extends Runner<LLL_Result> {
    /**
     * Shared by all four workers and replaced between passes; each worker copies it to a local at
     * the start of a pass, so the whole pass uses one instance even if another worker swaps the
     * field mid-pass.
     */
    volatile WorkerSync workerSync;
    public S1__S1__S1_L2__S2_S1_Test_jcstress(ForkedTestConfig cfg) { super(cfg); }
    /**
     * The API check runs first, so any throwable from an actor or the arbiter is thrown before
     * resource estimation starts.
     */
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {evbelix_sanityCheck_API(counter); evbelix_sanityCheck_Resource(counter); }
    /**
     * Runs actor1 once on the shared instance s; the shown code always passes null for t, and
     * purge drops all three references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L2__S2_S1_Test t; S1__S1__S1_L2__S2_S1_Test s; LLL_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2__S2_S1_Test t0, S1__S1__S1_L2__S2_S1_Test s0, LLL_Result r0) { super("EvbelixThread_APICheck_actor1"); t = t0; s = s0; r = r0; }
        public void internalRun() { s.actor1(); }
        public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2__S2_S1_Test t; S1__S1__S1_L2__S2_S1_Test s; LLL_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2__S2_S1_Test t0, S1__S1__S1_L2__S2_S1_Test s0, LLL_Result r0) { super("EvbelixThread_APICheck_actor2"); t = t0; s = s0; r = r0; }
        public void internalRun() { s.actor2(); }
        public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Differs from the other API-check threads only in handing the result holder r to actor3, the
     * one actor that takes it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L2__S2_S1_Test t; S1__S1__S1_L2__S2_S1_Test s; LLL_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2__S2_S1_Test t0, S1__S1__S1_L2__S2_S1_Test s0, LLL_Result r0) { super("EvbelixThread_APICheck_actor3"); t = t0; s = s0; r = r0; }
        public void internalRun() { s.actor3(r); }
        public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2__S2_S1_Test t; S1__S1__S1_L2__S2_S1_Test s; LLL_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2__S2_S1_Test t0, S1__S1__S1_L2__S2_S1_Test s0, LLL_Result r0) { super("EvbelixThread_APICheck_actor4"); t = t0; s = s0; r = r0; }
        public void internalRun() { s.actor4(); }
        public void purge() { t = null; s = null; r = null; }
    }

    /**
     * Runs a single instance through all four actors concurrently and records the arbitrated
     * result once, as a quick check that the actors and the arbiter run without throwing.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        S1__S1__S1_L2__S2_S1_Test gen = new S1__S1__S1_L2__S2_S1_Test();
        LLL_Result r = new LLL_Result();
        VoidThread t1, t2, t3, t4;
        t1 = new EvbelixThread_APICheck_actor1(null, gen, r);
        t2 = new EvbelixThread_APICheck_actor2(null, gen, r);
        t3 = new EvbelixThread_APICheck_actor3(null, gen, r);
        t4 = new EvbelixThread_APICheck_actor4(null, gen, r);
        // All four threads are started before any join, so the actors can overlap on the same
        // instance.
        t1.start(); t2.start(); t3.start(); t4.start();
        // Joins run in order 1 to 4, and a throwable from an earlier thread is rethrown before
        // later threads are joined or purged.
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
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after every thread has been joined, so the join ordering makes all
        // actor writes to gen and r visible to it.
        gen.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first s instances and returns the difference between the allocated-byte
     * readings taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L2__S2_S1_Test[] ss; LLL_Result[] rs; int s;
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2__S2_S1_Test[] ss0, LLL_Result[] rs0, int s0) { super("EvbelixThread_ResourceCheck_actor1"); ss = ss0; rs = rs0; s = s0; }
        public long internalRun() { long bs = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor1(ss, rs, s); return AllocProfileSupport.getAllocatedBytes() - bs; }
        private void evbelix_check_actor1(S1__S1__S1_L2__S2_S1_Test[] ss0, LLL_Result[] rs0, int s0) {
            for (int i = 0; i < s0; i++) {
                ss0[i].actor1();
            }
        }

        public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2__S2_S1_Test[] ss; LLL_Result[] rs; int s;
        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2__S2_S1_Test[] ss0, LLL_Result[] rs0, int s0) { super("EvbelixThread_ResourceCheck_actor2"); ss = ss0; rs = rs0; s = s0; }
        public long internalRun() { long bs = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor2(ss, rs, s); return AllocProfileSupport.getAllocatedBytes() - bs; }
        private void evbelix_check_actor2(S1__S1__S1_L2__S2_S1_Test[] ss0, LLL_Result[] rs0, int s0) {
            for (int i = 0; i < s0; i++) {
                ss0[i].actor2();
            }
        }

        public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2__S2_S1_Test[] ss; LLL_Result[] rs; int s;
        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2__S2_S1_Test[] ss0, LLL_Result[] rs0, int s0) { super("EvbelixThread_ResourceCheck_actor3"); ss = ss0; rs = rs0; s = s0; }
        public long internalRun() { long bs = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor3(ss, rs, s); return AllocProfileSupport.getAllocatedBytes() - bs; }
        private void evbelix_check_actor3(S1__S1__S1_L2__S2_S1_Test[] ss0, LLL_Result[] rs0, int s0) {
            for (int i = 0; i < s0; i++) {
                // actor3 gets the holder at the same index as its instance, so each pair stays
                // matched for the arbiter.
                ss0[i].actor3(rs0[i]);
            }
        }

        public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2__S2_S1_Test[] ss; LLL_Result[] rs; int s;
        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2__S2_S1_Test[] ss0, LLL_Result[] rs0, int s0) { super("EvbelixThread_ResourceCheck_actor4"); ss = ss0; rs = rs0; s = s0; }
        public long internalRun() { long bs = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor4(ss, rs, s); return AllocProfileSupport.getAllocatedBytes() - bs; }
        private void evbelix_check_actor4(S1__S1__S1_L2__S2_S1_Test[] ss0, LLL_Result[] rs0, int s0) {
            for (int i = 0; i < s0; i++) {
                ss0[i].actor4();
            }
        }

        public void purge() { ss = null; rs = null; }
    }

    /**
     * Runs a trial batch of size s. It builds s fresh pairs, runs each actor over all of them on
     * its own thread, arbitrates and records every pair into the shared counter, and accumulates
     * bytes into res[0] and elapsed nanoseconds into res[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;
        public TestResourceEstimator(Counter<LLL_Result> c) { counter = c; }
        /**
         * res is added to with += rather than assigned, so repeated calls on the same array
         * accumulate totals; res[0] gets each worker's byte delta plus this thread's delta over
         * the whole call.
         */
        public void runWith(int s, long[] res) {
            long start = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1_L2__S2_S1_Test[] ss = new S1__S1__S1_L2__S2_S1_Test[s];
            LLL_Result[] rs = new LLL_Result[s];
            for (int i = 0; i < s; i++) {
                S1__S1__S1_L2__S2_S1_Test gen = new S1__S1__S1_L2__S2_S1_Test();
                LLL_Result r = new LLL_Result();
                ss[i] = gen;
                rs[i] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, s);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, s);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, s);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, s);
            t1.start(); t2.start(); t3.start(); t4.start();
            // If a join is interrupted, that thread's byte count is not added, it is not purged,
            // and the method moves on to the next thread.
            try {
                t1.join();
                long bs = t1.result();
                res[0] += bs;
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                long bs = t2.result();
                res[0] += bs;
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join();
                long bs = t3.result();
                res[0] += bs;
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t4.join();
                long bs = t4.result();
                res[0] += bs;
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Arbitration waits for all four joins so every actor has finished with a pair before
            // it is judged; recording follows as a separate loop.
            for (int i = 0; i < s; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < s; i++) {
                counter.record(rs[i], 1);
            }
            long end = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            res[0] += (endBytes - startBytes);
            res[1] += (end - start);
        }
    }

    /**
     * Hands the config an estimator it can call with trial sizes; results from any such runs are
     * recorded into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Total pairs per pass; for example strideSize 256 and strideCount 40 give 10240
        // instances, each worker visiting all of them every pass.
        int n_e = config.strideSize * config.strideCount;
        S1__S1__S1_L2__S2_S1_Test[] ss = new S1__S1__S1_L2__S2_S1_Test[n_e];
        LLL_Result[] rs = new LLL_Result[n_e];
        for (int i = 0; i < n_e; i++) {
            ss[i] = new S1__S1__S1_L2__S2_S1_Test();
            rs[i] = new LLL_Result();
        }
        // The first sync is created not stopping, with a party count of 4 matching the four
        // workers added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each replacement WorkerSync copies this flag
        // at the moment it is created.
        control.stopping = false;
        if (config.localAffinity) {
            // Binding failures are ignored and the run continues without affinity.
            try { AffinitySupport.tryBind(); } catch (Exception e) {} // ignore
        }
        ArrayList<CounterThread<LLL_Result>> workers = new ArrayList<CounterThread<LLL_Result>>(4);
        // gen is passed as null; the consume methods accept it, but consume_reinit overwrites its
        // local copy with each instance.
        workers.add( new EvbelixThread_actor1(ss, rs, null) );
        workers.add( new EvbelixThread_actor2(ss, rs, null) );
        workers.add( new EvbelixThread_actor3(ss, rs, null) );
        workers.add( new EvbelixThread_actor4(ss, rs, null) );
        for (CounterThread<LLL_Result> r : workers) {
            r.start();
        }
        // With time 0 or less there is no sleep, yet workers still run at least two passes: the
        // first sync is never stopping, and only the sync created after pass one copies the
        // now-true flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
               // do nothing
            }
        }
        // Workers keep running after this flag is set; each stops only once it reaches the end of
        // a pass under a sync created after this point.
        control.stopping = true;
        return workers;
    }
    /**
     * Arbitrates and records this worker's quarter of the pairs without resetting them; used on
     * the last pass, after which the arrays are not reused.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1__S1__S1_L2__S2_S1_Test[] gens, LLL_Result[] rs, S1__S1__S1_L2__S2_S1_Test gen, int n_e, int tid) {
        // The bounds split 0..n_e into four contiguous ranges with no gaps or overlaps; for n_e =
        // 10 the ranges are [0,2), [2,5), [5,7) and [7,10).
        int idBase = n_e * tid / 4;
        int nextBase = n_e * (tid + 1) / 4;
        for (int i = idBase; i < nextBase; i++) {
            LLL_Result r = rs[i];
            gens[i].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Same quarter split as the final consume, but each pair is also reset to nulls so the next
     * pass starts the actors from the same state.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1__S1__S1_L2__S2_S1_Test[] gens, LLL_Result[] rs, S1__S1__S1_L2__S2_S1_Test gen, int n_e, int tid) {
        int idBase = n_e * tid / 4;
        int nextBase = n_e * (tid + 1) / 4;
        for (int i = idBase; i < nextBase; i++) {
            LLL_Result r = rs[i];
            // The incoming gen argument is replaced here, so its value never matters.
            gen = gens[i];
            gen.arbiter(r);
            // The instance fields are cleared only after arbiter has read them.
            gen.x1 = null;
            gen.x2 = null;
            // Recording must come before r1 to r3 are nulled, since the counter records the
            // filled-in holder.
            counter.record(r, 1L);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }


    /**
     * Inner, not static, so it can read config, control and the shared workerSync of the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2__S2_S1_Test[] ss; LLL_Result[] rs; S1__S1__S1_L2__S2_S1_Test gen;
        public EvbelixThread_actor1(S1__S1__S1_L2__S2_S1_Test[] ss0, LLL_Result[] rs0, S1__S1__S1_L2__S2_S1_Test gen0) { super("EvbelixThread_actor1"); ss = ss0; rs = rs0; gen = gen0; }
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int n_e = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1; the other workers use slots 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass so every checkpoint and the stop test below use the same
                // sync.
                WorkerSync sync = workerSync;
                int counterBase = 0;
                int counterInc = 4;
                int max_base = n_e;
                
                // One checkpoint per stride with a running target that grows by 4; with
                // strideCount 3 the targets are 4, 8 and 12.
                for (int base = 0; base < max_base; base += stride) {
                evbelix_stride_actor1(base, base + stride);
                counterBase += counterInc;
                sync.awaitCheckpoint(counterBase);
                }

                // This flag was fixed when the sync was built, so a stop raised mid-pass takes
                // effect only on the next pass.
                if (sync.stopping) {
                    // tid 0 selects the first quarter of the pairs; the other workers pass 1, 2
                    // and 3.
                    evbelix_ni_consume_final(counter, ss, rs, gen, n_e, 0);
                    return counter;
                }

                // Each worker resets only its own quarter, so together the four workers reset
                // every pair exactly once per pass.
                evbelix_consume_reinit(counter, ss, rs, gen, n_e, 0);
                // Only a worker whose tryStartUpdate returns true publishes the next sync, taking
                // the stop flag as it is now; every worker then calls postUpdate on the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Covers the half-open range [start0, end0); because n_e is a whole number of strides,
         * end0 never passes n_e.
         */
        private void evbelix_stride_actor1(int start0, int end0) {
            S1__S1__S1_L2__S2_S1_Test[] tests = ss;
            LLL_Result[] res = rs;
            for (int i = start0; i < end0; i++) {
                tests[i].actor1();
            }
        }

        public void purge() { ss = null; rs = null; gen = null; }
    }

    /**
     * Same pass, checkpoint and consume cycle as actor1, running actor2 and using affinity slot 1
     * and quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2__S2_S1_Test[] ss; LLL_Result[] rs; S1__S1__S1_L2__S2_S1_Test gen;
        public EvbelixThread_actor2(S1__S1__S1_L2__S2_S1_Test[] ss0, LLL_Result[] rs0, S1__S1__S1_L2__S2_S1_Test gen0) { super("EvbelixThread_actor2"); ss = ss0; rs = rs0; gen = gen0; }
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int n_e = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int counterBase = 0;
                int counterInc = 4;
                int max_base = n_e;
                
                for (int base = 0; base < max_base; base += stride) {
                evbelix_stride_actor2(base, base + stride);
                counterBase += counterInc;
                sync.awaitCheckpoint(counterBase);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, gen, n_e, 1);
                    return counter;
                }

                // Resets quarter 1 of the pairs, the range n_e/4 up to n_e*2/4 with integer
                // division.
                evbelix_consume_reinit(counter, ss, rs, gen, n_e, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start0, int end0) {
            S1__S1__S1_L2__S2_S1_Test[] tests = ss;
            LLL_Result[] res = rs;
            for (int i = start0; i < end0; i++) {
                tests[i].actor2();
            }
        }

        public void purge() { ss = null; rs = null; gen = null; }
    }

    /**
     * Same cycle again for actor3, using slot 2 and quarter 2; its stride loop is the only one
     * that passes each result holder to the actor.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2__S2_S1_Test[] ss; LLL_Result[] rs; S1__S1__S1_L2__S2_S1_Test gen;
        public EvbelixThread_actor3(S1__S1__S1_L2__S2_S1_Test[] ss0, LLL_Result[] rs0, S1__S1__S1_L2__S2_S1_Test gen0) { super("EvbelixThread_actor3"); ss = ss0; rs = rs0; gen = gen0; }
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int n_e = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int counterBase = 0;
                int counterInc = 4;
                int max_base = n_e;
                
                for (int base = 0; base < max_base; base += stride) {
                evbelix_stride_actor3(base, base + stride);
                counterBase += counterInc;
                sync.awaitCheckpoint(counterBase);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, gen, n_e, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, gen, n_e, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Fetches the instance and holder at the same index so actor3 writes into the holder that
         * arbiter later reads for that pair.
         */
        private void evbelix_stride_actor3(int start0, int end0) {
            S1__S1__S1_L2__S2_S1_Test[] tests = ss;
            LLL_Result[] res = rs;
            for (int i = start0; i < end0; i++) {
                S1__S1__S1_L2__S2_S1_Test test = tests[i];
                LLL_Result r = res[i];
            int evbelix_trap = r.evbelix_trap;
                test.actor3(r);
            }
        }

        public void purge() { ss = null; rs = null; gen = null; }
    }

    /**
     * Last of the four workers, running actor4 with affinity slot 3 and the final quarter of the
     * pairs.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2__S2_S1_Test[] ss; LLL_Result[] rs; S1__S1__S1_L2__S2_S1_Test gen;
        public EvbelixThread_actor4(S1__S1__S1_L2__S2_S1_Test[] ss0, LLL_Result[] rs0, S1__S1__S1_L2__S2_S1_Test gen0) { super("EvbelixThread_actor4"); ss = ss0; rs = rs0; gen = gen0; }
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int n_e = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int counterBase = 0;
                int counterInc = 4;
                int max_base = n_e;
                
                for (int base = 0; base < max_base; base += stride) {
                evbelix_stride_actor4(base, base + stride);
                counterBase += counterInc;
                sync.awaitCheckpoint(counterBase);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, gen, n_e, 3);
                    return counter;
                }

                // Quarter 3 ends at n_e*4/4, which equals n_e, so the last pair is always covered
                // even when n_e is not divisible by 4.
                evbelix_consume_reinit(counter, ss, rs, gen, n_e, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Like the actor1 and actor2 strides, this loop calls the actor with no result holder.
         */
        private void evbelix_stride_actor4(int start0, int end0) {
            S1__S1__S1_L2__S2_S1_Test[] tests = ss;
            LLL_Result[] res = rs;
            for (int i = start0; i < end0; i++) {
                tests[i].actor4();
            }
        }

        public void purge() { ss = null; rs = null; gen = null; }
    }

}
