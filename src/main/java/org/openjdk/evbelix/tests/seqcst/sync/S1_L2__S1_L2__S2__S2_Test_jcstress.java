/*
 * Drives a four-actor concurrency test on S1_L2__S1_L2__S2__S2_Test instances and tallies their
 * IIII_Result outcomes. sanityCheck first runs each actor once on one shared instance, then hands
 * TestResourceEstimator to config.adjustStrideCount, which is given batches to measure allocation
 * and time. internalRun allocates strideSize * strideCount instance/result pairs, starts four
 * CounterThreads that each apply one actor to every pair stride by stride, sleeps config.time
 * milliseconds and raises control.stopping. After each full pass, every worker arbitrates, records
 * and resets its own quarter of the pairs and may publish a fresh WorkerSync; a sync carrying
 * stopping ends the loop.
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

public final class S1_L2__S1_L2__S2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Shared by all four workers and replaced between rounds by whichever worker wins
     * tryStartUpdate; volatile, so each worker's read at the start of a round sees the latest
     * published instance.
     */
    volatile WorkerSync workerSync;
    public S1_L2__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    /**
     * The API check runs before the resource check, so an exception from any actor propagates out
     * of it and the resource check never runs.
     */
    public void sanityCheck(Counter<IIII_Result> e1) throws Throwable {
        evbelix_sanityCheck_API(e1);
        evbelix_sanityCheck_Resource(e1);
    }
    /**
     * API-check thread that calls s.actor1(r) once; purge drops its references after a clean join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2__S1_L2__S2__S2_Test t;
        S1_L2__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2__S1_L2__S2__S2_Test _t, S1_L2__S1_L2__S2__S2_Test _s, IIII_Result _r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = _t;
            this.s = _s;
            this.r = _r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * API-check thread that calls s.actor2(r) once on the same shared instance and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2__S1_L2__S2__S2_Test t;
        S1_L2__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2__S1_L2__S2__S2_Test _t, S1_L2__S1_L2__S2__S2_Test _s, IIII_Result _r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = _t;
            this.s = _s;
            this.r = _r;
        }

        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * API-check thread for actor3, which takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2__S1_L2__S2__S2_Test t;
        S1_L2__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2__S1_L2__S2__S2_Test _t, S1_L2__S1_L2__S2__S2_Test _s, IIII_Result _r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = _t;
            this.s = _s;
            this.r = _r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * API-check thread for actor4, which, like actor3, takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L2__S1_L2__S2__S2_Test t;
        S1_L2__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1_L2__S1_L2__S2__S2_Test _t, S1_L2__S1_L2__S2__S2_Test _s, IIII_Result _r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = _t;
            this.s = _s;
            this.r = _r;
        }

        public void internalRun() {
            s.actor4();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Builds one instance and one result and runs all four actors on them together. Threads are
     * joined in order, and a throwable is rethrown as soon as its thread is joined, so the threads
     * after it are then left unjoined. arbiter fills r only after all four joins, and the outcome
     * is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> e1) throws Throwable {
        S1_L2__S1_L2__S2__S2_Test s = new S1_L2__S1_L2__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before the first join so the actors can overlap on the same
        // instance.
        t1.start();t2.start();t3.start();t4.start();
        t1.join();
        if (t1.throwable() != null) { throw t1.throwable(); } else { t1.purge(); }
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); } else { t2.purge(); }
        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); } else { t3.purge(); }
        t4.join();
        if (t4.throwable() != null) { throw t4.throwable(); } else { t4.purge(); }
        s.arbiter(r);
        e1.record(r, 1);
    }

    /**
     * Resource-check thread that runs actor1 over the first Z pairs and returns the bytes
     * allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;

        int Z;

        public EvbelixThread_ResourceCheck_actor1(S1_L2__S1_L2__S2__S2_Test[] _ss, IIII_Result[] _rs, int Z) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = _ss;
            this.rs = _rs;
            this.Z = Z;
        }

        /**
         * Allocation is read right before and right after the loop, so the returned difference
         * covers only the Z actor calls.
         */
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, Z);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        private void evbelix_check_actor1(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int Z) {
            // Z must not exceed ss.length or rs.length; runWith builds both arrays with exactly Z
            // entries.
            for (int i = 0; i < Z; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 thread, applied to actor2 with each pair's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;

        int Z;

        public EvbelixThread_ResourceCheck_actor2(S1_L2__S1_L2__S2__S2_Test[] _ss, IIII_Result[] _rs, int Z) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = _ss;
            this.rs = _rs;
            this.Z = Z;
        }

        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, Z);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        private void evbelix_check_actor2(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int Z) {
            for (int i = 0; i < Z; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement for actor3, which is called without a result, so rs is kept only to be
     * cleared by purge.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;

        int Z;

        public EvbelixThread_ResourceCheck_actor3(S1_L2__S1_L2__S2__S2_Test[] _ss, IIII_Result[] _rs, int Z) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = _ss;
            this.rs = _rs;
            this.Z = Z;
        }

        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, Z);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        private void evbelix_check_actor3(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int Z) {
            for (int i = 0; i < Z; i++) {
                ss[i].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement for actor4, also called without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;

        int Z;

        public EvbelixThread_ResourceCheck_actor4(S1_L2__S1_L2__S2__S2_Test[] _ss, IIII_Result[] _rs, int Z) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = _ss;
            this.rs = _rs;
            this.Z = Z;
        }

        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, Z);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        private void evbelix_check_actor4(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int Z) {
            for (int i = 0; i < Z; i++) {
                ss[i].actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Callback given to config.adjustStrideCount; each runWith call executes one complete batch of
     * Z pairs and adds its cost into measurements.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> e1;

        public TestResourceEstimator(Counter<IIII_Result> e1) {
            this.e1 = e1;
        }

        @Override
        public void runWith(int Z, long[] measurements) {
            // Clock and allocation counter are read before the arrays are built, so setup, the
            // four actors, arbitration and recording all fall inside this batch's time and byte
            // deltas.
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            S1_L2__S1_L2__S2__S2_Test[] ss = new S1_L2__S1_L2__S2__S2_Test[Z];
            IIII_Result[] rs = new IIII_Result[Z];

            for (int i = 0; i < Z; i++) {
                S1_L2__S1_L2__S2__S2_Test s = new S1_L2__S1_L2__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // All four threads share the same ss and rs and each applies its own actor to every
            // index.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, Z);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, Z);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, Z);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, Z);

            t1.start(); t2.start(); t3.start(); t4.start();
            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged, but the following threads are still joined.
            try {
                t1.join();
                measurements[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                measurements[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                measurements[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }
            try {
                t4.join();
                measurements[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { }
            // Arbitration runs after the joins, so each result holds what all four actors produced
            // for that index.
            for (int i = 0; i < Z; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Every one of the Z results is recorded with weight 1 into the same counter the API
            // check used.
            for (int i = 0; i < Z; i++) {
                e1.record(rs[i], 1);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // measurements[0] receives this whole-batch byte delta on top of the per-thread deltas
            // added above, and measurements[1] the elapsed nanoseconds; both are added rather than
            // assigned, so totals from earlier calls are kept.
            measurements[0] += (endMem - startMem);
            measurements[1] += (endTime - startTime);

        }
    }

    /**
     * The estimator records into e1, so the resource check's outcomes land in the same counter as
     * the API check's.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> e1) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(e1));
    }


    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Example: strideSize 4 and strideCount 3 give 12 pairs, which each worker walks as
        // strides [0,4), [4,8) and [8,12).
        int actors = config.strideSize * config.strideCount;
        S1_L2__S1_L2__S2__S2_Test[] ss = new S1_L2__S1_L2__S2__S2_Test[actors];
        IIII_Result[] rs = new IIII_Result[actors];
        for (int i = 0; i < actors; i++) {
            ss[i] = new S1_L2__S1_L2__S2__S2_Test();
            rs[i] = new IIII_Result();
        }
        // The first sync is built for four parties with stopping false; later ones are built by
        // the workers themselves.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<IIII_Result>> evbelix_list = new ArrayList<CounterThread<IIII_Result>>(4);
        evbelix_list.add(new EvbelixThread_actor1(ss, rs, null));
        evbelix_list.add(new EvbelixThread_actor2(ss, rs, null));
        evbelix_list.add(new EvbelixThread_actor3(ss, rs, null));
        evbelix_list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : evbelix_list) {
            t.start();
        }
        // With time 0 or less the stop flag is raised right after the threads start, so even then
        // each worker completes at least one full round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // swallow
            }
        }
        // Workers never read control.stopping directly; it reaches them through the next
        // WorkerSync built in a tryStartUpdate branch, so they finish the round whose sync was
        // created after this write and then return.
        control.stopping = true;
        // Returns while the workers may still be running; each one's tally is the Counter its
        // internalRun returns.
        return evbelix_list;
    }

    /**
     * Arbitrates and records the index-th quarter of the pairs without resetting it, used on the
     * final round because nothing runs on the pairs afterwards. Bounds are from = index*actors/4
     * and to = (index+1)*actors/4; for actors 10 the four quarters are [0,2), [2,5), [5,7) and
     * [7,10), covering every pair once with no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> evbelix_consumer, S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L2__S1_L2__S2__S2_Test test, int actors, int index) {
        int from = (index * actors) / 4;
        int to = ((index + 1) * actors) / 4;
        for (int i = from; i < to; i++) {
            IIII_Result r = rs[i];
            S1_L2__S1_L2__S2__S2_Test s = ss[i];
            s.arbiter(r);
            evbelix_consumer.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final, but after recording it returns each
     * pair to zeros so the next round starts from the same state.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> evbelix_consumer, S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L2__S1_L2__S2__S2_Test test, int actors, int index) {
        int from = (index * actors) / 4;
        int to = ((index + 1) * actors) / 4;
        for (int i = from; i < to; i++) {
            IIII_Result r = rs[i];
            S1_L2__S1_L2__S2__S2_Test s = ss[i];
            s.arbiter(r);
            // Both fields of the instance are zeroed only after arbiter has run on it.
            s.x1 = 0;
            s.x2 = 0;
            evbelix_consumer.record(r, 1);
            // The result fields are cleared after record, so the values handed to record are this
            // round's outcome.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker that applies actor1 to every pair and, between rounds, arbitrates and records quarter
     * 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1_L2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1_L2__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor1(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L2__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks all pairs in strides, meeting the other three workers at a checkpoint
         * after every stride, then consumes quarter 0 and loops until a sync reports stopping.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int actors = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> evbelix_consumer = new Counter<IIII_Result>();
            if (config.localAffinity) {
                // Pins this worker to the first affinity-map entry; the other workers use entries
                // 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // The sync is read once per round and kept for all its strides, even though a
                // worker may publish a replacement at the end of the round.
                WorkerSync evbelix_sync = S1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync;
                int part = 0;
                for (int c = 0; c < actors; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // part grows by 4 per stride, so the checkpoints are 4, 8, 12 and so on; with
                    // strideCount 3 the last one passed is 12.
                    part += 4;
                    evbelix_sync.awaitCheckpoint(part);
                }
                // This is the only exit from the loop, and it is checked only after a full pass
                // over all pairs.
                if (evbelix_sync.stopping) {
                    evbelix_ni_consume_final(evbelix_consumer, ss, rs, null, actors, 0);
                    return evbelix_consumer;
                }
                // Index 0 here and 1, 2 and 3 in the other workers make the four calls together
                // cover every pair once.
                evbelix_consume_reinit(evbelix_consumer, ss, rs, null, actors, 0);
                // The winning worker publishes a new sync carrying the current control.stopping,
                // and this write happens before its postUpdate call.
                if (evbelix_sync.tryStartUpdate()) {
                    S1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1_L2__S1_L2__S2__S2_Test_jcstress.this.control.stopping, 4, S1_L2__S1_L2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Called by every worker, winner or not, after the optional swap.
                evbelix_sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on pairs [left, right); right never exceeds actors because actors is a whole
         * multiple of the stride.
         */
        private void evbelix_stride_actor1(int left, int right) {
            S1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = left; c < right; c++) {
                S1_L2__S1_L2__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                // touch the result before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references so the thread no longer holds the pairs.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker that applies actor2 to every pair and consumes quarter 1 between rounds.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1_L2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1_L2__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor2(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L2__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as the actor1 worker, using affinity entry 1 and quarter index 1.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int actors = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> evbelix_consumer = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                // Read once per round, as in the actor1 worker.
                WorkerSync evbelix_sync = S1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync;
                int part = 0;
                for (int c = 0; c < actors; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    part += 4;
                    evbelix_sync.awaitCheckpoint(part);
                }
                // Exit taken only after a full pass, with this worker's final quarter recorded
                // without reset.
                if (evbelix_sync.stopping) {
                    evbelix_ni_consume_final(evbelix_consumer, ss, rs, null, actors, 1);
                    return evbelix_consumer;
                }
                evbelix_consume_reinit(evbelix_consumer, ss, rs, null, actors, 1);
                // Any worker may be the one that publishes the next sync; the losers only call
                // postUpdate.
                if (evbelix_sync.tryStartUpdate()) {
                    S1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1_L2__S1_L2__S2__S2_Test_jcstress.this.control.stopping, 4, S1_L2__S1_L2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                evbelix_sync.postUpdate();
            }
        }

        /**
         * Runs actor2 with each pair's result on indices [left, right).
         */
        private void evbelix_stride_actor2(int left, int right) {
            S1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = left; c < right; c++) {
                S1_L2__S1_L2__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                // touch the result before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        /**
         * Clears references once the worker is done.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker that applies actor3 to every pair and consumes quarter 2 between rounds.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1_L2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1_L2__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor3(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L2__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure, using affinity entry 2 and quarter index 2.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int actors = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> evbelix_consumer = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                WorkerSync evbelix_sync = S1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync;
                int part = 0;
                // The checkpoint sequence 4, 8, 12 and so on matches the other workers, since all
                // derive it from the same strideSize and strideCount.
                for (int c = 0; c < actors; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    part += 4;
                    evbelix_sync.awaitCheckpoint(part);
                }
                if (evbelix_sync.stopping) {
                    evbelix_ni_consume_final(evbelix_consumer, ss, rs, null, actors, 2);
                    return evbelix_consumer;
                }
                // Quarter 2 is arbitrated and reset here even though actor3 itself never touches
                // the results.
                evbelix_consume_reinit(evbelix_consumer, ss, rs, null, actors, 2);
                if (evbelix_sync.tryStartUpdate()) {
                    S1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1_L2__S1_L2__S2__S2_Test_jcstress.this.control.stopping, 4, S1_L2__S1_L2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                evbelix_sync.postUpdate();
            }
        }

        /**
         * Calls actor3 without a result, so rs is not read in this loop.
         */
        private void evbelix_stride_actor3(int left, int right) {
            S1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = left; c < right; c++) {
                ss[c].actor3();
            }
        }

        /**
         * Clears references once the worker is done.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker that applies actor4 to every pair and consumes quarter 3 between rounds.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1_L2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1_L2__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor4(S1_L2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1_L2__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure, using affinity entry 3 and quarter index 3.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int actors = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> evbelix_consumer = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            for (;;) {
                WorkerSync evbelix_sync = S1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync;
                int part = 0;
                for (int c = 0; c < actors; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    part += 4;
                    evbelix_sync.awaitCheckpoint(part);
                }
                if (evbelix_sync.stopping) {
                    // Quarter 3 runs from 3*actors/4 up to actors, so it picks up any remainder of
                    // the division.
                    evbelix_ni_consume_final(evbelix_consumer, ss, rs, null, actors, 3);
                    return evbelix_consumer;
                }
                evbelix_consume_reinit(evbelix_consumer, ss, rs, null, actors, 3);
                // The new sync copies control.stopping at this moment, which is how the stop
                // request set in internalRun reaches all four workers.
                if (evbelix_sync.tryStartUpdate()) {
                    S1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(S1_L2__S1_L2__S2__S2_Test_jcstress.this.control.stopping, 4, S1_L2__S1_L2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                evbelix_sync.postUpdate();
            }
        }

        /**
         * Calls actor4 without a result on indices [left, right).
         */
        private void evbelix_stride_actor4(int left, int right) {
            S1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = left; c < right; c++) {
                ss[c].actor4();
            }
        }

        /**
         * Clears references once the worker is done.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
