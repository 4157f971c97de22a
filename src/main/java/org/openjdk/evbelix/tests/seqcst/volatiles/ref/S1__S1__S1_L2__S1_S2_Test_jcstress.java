/*
 * Runs a four-actor concurrency stress test over arrays of S1__S1__S1_L2__S1_S2_Test objects and
 * records each outcome as an LLL_Result. sanityCheck first runs every actor once on a single
 * instance, then passes a batch estimator to config.adjustStrideCount. internalRun then allocates
 * strideSize*strideCount test/result pairs and starts four CounterThreads, one per actor method.
 * After each stride, all four meet at a shared WorkerSync checkpoint. After each full pass, each
 * thread judges, records and resets its own quarter of the arrays, and it finishes after a pass on
 * a WorkerSync whose stopping flag is true.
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
 * The result type is LLL_Result: actor3 fills it, arbiter completes it, and Counter tallies equal
 * outcomes.
 */
public final class S1__S1__S1_L2__S1_S2_Test_jcstress extends Runner<LLL_Result> {

    /**
     * Written by whichever worker wins tryStartUpdate and read by all four at the start of each
     * round; volatile makes the replacement instance visible to the other workers.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2__S1_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> cnt) throws Throwable {
        // The API check runs first, so an actor that throws fails the test before any timing or
        // allocation batch is run.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    ////////////////////////////// SANITY CHECK START

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * evbelix_sanityCheck_API always passes null for t; s and r are one instance shared by all
         * four API-check threads.
         */
        S1__S1__S1_L2__S1_S2_Test t;
        S1__S1__S1_L2__S1_S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2__S1_S2_Test t, S1__S1__S1_L2__S1_S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 takes no result object; of the four actors, only actor3 writes into r.
            s.actor1();
        }

        @Override
        public void purge() {
            // Dropping the references lets the test instance and result be collected even while
            // the thread object is still reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2__S1_S2_Test t;
        S1__S1__S1_L2__S1_S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2__S1_S2_Test t, S1__S1__S1_L2__S1_S2_Test s, LLL_Result r) {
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
        S1__S1__S1_L2__S1_S2_Test t;
        S1__S1__S1_L2__S1_S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2__S1_S2_Test t, S1__S1__S1_L2__S1_S2_Test s, LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 is the only actor method here that receives the result object.
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2__S1_S2_Test t;
        S1__S1__S1_L2__S1_S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2__S1_S2_Test t, S1__S1__S1_L2__S1_S2_Test s, LLL_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<LLL_Result> cnt) throws Throwable {
        // One instance and one result are shared, so all four actors run against the same state
        // exactly once each.
        S1__S1__S1_L2__S1_S2_Test s = new S1__S1__S1_L2__S1_S2_Test();
        LLL_Result r = new LLL_Result();
        VoidThread jcst0 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread jcst1 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread jcst2 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread jcst3 = new EvbelixThread_APICheck_actor4(null, s, r);
        jcst0.start();
        jcst1.start();
        jcst2.start();
        jcst3.start();
        // Threads are joined in start order, and the first stored throwable is rethrown; if jcst0
        // failed, the later threads are neither checked nor purged.
        jcst0.join();
        if (jcst0.throwable() != null) throw jcst0.throwable();
        jcst0.purge();
        jcst1.join();
        if (jcst1.throwable() != null) throw jcst1.throwable();
        jcst1.purge();
        jcst2.join();
        if (jcst2.throwable() != null) throw jcst2.throwable();
        jcst2.purge();
        jcst3.join();
        if (jcst3.throwable() != null) throw jcst3.throwable();
        jcst3.purge();
        // arbiter runs only after all four joins, so it sees every actor's writes.
        s.arbiter(r);
        // Recording the single outcome with count 1 puts the sanity run into the same counter as
        // the estimator batches.
        cnt.record(r, 1);
    }

    ////////////////////////////// SANITY CHECK END

    ////////////////////////////// RESOURCE CHECK START

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * All four resource-check threads receive the same arrays, so slot c is worked on by every
         * actor, as in the real run.
         */
        S1__S1__S1_L2__S1_S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2__S1_S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The returned value is the change in AllocProfileSupport's byte count across the
            // loop, i.e. the allocation that was measured while this thread ran the actor over the
            // whole batch.
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long post = AllocProfileSupport.getAllocatedBytes();
            return post - pre;
        }

        /**
         * length is always the size field, which runWith sets to batchSize.
         */
        private void evbelix_check_actor1(S1__S1__S1_L2__S1_S2_Test[] ss, LLL_Result[] rs, int length) {
            for (int c = 0; c < length; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2__S1_S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long post = AllocProfileSupport.getAllocatedBytes();
            return post - pre;
        }

        private void evbelix_check_actor2(S1__S1__S1_L2__S1_S2_Test[] ss, LLL_Result[] rs, int length) {
            for (int c = 0; c < length; c++) {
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
        S1__S1__S1_L2__S1_S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2__S1_S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long post = AllocProfileSupport.getAllocatedBytes();
            return post - pre;
        }

        private void evbelix_check_actor3(S1__S1__S1_L2__S1_S2_Test[] ss, LLL_Result[] rs, int length) {
            for (int c = 0; c < length; c++) {
                // actor3 writes into rs[c], which the estimator later passes to arbiter for the
                // same index.
                ss[c].actor3(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2__S1_S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long post = AllocProfileSupport.getAllocatedBytes();
            return post - pre;
        }

        private void evbelix_check_actor4(S1__S1__S1_L2__S1_S2_Test[] ss, LLL_Result[] rs, int length) {
            for (int c = 0; c < length; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * runWith records every batch outcome into this counter; it is the counter given to
         * sanityCheck.
         */
        final Counter<LLL_Result> pool;

        public TestResourceEstimator(Counter<LLL_Result> pool) {
            this.pool = pool;
        }

        @Override
        public void runWith(int batchSize, long[] out) {
            // Start marks are taken before the arrays are built, so the totals cover allocation,
            // the four threads, arbiter and recording.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1_L2__S1_S2_Test[] ss = new S1__S1__S1_L2__S1_S2_Test[batchSize];
            LLL_Result[] rs = new LLL_Result[batchSize];
            for (int c = 0; c < batchSize; c++) {
                ss[c] = new S1__S1__S1_L2__S1_S2_Test();
                rs[c] = new LLL_Result();
            }
            LongThread evbelix0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, batchSize);
            LongThread evbelix1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, batchSize);
            LongThread evbelix2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, batchSize);
            LongThread evbelix3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, batchSize);
            evbelix0.start();
            evbelix1.start();
            evbelix2.start();
            evbelix3.start();
            try {
                evbelix0.join();
                // Each thread's own allocation delta is added to out[0]; if a join is interrupted,
                // that thread's delta is not added and it is not purged.
                out[0] += evbelix0.result();
                evbelix0.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                evbelix1.join();
                out[0] += evbelix1.result();
                evbelix1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                evbelix2.join();
                out[0] += evbelix2.result();
                evbelix2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                evbelix3.join();
                out[0] += evbelix3.result();
                evbelix3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            // arbiter runs only after every join, so each result holds all four actors' effects.
            for (int c = 0; c < batchSize; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < batchSize; c++) {
                pool.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // out[0] gains the whole-batch byte delta on top of the per-thread sums, and out[1]
            // gains elapsed nanoseconds; both use +=, so repeated calls accumulate into the
            // caller's array.
            out[0] += endBytes - startBytes;
            out[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        // Each runWith call that adjustStrideCount makes is measured through out and also records
        // real outcomes into counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    ////////////////////////////// RESOURCE CHECK END

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // With strideSize 100 and strideCount 5, size is 500, and all four workers make passes
        // over the same 500 pairs.
        int size = config.strideSize * config.strideCount;
        S1__S1__S1_L2__S1_S2_Test[] ss = new S1__S1__S1_L2__S1_S2_Test[size];
        LLL_Result[] rs = new LLL_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1__S1__S1_L2__S1_S2_Test();
            rs[c] = new LLL_Result();
        }
        // The first WorkerSync is always built with stopping false, so the first round on it
        // always ends in evbelix_consume_reinit, not the final consume.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start; a later WorkerSync takes its stopping value from this
        // flag.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Binding failure is ignored and the test runs unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore, no diagnostics here
            }
        }
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        // Each worker gets the same arrays and a null t; the workers split the consume work by
        // quarter.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLL_Result> thread : threads) thread.start();
        // If config.time is zero or negative, there is no sleep and stopping is set at once; the
        // workers still finish their current rounds, because the flag only reaches them through a
        // new WorkerSync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers do not read control.stopping directly; it takes effect when a worker next builds
        // a WorkerSync after tryStartUpdate.
        control.stopping = true;
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1__S1__S1_L2__S1_S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L2__S1_S2_Test sample, int size, int consumePhase) {
        // This method and evbelix_consume_reinit split the array into four contiguous quarters,
        // one per consumePhase 0..3. The end of phase k equals the start of phase k+1, so every
        // index is consumed exactly once. With size=10 the ranges are [0,2), [2,5), [5,7) and
        // [7,10). size*(consumePhase+1) is an int product, so size must stay at or below
        // Integer.MAX_VALUE/4.
        int start = (size * consumePhase) / 4;
        int end = (size * (consumePhase + 1)) / 4;
        for (int c = start; c < end; c++) {
            LLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Records this thread's quarter, then resets it for the next round. It must use the same split
     * as evbelix_ni_consume_final so each actor touches only its own slots.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1__S1__S1_L2__S1_S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L2__S1_S2_Test sample, int size, int consumePhase) {
        int start = (size * consumePhase) / 4;
        int end = (size * (consumePhase + 1)) / 4;
        for (int c = start; c < end; c++) {
            LLL_Result r = rs[c];
            // Fields x1 and x2 are cleared only after arbiter has read them, and r1..r3 only after
            // counter.record, so each outcome is judged and recorded before the reset.
            S1__S1__S1_L2__S1_S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }

    /**
     * An inner class, so it reads the enclosing runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        LLL_Result[] rs;
        /**
         * internalRun always passes null here; the thread works only on ss and rs.
         */
        S1__S1__S1_L2__S1_S2_Test t;

        public EvbelixThread_actor1(S1__S1__S1_L2__S1_S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L2__S1_S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLL_Result> evbelix_iteration_actor1() {
            // Must equal the size used in internalRun; the quarter split in the consume methods
            // assumes the arrays hold exactly currSize entries.
            int currSize = config.strideSize * config.strideCount;
            int c;
            int strideLen = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                // Entry 0 of localAffinityMap belongs to actor1; the other threads use entries 1
                // to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The volatile field is read once per round, so a replacement published by another
                // worker mid-round does not change which sync this round waits on.
                WorkerSync sync = workerSync;
                int nextCheckpoint = 0;
                // With currSize 500 and strideLen 100, there are five strides, and the thread
                // waits at checkpoints 4, 8, 12, 16 and 20.
                for (c = 0; c < currSize; c += strideLen) {
                    evbelix_stride_actor1(c, c + strideLen);
                    // The target grows by 4 per stride, matching the 4 workers passed to
                    // WorkerSync.
                    nextCheckpoint += 4;
                    sync.awaitCheckpoint(nextCheckpoint);
                }
                // The decision uses the round's own sync, so all four workers make the same choice
                // for the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, currSize, 0);
                    break;
                }
                // Quarter 0 is judged, recorded and reset here, so the next round reuses the same
                // objects.
                evbelix_consume_reinit(counter, ss, rs, null, currSize, 0);
                // Only the caller for which tryStartUpdate returns true publishes the next
                // WorkerSync, carrying the current value of control.stopping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync before rereading workerSync at the
                // top of the loop.
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            // Fields are copied to locals so the stride loop reads the array references once.
            S1__S1__S1_L2__S1_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_L2__S1_S2_Test t;

        public EvbelixThread_actor2(S1__S1__S1_L2__S1_S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L2__S1_S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            // Same size as actor1 uses, so the quarter bounds agree across threads.
            int currSize = config.strideSize * config.strideCount;
            int c;
            int strideLen = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                // actor2 binds to entry 1 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int nextCheckpoint = 0;
                for (c = 0; c < currSize; c += strideLen) {
                    evbelix_stride_actor2(c, c + strideLen);
                    nextCheckpoint += 4;
                    sync.awaitCheckpoint(nextCheckpoint);
                }
                if (sync.stopping) {
                    // Phase 1 gives actor2 the second quarter; with currSize 500 that is indices
                    // 125 to 249.
                    evbelix_ni_consume_final(counter, ss, rs, null, currSize, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, currSize, 1);
                if (sync.tryStartUpdate()) {
                    // The new sync is created only by the winner of tryStartUpdate, so at most one
                    // new sync is published per round on a given sync.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1__S1_L2__S1_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                // actor2 takes no result; its effects reach the result only through arbiter or
                // actor3.
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_L2__S1_S2_Test t;

        public EvbelixThread_actor3(S1__S1__S1_L2__S1_S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L2__S1_S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int currSize = config.strideSize * config.strideCount;
            int c;
            int strideLen = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                // actor3 binds to entry 2 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int nextCheckpoint = 0;
                for (c = 0; c < currSize; c += strideLen) {
                    evbelix_stride_actor3(c, c + strideLen);
                    nextCheckpoint += 4;
                    sync.awaitCheckpoint(nextCheckpoint);
                }
                if (sync.stopping) {
                    // Phase 2 covers indices 250 to 374 when currSize is 500.
                    evbelix_ni_consume_final(counter, ss, rs, null, currSize, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, currSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1__S1_L2__S1_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                // Each slot pairs the test object with the result at the same index, which
                // evbelix_consume_reinit later passes to arbiter.
                S1__S1__S1_L2__S1_S2_Test s = ss[c];
                LLL_Result r = rs[c];
                int coord = r.evbelix_trap;
                // actor3 is the only actor that writes into the result during the stride.
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        LLL_Result[] rs;
        S1__S1__S1_L2__S1_S2_Test t;

        public EvbelixThread_actor4(S1__S1__S1_L2__S1_S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_L2__S1_S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            // The stride loop below assumes currSize is a whole multiple of strideLen, which holds
            // because it is strideSize times strideCount.
            int currSize = config.strideSize * config.strideCount;
            int c;
            int strideLen = config.strideSize;
            Counter<LLL_Result> counter = new Counter<LLL_Result>();
            if (config.localAffinity) {
                // actor4 binds to entry 3 of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int nextCheckpoint = 0;
                for (c = 0; c < currSize; c += strideLen) {
                    evbelix_stride_actor4(c, c + strideLen);
                    nextCheckpoint += 4;
                    sync.awaitCheckpoint(nextCheckpoint);
                }
                if (sync.stopping) {
                    // Phase 3 ends at (size*4)/4, which equals size, so the last quarter always
                    // reaches the final index.
                    evbelix_ni_consume_final(counter, ss, rs, null, currSize, 3);
                    break;
                }
                // Resets the last quarter; the other three quarters are reset by the other three
                // workers in the same round.
                evbelix_consume_reinit(counter, ss, rs, null, currSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int from, int to) {
            S1__S1__S1_L2__S1_S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                // Every stride calls actor4 on each index from from to to-1, matching the ranges
                // the other three workers cover.
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            // Clearing the references lets the arrays be collected once all four threads have been
            // purged.
            ss = null;
            rs = null;
            t = null;
        }
    }


}
