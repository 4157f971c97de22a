/*
 * Drives a four-actor concurrency test on L1_S2__S1__S2__S2_S1_Test objects and collects
 * III_Result outcomes into Counters. sanityCheck first runs one instance through all four actors
 * on fresh threads and records its arbiter result. It then passes a TestResourceEstimator, which
 * runs batches and measures time and allocated bytes, to config.adjustStrideCount. internalRun
 * allocates strideSize*strideCount test/result pairs shared by four worker threads, starts them,
 * sleeps config.time milliseconds and raises control.stopping. Each worker walks every pair stride
 * by stride, meeting the others at WorkerSync checkpoints, then arbitrates, records and resets its
 * own quarter of the pairs; the volatile workerSync is replaced each round and carries the stop
 * flag that ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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
 * config and control are not declared here, so they come from Runner; the inner worker classes
 * below reach them through the enclosing instance.
 */
public final class L1_S2__S1__S2__S2_S1_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared by the four workers and read once at the start of each round; volatile so that a
     * WorkerSync published by whichever worker wins tryStartUpdate is seen by the others on their
     * next read.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared instance with the shared result; the actor2 to actor4
     * classes differ only in the actor called, and those actors take no result. Field t is kept
     * only for purge and is always passed null by evbelix_sanityCheck_API.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S2__S2_S1_Test t;
        L1_S2__S1__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S2__S2_S1_Test t, L1_S2__S1__S2__S2_S1_Test s, III_Result r) {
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
            // Dropping the references after the join keeps the finished thread object from holding
            // the test and result reachable.
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S2__S2_S1_Test t;
        L1_S2__S1__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S2__S2_S1_Test t, L1_S2__S1__S2__S2_S1_Test s, III_Result r) {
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
        L1_S2__S1__S2__S2_S1_Test t;
        L1_S2__S1__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S2__S2_S1_Test t, L1_S2__S1__S2__S2_S1_Test s, III_Result r) {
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
        L1_S2__S1__S2__S2_S1_Test t;
        L1_S2__S1__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S2__S2_S1_Test t, L1_S2__S1__S2__S2_S1_Test s, III_Result r) {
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
     * All four actors run concurrently on one object. The joins happen in fixed order and the
     * first throwable found is rethrown, so threads after that one are then neither joined nor
     * purged.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S2__S1__S2__S2_S1_Test test = new L1_S2__S1__S2__S2_S1_Test();
        III_Result result = new III_Result();

        VoidThread t$actor1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t$actor2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t$actor3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t$actor4 = new EvbelixThread_APICheck_actor4(null, test, result);

        t$actor1.start();
        t$actor2.start();
        t$actor3.start();
        t$actor4.start();

        t$actor1.join();
        if (t$actor1.throwable() != null) throw t$actor1.throwable();
        t$actor1.purge();
        t$actor2.join();
        if (t$actor2.throwable() != null) throw t$actor2.throwable();
        t$actor2.purge();
        t$actor3.join();
        if (t$actor3.throwable() != null) throw t$actor3.throwable();
        t$actor3.purge();
        t$actor4.join();
        if (t$actor4.throwable() != null) throw t$actor4.throwable();
        t$actor4.purge();

        // arbiter runs only after all four joins, so it reads the state after every actor has
        // finished; exactly one outcome is recorded per call.
        test.arbiter(result);
        counter.record(result, 1L);
    }



    /**
     * Calls actor1 on every pair in index order and returns the bytes AllocProfileSupport reports
     * between the start and end of the loop; the other three ResourceCheck classes differ only in
     * the actor called, and only actor1 receives rs[c].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long e = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - e;
        }

        private void evbelix_check_actor1(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * size is a primitive and is left as is; only the array references are released.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }


    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long e = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - e;
        }

        private void evbelix_check_actor2(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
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
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long e = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - e;
        }

        private void evbelix_check_actor3(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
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


    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long e = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - e;
        }

        private void evbelix_check_actor4(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Bound to the sanity counter, so every pair it runs is recorded alongside the API-check
     * outcome.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds roughSize fresh pairs, runs the four actors over all of them on separate threads,
         * then arbitrates and records every pair. resources[0] gets each thread's loop bytes plus
         * the bytes counted across the whole call, and resources[1] gets elapsed nanoseconds; both
         * are added to, not overwritten, so totals build up in the caller's array across calls.
         */
        @Override
        public void runWith(int roughSize, long[] resources) {
            long s = System.nanoTime();
            long e = AllocProfileSupport.getAllocatedBytes();
            L1_S2__S1__S2__S2_S1_Test[] ss = new L1_S2__S1__S2__S2_S1_Test[roughSize];
            III_Result[] rs = new III_Result[roughSize];
            for (int c = 0; c < roughSize; c++) {
                L1_S2__S1__S2__S2_S1_Test s0 = new L1_S2__S1__S2__S2_S1_Test();
                III_Result r0 = new III_Result();
                ss[c] = s0;
                rs[c] = r0;
            }

            LongThread t$actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, roughSize);
            LongThread t$actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, roughSize);
            LongThread t$actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, roughSize);
            LongThread t$actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, roughSize);

            t$actor1.start();
            t$actor2.start();
            t$actor3.start();
            t$actor4.start();

            // An interrupted join is swallowed: that thread's bytes are not added, it is not
            // purged, and the arbiter loop below still runs.
            try {
                t$actor1.join();
                resources[0] += t$actor1.result();
                t$actor1.purge();
            } catch (InterruptedException e0) {
                // do nothing
            }
            try {
                t$actor2.join();
                resources[0] += t$actor2.result();
                t$actor2.purge();
            } catch (InterruptedException e0) {
                // do nothing
            }
            try {
                t$actor3.join();
                resources[0] += t$actor3.result();
                t$actor3.purge();
            } catch (InterruptedException e0) {
                // do nothing
            }
            try {
                t$actor4.join();
                resources[0] += t$actor4.result();
                t$actor4.purge();
            } catch (InterruptedException e0) {
                // do nothing
            }

            // Arbitration waits for all joins, and each pair is arbitrated before any is recorded.
            for (int c = 0; c < roughSize; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < roughSize; c++) {
                counter.record(rs[c], 1L);
            }

            // Both end readings are taken after recording, so the counter work is included in the
            // measured time and bytes.
            long e1 = System.nanoTime();
            long e2 = AllocProfileSupport.getAllocatedBytes();
            resources[0] += e2 - e;
            resources[1] += e1 - s;
        }
    }


    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The estimator is handed over with the sanity counter, so its recorded outcomes end up in
        // the same counter as the API check's.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total pair count: strideSize 100 and strideCount 3 give 300 pairs, which each worker
        // walks as three strides of 100.
        int strideSize = config.strideSize * config.strideCount;

        L1_S2__S1__S2__S2_S1_Test[] ss = new L1_S2__S1__S2__S2_S1_Test[strideSize];
        III_Result[] rs = new III_Result[strideSize];
        for (int c = 0; c < strideSize; c++) {
            ss[c] = new L1_S2__S1__S2__S2_S1_Test();
            rs[c] = new III_Result();
        }

        // The first sync is built with stopping false, so every worker completes and consumes at
        // least one round; the 4 matches the worker count and the checkpoint step of 4 per stride.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start because each replacement WorkerSync copies this flag; a
        // leftover true would end the run after the second round.
        control.stopping = false;

        // Failures to bind here are ignored; each worker binds itself again inside its own loop
        // when localAffinity is set.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // do nothing
            }
        }

        // All four workers share the same ss and rs arrays, and the test argument is null for
        // each.
        ArrayList<CounterThread<III_Result>> ts = new ArrayList<>(4);
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        ts.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : ts) {
            t.start();
        }

        // With time zero or negative the flag is raised at once; workers still run the first round
        // under the initial sync, and the round under the first sync built after this point is the
        // last.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // do nothing
            }
        }
        // Only flips the flag; workers see it when the next WorkerSync is built at a round end, so
        // the returned threads may still be running.
        control.stopping = true;
        return ts;
    }

    /**
     * Used once, after the last round. It checks and records the same quarter slice as
     * evbelix_consume_reinit but resets nothing, because no further round will run on these
     * objects.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S1_Test test, int strideSize, int strideIndex) {
        int start = strideIndex * strideSize / 4;
        int end = (strideIndex + 1) * strideSize / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            L1_S2__S1__S2__S2_S1_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Arbitrates and records this worker's quarter of the pairs, then zeroes s.x1, s.x2 and r.r1
     * to r.r3 so the next round reuses the same objects. With 302 pairs, indices 0 to 3 give
     * [0,75), [75,151), [151,226) and [226,302): each end equals the next start and the last end
     * is strideSize, so every pair is handled by exactly one worker. (strideIndex+1)*strideSize
     * must fit in an int.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S1_Test test, int strideSize, int strideIndex) {
        int start = strideIndex * strideSize / 4;
        int end = (strideIndex + 1) * strideSize / 4;

        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            L1_S2__S1__S2__S2_S1_Test s = ss[c];
            s.arbiter(r);              // can we rearbite?
            // Zeroing follows arbiter for the same pair, so arbiter sees the values this round's
            // actors left.
            s.x1 = 0;
            s.x2 = 0;       // can we reset somehow?
            counter.record(r, 1L);
            // The result fields are cleared only after counter.record has been called on r.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Inner class, so it reads config, control and workerSync of the enclosing runner. It runs
     * actor1 over every pair each round and returns a Counter holding outcomes of quarter 0 only.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            // Total pair count and per-stride width; for 100 and 3 these are 300 and 100.
            int strideSize = config.strideSize * config.strideCount;
            int strideWork = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            // Uses entry 0 of localAffinityMap; the other workers use entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so a replacement published by another worker during this
                // round does not change the sync this round waits on.
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                // strideSize is a whole multiple of strideWork, so the last stride ends exactly at
                // strideSize: with 300 and 100 the strides are [0,100), [100,200), [200,300) and
                // the checkpoints awaited are 4, 8 and 12.
                for (int c = 0; c < strideSize; c += strideWork) {
                    evbelix_stride_actor1(c, c + strideWork);
                    // Grows by 4 per stride, the thread count given to WorkerSync.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stop check comes after all strides of the round and before any consumption.
                // The round just finished is then recorded by evbelix_ni_consume_final instead of
                // being reset.
                if (sync.stopping) {
                    break;
                }

                // Takes quarter 0; the other workers take quarters 1 to 3, so together they cover
                // every pair once per round.
                evbelix_consume_reinit(counter, ss, rs, null, strideSize, 0);

                // The worker that gets true builds the next round's sync, copying control.stopping
                // at that moment; that value is the stopping flag checked after the next round's
                // strides.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, whether or not it built the
                // replacement.
                sync.postUpdate();
            }

            // Records the last round's quarter 0 without resetting, then the counter is handed
            // back through internalRun.
            evbelix_ni_consume_final(counter, ss, rs, null, strideSize, 0);
            return counter;
        }

        /**
         * Calls actor1 on the pair at each index in [start, end); actor1 is the only actor given
         * the result object.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S1__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S1_Test s = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, but calls actor2 without a result, binds to
     * entry 1 of localAffinityMap and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int strideSize = config.strideSize * config.strideCount;
            int strideWork = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < strideSize; c += strideWork) {
                    evbelix_stride_actor2(c, c + strideWork);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    break;
                }

                // Quarter 1 of the pairs; with 300 pairs that is [75,150).
                evbelix_consume_reinit(counter, ss, rs, null, strideSize, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Final unreset record of quarter 1 for the last round.
            evbelix_ni_consume_final(counter, ss, rs, null, strideSize, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S1_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, but calls actor3 without a result, binds to
     * entry 2 of localAffinityMap and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int strideSize = config.strideSize * config.strideCount;
            int strideWork = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < strideSize; c += strideWork) {
                    evbelix_stride_actor3(c, c + strideWork);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    break;
                }

                // Quarter 2 of the pairs; with 300 pairs that is [150,225).
                evbelix_consume_reinit(counter, ss, rs, null, strideSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, null, strideSize, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S1_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, but calls actor4 without a result, binds to
     * entry 3 of localAffinityMap and consumes the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S2__S1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S2__S2_S1_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int strideSize = config.strideSize * config.strideCount;
            int strideWork = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int c = 0; c < strideSize; c += strideWork) {
                    evbelix_stride_actor4(c, c + strideWork);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    break;
                }

                // Quarter 3 of the pairs; its end is always strideSize, so no trailing pair is
                // left out when the total is not divisible by 4.
                evbelix_consume_reinit(counter, ss, rs, null, strideSize, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Final unreset record of quarter 3 for the last round.
            evbelix_ni_consume_final(counter, ss, rs, null, strideSize, 3);
            return counter;
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S1__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S2__S2_S1_Test s = ss[c];
                // Unlike actor1, actor4 touches only the test object, so rs is loaded here but
                // never indexed.
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
