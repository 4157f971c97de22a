/*
 * Drives a four-actor concurrency test over S1__S1__S1__S1_S1_L1_Test instances and tallies the
 * LL_Result outcomes in counters. sanityCheck first runs the four actor methods once on a single
 * instance in separate threads. It then hands a TestResourceEstimator to the config so that
 * batches of a chosen step size can be timed and their allocation measured. internalRun builds
 * strideSize * strideCount instances and starts four CounterThread workers, each sweeping every
 * instance with its own actor method, and it requests a stop after config.time milliseconds.
 * Workers meet at WorkerSync checkpoints after each stride, judge and reset their own quarter of
 * the instances, and move to a fresh shared WorkerSync each round until one carries the stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * config and control, used throughout, come from Runner; outcomes are counted as LL_Result values.
 */
public final class S1__S1__S1__S1_S1_L1_Test_jcstress extends Runner<LL_Result> {

    /**
     * Barrier for the current round, shared by the four workers. Each worker reads it into a local
     * at the top of a round, and one worker replaces it between rounds; volatile makes the
     * replacement visible to the other three at their next read.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1__S1_S1_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-instance API check runs first, so an exception from an actor or the arbiter is
     * thrown before the resource sizing step starts.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<LL_Result> cntr) throws Throwable {
        evbelix_sanityCheck_API(cntr);
        evbelix_sanityCheck_Resource(cntr);
    }

    /**
     * Runs actor1 once on the shared instance for the API check; t and r are held only so that
     * purge can drop them, since actor1 is called without a result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        S1__S1__S1__S1_S1_L1_Test t, s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1__S1_S1_L1_Test t, S1__S1__S1__S1_S1_L1_Test s, LL_Result r) {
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
     * Same shape as the actor1 check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        S1__S1__S1__S1_S1_L1_Test t, s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1__S1_S1_L1_Test t, S1__S1__S1__S1_S1_L1_Test s, LL_Result r) {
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

    /**
     * Same shape as the actor1 check thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        S1__S1__S1__S1_S1_L1_Test t, s;
        LL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1__S1_S1_L1_Test t, S1__S1__S1__S1_S1_L1_Test s, LL_Result r) {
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
     * Of the four API-check threads, this is the only one that passes the shared LL_Result to its
     * actor.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        S1__S1__S1__S1_S1_L1_Test t, s;
        LL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1__S1_S1_L1_Test t, S1__S1__S1__S1_S1_L1_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Joins the threads in actor order and rethrows the first stored throwable it meets, so a
     * failure in actor1 wins even if later actors also failed; threads after the throwing one are
     * then neither joined nor purged. The arbiter runs only after all four joins succeed, and
     * exactly one outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<LL_Result> cntr) throws Throwable {
        S1__S1__S1__S1_S1_L1_Test s = new S1__S1__S1__S1_S1_L1_Test();
        LL_Result r = new LL_Result();
        // t is passed as null; the check threads read only s and r in internalRun.
        VoidThread evbelix_t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread evbelix_t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread evbelix_t_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread evbelix_t_actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        evbelix_t_actor1.start();
        evbelix_t_actor2.start();
        evbelix_t_actor3.start();
        evbelix_t_actor4.start();
        evbelix_t_actor1.join();
        if (evbelix_t_actor1.throwable() != null) throw evbelix_t_actor1.throwable();
        evbelix_t_actor1.purge();
        evbelix_t_actor2.join();
        if (evbelix_t_actor2.throwable() != null) throw evbelix_t_actor2.throwable();
        evbelix_t_actor2.purge();
        evbelix_t_actor3.join();
        if (evbelix_t_actor3.throwable() != null) throw evbelix_t_actor3.throwable();
        evbelix_t_actor3.purge();
        evbelix_t_actor4.join();
        if (evbelix_t_actor4.throwable() != null) throw evbelix_t_actor4.throwable();
        evbelix_t_actor4.purge();
        s.arbiter(r);
        cntr.record(r, 1);
    }

    /**
     * Resource-check worker: runs actor1 over the first size instances and returns the difference
     * in AllocProfileSupport.getAllocatedBytes() read before and after that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1__S1_S1_L1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1__S1_S1_L1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem;
        }

        /**
         * Requires size to be at most ss.length, or the loop throws
         * ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(S1__S1__S1__S1_S1_L1_Test[] ss, LL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
    S1__S1__S1__S1_S1_L1_Test s = ss[i];
    
    s.actor1();
}
        }

        /**
         * Drops this thread's references to the batch arrays once the estimator has read its
         * result.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1__S1_S1_L1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1__S1_S1_L1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem;
        }

        private void evbelix_check_actor2(S1__S1__S1__S1_S1_L1_Test[] ss, LL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
    S1__S1__S1__S1_S1_L1_Test s = ss[i];
    
    s.actor2();
}
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1__S1_S1_L1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1__S1_S1_L1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem;
        }

        private void evbelix_check_actor3(S1__S1__S1__S1_S1_L1_Test[] ss, LL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
    S1__S1__S1__S1_S1_L1_Test s = ss[i];
    
    s.actor3();
}
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the other resource threads, except that actor4 also gets the result object stored at
     * the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1__S1_S1_L1_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1__S1_S1_L1_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - mem;
        }

        private void evbelix_check_actor4(S1__S1__S1__S1_S1_L1_Test[] ss, LL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
    S1__S1__S1__S1_S1_L1_Test s = ss[i];
    // Instance and result are paired by index, the same pairing the arbiter loop in runWith relies
    // on.
    LL_Result r = rs[i];
    
    s.actor4(r);
}
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs one test batch per runWith call and adds its cost into the caller's array; outcomes
     * from every batch are recorded into cntr.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<LL_Result> cntr;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<LL_Result> cntr) {
            this.cntr = cntr;
        }

        /**
         * elapsedAlloc[0] collects allocated bytes and elapsedAlloc[1] elapsed nanoseconds; both
         * are only added to, so the caller can sum several steps. Example: with stepSize 1000, the
         * batch builds 1000 instance and result pairs, all four threads sweep them at once, and
         * 1000 outcomes are recorded.
         */
        @Override
        public void runWith(int stepSize, long[] elapsedAlloc) {
            // Both readings start before the arrays are built, so building the batch counts toward
            // this step's time and allocation.
            long time = System.nanoTime();
            long mem = AllocProfileSupport.getAllocatedBytes();



            S1__S1__S1__S1_S1_L1_Test[] ss = new S1__S1__S1__S1_S1_L1_Test[stepSize];
            LL_Result[] rs = new LL_Result[stepSize];
            for (int i = 0; i < stepSize; i++) {
                S1__S1__S1__S1_S1_L1_Test s = new S1__S1__S1__S1_S1_L1_Test();
                LL_Result r = new LL_Result();
                rs[i] = r;
                ss[i] = s;
            }

            // All four threads share the same arrays, so every instance is hit by all four actors
            // concurrently, but with no checkpoints between strides.
            LongThread evbelix_t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stepSize);
            LongThread evbelix_t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stepSize);
            LongThread evbelix_t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stepSize);
            LongThread evbelix_t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stepSize);
            evbelix_t_actor1.start();
            evbelix_t_actor2.start();
            evbelix_t_actor3.start();
            evbelix_t_actor4.start();
            // If a join is interrupted, that thread's allocation is not added and its purge is
            // skipped; the step still goes on to the remaining threads.
            try {
                evbelix_t_actor1.join();
                elapsedAlloc[0] += evbelix_t_actor1.result();
                evbelix_t_actor1.purge();
            } catch (InterruptedException e) {
                // Poor sanity check result?
            }
            try {
                evbelix_t_actor2.join();
                elapsedAlloc[0] += evbelix_t_actor2.result();
                evbelix_t_actor2.purge();
            } catch (InterruptedException e) {
                // Poor sanity check result?
            }
            try {
                evbelix_t_actor3.join();
                elapsedAlloc[0] += evbelix_t_actor3.result();
                evbelix_t_actor3.purge();
            } catch (InterruptedException e) {
                // Poor sanity check result?
            }
            try {
                evbelix_t_actor4.join();
                elapsedAlloc[0] += evbelix_t_actor4.result();
                evbelix_t_actor4.purge();
            } catch (InterruptedException e) {
                // Poor sanity check result?
            }

            // Runs after the four join attempts; with no interruption, every instance has been
            // through all four actors before its arbiter runs. Outcomes are recorded in a second
            // pass.
            for (int i = 0; i < stepSize; i++) {{
        S1__S1__S1__S1_S1_L1_Test s = ss[i];
        LL_Result r = rs[i];
        s.arbiter(r);
    }}
            for (int i = 0; i < stepSize; i++) {{
        LL_Result r = rs[i];
        cntr.record(r, 1);
    }}

            // End readings come after recording, so the step's cost includes arbitration and
            // counting as well as the actors. The whole-step allocation is added to
            // elapsedAlloc[0] on top of the per-thread amounts already added above.
            long timeEnd = System.nanoTime();
            long memEnd = AllocProfileSupport.getAllocatedBytes();
            elapsedAlloc[0] += (memEnd - mem);
            elapsedAlloc[1] += (timeEnd - time);
        }
    }

    /**
     * Passes an estimator bound to cntr to config.adjustStrideCount, so any batch run through
     * runWith records its outcomes into the same counter the API check used.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<LL_Result> cntr) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cntr));
    }

    /**
     * Builds the objects for one round, starts the workers, then blocks the calling thread for
     * config.time milliseconds before requesting a stop. Example: strideSize 100 and strideCount
     * 50 give 5000 instance and result pairs, swept as 50 strides of 100 in each round.
     */
    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        int totalSize = config.strideSize * config.strideCount;
        final S1__S1__S1__S1_S1_L1_Test[] ss = new S1__S1__S1__S1_S1_L1_Test[totalSize];
        final LL_Result[] rs = new LL_Result[totalSize];

        for (int i = 0; i < totalSize; i++) {
            ss[i] = new S1__S1__S1__S1_S1_L1_Test();
            rs[i] = new LL_Result();
        }

        // Built with stopping false and four parties, matching the four workers added below. It
        // must exist before any worker starts, because each one reads workerSync at the top of its
        // first round.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each replacement WorkerSync is built from
        // control.stopping; a leftover true would end the run after the first round.
        control.stopping = false;
        // A failed tryBind is ignored and the run continues.
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // AffinitySupport.tryBind may fail for any number of reasons
            }
        }
        final ArrayList<CounterThread<LL_Result>> threads = new ArrayList<CounterThread<LL_Result>>(4);
        // Each worker gets the shared arrays and a null t; its slice of the arrays comes from the
        // fixed thread id written into its own iteration method.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread thread : threads) {
            thread.start();
        }

        // With time zero or negative there is no sleep and the stop is requested at once; the
        // workers still finish their current round.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) { }
        }
        // Only requests the stop: workers see it through the next WorkerSync built from this flag,
        // so each finishes at least its current round before returning its counter. The returned
        // threads may still be running.
        control.stopping = true;
        return threads;
    }

    /**
     * Final consume: judges and records this thread's quarter with no reset, since no later round
     * reuses these objects. Bounds come from integer division, so with totalSize 10 the threads
     * get [0,2), [2,5), [5,7) and [7,10), covering every index once. They hold while (threadId +
     * 1) * totalSize fits in an int.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<LL_Result> cntr, S1__S1__S1__S1_S1_L1_Test[] ss, LL_Result[] rs, S1__S1__S1__S1_S1_L1_Test t, int totalSize, int threadId) {
        final int start = (threadId * totalSize / 4);
        final int stop = ((threadId + 1) * totalSize / 4);
        for (int index = start; index < stop; index++) {
            LL_Result r = rs[index];
            S1__S1__S1__S1_S1_L1_Test s = ss[index];
            s.arbiter(r);
            cntr.record(r, 1);
        }
    }

    /**
     * Per-round consume: the arbiter reads each instance before its x1 is nulled, and record is
     * given r before r1 and r2 are nulled, so the next round starts with those fields null.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<LL_Result> cntr, S1__S1__S1__S1_S1_L1_Test[] ss, LL_Result[] rs, S1__S1__S1__S1_S1_L1_Test t, int totalSize, int threadId) {
        // This uses the same slicing as evbelix_ni_consume_final, so each index is judged and
        // reset by exactly one worker per round.
        final int start = (threadId * totalSize / 4);
        final int stop = ((threadId + 1) * totalSize / 4);
        for (int index = start; index < stop; index++) {
            LL_Result r = rs[index];
            S1__S1__S1__S1_S1_L1_Test s = ss[index];
            s.arbiter(r);
            s.x1 = null;
            cntr.record(r, 1);
            
            r.r1 = null;
            r.r2 = null;
        }
    }

        /**
         * Timed worker for actor1; as an inner class it reads config, control and workerSync from
         * the enclosing runner.
         */
        public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
            S1__S1__S1__S1_S1_L1_Test[] ss;
            LL_Result[] rs;
            S1__S1__S1__S1_S1_L1_Test t;

            public EvbelixThread_actor1(S1__S1__S1__S1_S1_L1_Test[] ss, LL_Result[] rs, S1__S1__S1__S1_S1_L1_Test t) {
                super("EvbelixThread_actor1");
                this.ss = ss;
                this.rs = rs;
                this.t = t;
            }

            @Override
            public org.openjdk.evbelix.util.Counter<LL_Result> internalRun() {
                return evbelix_iteration_actor1();
            }

            /**
             * Loops in rounds: each round sweeps every stride and waits at a checkpoint after each
             * one. Then it either ends with a final consume, when the round's sync is marked
             * stopping, or consumes with reset and moves to the next sync. The counter is local to
             * this thread and is returned only at the end.
             */
            private org.openjdk.evbelix.util.Counter<LL_Result> evbelix_iteration_actor1() {
                final int totalSize = S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.strideSize * S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.strideCount;
                final int strideSize = S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.strideSize;
                final org.openjdk.evbelix.util.Counter<LL_Result> cntr = new org.openjdk.evbelix.util.Counter<LL_Result>();

                if (S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.localAffinity) {
                    // Pins this worker to slot 0 of the affinity map; unlike the caller's tryBind,
                    // a failure here is not caught.
                    AffinitySupport.bind(S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.localAffinityMap[0]);
                }

                while (true) {
                    // Read once per round, so the whole round, including the update step, uses one
                    // sync even after another worker replaces the field.
                    final WorkerSync sync = S1__S1__S1__S1_S1_L1_Test_jcstress.this.workerSync;
                    int checkpoint = 0;

                    for (int indexHi = 0; indexHi < totalSize; indexHi += strideSize) {
                        int indexLo = indexHi;
                        int indexMx = indexHi + strideSize;
                        evbelix_stride_actor1(indexLo, indexMx);
                        // Grows by 4 per stride, the party count given to WorkerSync; with
                        // strideCount 3 the targets are 4, 8 and 12.
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }

                    // Tested only after the last checkpoint of the round, on the sync all four
                    // workers share for that round.
                    if (sync.stopping) {
                        evbelix_ni_consume_final(cntr, ss, rs, null, totalSize, 0);
                        return cntr;
                    }

                    // Uses slice 0, the same id as the final consume, so this worker always
                    // handles the same quarter of the arrays.
                    evbelix_consume_reinit(cntr, ss, rs, null, totalSize, 0);

                    // This worker publishes the next sync, built from the current
                    // control.stopping, only when tryStartUpdate returns true; every worker calls
                    // postUpdate on the old sync either way.
                    if (sync.tryStartUpdate()) {
                        S1__S1__S1__S1_S1_L1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1__S1_S1_L1_Test_jcstress.this.control.stopping, 4, S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            /**
             * Runs actor1 on each instance in the half-open range [indexLo, indexMx).
             */
            private void evbelix_stride_actor1(int indexLo, int indexMx) {
                final S1__S1__S1__S1_S1_L1_Test[] ss = this.ss;
                final LL_Result[] rs = this.rs;
                for (int index = indexLo; index < indexMx; index++) {
        S1__S1__S1__S1_S1_L1_Test s = ss[index];
s.actor1();
    }
            }

            /**
             * Drops the array references; t was null from the start, since internalRun passes
             * null.
             */
            @Override
            public void purge() {
                ss = null;
                rs = null;
                t = null;
            }
        }

        /**
         * Timed worker for actor2, the same round loop as actor1 with thread id 1.
         */
        public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
            S1__S1__S1__S1_S1_L1_Test[] ss;
            LL_Result[] rs;
            S1__S1__S1__S1_S1_L1_Test t;

            public EvbelixThread_actor2(S1__S1__S1__S1_S1_L1_Test[] ss, LL_Result[] rs, S1__S1__S1__S1_S1_L1_Test t) {
                super("EvbelixThread_actor2");
                this.ss = ss;
                this.rs = rs;
                this.t = t;
            }

            @Override
            public org.openjdk.evbelix.util.Counter<LL_Result> internalRun() {
                return evbelix_iteration_actor2();
            }

            private org.openjdk.evbelix.util.Counter<LL_Result> evbelix_iteration_actor2() {
                final int totalSize = S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.strideSize * S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.strideCount;
                final int strideSize = S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.strideSize;
                final org.openjdk.evbelix.util.Counter<LL_Result> cntr = new org.openjdk.evbelix.util.Counter<LL_Result>();

                if (S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.localAffinity) {
                    // Slot 1 of the affinity map, matching slice 1 in the consume calls below.
                    AffinitySupport.bind(S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.localAffinityMap[1]);
                }

                while (true) {
                    final WorkerSync sync = S1__S1__S1__S1_S1_L1_Test_jcstress.this.workerSync;
                    int checkpoint = 0;

                    for (int indexHi = 0; indexHi < totalSize; indexHi += strideSize) {
                        int indexLo = indexHi;
                        int indexMx = indexHi + strideSize;
                        evbelix_stride_actor2(indexLo, indexMx);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }

                    if (sync.stopping) {
                        // Slice 1, the same quarter this worker resets in every earlier round.
                        evbelix_ni_consume_final(cntr, ss, rs, null, totalSize, 1);
                        return cntr;
                    }

                    evbelix_consume_reinit(cntr, ss, rs, null, totalSize, 1);

                    if (sync.tryStartUpdate()) {
                        S1__S1__S1__S1_S1_L1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1__S1_S1_L1_Test_jcstress.this.control.stopping, 4, S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            /**
             * Runs actor2 on each instance in [indexLo, indexMx).
             */
            private void evbelix_stride_actor2(int indexLo, int indexMx) {
                final S1__S1__S1__S1_S1_L1_Test[] ss = this.ss;
                final LL_Result[] rs = this.rs;
                for (int index = indexLo; index < indexMx; index++) {
        S1__S1__S1__S1_S1_L1_Test s = ss[index];
s.actor2();
    }
            }

            @Override
            public void purge() {
                ss = null;
                rs = null;
                t = null;
            }
        }

        /**
         * Timed worker for actor3, the same round loop with thread id 2.
         */
        public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
            S1__S1__S1__S1_S1_L1_Test[] ss;
            LL_Result[] rs;
            S1__S1__S1__S1_S1_L1_Test t;

            public EvbelixThread_actor3(S1__S1__S1__S1_S1_L1_Test[] ss, LL_Result[] rs, S1__S1__S1__S1_S1_L1_Test t) {
                super("EvbelixThread_actor3");
                this.ss = ss;
                this.rs = rs;
                this.t = t;
            }

            @Override
            public org.openjdk.evbelix.util.Counter<LL_Result> internalRun() {
                return evbelix_iteration_actor3();
            }

            private org.openjdk.evbelix.util.Counter<LL_Result> evbelix_iteration_actor3() {
                final int totalSize = S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.strideSize * S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.strideCount;
                final int strideSize = S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.strideSize;
                final org.openjdk.evbelix.util.Counter<LL_Result> cntr = new org.openjdk.evbelix.util.Counter<LL_Result>();

                if (S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.localAffinity) {
                    // Slot 2 of the affinity map, matching slice 2 below.
                    AffinitySupport.bind(S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.localAffinityMap[2]);
                }

                while (true) {
                    final WorkerSync sync = S1__S1__S1__S1_S1_L1_Test_jcstress.this.workerSync;
                    int checkpoint = 0;

                    for (int indexHi = 0; indexHi < totalSize; indexHi += strideSize) {
                        int indexLo = indexHi;
                        int indexMx = indexHi + strideSize;
                        evbelix_stride_actor3(indexLo, indexMx);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }

                    if (sync.stopping) {
                        // Slice 2: with totalSize 10 this covers indices 5 and 6.
                        evbelix_ni_consume_final(cntr, ss, rs, null, totalSize, 2);
                        return cntr;
                    }

                    evbelix_consume_reinit(cntr, ss, rs, null, totalSize, 2);

                    if (sync.tryStartUpdate()) {
                        S1__S1__S1__S1_S1_L1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1__S1_S1_L1_Test_jcstress.this.control.stopping, 4, S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            /**
             * Runs actor3 on each instance in [indexLo, indexMx).
             */
            private void evbelix_stride_actor3(int indexLo, int indexMx) {
                final S1__S1__S1__S1_S1_L1_Test[] ss = this.ss;
                final LL_Result[] rs = this.rs;
                for (int index = indexLo; index < indexMx; index++) {
        S1__S1__S1__S1_S1_L1_Test s = ss[index];
s.actor3();
    }
            }

            @Override
            public void purge() {
                ss = null;
                rs = null;
                t = null;
            }
        }

        /**
         * Timed worker for actor4, the same round loop with thread id 3; its stride loop also
         * passes each result object to the actor.
         */
        public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
            S1__S1__S1__S1_S1_L1_Test[] ss;
            LL_Result[] rs;
            S1__S1__S1__S1_S1_L1_Test t;

            public EvbelixThread_actor4(S1__S1__S1__S1_S1_L1_Test[] ss, LL_Result[] rs, S1__S1__S1__S1_S1_L1_Test t) {
                super("EvbelixThread_actor4");
                this.ss = ss;
                this.rs = rs;
                this.t = t;
            }

            @Override
            public org.openjdk.evbelix.util.Counter<LL_Result> internalRun() {
                return evbelix_iteration_actor4();
            }

            private org.openjdk.evbelix.util.Counter<LL_Result> evbelix_iteration_actor4() {
                final int totalSize = S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.strideSize * S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.strideCount;
                final int strideSize = S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.strideSize;
                final org.openjdk.evbelix.util.Counter<LL_Result> cntr = new org.openjdk.evbelix.util.Counter<LL_Result>();

                if (S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.localAffinity) {
                    // Slot 3 of the affinity map, matching slice 3 below.
                    AffinitySupport.bind(S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.localAffinityMap[3]);
                }

                while (true) {
                    final WorkerSync sync = S1__S1__S1__S1_S1_L1_Test_jcstress.this.workerSync;
                    int checkpoint = 0;

                    for (int indexHi = 0; indexHi < totalSize; indexHi += strideSize) {
                        int indexLo = indexHi;
                        int indexMx = indexHi + strideSize;
                        evbelix_stride_actor4(indexLo, indexMx);
                        checkpoint += 4;
                        sync.awaitCheckpoint(checkpoint);
                    }

                    if (sync.stopping) {
                        // Slice 3 ends at totalSize, so any remainder from the integer division
                        // lands here; with totalSize 10 it covers 7, 8 and 9.
                        evbelix_ni_consume_final(cntr, ss, rs, null, totalSize, 3);
                        return cntr;
                    }

                    evbelix_consume_reinit(cntr, ss, rs, null, totalSize, 3);

                    if (sync.tryStartUpdate()) {
                        S1__S1__S1__S1_S1_L1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1__S1_S1_L1_Test_jcstress.this.control.stopping, 4, S1__S1__S1__S1_S1_L1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            /**
             * The only stride loop that loads result slots, because actor4 is the only actor given
             * an LL_Result; the index pairs each instance with its own result.
             */
            private void evbelix_stride_actor4(int indexLo, int indexMx) {
                final S1__S1__S1__S1_S1_L1_Test[] ss = this.ss;
                final LL_Result[] rs = this.rs;
                for (int index = indexLo; index < indexMx; index++) {
        S1__S1__S1__S1_S1_L1_Test s = ss[index];
LL_Result r = rs[index];
// Touches the result slot before the actor runs
int evbelix_trap = r.evbelix_trap;
s.actor4(r);
    }
            }

            /**
             * Drops the array references; t was null from the start.
             */
            @Override
            public void purge() {
                ss = null;
                rs = null;
                t = null;
            }
        }

}
