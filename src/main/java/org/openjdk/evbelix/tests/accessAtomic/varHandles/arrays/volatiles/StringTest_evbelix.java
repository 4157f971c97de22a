/*
 * Runs a two-thread stress test of StringTest, in which actor1 and actor2 work on arrays of shared
 * StringTest instances and L_Result holders, and tallies each outcome in a Counter<L_Result>.
 * sanityCheck first runs both actors once on a single instance, then lets the config size its
 * strides through TestResourceEstimator. internalRun allocates strideSize*strideCount pairs,
 * starts the two CounterThreads, sleeps config.time milliseconds and raises control.stopping. Each
 * worker walks every stride in lockstep with the other through the shared workerSync, then records
 * and reinitialises its own half of the pairs, until a round runs under a WorkerSync created with
 * stopping set.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.arrays.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.L_Result;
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

public final class StringTest_evbelix extends Runner<L_Result> {

    /**
     * Barrier for the current round: both actors read it at the start of each round, and the
     * worker whose tryStartUpdate succeeds replaces it, so it is volatile to let the other worker
     * see the new instance.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<L_Result> result) throws Throwable {
        // The API check runs first, so a throwable from either actor is rethrown before the
        // resource estimation allocates any arrays.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the single shared instance for the API check; purge drops all three
     * references.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StringTest t;  StringTest s; L_Result r;

        public EvbelixThread_APICheck_actor1(StringTest t, StringTest s, L_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;  this.s = s; this.r = r;
        }

        @Override public void internalRun() {
            s.actor1();
        }

        @Override public void purge() {
            t = null;  s = null; r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StringTest t;  StringTest s; L_Result r;

        public EvbelixThread_APICheck_actor2(StringTest t, StringTest s, L_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;  this.s = s; this.r = r;
        }

        @Override public void internalRun() {
            s.actor2(r);
        }

        @Override public void purge() {
            t = null;  s = null; r = null;
        }

    }

    /**
     * Joins actor1 before actor2 and rethrows the first throwable found, so an actor1 failure
     * hides any from actor2; when both succeed, the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<L_Result> result) throws Throwable {
        StringTest s = new StringTest();
        L_Result r = new L_Result();

        
        VoidThread 
            threadActor1 = new EvbelixThread_APICheck_actor1(null, s, r),
            threadActor2 = new EvbelixThread_APICheck_actor2(null, s, r);

        threadActor1.start();
        threadActor2.start();
        
        threadActor1.join();
        if (threadActor1.throwable() != null) throw threadActor1.throwable();
        threadActor1.purge();
        
        threadActor2.join();
        if (threadActor2.throwable() != null) throw threadActor2.throwable();
        threadActor2.purge();
        
        result.record(r, 1);
    }

    /**
     * Applies actor1 to every instance in the arrays, so the estimator can measure allocation at a
     * given size.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StringTest[] ss;  L_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;  this.rs = rs; this.size = size;
        }

        /**
         * Returns the change in AllocProfileSupport.getAllocatedBytes across the loop, which
         * runWith adds into totals[0].
         */
        @Override public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor1(StringTest[] ss, L_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override public void purge() {
            ss = null;  rs = null;
        }

    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StringTest[] ss;  L_Result[] rs; int size;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;  this.rs = rs; this.size = size;
        }

        @Override public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor2(StringTest[] ss, L_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override public void purge() {
            ss = null;  rs = null;
        }

    }

    /**
     * Lets config.adjustStrideCount try candidate sizes, recording every outcome into the shared
     * counter as a side effect.
     */
    private static class TestResourceEstimator implements ResourceEstimator  {
        final Counter<L_Result> result;

        public TestResourceEstimator(Counter<L_Result> result) {
            this.result = result;
        }

        /**
         * totals[0] accumulates allocated bytes and totals[1] elapsed nanoseconds; both are added
         * to, not overwritten, so repeated calls sum.
         */
        @Override
        public void runWith(int size, long[] totals) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            
            StringTest[] ss = new StringTest[size];
            L_Result[] rs = new L_Result[size];
            for (int c = 0; c < size; c++) {
                StringTest s = new StringTest();
                rs[c] = new L_Result();
                ss[c] = s;
            }

            LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            threadActor1.start();
            threadActor2.start();

            // An interrupted join is swallowed and also skips adding that thread's result and
            // purging it.
            try {
                threadActor1.join();
                totals[0] += threadActor1.result();
                threadActor1.purge();
            } catch (InterruptedException e) {
                /* do nothing */
            }
            try {
                threadActor2.join();
                totals[0] += threadActor2.result();
                threadActor2.purge();
            } catch (InterruptedException e) {
                /* do nothing */
            }

            // Outcomes are recorded only after both joins, when neither actor is still writing to
            // rs.
            for (int c = 0; c < size; c++) {
                result.record(rs[c], 1);                
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();

            // This whole-run allocation delta, which includes the arrays built above, is added on
            // top of the two per-thread deltas already summed into totals[0].
            totals[0] += endMem - startMem;
            totals[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<L_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<L_Result>> internalRun() {

        // Every stride has the same length, so with strideSize 3 and strideCount 4 the workers
        // cover 12 pairs as the strides [0,3), [3,6), [6,9) and [9,12).
        int size = config.strideSize * config.strideCount;
        StringTest[] ss = new StringTest[size];
        L_Result[] rs = new L_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new StringTest();
            rs[c] = new L_Result();
        }

        // Sized for the two workers; stopping starts false, so at least one round runs before the
        // loop can end.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // A failed bind is ignored here; each worker binds itself again to its own entry of
        // localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }

        ArrayList<CounterThread<L_Result>> list = new ArrayList<>(2);


        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread t : list) {
            t.start();
        }

        // With time zero or below there is no sleep, and stopping is raised at once, which still
        // leaves the workers to finish their rounds.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* do nothing */
            }
        }

        // This only requests a stop: workers see it when the next WorkerSync is created from
        // control.stopping, and they break after the round run under that WorkerSync.
        control.stopping = true;

        return list;
    }

    /**
     * Records each pair in this worker's half once, with no reset, since no round follows. The
     * split (id*size)/2 to ((id+1)*size)/2 keeps the halves disjoint and covering: size 5 gives id
     * 0 indices 0 and 1, and id 1 indices 2 to 4.
     */
    public static void evbelix_ni_consume_final(Counter<L_Result> result, StringTest[] ss, L_Result[] rs, StringTest s, int size, int id) {
        int from = (id * size) / 2;
        int to = ((id + 1) * size) / 2;
        for (int r_off = from; r_off < to; r_off++) {
            L_Result l = rs[r_off];
            StringTest s_instance = ss[r_off];
            result.record(l, 1);
        }
    }

    /**
     * Records the same half as evbelix_ni_consume_final, but also readies each pair for the next
     * round.
     */
    public static void evbelix_consume_reinit(Counter<L_Result> result, StringTest[] ss, L_Result[] rs, StringTest s, int size, int id) {
        int from = (id * size) / 2;
        int to = ((id + 1) * size) / 2;
        for (int r_off = from; r_off < to; r_off++) {
            L_Result l = rs[r_off];
            StringTest s_instance = ss[r_off];
            // A fresh instance makes the next round start from a new StringTest rather than the
            // state left by this one.
            ss[r_off] = new StringTest();
            result.record(l, 1);
            // Cleared only after recording, so the counter sees this round's value and the next
            // round starts from null.
            l.r1 = null;
        }
    }

    /**
     * Worker for actor1; it owns index 0 of the affinity map and consumes the first half of the
     * pairs.
     */
    public class EvbelixThread_actor1 extends CounterThread<L_Result> {
        StringTest[] ss;  L_Result[] rs; StringTest test;

        public EvbelixThread_actor1(StringTest[] ss, L_Result[] rs, StringTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;  this.rs = rs; this.test = test;
        }

        @Override public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<L_Result> evbelix_iteration_actor1() {
            
            // Read from config each call, matching the size internalRun used to allocate the
            // arrays.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<L_Result> result = new Counter<L_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            StringTest[] ss = this.ss;
            L_Result[] rs = this.rs;
            while (true) {
                // Normal worker tracks stopping, the lucky worker updates the status.

                WorkerSync sync = workerSync;

                // Both workers pass the same sequence 2, 4, 6, ... to awaitCheckpoint, one step
                // per stride, which keeps them on the same stride.
                int checkpoint = 0;
                for (int s_off = 0; s_off < size; s_off += stride) {
                    evbelix_stride_actor1(s_off, s_off + stride);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);   
                }

                // The flag belongs to this round's WorkerSync, which was fixed when it was
                // created, so both workers make the same choice for the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(result, ss, rs, null, size, 0);
                }

                // Only the worker that wins tryStartUpdate publishes the next barrier, carrying
                // the current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    // We are the lucky worker to start the update:
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers whether or not they won, after the new workerSync has
                // been written.
                sync.postUpdate();
            }

            return result;
        }

        private void evbelix_stride_actor1(int s_off, int e_off) {
            StringTest[] ss = this.ss;
            L_Result[] rs = this.rs;
            for (int r_off = s_off; r_off < e_off; r_off++) {
                ss[r_off].actor1();
            }
        }

        @Override public void purge() {
            ss = null;  rs = null; test = null;
        }

    }

    /**
     * Worker for actor2; it mirrors actor1's round structure but uses affinity index 1, passes
     * each L_Result to actor2 and consumes the upper half.
     */
    public class EvbelixThread_actor2 extends CounterThread<L_Result> {
        StringTest[] ss;  L_Result[] rs; StringTest test;

        public EvbelixThread_actor2(StringTest[] ss, L_Result[] rs, StringTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;  this.rs = rs; this.test = test;
        }

        @Override public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<L_Result> evbelix_iteration_actor2() {
            
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<L_Result> result = new Counter<L_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            StringTest[] ss = this.ss;
            L_Result[] rs = this.rs;
            while (true) {
                // Normal worker tracks stopping, the lucky worker updates the status.

                WorkerSync sync = workerSync;

                // Same checkpoint sequence as actor1, so the two workers pair up stride by stride.
                int checkpoint = 0;
                for (int s_off = 0; s_off < size; s_off += stride) {
                    evbelix_stride_actor2(s_off, s_off + stride);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);   
                }

                // Consumes with id 1, the upper half, so both workers together record every pair
                // exactly once per round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(result, ss, rs, null, size, 1);
                }

                if (sync.tryStartUpdate()) {
                    // We are the lucky worker to start the update:
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return result;
        }

        private void evbelix_stride_actor2(int s_off, int e_off) {
            StringTest[] ss = this.ss;
            L_Result[] rs = this.rs;
            // Each actor2 call writes into the L_Result at the same index as the StringTest it
            // acts on.
            for (int r_off = s_off; r_off < e_off; r_off++) {
                StringTest s_instance = ss[r_off];
                L_Result l = rs[r_off];
                int lastaccess = l.evbelix_trap;
                ss[r_off].actor2(rs[r_off]);
            }
        }

        @Override public void purge() {
            ss = null;  rs = null; test = null;
        }

    }

}
