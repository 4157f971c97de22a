/*
 * Runs four actor methods of L1_S2_L2__S1__S2__S2_Test at the same time against shared instances,
 * and tallies the IIII_Result outcomes that its arbiter produces. sanityCheck first runs one
 * instance on four plain threads. It then hands config.adjustStrideCount an estimator that
 * measures the time and allocation of a batch of a given stride size. internalRun allocates
 * strideSize times strideCount instance and result pairs and starts four workers that each apply
 * their own actor to every slot, stride by stride, meeting at WorkerSync checkpoints; it raises
 * control.stopping after config.time milliseconds. After each full pass every worker arbitrates,
 * records and resets its own quarter of the slots, and one worker installs a fresh WorkerSync in
 * the volatile workerSync field for the next pass.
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
 * Each actor has one thread class per phase: plain VoidThreads for the API check, LongThreads that
 * measure allocation for the resource check, and CounterThreads for the real run.
 */
public final class L1_S2_L2__S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {


    /**
     * Volatile so that a replacement installed by the worker that wins tryStartUpdate is seen by
     * the other three when they start their next pass; internalRun sets the first one before any
     * worker starts.
     */
    volatile WorkerSync workerSync;

    public L1_S2_L2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, and both record their outcomes into the same
     * syncCounter; a throwable from any actor propagates out of here.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> syncCounter) throws Throwable {
        evbelix_sanityCheck_API(syncCounter);
        evbelix_sanityCheck_Resource(syncCounter);
    }

    /**
     * internalRun reads only s and r, and purge clears all three references; the API check passes
     * null for t and gives all four threads the same instance s and result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_L2__S1__S2__S2_Test t;
        L1_S2_L2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_L2__S1__S2__S2_Test t, L1_S2_L2__S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_L2__S1__S2__S2_Test t;
        L1_S2_L2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_L2__S1__S2__S2_Test t, L1_S2_L2__S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_L2__S1__S2__S2_Test t;
        L1_S2_L2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_L2__S1__S2__S2_Test t, L1_S2_L2__S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_L2__S1__S2__S2_Test t;
        L1_S2_L2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2_L2__S1__S2__S2_Test t, L1_S2_L2__S1__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * One instance and one result are shared by all four actors, so each actor method runs exactly
     * once, possibly overlapping the others, with no stride loop.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> syncCounter) throws Throwable {
        L1_S2_L2__S1__S2__S2_Test s = new L1_S2_L2__S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads are started before any join, so the actors can overlap.
        a1.start();
        a2.start();
        a3.start();
        a4.start();

        // Joins go in actor order and stop at the first failure: if actor1 threw, its throwable is
        // rethrown at once and the later threads are neither joined nor purged.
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

        // arbiter runs only after all four joins, and a completed join makes the joined thread's
        // writes visible here, so it reads the final state of s; the single outcome is recorded
        // with count 1.
        s.arbiter(r);
        syncCounter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size slots and returns the change in
     * AllocProfileSupport.getAllocatedBytes read around that loop. The actor 2 to 4 classes below
     * follow the same pattern but call their actor without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor1(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor2(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor3(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor4(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount; each runWith call also feeds its outcomes into the
     * sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> syncCounter) {
            this.counter = syncCounter;
        }

        /**
         * res[0] accumulates bytes: each actor thread's reported delta, plus the delta read here
         * from start to finish. res[1] accumulates elapsed nanoseconds. Both are added to rather
         * than overwritten, so repeated calls sum up; for example strideSize 50 creates 50 pairs
         * and records 50 outcomes per call.
         */
        @Override
        public void runWith(int strideSize, long[] res) {
            long t1 = System.nanoTime();
            long da = AllocProfileSupport.getAllocatedBytes();

            // Fresh pairs are made on every call, so no state carries over from one estimate to
            // the next.
            L1_S2_L2__S1__S2__S2_Test[] ss = new L1_S2_L2__S1__S2__S2_Test[strideSize];
            IIII_Result[] rs = new IIII_Result[strideSize];
            for (int i = 0; i < strideSize; i++) {
                L1_S2_L2__S1__S2__S2_Test s = new L1_S2_L2__S1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideSize);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideSize);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideSize);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideSize);

            a1.start();
            a2.start();
            a3.start();
            a4.start();

            // An interrupted join skips adding that thread's result and purging it, and goes on to
            // the next thread.
            try {
                a1.join();
                res[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) { }

            try {
                a2.join();
                res[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) { }

            try {
                a3.join();
                res[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) { }

            try {
                a4.join();
                res[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) { }

            // Arbitration runs only after all four join attempts, and recording starts only once
            // every slot has been arbitrated.
            for (int i = 0; i < strideSize; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < strideSize; i++) {
                counter.record(rs[i], 1);
            }

            // Time and allocation are read after arbitration and recording, while t1 and da were
            // read before setup, so both totals cover setup, the actor threads, the arbiters and
            // the counter updates.
            long t2 = System.nanoTime();
            long da2 = AllocProfileSupport.getAllocatedBytes();
            res[0] += da2 - da;
            res[1] += t2 - t1;
        }
    }

    /**
     * The estimator records into syncCounter as adjustStrideCount drives it, so resource-check
     * outcomes join the API-check outcome in the same counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> syncCounter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(syncCounter);
        config.adjustStrideCount(estimator);
    }

    /**
     * The four workers are returned while still running. Each sees the stop only through the sync
     * it reads at the top of a pass, so at least the pass under way completes before any worker
     * ends.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total slot count: strideSize 100 and strideCount 5 give 500 pairs, which every worker
        // walks in five strides of 100.
        int len = config.strideSize * config.strideCount;

        L1_S2_L2__S1__S2__S2_Test[] ss = new L1_S2_L2__S1__S2__S2_Test[len];
        IIII_Result[] rs = new IIII_Result[len];

        for (int i = 0; i < len; i++) {
            L1_S2_L2__S1__S2__S2_Test s = new L1_S2_L2__S1__S2__S2_Test();
            ss[i] = s;
            IIII_Result r = new IIII_Result();
            rs[i] = r;
        }

        // The first sync gets false as its stopping argument; each later one takes
        // control.stopping as it stands when a worker builds it.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A binding failure is ignored, and the run goes on unbound.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) { }
        }

        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        // Workers start only after every slot and workerSync exist, so each worker's first read
        // sees them filled in.
        for (CounterThread<IIII_Result> t : list) t.start();
        // With a config.time of zero or less the stop flag is raised right after the start; an
        // interrupted sleep also ends the wait early.
        if (config.time > 0) {
            try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException ex) { }
        }
        control.stopping = true;
        return list;
    }

    /**
     * Final consume for worker tid: it arbitrates and records its quarter of the slots without
     * resetting them, because no further pass follows. The bounds come from integer division, so
     * adjacent workers share a boundary and all slots are covered: with len 10, tids 0 to 3 take 0
     * to 2, 2 to 5, 5 to 7 and 7 to 10. The sample argument is not read.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter,
                                         L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs,
                                         L1_S2_L2__S1__S2__S2_Test sample, int len, int tid) {
        int from = tid * len / 4;
        int to = (tid + 1) * len / 4;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume, but after recording it zeroes x1 and x2 on
     * the instance and r1 to r4 on the result, so the next pass starts from the initial state.
     * Each worker touches only its own quarter, so the four calls never write the same slot.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter,
                                           L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs,
                                           L1_S2_L2__S1__S2__S2_Test sample, int len, int tid) {
        int from = tid * len / 4;
        int to = (tid + 1) * len / 4;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            L1_S2_L2__S1__S2__S2_Test s = ss[c];
            // arbiter has to read the instance before x1 and x2 are reset below.
            s.arbiter(r);

            // reset the test state for the next round
            {
                s.x1 = 0;
            }
            {
                s.x2 = 0;
            }

            // Recording has to come before r1 to r4 are zeroed, or the counter would tally zeros
            // instead of the actors' outcome.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * An inner, non-static class, so it reads config, control and workerSync of the enclosing
     * runner. Each worker builds its own Counter across all passes and returns it once the stop is
     * seen.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L2__S1__S2__S2_Test sample;

        public EvbelixThread_actor1(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S2__S2_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass reads workerSync once and uses that sync for every checkpoint and the stop
         * check, so a replacement only takes effect on the next pass.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int threadStride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            // Worker 1 binds to entry 0 of localAffinityMap; workers 2 to 4 use entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int phaseBase = 0;

                // strides!
                for (int c = 0; c < len; c += threadStride) {
                    evbelix_stride_actor1(c, c + threadStride);
                    // phaseBase grows by 4 per stride and restarts at 0 on each pass. With
                    // strideCount 3 the checkpoints awaited are 4, 8 and 12, and since all workers
                    // compute the same sequence they wait on matching values.
                    phaseBase += 4;
                    sync.awaitCheckpoint(phaseBase);
                }
                // The stop is checked only after a whole pass, so every slot has had all four
                // actors applied before the final consume records it without a reset.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
                    break;
                }

                // IMPORTANT: reinit-safe!
                // Each implementation MUST provide reinitialization logic for
                // all data that would possibly matter for arbiter/consume step!
                // This implementation handles this by calling arbiters directly,
                // and then reinit the fields it has touched.

                evbelix_consume_reinit(counter, ss, rs, null, len, 0);

                // And trigger the update: if we alone picked up the update, do stuff.
                // Otherwise, simply wait for the update to proceed.
                if (sync.tryStartUpdate()) {
                    // Only the worker for which tryStartUpdate returns true builds the next sync,
                    // and it captures control.stopping at that moment; a stop raised after this
                    // point is seen one pass later.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker on the old sync, whether or not it won; the loop top then
                // reads workerSync again.
                sync.postUpdate();

            }
            return counter;
        }

        /**
         * Applies actor1 to the slots from from, inclusive, up to to, exclusive, passing each slot
         * its own result; the array references are first copied into final locals, so the loop
         * reads locals instead of fields.
         */
        private void evbelix_stride_actor1(int from, int to) {
            final L1_S2_L2__S1__S2__S2_Test[] lss = ss;
            final IIII_Result[] lrs = rs;
            for (int c = from; c < to; c++) {
                L1_S2_L2__S1__S2__S2_Test s = lss[c];
                IIII_Result r = lrs[c];
                // touch the result first so a null one fails here
                int evbelixTrap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the references, so this thread no longer keeps the slot arrays reachable.
         */
        @Override
        public void purge() {
            ss = null; rs = null; sample = null;
        }
    }

    /**
     * Same pass structure as worker 1, with tid 1 and affinity entry 1; its actor takes no result
     * argument.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L2__S1__S2__S2_Test sample;

        public EvbelixThread_actor2(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S2__S2_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int threadStride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int phaseBase = 0;

                // strides!
                for (int c = 0; c < len; c += threadStride) {
                    evbelix_stride_actor2(c, c + threadStride);
                    phaseBase += 4;
                    sync.awaitCheckpoint(phaseBase);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
                    break;
                }

                // IMPORTANT: reinit-safe!
                // Each implementation MUST provide reinitialization logic for
                // all data that would possibly matter for arbiter/consume step!
                // This implementation handles this by calling arbiters directly,
                // and then reinit the fields it has touched.

                evbelix_consume_reinit(counter, ss, rs, null, len, 1);

                // And trigger the update: if we alone picked up the update, do stuff.
                // Otherwise, simply wait for the update to proceed.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
            return counter;
        }

        /**
         * Calls actor2 on each slot in the half-open range; no result is passed.
         */
        private void evbelix_stride_actor2(int from, int to) {
            final L1_S2_L2__S1__S2__S2_Test[] lss = ss;
            final IIII_Result[] lrs = rs;
            for (int c = from; c < to; c++) {
                lss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; sample = null;
        }
    }

    /**
     * Same pass structure, with tid 2 and affinity entry 2, calling actor3 on each slot.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L2__S1__S2__S2_Test sample;

        public EvbelixThread_actor3(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S2__S2_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int len = config.strideSize * config.strideCount;
            int threadStride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int phaseBase = 0;

                // strides!
                for (int c = 0; c < len; c += threadStride) {
                    evbelix_stride_actor3(c, c + threadStride);
                    phaseBase += 4;
                    sync.awaitCheckpoint(phaseBase);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 2);
                    break;
                }

                // IMPORTANT: reinit-safe!
                // Each implementation MUST provide reinitialization logic for
                // all data that would possibly matter for arbiter/consume step!
                // This implementation handles this by calling arbiters directly,
                // and then reinit the fields it has touched.

                evbelix_consume_reinit(counter, ss, rs, null, len, 2);

                // And trigger the update: if we alone picked up the update, do stuff.
                // Otherwise, simply wait for the update to proceed.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            final L1_S2_L2__S1__S2__S2_Test[] lss = ss;
            final IIII_Result[] lrs = rs;
            for (int c = from; c < to; c++) {
                lss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; sample = null;
        }
    }

    /**
     * Same pass structure, with tid 3 and affinity entry 3, calling actor4; its quarter is the
     * last one, whose upper bound (3 + 1) * len / 4 equals len exactly.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L2__S1__S2__S2_Test sample;

        public EvbelixThread_actor4(L1_S2_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S2__S2_Test sample) {
            super("EvbelixThread_actor4");
            this.ss = ss; this.rs = rs; this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int len = config.strideSize * config.strideCount;
            int threadStride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int phaseBase = 0;

                // strides!
                for (int c = 0; c < len; c += threadStride) {
                    evbelix_stride_actor4(c, c + threadStride);
                    phaseBase += 4;
                    sync.awaitCheckpoint(phaseBase);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 3);
                    break;
                }

                // IMPORTANT: reinit-safe!
                // Each implementation MUST provide reinitialization logic for
                // all data that would possibly matter for arbiter/consume step!
                // This implementation handles this by calling arbiters directly,
                // and then reinit the fields it has touched.

                evbelix_consume_reinit(counter, ss, rs, null, len, 3);

                // And trigger the update: if we alone picked up the update, do stuff.
                // Otherwise, simply wait for the update to proceed.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
            return counter;
        }

        private void evbelix_stride_actor4(int from, int to) {
            final L1_S2_L2__S1__S2__S2_Test[] lss = ss;
            final IIII_Result[] lrs = rs;
            for (int c = from; c < to; c++) {
                lss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; sample = null;
        }
    }

}
