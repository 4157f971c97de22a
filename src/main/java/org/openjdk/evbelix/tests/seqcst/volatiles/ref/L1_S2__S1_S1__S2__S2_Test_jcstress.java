/*
 * Runs a four-actor concurrency test on arrays of L1_S2__S1_S1__S2__S2_Test instances and tallies
 * LLL_Result outcomes. sanityCheck runs first: one instance on four threads to surface any
 * exception, then a resource estimate that lets the config size its stride count. internalRun then
 * gives the same instance and result arrays to four worker threads. Each worker calls its actor
 * method on every instance stride by stride, meeting the others at WorkerSync checkpoints. After
 * each pass it judges its quarter of the instances into a private Counter and resets them, until a
 * stop flag carried by a freshly published WorkerSync ends the loop.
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

/**
 * Runner supplies config and control; the nested worker classes are inner (non-static) so they can
 * read config, control and the shared workerSync.
 */
@SuppressWarnings("all")
public final class L1_S2__S1_S1__S2__S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Shared by all four workers and replaced once per round by whichever worker wins
     * tryStartUpdate; volatile so the other workers see the new object when they read it at the
     * top of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an exception thrown by an actor or the
     * arbiter stops the run before any stride sizing is done.
     */
    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single sanity-check instance; the t field is stored only so purge
     * can clear it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1_S1__S2__S2_Test t;
        L1_S2__S1_S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1_S1__S2__S2_Test t, L1_S2__S1_S1__S2__S2_Test s, LLL_Result r) {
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
        L1_S2__S1_S1__S2__S2_Test t;
        L1_S2__S1_S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1_S1__S2__S2_Test t, L1_S2__S1_S1__S2__S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1_S1__S2__S2_Test t;
        L1_S2__S1_S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1_S1__S2__S2_Test t, L1_S2__S1_S1__S2__S2_Test s, LLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1_S1__S2__S2_Test t;
        L1_S2__S1_S1__S2__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1_S1__S2__S2_Test t, L1_S2__S1_S1__S2__S2_Test s, LLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Builds a single instance and result and runs all four actors on it concurrently, once, so
     * that a failing actor is caught early with its own throwable.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        L1_S2__S1_S1__S2__S2_Test s = new L1_S2__S1_S1__S2__S2_Test();
        LLL_Result r = new LLL_Result();

        // All four threads share the same s and r, just as the workers later share each array
        // element.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins in actor order and rethrows the first stored throwable found in that order; later
        // threads are not joined if an earlier one failed.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();

        // arbiter runs only after all four joins, so Thread.join guarantees it sees every actor's
        // writes; the one outcome is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);

    }

    /**
     * Runs actor1 over all totalThreads instances in sequence and returns the bytes allocated
     * around that loop, which the estimator adds into res[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int totalThreads;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int totalThreads) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.totalThreads = totalThreads;
        }

        @Override
        public long internalRun() {
            // The difference between the readings taken before and after the loop is the
            // allocation attributed to this actor's pass.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, totalThreads);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * Only actor1 receives a result object; the other three actors are called without one.
         */
        private void evbelix_check_actor1(L1_S2__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int totalThreads) {
            for (int c = 0; c < totalThreads; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int totalThreads;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int totalThreads) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.totalThreads = totalThreads;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, totalThreads);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(L1_S2__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int totalThreads) {
            for (int c = 0; c < totalThreads; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int totalThreads;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int totalThreads) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.totalThreads = totalThreads;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, totalThreads);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(L1_S2__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int totalThreads) {
            for (int c = 0; c < totalThreads; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        int totalThreads;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int totalThreads) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.totalThreads = totalThreads;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, totalThreads);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(L1_S2__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, int totalThreads) {
            for (int c = 0; c < totalThreads; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Measures one full batch at a given parallelism so config.adjustStrideCount can judge how
     * many instances a run can afford; outcomes observed during the estimate are still recorded
     * into the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * res[0] collects allocated bytes and res[1] elapsed nanoseconds, both added to rather
         * than overwritten, so repeated calls accumulate. With parallelism 4, four instance/result
         * pairs are built and each worker thread walks all four.
         */
        @Override
        public void runWith(int parallelism, long[] res) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // One instance and one result per slot; parallelism plays the role that totalThreads
            // has in a real run.
            L1_S2__S1_S1__S2__S2_Test s[] = new L1_S2__S1_S1__S2__S2_Test[parallelism];
            LLL_Result r[] = new LLL_Result[parallelism];
            for (int c = 0; c < parallelism; c++) {
                L1_S2__S1_S1__S2__S2_Test si = new L1_S2__S1_S1__S2__S2_Test();
                LLL_Result ri = new LLL_Result();
                s[c] = si;
                r[c] = ri;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(s, r, parallelism);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(s, r, parallelism);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(s, r, parallelism);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(s, r, parallelism);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's result is not added and it is not purged,
            // but the remaining threads are still joined.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // interrupt ignored, go on
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // interrupt ignored, go on
            }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // interrupt ignored, go on
            }
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // interrupt ignored, go on
            }

            // Arbitration runs only after every join attempt, so each result reflects all four
            // actors' writes unless a join was interrupted.
            for (int c = 0; c < parallelism; c++) {
                s[c].arbiter(r[c]);
            }
            for (int c = 0; c < parallelism; c++) {
                counter.record(r[c], 1);
            }

            // res[0] receives the whole-call allocation delta on top of the four per-thread deltas
            // added above.
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            res[0] += (endAlloc - startAlloc);
            res[1] += (endTime - startTime);
        }
    }

    /**
     * config.adjustStrideCount receives the estimator, and each runWith call it makes runs a full
     * batch as described above.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four worker threads still running; each yields its Counter when its internalRun
     * returns.
     */
    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 3 give 300 instance/result pairs, shared by all
        // four workers.
        int totalThreads = config.strideSize * config.strideCount;

        L1_S2__S1_S1__S2__S2_Test[] ss = new L1_S2__S1_S1__S2__S2_Test[totalThreads];
        LLL_Result[] rs = new LLL_Result[totalThreads];
        for (int c = 0; c < totalThreads; c++) {
            ss[c] = new L1_S2__S1_S1__S2__S2_Test();
            rs[c] = new LLL_Result();
        }

        // Four participants, one per actor. The first WorkerSync is built with false for its
        // stopping argument, so stopping is requested only through the objects workers create
        // later.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored; each worker still attempts its own per-thread bind from
        // localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do not care
            }
        }

        // The s argument is null; workers read instances only from the shared arrays.
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLL_Result> t : threads) {
            t.start();
        }

        // With time 0 or less the stop flag is set right after the threads start, and the workers
        // still finish the rounds already under way.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // interrupt ignored, go on
            }
        }

        // Workers do not read this flag directly; it reaches them only when a new WorkerSync is
        // constructed from control.stopping at the end of a round.
        control.stopping = true;

        return threads;
    }

    /**
     * Final pass for one worker: arbitrates and records its quarter of the pairs without resetting
     * them, since no further round uses them.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, L1_S2__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1_S1__S2__S2_Test s, int totalThreads, int localId) {
        // Quarter bounds use integer division and each worker's end equals the next worker's
        // start, so no slot is skipped or taken twice. Example with totalThreads 10: ids 0..3
        // cover [0,2), [2,5), [5,7), [7,10).
        int until = totalThreads * (localId + 1) / 4;
        for (int c = totalThreads * localId / 4; c < until; c++) {
            LLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final, but it also resets each instance and its result
     * for reuse in the next round.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, L1_S2__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1_S1__S2__S2_Test s, int totalThreads, int localId) {
        // Same quarter bounds as the final pass, so each slot is arbitrated by exactly one worker
        // per round.
        int until = totalThreads * (localId + 1) / 4;
        for (int c = totalThreads * localId / 4; c < until; c++) {
            LLL_Result r = rs[c];
            L1_S2__S1_S1__S2__S2_Test t = ss[c];
            t.arbiter(r);
            // Fields are cleared only after arbiter has read them, so the next round's actors
            // start from null references.
            t.x1 = null;
            t.x2 = null;
            // counter.record is called with r before r1..r3 are set to null.
            counter.record(r, 1);
      r.r1 = null;
      r.r2 = null;
      r.r3 = null;
        }
    }


    /**
     * Worker for actor1, bound to affinity slot 0 and owning quarter 0 of the pairs when
     * consuming.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_S2__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds. Each round runs actor1 across all strides, then either does the final
         * consume and returns, or consumes with reset and takes part in swapping workerSync.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1()  {
            int totalThreads = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so every checkpoint, the stopping test and postUpdate in
                // this round use the same object, even if another worker publishes a new one
                // meanwhile.
                WorkerSync sync = workerSync;
                int lastStride = 0;
                // Example: strideSize 100 and totalThreads 300 visit strides starting at 0, 100
                // and 200, waiting at checkpoints 4, 8 and 12, since lastStride grows by 4 per
                // stride to match the four workers.
                for (int c = 0; c < totalThreads; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }

                // stopping comes from the sync used in this round, which was created from
                // control.stopping at the end of an earlier round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalThreads, 0);
                    return counter;
                }

                // Only this worker's quarter is consumed; the other three workers handle the
                // remaining slots in parallel.
                evbelix_consume_reinit(counter, ss, rs, null, totalThreads, 0);

                // At most one worker per round should win here and publish the next WorkerSync,
                // which records whether control.stopping was set by then.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Called by every worker, winner or not, after any replacement has been published.
                sync.postUpdate();
            }
        }

        /**
         * Iterates from base up to but not including until; until is base plus strideSize, and
         * since totalThreads is strideSize times strideCount, the last stride ends exactly at
         * totalThreads.
         */
        private void evbelix_stride_actor1(int base, int until) {
            L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = base; c < until; c++) {
                L1_S2__S1_S1__S2__S2_Test si = ss[c];
                LLL_Result ri = rs[c];
                int evbelix_trap = ri.evbelix_trap;
                si.actor1(ri);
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
     * Worker for actor2, bound to affinity slot 1 and consuming quarter 1; its round loop matches
     * actor1's except that the actor takes no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_S2__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2()  {
            int totalThreads = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int c = 0; c < totalThreads; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalThreads, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalThreads, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Only instances are touched here; results are read solely during the consume steps.
         */
        private void evbelix_stride_actor2(int base, int until) {
            L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = base; c < until; c++) {
                L1_S2__S1_S1__S2__S2_Test si = ss[c];
                si.actor2();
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
     * Worker for actor3, bound to affinity slot 2 and consuming quarter 2, with the same round and
     * checkpoint scheme as the other workers.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_S2__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3()  {
            int totalThreads = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int c = 0; c < totalThreads; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalThreads, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalThreads, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int base, int until) {
            L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = base; c < until; c++) {
                L1_S2__S1_S1__S2__S2_Test si = ss[c];
                si.actor3();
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
     * Worker for actor4, bound to affinity slot 3 and consuming the last quarter, which runs to
     * totalThreads.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        L1_S2__S1_S1__S2__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2__S1_S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_S2__S1_S1__S2__S2_Test[] ss, LLL_Result[] rs, L1_S2__S1_S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4()  {
            int totalThreads = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                for (int c = 0; c < totalThreads; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalThreads, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalThreads, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Same stride walk as the other workers, calling actor4 on each instance in the range.
         */
        private void evbelix_stride_actor4(int base, int until) {
            L1_S2__S1_S1__S2__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = base; c < until; c++) {
                L1_S2__S1_S1__S2__S2_Test si = ss[c];
                si.actor4();
            }
        }

        /**
         * Clears the array references so a finished worker no longer keeps the instances and
         * results reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

}
