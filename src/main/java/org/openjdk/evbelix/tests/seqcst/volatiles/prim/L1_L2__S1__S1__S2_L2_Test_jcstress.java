/*
 * Runs a four-thread stress test over many independent L1_L2__S1__S1__S2_L2_Test instances and
 * tallies the outcomes as IIIII_Result counts. sanityCheck first runs one instance on four plain
 * threads, then hands a resource estimator to config so it can measure allocation and time for a
 * chosen batch size. internalRun builds strideSize*strideCount state/result pairs and starts four
 * CounterThreads. Each thread sweeps every pair stride by stride and meets the others at
 * WorkerSync checkpoints. After each full pass, each thread arbitrates, records and resets its own
 * quarter of the pairs. The shared volatile workerSync is replaced between passes, and the
 * control.stopping value copied into the replacement decides when all four threads do a final
 * consume and exit.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

public final class L1_L2__S1__S1__S2_L2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Read once per pass by each worker and replaced between passes; volatile so a replacement
     * published by one worker is seen by the other three at the top of their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API run comes first and rethrows any actor failure, so the resource estimation only
     * starts after one instance has run all four actors without a throwable.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the single shared state and passes the shared result; purge clears all
     * three references once the caller has joined it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S1__S2_L2_Test t;
        L1_L2__S1__S1__S2_L2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1__S2_L2_Test t, L1_L2__S1__S1__S2_L2_Test s, IIIII_Result r) {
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
     * Calls actor2 once on the shared state; unlike actor1 and actor4, this actor takes no result
     * argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S1__S2_L2_Test t;
        L1_L2__S1__S1__S2_L2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1__S2_L2_Test t, L1_L2__S1__S1__S2_L2_Test s, IIIII_Result r) {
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
     * Calls actor3 once on the shared state, again without a result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S1__S2_L2_Test t;
        L1_L2__S1__S1__S2_L2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1__S2_L2_Test t, L1_L2__S1__S1__S2_L2_Test s, IIIII_Result r) {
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
     * Calls actor4 once on the shared state and passes the shared result, as actor1 does.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S1__S2_L2_Test t;
        L1_L2__S1__S1__S2_L2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1__S2_L2_Test t, L1_L2__S1__S1__S2_L2_Test s, IIIII_Result r) {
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
     * Starts all four threads on one state and one result before joining any, so the actors can
     * overlap. Joins happen in order 1 to 4, and the first non-null throwable found is rethrown at
     * once, leaving the later threads unjoined.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__S1__S1__S2_L2_Test state = new L1_L2__S1__S1__S2_L2_Test();
        IIIII_Result result = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, state, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, state, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, state, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, state, result);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        // arbiter runs only after all four joins, so it sees every actor's writes, and the single
        // outcome is recorded with count 1.
        state.arbiter(result);
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 over all size pairs and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop; for example, readings of 1000 and
     * 1640 return 640.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The baseline is read after the thread has started, so only the actor loop falls
            // between the two readings.
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(L1_L2__S1__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Same measurement as the actor1 check, but the loop calls actor2, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_L2__S1__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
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
    /**
     * Same measurement, looping actor3 over every state without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_L2__S1__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Same measurement, looping actor4 over every state with its matching result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_L2__S1__S1__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Performs one complete pass over size fresh pairs and adds into estimates: index 0 gets bytes
     * and index 1 gets nanoseconds. Outcomes found during estimation are recorded into the same
     * counter as real results.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;
        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] estimates) {
            // Both baselines are taken before the arrays are built, so setup allocation and setup
            // time are part of the totals added at the end.
            long em = System.nanoTime();
            long ea = AllocProfileSupport.getAllocatedBytes();
            L1_L2__S1__S1__S2_L2_Test[] ss = new L1_L2__S1__S1__S2_L2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            // Each index gets its own state and result, so the four threads share only the arrays,
            // and each position is touched by all four actors.
            for (int c = 0; c < size; c++) {
                ss[c] = new L1_L2__S1__S1__S2_L2_Test();
                rs[c] = new IIIII_Result();
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each join has its own try block. An interrupt skips that thread's byte count and
            // purge but still lets the remaining threads be joined.
            try {
                t1.join();
                // Per-thread byte deltas are summed into estimates[0] here. The whole-method delta
                // is added on top at the end; for example, thread results 100, 100, 50 and 50 plus
                // an end delta of 2000 raise it by 2300.
                estimates[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { /* skip */ }
            try {
                t2.join();
                estimates[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { /* skip */ }
            try {
                t3.join();
                estimates[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { /* skip */ }
            try {
                t4.join();
                estimates[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { /* skip */ }

            // Arbitration waits until every join above has returned, so each state is judged after
            // all four actors have touched it.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Every pair is recorded with count 1, so the counter grows by exactly size entries
            // per call.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            // estimates[1] receives the wall time of the whole call, including allocation, the
            // thread runs and recording.
            long em2 = System.nanoTime();
            long ea2 = AllocProfileSupport.getAllocatedBytes();
            estimates[0] += (ea2 - ea);
            estimates[1] += (em2 - em);
        }
    }

    /**
     * config decides which sizes to try and how to use the estimates; this method only supplies an
     * estimator tied to the same counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total pairs per pass; for example, strideSize 100 and strideCount 5 give 500 pairs,
        // swept in five strides.
        int size = config.strideSize * config.strideCount;
        L1_L2__S1__S1__S2_L2_Test[] ss = new L1_L2__S1__S1__S2_L2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_L2__S1__S1__S2_L2_Test();
            rs[c] = new IIIII_Result();
        }

        // The first sync is created with stopping false and four parties, and it must exist before
        // any worker starts because each worker reads it at the top of its first pass.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so a replacement sync made during the first pass
        // carries false unless the timed wait below has already ended.
        control.stopping = false;

        // Binds the calling thread when local affinity is on; any exception is swallowed, so the
        // run goes ahead unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // binding is best-effort
            }
        }

        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<CounterThread<IIIII_Result>>(4);

        // The workers are inner classes, so they read config, control and workerSync from this
        // runner; their own s argument is passed as null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }

        // The run lasts config.time milliseconds. With zero or less, stopping is set at once, but
        // workers still finish the first pass because the first sync was built with stopping
        // false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // stop early
            }
        }

        // Workers see this only through the stopping value copied into the next WorkerSync. Each
        // worker keeps running until it completes a pass on a sync created after this write.
        control.stopping = true;

        // The threads are returned while still running, and their counters only become available
        // once each has left its loop.
        return threads;
    }

    /**
     * Arbitrates and records quarter c of the pairs without resetting them, since no further pass
     * follows. The bounds use integer division; for example, with size 10 the quarters are 0 to 1,
     * 2 to 4, 5 to 6 and 7 to 9, and every index lands in exactly one quarter.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__S1__S1__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1__S2_L2_Test s, int size, int c) {
        int to = ((c + 1) * size) / 4;
        for (int i = (c * size) / 4; i < to; i++) {
            IIIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Works over the same quarter split as the final consume, but also clears each state and
     * result so the next pass starts from zeroed values.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__S1__S1__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1__S2_L2_Test s, int size, int c) {
        int to = ((c + 1) * size) / 4;
        for (int i = (c * size) / 4; i < to; i++) {
            IIIII_Result r = rs[i];
            L1_L2__S1__S1__S2_L2_Test s2 = ss[i];
            s2.arbiter(r);
            // State fields are zeroed only after arbiter has read them.
            s2.x1 = 0;
            s2.x2 = 0;
            counter.record(r, 1);
            // Result fields are zeroed only after record has been called with them.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker 0 runs actor1 with results, stays bound to localAffinityMap[0] when affinity is on,
     * and owns quarter 0 of the pairs.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L2_Test s;

        public EvbelixThread_actor1(L1_L2__S1__S1__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1__S2_L2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        @SuppressWarnings("unused")
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // The same formula as in internalRun, so the loop bounds match the array lengths.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The local copy, which shadows the field s, keeps every checkpoint of one pass on
                // the same sync even if another worker replaces the shared field meanwhile.
                WorkerSync s = workerSync;

                int checkpoint = 0;

                // With size 500 and stride 100 there are five strides, with waits at 4, 8, 12, 16
                // and 20; the step of 4 matches the four parties given to WorkerSync.
                for (int l = 0; l < size; l += stride) {
                    int from = l;
                    int to = l + stride;
                    evbelix_stride_actor1(from, to);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // The stopping flag is checked only after a full pass, so the final consume always
                // sees a pass completed by all four threads.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }

                // Each worker handles only its own quarter, so the four workers together cover the
                // whole array once per pass.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // Only the worker whose tryStartUpdate returns true builds the next sync, copying
                // the current control.stopping value. Every worker then calls postUpdate on the
                // old sync.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }
        private void evbelix_stride_actor1(int from, int to) {
            // Copies the arrays into locals for the loop; positions from and up to, but not
            // including, to are this stride's share.
            L1_L2__S1__S1__S2_L2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            int oldTrap; // read of the trap field before each call
            for (int c = from; c < to; c++) {
                L1_L2__S1__S1__S2_L2_Test t = ss[c];
                IIIII_Result r = rs[c];
                oldTrap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        /**
         * Drops array references so the pairs can be reclaimed after the worker's counter has been
         * taken.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker 1 runs actor2, stays bound to localAffinityMap[1] when affinity is on, and owns
     * quarter 1 of the pairs.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L2_Test s;

        public EvbelixThread_actor2(L1_L2__S1__S1__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1__S2_L2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        @SuppressWarnings("unused")
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;

                int checkpoint = 0;

                // Same stride sweep and checkpoint numbering as worker 0, so all four workers wait
                // on matching targets.
                for (int l = 0; l < size; l += stride) {
                    int from = l;
                    int to = l + stride;
                    evbelix_stride_actor2(from, to);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }

                // Quarter 1 is consumed and reset here, disjoint from the other workers' quarters.
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }
        /**
         * Only the state is touched in this loop, because actor2 takes no result.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S1__S1__S2_L2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S1__S1__S2_L2_Test t = ss[c];
                t.actor2();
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
     * Worker 2 runs actor3, stays bound to localAffinityMap[2] when affinity is on, and owns
     * quarter 2 of the pairs.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L2_Test s;

        public EvbelixThread_actor3(L1_L2__S1__S1__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1__S2_L2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        @SuppressWarnings("unused")
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;

                int checkpoint = 0;

                // Same stride sweep and checkpoint numbering as the other workers.
                for (int l = 0; l < size; l += stride) {
                    int from = l;
                    int to = l + stride;
                    evbelix_stride_actor3(from, to);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }

                // Quarter 2 is consumed and reset here.
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }
        /**
         * actor3 takes no result, so only the state array is indexed.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S1__S1__S2_L2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__S1__S1__S2_L2_Test t = ss[c];
                t.actor3();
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
     * Worker 3 runs actor4 with results, stays bound to localAffinityMap[3] when affinity is on,
     * and owns the last quarter of the pairs.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L2_Test s;

        public EvbelixThread_actor4(L1_L2__S1__S1__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1__S2_L2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        @SuppressWarnings("unused")
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = workerSync;

                int checkpoint = 0;

                // Same stride sweep and checkpoint numbering as the other workers.
                for (int l = 0; l < size; l += stride) {
                    int from = l;
                    int to = l + stride;
                    evbelix_stride_actor4(from, to);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                }

                // Quarter 3 ends at index size, so any remainder from integer division falls to
                // this worker.
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }
        /**
         * Like the actor1 loop, this pairs each state with the result at the same index.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__S1__S1__S2_L2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            int oldTrap; // read of the trap field before each call
            for (int c = from; c < to; c++) {
                L1_L2__S1__S1__S2_L2_Test t = ss[c];
                IIIII_Result r = rs[c];
                oldTrap = r.evbelix_trap;
                t.actor4(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
