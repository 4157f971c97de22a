/*
 * Runs a four-actor concurrency test on S1__S1_L1_L1__S2__S2_Test objects and tallies each
 * outcome, an IIII_Result, in a Counter. sanityCheck first runs every actor once on a single
 * shared state, then passes a batch estimator to config.adjustStrideCount. internalRun allocates
 * strideSize * strideCount state/result pairs, starts four worker threads, sleeps config.time
 * milliseconds and then sets control.stopping. Each worker walks all pairs stride by stride,
 * calling awaitCheckpoint on a WorkerSync after each stride, and then arbitrates and records its
 * own quarter of the pairs. One winning worker replaces the shared volatile workerSync between
 * rounds, and a worker returns only when the sync it read at the start of a round reports
 * stopping.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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
 * A Runner specialised to four-int results; the nested classes come in three sets: one-shot API
 * check threads, batch resource check threads, and the long-running workers returned by
 * internalRun.
 */
public final class S1__S1_L1_L1__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Volatile so that a replacement written by the winning worker in one thread is visible to the
     * others when they read it at the top of their next round; each round copies it into a local,
     * so every stride in that round uses the same instance.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L1_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a throwable from any actor call propagates out before the
     * resource sizing pass starts.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        this.evbelix_sanityCheck_API(counter);
        this.evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps a single actor1 call on the shared state s; the API check always passes null for t,
     * and r is held but not passed to actor1.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1_L1__S2__S2_Test t;
        S1__S1_L1_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1_L1__S2__S2_Test t, S1__S1_L1_L1__S2__S2_Test s, IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Of the four one-shot threads, only this one hands the result object to its actor, so actor2
     * is the only actor call given r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1_L1__S2__S2_Test t;
        S1__S1_L1_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1_L1__S2__S2_Test t, S1__S1_L1_L1__S2__S2_Test s, IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Same shape as the actor1 wrapper, calling actor3 on the shared state.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1_L1__S2__S2_Test t;
        S1__S1_L1_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1_L1__S2__S2_Test t, S1__S1_L1_L1__S2__S2_Test s, IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Same shape as the actor1 wrapper, calling actor4 on the shared state.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1_L1__S2__S2_Test t;
        S1__S1_L1_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1_L1__S2__S2_Test t, S1__S1_L1_L1__S2__S2_Test s, IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }

    }

    /**
     * Runs each actor exactly once, concurrently, on one state and one result. Threads are joined
     * in order 1 to 4 and the first non-null throwable in that order is rethrown; if actor1 fails,
     * threads 2 to 4 are never joined or purged. arbiter runs only after all four joins, so it
     * sees every actor's writes, and the outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1__S1_L1_L1__S2__S2_Test s = new S1__S1_L1_L1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t_actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t_actor1.start();
        t_actor2.start();
        t_actor3.start();
        t_actor4.start();
        t_actor1.join();
        if (t_actor1.throwable() != null) {
            throw t_actor1.throwable();
        }
        t_actor1.purge();
        t_actor2.join();
        if (t_actor2.throwable() != null) {
            throw t_actor2.throwable();
        }
        t_actor2.purge();
        t_actor3.join();
        if (t_actor3.throwable() != null) {
            throw t_actor3.throwable();
        }
        t_actor3.purge();
        t_actor4.join();
        if (t_actor4.throwable() != null) {
            throw t_actor4.throwable();
        }
        t_actor4.purge();
        // arbiter must run after the joins; called earlier it could read the state while actors
        // are still writing.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first count states and returns the byte difference AllocProfileSupport
     * reports around that loop; the arrays must hold at least count entries.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            // The two readings bracket only the actor loop, so array setup done by the estimator
            // is not part of this thread's result.
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        private void evbelix_check_actor1(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Like the actor1 resource thread, but passes rs[i] so each call writes into the result at the
     * same index as its state.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        private void evbelix_check_actor2(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Same as the actor1 resource thread, calling actor3 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        private void evbelix_check_actor3(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Same as the actor1 resource thread, calling actor4 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        private void evbelix_check_actor4(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }

    }

    /**
     * Runs one batch of size state/result pairs through all four actors. It adds bytes to res[0]
     * and elapsed nanoseconds to res[1]; both use +=, so the caller's array accumulates across
     * calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            long startTime = System.nanoTime();
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            // These arrays and the objects filled in below are created after startAllocated, so
            // the whole-batch difference added at the end includes them.
            S1__S1_L1_L1__S2__S2_Test[] ss = new S1__S1_L1_L1__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1_L1_L1__S2__S2_Test s = new S1__S1_L1_L1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // All four threads share the same arrays, so index c in every actor refers to the same
            // state and result; for size 100 each actor makes 100 calls.
            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();
            // If a join is interrupted, that actor's bytes and purge are skipped and the next
            // thread is still joined.
            try {
                t_actor1.join();
                // res[0] first gathers each actor's own measured bytes; the whole-batch difference
                // is added to it later.
                res[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t_actor2.join();
                res[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t_actor3.join();
                res[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t_actor4.join();
                res[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException e) {
                // ignore
            }
           // Arbitration waits until every thread has been joined or its join interrupted, so each
           // arbiter call follows its actors' calls.
           for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Every pair in the batch is recorded, so the counter gains exactly size outcomes per
            // call.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            // Both end readings come after recording, so res[1] covers setup, actor runs,
            // arbitration and recording together.
            long endTime = System.nanoTime();
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            res[0] += (endAllocated - startAllocated);
            res[1] += (endTime - startTime);
        }
    }

    /**
     * Passes the same counter used by the API check, so outcomes from any batches run by the
     * estimator are recorded there too.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        final int actors = 4;
        // Every round uses one pair per invocation; for example strideSize 50 and strideCount 4
        // give 200 pairs.
        final int totalInvocations = config.strideSize * config.strideCount;
        S1__S1_L1_L1__S2__S2_Test[] ss = new S1__S1_L1_L1__S2__S2_Test[totalInvocations];
        IIII_Result[] rs = new IIII_Result[totalInvocations];
        for (int i = 0; i < totalInvocations; i++) {
            ss[i] = new S1__S1_L1_L1__S2__S2_Test();
            rs[i] = new IIII_Result();
        }
        // The first sync is built with false for stopping, so workers cannot stop on the sync they
        // start with.
        workerSync = new WorkerSync(false, actors, config.spinLoopStyle);
        // Reset before the workers start, because the winner copies control.stopping into each
        // replacement sync.
        control.stopping = false;
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding is best-effort
            }
        }
        final ArrayList<CounterThread<IIII_Result>> workers = new ArrayList<>(actors);
        // Each worker receives the same two arrays and null for t; the worker's position in this
        // list matches the quarter id and affinity index it uses.
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : workers) {
            t.start();
        }
        // With time 0 or less there is no sleep and stopping is set at once, but workers still
        // finish the round begun under the first sync, which was built with false.
        if (config.time > 0) {
           try {
              TimeUnit.MILLISECONDS.sleep(config.time);
           } catch (InterruptedException e) {
              // do nothing, finish the iteration
           }
        }
        // Workers are still running when this returns; the stop takes effect when a replacement
        // sync built after this write is used for a round.
        control.stopping = true;
        return workers;
    }

    /**
     * Arbitrates and records one quarter of the pairs without resetting them, which suits only the
     * last round. Bounds use integer division, so quarters cover every index once; for 10 pairs,
     * ids 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L1__S2__S2_Test state, int totalInvocations, int idIgnored) {
        final int actors = 4;
        int from = idIgnored * totalInvocations / actors;
        int to   = (idIgnored + 1) * totalInvocations / actors;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Arbitrates and records this worker's quarter, using the same bounds as the final consume,
     * then zeroes state and result so the next round starts from 0.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L1__S2__S2_Test state, int totalInvocations, int idIgnored) {
        final int actors = 4;
        int from = idIgnored * totalInvocations / actors;
        int to   = (idIgnored + 1) * totalInvocations / actors;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            S1__S1_L1_L1__S2__S2_Test s = ss[c];
            s.arbiter(r);
            // The state is reset only after arbiter has read it.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // The result is zeroed only after record has been called with it.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Inner, non-static class, so it reads config, control and workerSync from the enclosing
     * runner; it runs actor1 and owns quarter 0 of the pairs.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1_L1__S2__S2_Test t;

        public EvbelixThread_actor1(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * One call is one whole measurement run: rounds repeat until a round's sync reports
         * stopping, and the counter collects this worker's quarter from every round.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int actors = 4;
            final int totalInvocations = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            int c, from, to;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
               // Index 0 of localAffinityMap belongs to this actor; the other workers use indexes
               // 1 to 3.
               AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so that a replacement written by the winner mid-round does
                // not split this round across two syncs.
                WorkerSync sync = workerSync;
                // c grows by actors per stride, the same sequence in every worker; with strideSize
                // 50 and 200 pairs, strides [0,50) to [150,200) pass 4, 8, 12 and 16.
                for (c = 0, from = 0, to = 0; from < totalInvocations; from += stride) {
                     to = from + stride;
                     evbelix_stride_actor1(from, to);
                     c += actors;
                     sync.awaitCheckpoint(c);
                }
                // final sync
                boolean lastIter = sync.stopping;
                // A stopping sync makes this the last round: results are consumed without reset
                // and the counter is returned.
                if (lastIter) {
                  evbelix_ni_consume_final(counter, ss, rs, t, totalInvocations, 0);
                  return counter;
                }
                // reinitialize
                evbelix_consume_reinit(counter, ss, rs, t, totalInvocations, 0);
                // Only the winner builds the replacement, copying control.stopping at that moment,
                // so a stop set by internalRun ends the round after the one in progress.
                boolean winner = sync.tryStartUpdate();
                if (winner) {
                    workerSync = new WorkerSync(control.stopping, actors, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, winner or not, before looping back to read
                // workerSync again.
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on each state in [from, to); to is exclusive.
         */
        private void evbelix_stride_actor1(final int from, final int to) {
            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Same round loop as EvbelixThread_actor1, but runs actor2 with results, binds to affinity
     * index 1 and owns quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1_L1__S2__S2_Test t;

        public EvbelixThread_actor2(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Identical in structure to actor1's iteration; the only differences are the affinity
         * index, the quarter id and the stride method.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int actors = 4;
            final int totalInvocations = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            int c, from, to;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
               AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                for (c = 0, from = 0, to = 0; from < totalInvocations; from += stride) {
                     to = from + stride;
                     evbelix_stride_actor2(from, to);
                     c += actors;
                     sync.awaitCheckpoint(c);
                }
                // final sync
                boolean lastIter = sync.stopping;
                if (lastIter) {
                  evbelix_ni_consume_final(counter, ss, rs, t, totalInvocations, 1);
                  return counter;
                }
                // reinitialize
                evbelix_consume_reinit(counter, ss, rs, t, totalInvocations, 1);
                boolean winner = sync.tryStartUpdate();
                if (winner) {
                    workerSync = new WorkerSync(control.stopping, actors, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Pairs ss[c] with rs[c] by index, which the consume methods rely on when they arbitrate
         * and record the same index.
         */
        private void evbelix_stride_actor2(final int from, final int to) {
            for (int c = from; c < to; c++) {
                S1__S1_L1_L1__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                // touch the result first so a missing one fails before the actor runs
                int trap1 = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Same round loop as EvbelixThread_actor1, calling actor3 with affinity index 2 and quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1_L1__S2__S2_Test t;

        public EvbelixThread_actor3(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same structure as actor1's iteration, with index 2 passed to both affinity binding and
         * the consume methods.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int actors = 4;
            final int totalInvocations = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            int c, from, to;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
               AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                for (c = 0, from = 0, to = 0; from < totalInvocations; from += stride) {
                     to = from + stride;
                     evbelix_stride_actor3(from, to);
                     c += actors;
                     sync.awaitCheckpoint(c);
                }
                // final sync
                boolean lastIter = sync.stopping;
                if (lastIter) {
                  evbelix_ni_consume_final(counter, ss, rs, t, totalInvocations, 2);
                  return counter;
                }
                // reinitialize
                evbelix_consume_reinit(counter, ss, rs, t, totalInvocations, 2);
                boolean winner = sync.tryStartUpdate();
                if (winner) {
                    workerSync = new WorkerSync(control.stopping, actors, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each state in [from, to) and takes no result argument.
         */
        private void evbelix_stride_actor3(final int from, final int to) {
            for (int c = from; c < to; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Same round loop as EvbelixThread_actor1, calling actor4 with affinity index 3 and the last
     * quarter, id 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1_L1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1_L1__S2__S2_Test t;

        public EvbelixThread_actor4(S1__S1_L1_L1__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L1__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same structure as actor1's iteration; with id 3 the upper bound (3 + 1) *
         * totalInvocations / 4 equals totalInvocations, so this quarter ends at the last pair.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int actors = 4;
            final int totalInvocations = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            int c, from, to;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
               AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                for (c = 0, from = 0, to = 0; from < totalInvocations; from += stride) {
                     to = from + stride;
                     evbelix_stride_actor4(from, to);
                     c += actors;
                     sync.awaitCheckpoint(c);
                }
                // final sync
                boolean lastIter = sync.stopping;
                if (lastIter) {
                  evbelix_ni_consume_final(counter, ss, rs, t, totalInvocations, 3);
                  return counter;
                }
                // reinitialize
                evbelix_consume_reinit(counter, ss, rs, t, totalInvocations, 3);
                boolean winner = sync.tryStartUpdate();
                if (winner) {
                    workerSync = new WorkerSync(control.stopping, actors, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each state in [from, to) and takes no result argument.
         */
        private void evbelix_stride_actor4(final int from, final int to) {
            for (int c = from; c < to; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
}
