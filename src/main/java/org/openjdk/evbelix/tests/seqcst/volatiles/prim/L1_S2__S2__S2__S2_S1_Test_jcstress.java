/*
 * Runs four threads that call actor1 to actor4 on arrays of L1_S2__S2__S2__S2_S1_Test and
 * III_Result pairs, then passes each pair through arbiter and counts the outcomes. sanityCheck
 * first runs one pair through all four actors. It then hands config.adjustStrideCount an estimator
 * that times a batch of iters pairs and measures how much it allocates. internalRun builds
 * strideSize * strideCount pairs and starts the four CounterThreads, which sweep every pair stride
 * by stride and meet at WorkerSync checkpoints. After config.time milliseconds it sets
 * control.stopping. Between rounds each thread arbitrates, records and resets its own quarter of
 * the pairs, and the shared workerSync is replaced by one carrying the stopping flag, so a later
 * round ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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
 * Runner bound to III_Result. The static nested threads serve the sanity checks, while the inner
 * CounterThread classes read config and workerSync from this runner during the timed run.
 */
public final class L1_S2__S2__S2__S2_S1_Test_jcstress extends Runner<III_Result> {

    /**
     * Holds the current round's synchronizer. Workers read it at the start of every round and any
     * of them may replace it, so it is volatile: a replacement written by one thread is then seen
     * by the others on their next read.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check first and the resource check second. Either check's throwable escapes to
     * the caller, and if the first throws, the second never runs.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 on the shared instance s with result r once. The actor2 to actor4 classes below
     * follow the same pattern, and purge drops the references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S2__S2__S2_S1_Test t;
        L1_S2__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S2__S2__S2_S1_Test t, L1_S2__S2__S2__S2_S1_Test s, III_Result r) {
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
        L1_S2__S2__S2__S2_S1_Test t;
        L1_S2__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S2__S2__S2_S1_Test t, L1_S2__S2__S2__S2_S1_Test s, III_Result r) {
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
        L1_S2__S2__S2__S2_S1_Test t;
        L1_S2__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S2__S2__S2_S1_Test t, L1_S2__S2__S2__S2_S1_Test s, III_Result r) {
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
        L1_S2__S2__S2__S2_S1_Test t;
        L1_S2__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S2__S2__S2_S1_Test t, L1_S2__S2__S2__S2_S1_Test s, III_Result r) {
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
     * Sends a single fresh instance and result through all four actors at once. This shows the
     * actors can be called and finish before the larger resource run.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S2__S2__S2__S2_S1_Test s = new L1_S2__S2__S2__S2_S1_Test();
        III_Result r = new III_Result();
        VoidThread t0 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t1 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor4(null, s, r);
        t0.start();
        t1.start();
        t2.start();
        t3.start();
        // Joins are done in actor order, and the first thread found with a throwable rethrows it.
        // When that happens, the later threads are left unjoined and unpurged, and nothing is
        // recorded.
        t0.join();
        if (t0.throwable() != null) throw t0.throwable();
        t0.purge();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        // arbiter runs only after all four joins succeed, so it sees every actor's writes to s and
        // r. The single outcome is then counted once.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size pairs and returns the bytes allocated during the loop. The
     * actor2 to actor4 classes below do the same for their actors, and purge drops the arrays but
     * keeps size.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is read before and after the loop, so the returned delta covers only the
            // actor calls. For example, readings of 1000 and 1400 give 400.
            long sz = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - sz;
        }

        /**
         * Walks indices 0 to size-1 in order on this one thread. The other resource threads sweep
         * the same arrays at the same time.
         */
        private void evbelix_check_actor1(L1_S2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
        L1_S2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sz = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - sz;
        }

        private void evbelix_check_actor2(L1_S2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sz = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - sz;
        }

        private void evbelix_check_actor3(L1_S2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sz = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - sz;
        }

        private void evbelix_check_actor4(L1_S2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one batch of iters pairs for the stride sizing done by config.adjustStrideCount.
     * Outcomes are still recorded into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds bytes to sink[0] and elapsed nanoseconds to sink[1] rather than overwriting them,
         * so repeated calls accumulate. sink[0] receives each thread's own allocation delta as
         * well as the delta across the whole method, including the arrays built here.
         */
        @Override
        public void runWith(int iters, long[] sink) {
            long time0 = System.nanoTime();
            long sz = AllocProfileSupport.getAllocatedBytes();
            L1_S2__S2__S2__S2_S1_Test[] ss = new L1_S2__S2__S2__S2_S1_Test[iters];
            III_Result[] rs = new III_Result[iters];
            for(int i = 0; i < iters; i++) {
                L1_S2__S2__S2__S2_S1_Test s = new L1_S2__S2__S2__S2_S1_Test();
                rs[i] = new III_Result();
                ss[i] = s;
            }
            // All four threads share the same arrays, so each pair is touched by every actor
            // concurrently, as in the main run.
            LongThread t0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread t1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);
            t0.start();
            t1.start();
            t2.start();
            t3.start();
            // An interruption during a join is swallowed. That thread's result is then not added
            // and its purge is skipped, but the method still goes on to arbitrate and record every
            // pair.
            try {
                t0.join();
                sink[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t1.join();
                sink[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                sink[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join();
                sink[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Every pair is arbitrated before any is recorded. Both loops run only after all four
            // joins have been attempted.
            for (int c = 0; c < iters; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < iters; c++) {
                counter.record(rs[c], 1L);
            }
            // The timestamp and allocation reading are taken after recording, so sink[1] covers
            // setup, the actor run, arbitration and counting.
            long time1 = System.nanoTime();
            long sz1 = AllocProfileSupport.getAllocatedBytes();
            sink[0] += (sz1 - sz);
            sink[1] += (time1 - time0);
        }
    }

    /**
     * adjustStrideCount receives the estimator and calls runWith as it needs. Any counts it
     * records land in the sanity-check counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        ResourceEstimator e = new TestResourceEstimator(counter);
        config.adjustStrideCount(e);
    }

    /**
     * Builds the pairs, starts four workers and returns them after the run time has elapsed.
     * control.stopping stays true when this method returns.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Each array holds strideSize * strideCount entries. For example, strideSize 4 and
        // strideCount 3 gives 12 pairs, indexed 0 to 11.
        L1_S2__S2__S2__S2_S1_Test[] ss = new L1_S2__S2__S2__S2_S1_Test[config.strideSize * config.strideCount];
        III_Result[] rs = new III_Result[config.strideSize * config.strideCount];
        for (int c = 0; c < config.strideSize * config.strideCount; c++) {
            ss[c] = new L1_S2__S2__S2__S2_S1_Test();
            rs[c] = new III_Result();
        }
        // The first synchronizer is built with stopping false, so the first round can never end
        // the loop. It is set before any worker starts, so every worker's first read sees it.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Reset before the workers start, because a synchronizer built later copies
        // control.stopping. If a previous true value were left here, the run would end after its
        // next round.
        control.stopping = false;
        // A failure to bind the current thread is ignored, so the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        CounterThread<III_Result> t1 = new EvbelixThread_actor1(ss, rs, null);
        CounterThread<III_Result> t2 = new EvbelixThread_actor2(ss, rs, null);
        CounterThread<III_Result> t3 = new EvbelixThread_actor3(ss, rs, null);
        CounterThread<III_Result> t4 = new EvbelixThread_actor4(ss, rs, null);
        threads.add(t1);
        threads.add(t2);
        threads.add(t3);
        threads.add(t4);
        for (CounterThread t : threads) {
            t.start();
        }

        // With time at zero or below, stopping is set right after the threads start. An
        // interrupted sleep also ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Nothing to do, will exit
            }
        }
        // Workers do not read this flag directly. It reaches them through the next synchronizer
        // built in tryStartUpdate, and each worker checks that one's stopping only after a full
        // round of strides.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records indices [actor*size/4, (actor+1)*size/4) without resetting them. One
     * actor's end equals the next actor's start, and actor 3 ends at size, so the four ranges
     * cover every index exactly once. For size 10 the ranges are 0-2, 2-5, 5-7 and 7-10.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S2__S2__S2_S1_Test t, int size, int actor) {
        int start = actor * size / 4;
        int end = (actor + 1) * size / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final, then zeroes x1 and x2 on the
     * instance and r1 to r3 on the result. That returns the pair to a fresh state for the next
     * round.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S2__S2__S2_S1_Test t, int size, int actor) {
        int start = actor * size / 4;
        int end = (actor + 1) * size / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            L1_S2__S2__S2__S2_S1_Test s = ss[c];
            s.arbiter(r);
            // The instance is cleared only after arbiter has read it.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1L);
            // The result fields are cleared only after record has been called with them.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1 with affinity slot 0 and quarter 0. The i field is stored and purged but
     * not read by the loop.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S2__S2__S2_S1_Test i;

        public EvbelixThread_actor1(L1_S2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S2__S2__S2_S1_Test i) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.i = i;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round sweeps all size pairs in strides and then checks the synchronizer's stopping
         * flag. If it is not set, the thread resets its quarter and takes part in the synchronizer
         * handover. A set flag exits the loop and leads to the final count of quarter 0.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int threads = config.strideSize;

            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The synchronizer is read once per round, so every checkpoint and the stopping
                // check in that round use the same object, even if workerSync is replaced
                // meanwhile.
                WorkerSync sync = workerSync;
                int consumed = 0;
                // The strides are [c, c+strideSize) for c = 0, strideSize, and so on up to size,
                // giving strideCount strides. The value passed to awaitCheckpoint rises by 4 each
                // stride, matching the worker count of 4 given to WorkerSync. With strideSize 4
                // and strideCount 3 the values are 4, 8 and 12.
                for (int c = 0; c < size; c += threads) {
                    evbelix_stride_actor1(c, c + threads);
                    consumed += 4;
                    sync.awaitCheckpoint(consumed);
                }
                // Stopping is checked only after all strides of the round have run, so the last
                // round is complete. That round skips reinit and is consumed once by
                // evbelix_ni_consume_final.
                if (sync.stopping) {
                    break;
                }
                // Reinit happens before the handover, so this quarter is reset before the next
                // round starts. The reset pairs are the ones this thread later sweeps with the
                // others.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // When tryStartUpdate returns true, this thread publishes the next round's
                // synchronizer, built from the current control.stopping value. postUpdate is then
                // called whether or not this thread did the publishing.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // The last round skipped reinit, so its results are still in place and are counted
            // here exactly once.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
            return counter;
        }

        /**
         * Copies the arrays into locals before the loop. actor1 is the only actor that writes into
         * the result object, and it gets rs[c] for each index c.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S2__S2__S2_S1_Test i = ss[c];
                III_Result r = rs[c];

                int x1_trap = r.evbelix_trap; // Read the trap field before running the actor
                i.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.i = null;
        }
    }

    /**
     * Worker for actor2 with affinity slot 1 and quarter 1. It uses the same round, checkpoint and
     * handover protocol as the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S2__S2__S2_S1_Test i;

        public EvbelixThread_actor2(L1_S2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S2__S2__S2_S1_Test i) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.i = i;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round loop as the actor1 worker, but its reinit and final counting cover indices
         * [size/4, 2*size/4).
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int threads = config.strideSize;

            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int consumed = 0;
                for (int c = 0; c < size; c += threads) {
                    evbelix_stride_actor2(c, c + threads);
                    consumed += 4;
                    sync.awaitCheckpoint(consumed);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
            return counter;
        }

        /**
         * actor2 takes no result, so rs is loaded here but not used in the loop.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S2__S2__S2_S1_Test i = ss[c];

                i.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.i = null;
        }
    }

    /**
     * Worker for actor3 with affinity slot 2 and quarter 2, following the same protocol.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S2__S2__S2_S1_Test i;

        public EvbelixThread_actor3(L1_S2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S2__S2__S2_S1_Test i) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.i = i;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Reinit and final counting cover indices [2*size/4, 3*size/4). For size 12 that is
         * indices 6 to 8.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int threads = config.strideSize;

            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int consumed = 0;
                for (int c = 0; c < size; c += threads) {
                    evbelix_stride_actor3(c, c + threads);
                    consumed += 4;
                    sync.awaitCheckpoint(consumed);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
            return counter;
        }

        /**
         * Calls actor3 with no result on each instance in the stride.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S2__S2__S2_S1_Test i = ss[c];

                i.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.i = null;
        }
    }

    /**
     * Worker for actor4 with affinity slot 3 and quarter 3, following the same protocol.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S2__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        L1_S2__S2__S2__S2_S1_Test i;

        public EvbelixThread_actor4(L1_S2__S2__S2__S2_S1_Test[] ss, III_Result[] rs, L1_S2__S2__S2__S2_S1_Test i) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.i = i;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Reinit and final counting cover indices [3*size/4, size), so any remainder left by
         * integer division lands in this worker's quarter.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int threads = config.strideSize;

            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int consumed = 0;
                for (int c = 0; c < size; c += threads) {
                    evbelix_stride_actor4(c, c + threads);
                    consumed += 4;
                    sync.awaitCheckpoint(consumed);
                }
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
            return counter;
        }

        /**
         * Calls actor4 with no result on each instance in the stride.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S2__S2__S2_S1_Test i = ss[c];

                i.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.i = null;
        }
    }
}
