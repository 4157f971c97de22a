/*
 * Runs four actor methods of L1_S1__S1__S2__S2_L2_Test at once, one per thread, over shared arrays
 * of test instances and IIII_Result objects, and counts each pair's result after the instance's
 * arbiter has run on it. sanityCheck runs every actor once on one instance, rethrowing failures,
 * then lets the config size the stride count through a ResourceEstimator. internalRun builds
 * strideSize * strideCount pairs, starts four workers that sweep all pairs stride by stride under
 * a shared WorkerSync, sleeps config.time milliseconds and raises control.stopping. Between rounds
 * each worker arbitrates, counts and resets its own quarter of the pairs, and one worker installs
 * a fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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
 * Actors 1 and 4 are handed a result object and actors 2 and 3 are not, so throughout this class
 * only actor1, actor4 and the arbiter receive an IIII_Result.
 */
public final class L1_S1__S1__S2__S2_L2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Shared by the four workers: each reads it at the start of a round and one of them replaces
     * it between rounds. It is volatile so that a replacement written by one worker is seen by the
     * others' next read.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1__S2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-instance API check runs before the resource sizing; an exception from the API
     * check propagates and the resource step is then skipped.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    
            /**
             * Thread wrapper for the API check that runs actor1 once on the shared instance s with
             * result r; the caller passes t as null. purge drops all three references once the
             * thread has been joined.
             */
            private static class EvbelixThread_APICheck_actor1 extends VoidThread {
                L1_S1__S1__S2__S2_L2_Test t;
                L1_S1__S1__S2__S2_L2_Test s;
                IIII_Result r;

                public EvbelixThread_APICheck_actor1(L1_S1__S1__S2__S2_L2_Test t, L1_S1__S1__S2__S2_L2_Test s, IIII_Result r) {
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
        

            /**
             * Same shape as the actor1 wrapper, but actor2 takes no result, so r is only held and
             * cleared.
             */
            private static class EvbelixThread_APICheck_actor2 extends VoidThread {
                L1_S1__S1__S2__S2_L2_Test t;
                L1_S1__S1__S2__S2_L2_Test s;
                IIII_Result r;

                public EvbelixThread_APICheck_actor2(L1_S1__S1__S2__S2_L2_Test t, L1_S1__S1__S2__S2_L2_Test s, IIII_Result r) {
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
                L1_S1__S1__S2__S2_L2_Test t;
                L1_S1__S1__S2__S2_L2_Test s;
                IIII_Result r;

                public EvbelixThread_APICheck_actor3(L1_S1__S1__S2__S2_L2_Test t, L1_S1__S1__S2__S2_L2_Test s, IIII_Result r) {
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
             * Like the actor1 wrapper, passing r to actor4, so actors 1 and 4 both write into the
             * same result object during the check.
             */
            private static class EvbelixThread_APICheck_actor4 extends VoidThread {
                L1_S1__S1__S2__S2_L2_Test t;
                L1_S1__S1__S2__S2_L2_Test s;
                IIII_Result r;

                public EvbelixThread_APICheck_actor4(L1_S1__S1__S2__S2_L2_Test t, L1_S1__S1__S2__S2_L2_Test s, IIII_Result r) {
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
     * Exercises each actor exactly once on one fresh instance, with all four running at once, then
     * arbitrates and records that single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S1__S1__S2__S2_L2_Test t = new L1_S1__S1__S2__S2_L2_Test();
        IIII_Result r = new IIII_Result();

        // The first constructor argument is null here; the instance goes in as s, which is the
        // reference internalRun calls.
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, t, r);
VoidThread a2 = new EvbelixThread_APICheck_actor2(null, t, r);
VoidThread a3 = new EvbelixThread_APICheck_actor3(null, t, r);
VoidThread a4 = new EvbelixThread_APICheck_actor4(null, t, r);

        // All four are started before any join so the actors can overlap on the shared instance.
        a1.start();
a2.start();
a3.start();
a4.start();
        // Joins go in actor order and the first stored throwable met in that order is rethrown;
        // purge then drops the thread's references. If actor1 failed, the later threads are
        // neither joined nor purged here.
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
a4.join();
        if (a4.throwable() != null) throw a4.throwable();
        a4.purge();

        // arbiter runs only after all four joins, so it sees every actor's completed effects on t
        // and r.
        t.arbiter(r);
        counter.record(r, 1);
    }

    
            /**
             * Resource-check wrapper that runs actor1 over the first size pairs and returns, as
             * its long result, the change in AllocProfileSupport.getAllocatedBytes() read just
             * before and just after the loop.
             */
            private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
                L1_S1__S1__S2__S2_L2_Test[] ss;
                IIII_Result[] rs;
                int size;

                public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
                    super("EvbelixThread_ResourceCheck_actor1");
                    this.ss = ss;
                    this.rs = rs;
                    this.size = size;
                }

                @Override
                public long internalRun() {
                    long before = AllocProfileSupport.getAllocatedBytes();
                    evbelix_check_actor1(ss, rs, size);
                    return AllocProfileSupport.getAllocatedBytes() - before;
                }

                
        /**
         * Index c pairs ss[c] with rs[c]; size must not exceed either array's length.
         */
        private void evbelix_check_actor1(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }
    

                @Override
                public void purge() {
                    ss = null;
                    rs = null;
                }
            }
        

            /**
             * Same as the actor1 resource wrapper but calls actor2, which takes no result, so rs
             * is only held and cleared.
             */
            private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
                L1_S1__S1__S2__S2_L2_Test[] ss;
                IIII_Result[] rs;
                int size;

                public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
                    super("EvbelixThread_ResourceCheck_actor2");
                    this.ss = ss;
                    this.rs = rs;
                    this.size = size;
                }

                @Override
                public long internalRun() {
                    long before = AllocProfileSupport.getAllocatedBytes();
                    evbelix_check_actor2(ss, rs, size);
                    return AllocProfileSupport.getAllocatedBytes() - before;
                }

                
        private void evbelix_check_actor2(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            
            for (int c = 0; c < size; c++) {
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
                L1_S1__S1__S2__S2_L2_Test[] ss;
                IIII_Result[] rs;
                int size;

                public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
                    super("EvbelixThread_ResourceCheck_actor3");
                    this.ss = ss;
                    this.rs = rs;
                    this.size = size;
                }

                @Override
                public long internalRun() {
                    long before = AllocProfileSupport.getAllocatedBytes();
                    evbelix_check_actor3(ss, rs, size);
                    return AllocProfileSupport.getAllocatedBytes() - before;
                }

                
        private void evbelix_check_actor3(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }
    

                @Override
                public void purge() {
                    ss = null;
                    rs = null;
                }
            }
        

            /**
             * Same as the actor1 resource wrapper, passing rs[c] to actor4.
             */
            private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
                L1_S1__S1__S2__S2_L2_Test[] ss;
                IIII_Result[] rs;
                int size;

                public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
                    super("EvbelixThread_ResourceCheck_actor4");
                    this.ss = ss;
                    this.rs = rs;
                    this.size = size;
                }

                @Override
                public long internalRun() {
                    long before = AllocProfileSupport.getAllocatedBytes();
                    evbelix_check_actor4(ss, rs, size);
                    return AllocProfileSupport.getAllocatedBytes() - before;
                }

                
        private void evbelix_check_actor4(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
            
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }
    

                @Override
                public void purge() {
                    ss = null;
                    rs = null;
                }
            }
        

    /**
     * Estimator handed to the config: each runWith builds size fresh pairs, runs the four actors
     * on them, arbitrates and records every pair, and adds its measured costs into the caller's
     * array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * costs[0] collects bytes and costs[1] nanoseconds; both are added to, never overwritten,
         * so repeated calls accumulate, and costs needs at least two slots.
         */
        @Override
        public void runWith(int size, long[] costs) {
            // Both baselines are read before the arrays are built, so building the pairs and the
            // threads counts toward the totals.
            long time = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();

            L1_S1__S1__S2__S2_L2_Test[] ss = new L1_S1__S1__S2__S2_L2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S1__S1__S2__S2_L2_Test s = new L1_S1__S1__S2__S2_L2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // Every wrapper gets the same arrays, so each pair is touched by all four actors, as
            // in the timed run.
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            actor1.start();
actor2.start();
actor3.start();
actor4.start();
            // Each join has its own try: an interrupted join skips only that actor's byte count
            // and purge, and the remaining joins still run.
            try {
                actor1.join();
                costs[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) { }
try {
                actor2.join();
                costs[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) { }
try {
                actor3.join();
                costs[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) { }
try {
                actor4.join();
                costs[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) { }

            // Arbitration waits for all joins so each result reflects all four actors; recording
            // follows in a separate pass.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // The deltas span everything since the baselines: array building, the four threads,
            // arbitration and recording.
            long timeDelta = System.nanoTime() - time;
            long allocDelta = AllocProfileSupport.getAllocatedBytes() - alloc;
            costs[0] += allocDelta;
            costs[1] += timeDelta;
        }
    }

    /**
     * Stride sizing is left to config.adjustStrideCount, which receives the estimator above.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    
            /**
             * Non-static so it can read the enclosing runner's config, control and workerSync.
             * Runs actor1 over every pair in rounds and returns the Counter filled from its own
             * quarter once a round ends with stopping set.
             */
            public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
                L1_S1__S1__S2__S2_L2_Test[] ss;
                IIII_Result[] rs;

                L1_S1__S1__S2__S2_L2_Test test;

                public EvbelixThread_actor1(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L2_Test test) {
                    super("EvbelixThread_actor1");
                    this.ss = ss;
                    this.rs = rs;
                    this.test = test;
                }

                @Override
                public Counter<IIII_Result> internalRun() {
                    return evbelix_iteration_actor1();
                }

                
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // totalSize matches the array length built in internalRun, and as a multiple of
            // strideStep the stride loop ends exactly at it. Example: strideSize 3 and strideCount
            // 2 give totalSize 6, swept as strides [0,3) and [3,6).
            int totalSize = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize * L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
            int strideStep = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            // Each worker binds to its own slot of localAffinityMap: index 0 here, and 1 to 3 for
            // actors 2 to 4.
            if (L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so the checkpoints, the stop test and the update in this
                // round all use the same WorkerSync even if another worker installs a new one
                // meanwhile.
                WorkerSync sync = L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
                int iters = 0;

                for (int c = 0; c < totalSize; c += strideStep) {
                    evbelix_stride_actor1(c, c + strideStep);
                    // Every worker adds 4 per stride, so the four ask for the same checkpoint
                    // values in the same order: 4, 8 and so on up to 4 * strideCount.
                    iters += 4;
                    sync.awaitCheckpoint(iters);
                }

                // Testing the round's sync rather than control.stopping means that workers holding
                // the same sync reach the same decision for the round.
                if (sync.stopping) {
                    // On stop this worker only arbitrates and records its quarter; the fields are
                    // left as they are because no further round follows.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    return counter;
                }

                // Arbitrates, records and zeroes this worker's quarter so the next round starts
                // from fresh fields; the other workers handle the other quarters.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);

                // Only the worker that wins tryStartUpdate builds the next sync, passing
                // control.stopping as it stands now, so a stop raised mid-round is carried into
                // the following round's sync, and that round still completes its sweep before the
                // workers return.
                if (sync.tryStartUpdate()) {
                    L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Called by every worker, winner or not, after the update attempt.
                sync.postUpdate();
            }
        }
    

        /**
         * Calls actor1 on the pairs from index from (inclusive) to index to (exclusive), passing
         * each pair's result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S1__S1__S2__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1__S2__S2_L2_Test s = ss[c];
                IIII_Result r = rs[c];
                final int trap = r.evbelix_trap;
                
                s.actor1(r);
            };
        }
    

                /**
                 * Drops the array and instance references once the thread is finished with them.
                 */
                public void purge() {
                    ss = null;
                    rs = null;
                    test = null;
                }
            }
        

            /**
             * Same round structure as actor1's worker, with thread index 1 for affinity and for
             * the quarter it consumes; its strides call actor2, which takes no result.
             */
            public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
                L1_S1__S1__S2__S2_L2_Test[] ss;
                IIII_Result[] rs;

                L1_S1__S1__S2__S2_L2_Test test;

                public EvbelixThread_actor2(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L2_Test test) {
                    super("EvbelixThread_actor2");
                    this.ss = ss;
                    this.rs = rs;
                    this.test = test;
                }

                @Override
                public Counter<IIII_Result> internalRun() {
                    return evbelix_iteration_actor2();
                }

                
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalSize = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize * L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
            int strideStep = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
                int iters = 0;

                for (int c = 0; c < totalSize; c += strideStep) {
                    evbelix_stride_actor2(c, c + strideStep);
                    iters += 4;
                    sync.awaitCheckpoint(iters);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);

                if (sync.tryStartUpdate()) {
                    L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    

        private void evbelix_stride_actor2(int from, int to) {
            L1_S1__S1__S2__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1__S2__S2_L2_Test s = ss[c];
                
                s.actor2();
            };
        }
    

                public void purge() {
                    ss = null;
                    rs = null;
                    test = null;
                }
            }
        

            /**
             * Same as actor2's worker with index 2, calling actor3.
             */
            public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
                L1_S1__S1__S2__S2_L2_Test[] ss;
                IIII_Result[] rs;

                L1_S1__S1__S2__S2_L2_Test test;

                public EvbelixThread_actor3(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L2_Test test) {
                    super("EvbelixThread_actor3");
                    this.ss = ss;
                    this.rs = rs;
                    this.test = test;
                }

                @Override
                public Counter<IIII_Result> internalRun() {
                    return evbelix_iteration_actor3();
                }

                
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalSize = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize * L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
            int strideStep = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
                int iters = 0;

                for (int c = 0; c < totalSize; c += strideStep) {
                    evbelix_stride_actor3(c, c + strideStep);
                    iters += 4;
                    sync.awaitCheckpoint(iters);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);

                if (sync.tryStartUpdate()) {
                    L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    

        private void evbelix_stride_actor3(int from, int to) {
            L1_S1__S1__S2__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1__S2__S2_L2_Test s = ss[c];
                
                s.actor3();
            };
        }
    

                public void purge() {
                    ss = null;
                    rs = null;
                    test = null;
                }
            }
        

            /**
             * Same as actor1's worker with index 3, passing each pair's result to actor4.
             */
            public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
                L1_S1__S1__S2__S2_L2_Test[] ss;
                IIII_Result[] rs;

                L1_S1__S1__S2__S2_L2_Test test;

                public EvbelixThread_actor4(L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L2_Test test) {
                    super("EvbelixThread_actor4");
                    this.ss = ss;
                    this.rs = rs;
                    this.test = test;
                }

                @Override
                public Counter<IIII_Result> internalRun() {
                    return evbelix_iteration_actor4();
                }

                
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalSize = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize * L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideCount;
            int strideStep = L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync;
                int iters = 0;

                for (int c = 0; c < totalSize; c += strideStep) {
                    evbelix_stride_actor4(c, c + strideStep);
                    iters += 4;
                    sync.awaitCheckpoint(iters);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);

                if (sync.tryStartUpdate()) {
                    L1_S1__S1__S2__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S1__S2__S2_L2_Test_jcstress.this.control.stopping, 4, L1_S1__S1__S2__S2_L2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
    

        private void evbelix_stride_actor4(int from, int to) {
            L1_S1__S1__S2__S2_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1__S2__S2_L2_Test s = ss[c];
                IIII_Result r = rs[c];
                final int trap = r.evbelix_trap;
                
                s.actor4(r);
            };
        }
    

                public void purge() {
                    ss = null;
                    rs = null;
                    test = null;
                }
            }
        

    /**
     * Arbitrates and records each pair in this thread's quarter, then zeroes the instance's x1 and
     * x2 and the result's r1 to r4 ready for the next round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L2_Test test, int size, int threadId) {
        // Quarter bounds are [size*threadId/4, size*(threadId+1)/4), so the four ranges meet end
        // to end and cover 0 up to size with no overlap. Example with size 10: [0,2), [2,5),
        // [5,7), [7,10).
        final int offset = size * threadId / 4;
        final int step = size * (threadId + 1) / 4;
        
    
            for (int c = offset; c < step; c++) {
                IIII_Result r = rs[c];
                L1_S1__S1__S2__S2_L2_Test t = ss[c];
                t.arbiter(r);
                counter.record(r, 1);
                // The reset comes after arbiter and record so the outcome is taken before these
                // values are cleared.
                t.x1 = 0;
t.x2 = 0;

                r.r1 = 0;
r.r2 = 0;
r.r3 = 0;
r.r4 = 0;
            }
        
    }

    /**
     * Same quarter split, arbitration and recording as evbelix_consume_reinit, without the reset,
     * for the last round.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S1__S1__S2__S2_L2_Test test, int size, int threadId) {
        final int offset = size * threadId / 4;
        final int step = size * (threadId + 1) / 4;
        
    
            for (int c = offset; c < step; c++) {
                IIII_Result r = rs[c];
                L1_S1__S1__S2__S2_L2_Test t = ss[c];
                t.arbiter(r);
                counter.record(r, 1);
            }
        
    }

    /**
     * Called on the runner thread: sets up the pairs and the sync, starts the four workers, lets
     * them run for config.time milliseconds, then raises the stop flag and hands back the threads.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Same product each worker computes as totalSize, so the array length and the sweep range
        // agree.
        final int size = config.strideSize * config.strideCount;

        L1_S1__S1__S2__S2_L2_Test[] ss = new L1_S1__S1__S2__S2_L2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S1__S1__S2__S2_L2_Test();
            rs[c] = new IIII_Result();
        }

        // Built with false and with 4, the worker count, and control.stopping is cleared before
        // any worker starts, so the first round's sync carries no stop request.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Binding the runner thread is best effort; any exception is ignored and the run
        // continues.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
threads.add(new EvbelixThread_actor2(ss, rs, null));
threads.add(new EvbelixThread_actor3(ss, rs, null));
threads.add(new EvbelixThread_actor4(ss, rs, null));

        // Workers are started only after all four are built and added.
        for (CounterThread<IIII_Result> th : threads) {
            th.start();
        }

        // With a time of 0 or less there is no wait, so stopping is raised at once; an interrupt
        // just cuts the sleep short.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass through
            }
        }
        control.stopping = true;

        // Returned while the workers may still be running; each one's internalRun produces its
        // Counter when it stops.
        return threads;
    }
}
