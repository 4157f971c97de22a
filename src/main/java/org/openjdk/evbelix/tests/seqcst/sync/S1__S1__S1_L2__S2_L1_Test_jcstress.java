/*
 * Drives a four-actor concurrency test over S1__S1__S1_L2__S2_L1_Test instances and tallies the
 * IIII_Result outcomes into Counter objects. sanityCheck first runs each actor once on a single
 * shared instance, then runs a timed allocation trial over many instances. internalRun starts four
 * long-running workers that sweep a shared array of instances stride by stride, meeting at
 * checkpoints of the WorkerSync held in the volatile workerSync field. After each full pass, every
 * worker arbitrates, records and resets its own quarter of the arrays, and a worker that wins
 * tryStartUpdate installs a fresh WorkerSync. control.stopping is set once config.time has elapsed
 * and is copied into each new WorkerSync; the workers leave after the first pass whose sync
 * carries it.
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
 * Runner for four-int results. The static nested threads serve the sanity checks, while the inner
 * CounterThread classes serve the main run and reach config, control and workerSync through the
 * enclosing instance.
 */
public final class S1__S1__S1_L2__S2_L1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Checkpoint object for the current pass, shared by all four workers. It is volatile so that a
     * replacement written by one worker is seen by the others when they re-read it at the top of
     * their next pass.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first; if an actor throws, it rethrows, so the resource trial below
        // never starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the instance it was handed; actor1 takes no result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L2__S2_L1_Test t;
        S1__S1__S1_L2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2__S2_L1_Test t, S1__S1__S1_L2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops the references after the join so the thread object no longer keeps the instance
         * and result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once on the instance it was handed; like actor1, it takes no result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2__S2_L1_Test t;
        S1__S1__S1_L2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2__S2_L1_Test t, S1__S1__S1_L2__S2_L1_Test s, IIII_Result r) {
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
     * Runs actor3 once, passing the shared result so the actor can write its observation into it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L2__S2_L1_Test t;
        S1__S1__S1_L2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2__S2_L1_Test t, S1__S1__S1_L2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor4 once, passing the same shared result object that actor3 receives.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2__S2_L1_Test t;
        S1__S1__S1_L2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2__S2_L1_Test t, S1__S1__S1_L2__S2_L1_Test s, IIII_Result r) {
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
     * One instance and one result are shared by all four threads, so exactly one outcome is
     * produced and recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1__S1__S1_L2__S2_L1_Test s = new S1__S1__S1_L2__S2_L1_Test();
        IIII_Result r = new IIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads are started before any join, so the actors can overlap on the same
        // instance.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins run in actor order, and the first stored throwable aborts the check; in that case
        // the later threads are neither checked nor purged.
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

        // arbiter runs only after every actor has been joined, so it sees their combined effect on
        // the instance and on r.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Calls actor1 on each of the size instances and returns the difference between two
     * AllocProfileSupport.getAllocatedBytes readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long time = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - time;
        }

        private void evbelix_check_actor1(S1__S1__S1_L2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2__S2_L1_Test s = ss[i];

                s.actor1();
            }
        }

        /**
         * Only the array references are dropped; size keeps its value.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 trial thread, calling actor2 on every instance and returning the byte
     * difference.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long time = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - time;
        }

        private void evbelix_check_actor2(S1__S1__S1_L2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2__S2_L1_Test s = ss[i];

                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Unlike the first two trial threads, this one also indexes the result array, pairing rs[i]
     * with ss[i] for actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long time = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - time;
        }

        private void evbelix_check_actor3(S1__S1__S1_L2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2__S2_L1_Test s = ss[i];
                IIII_Result r = rs[i];

                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same pairing of ss[i] and rs[i] as the actor3 trial thread, calling actor4 instead.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long time = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - time;
        }

        private void evbelix_check_actor4(S1__S1__S1_L2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2__S2_L1_Test s = ss[i];
                IIII_Result r = rs[i];

                s.actor4(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Estimator handed to adjustStrideCount. Each runWith call adds bytes to results[0] and
     * elapsed nanoseconds to results[1], and also records every outcome into the sanity-check
     * counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Both the clock reading and the allocation reading are taken before the arrays are
            // built, so setup cost is included in the totals.
            long time1 = System.nanoTime();

            long cumBytes = AllocProfileSupport.getAllocatedBytes();


            // Each index gets its own fresh instance and result, so the actors share state only
            // when they reach the same index.
            S1__S1__S1_L2__S2_L1_Test[] ss = new S1__S1__S1_L2__S2_L1_Test[size];
            IIII_Result[] rs = new IIII_Result[size];

            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2__S2_L1_Test s = new S1__S1__S1_L2__S2_L1_Test();

                IIII_Result r = new IIII_Result();

                ss[i] = s;
                rs[i] = r;
            }


            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);


            // All four threads sweep the full arrays at once, each calling its own actor on every
            // index.
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each thread's byte count is added on top of the method-wide byte delta added at the
            // end. If a join is interrupted, that thread's bytes are not added and the thread is
            // not purged. Because += is used, the caller's array keeps totals across calls.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }


            // Arbitration starts only after all four joins, and a separate loop then records each
            // outcome once.
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2__S2_L1_Test s = ss[i];
                IIII_Result r = rs[i];
                s.arbiter(r);
            }

            for (int i = 0; i < size; i++) {
                IIII_Result r = rs[i];
                counter.record(r, 1);
            }


            // Example: the whole trial allocates 4000 bytes in 2,000,000 ns and the threads report
            // 1000 bytes between them. results[0] then gains 5000 and results[1] gains 2,000,000.
            long time2 = System.nanoTime();
            long cumBytes2 = AllocProfileSupport.getAllocatedBytes();

            results[0] += cumBytes2 - cumBytes;
            results[1] += time2 - time1;
        }
    }

    /**
     * The estimator records into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates one pass worth of state and starts the workers. After the configured time it sets
     * the stop flag and returns the threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Example: strideSize 10 and strideCount 3 give 30 instance/result pairs, which each
        // worker sweeps in strides starting at 0, 10 and 20.
        int size = (config.strideSize * config.strideCount);
        S1__S1__S1_L2__S2_L1_Test[] ss = new S1__S1__S1_L2__S2_L1_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new S1__S1__S1_L2__S2_L1_Test();
            rs[i] = new IIII_Result();
        }
        // The first sync is built with stopping false and four parties, one per worker.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so the replacement syncs they build copy false until
        // the sleep below ends.
        control.stopping = false;
        // An exception from tryBind is ignored, and the run goes on without that binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // Every worker gets the same two arrays; the per-thread instance argument is null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }
        // With config.time of zero or less there is no sleep. Even then, the first sync was built
        // with stopping false, so the first pass is always consumed with reinit before any pass
        // can stop.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read this flag directly; it takes effect only through the next WorkerSync
        // that a worker builds.
        control.stopping = true;
        return threads;
    }

    /**
     * Consumes one actor's quarter after the last pass: it arbitrates and records without
     * resetting, because no later pass reuses the objects.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1__S1_L2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2__S2_L1_Test s, int size, int actor) {
        // Multiplying before dividing makes adjacent quarters share their bounds, so every index
        // is covered once even when size is not a multiple of 4. Size 30 gives [0,7), [7,15),
        // [15,22) and [22,30) for actors 0 to 3.
        int strideStart = (actor * size / 4);
        int strideEnd = ((actor + 1) * size / 4);
        for (int i = strideStart; i < strideEnd; i++) {
            IIII_Result r = rs[i];
            S1__S1__S1_L2__S2_L1_Test t = ss[i];
            t.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Consumes one actor's quarter between passes: it arbitrates, records, then returns the
     * instance and result fields to zero so the next pass starts clean.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1__S1_L2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2__S2_L1_Test s, int size, int actor) {
        int strideStart = (actor * size / 4);
        int strideEnd = ((actor + 1) * size / 4);
        for (int i = strideStart; i < strideEnd; i++) {
            IIII_Result r = rs[i];
            S1__S1__S1_L2__S2_L1_Test t = ss[i];
            // arbiter runs before x1 and x2 are reset, so it sees the state the actors left
            // behind.
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            // record is called while r still holds this pass's values; r1 to r4 are cleared only
            // afterwards.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1. It repeats full passes over the shared arrays until a pass's sync reports
     * stopping, and returns its own Counter holding the outcomes of quarter 0 from every pass.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2__S2_L1_Test s;

        public EvbelixThread_actor1(S1__S1__S1_L2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2__S2_L1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int size = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            // The counter belongs to this worker alone, so recording is never shared with the
            // other three workers.
            Counter<IIII_Result> counter = new Counter<>();
            // Pinned to slot 0 of the affinity map, matching the actor index.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The shared sync is read once per pass, and the whole pass, including the stop
                // check, uses this copy even if workerSync is replaced meanwhile.
                WorkerSync s = workerSync;
                int localCount = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // Grows by 4 per stride, matching the four parties given to WorkerSync; with
                    // strideCount 3 the checkpoints are 4, 8 and 12.
                    localCount += 4;
                    s.awaitCheckpoint(localCount);
                }
                // The flag comes from the sync read at the top of the pass, so the pass that sees
                // it true has already run in full and is left for the final consume below.
                if (s.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only a worker for which tryStartUpdate returns true builds the next sync,
                // copying control.stopping as it stands at that moment.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it built the new sync.
                s.postUpdate();
            }
            // The last pass's outcomes are arbitrated and recorded without a reset.
            evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
            return counter;
        }

        /**
         * Runs actor1 on indices [strideStart, strideEnd). The bounds never pass size, because
         * size is a whole number of strides.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            S1__S1__S1_L2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {

                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Same pass loop as the actor1 worker, using actor2, affinity slot 1 and quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2__S2_L1_Test s;

        public EvbelixThread_actor2(S1__S1__S1_L2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2__S2_L1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int localCount = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    localCount += 4;
                    s.awaitCheckpoint(localCount);
                }
                if (s.stopping) {
                    break;
                }
                // Consumes quarter 1 only; the other three workers consume the remaining quarters.
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            S1__S1__S1_L2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {

                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Same pass loop, using actor3, affinity slot 2 and quarter 2; its stride body also hands each
     * index's result object to the actor.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2__S2_L1_Test s;

        public EvbelixThread_actor3(S1__S1__S1_L2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2__S2_L1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int localCount = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    localCount += 4;
                    s.awaitCheckpoint(localCount);
                }
                if (s.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
            return counter;
        }

        /**
         * Pairs ss[i] with rs[i], so the actor writes into the result slot that arbiter later
         * reads for the same index.
         */
        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            S1__S1__S1_L2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                S1__S1__S1_L2__S2_L1_Test s = ss[i];
                IIII_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;

                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Same pass loop, using actor4, affinity slot 3 and quarter 3, with the same pairing of
     * instance and result per index as the actor3 worker.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2__S2_L1_Test s;

        public EvbelixThread_actor4(S1__S1__S1_L2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2__S2_L1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int size = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int localCount = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    localCount += 4;
                    s.awaitCheckpoint(localCount);
                }
                if (s.stopping) {
                    break;
                }
                // Quarter 3 ends exactly at size, since (3+1)*size/4 equals size.
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
            return counter;
        }

        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            S1__S1__S1_L2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                S1__S1__S1_L2__S2_L1_Test s = ss[i];
                IIII_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;

                s.actor4(r);
            }
        }

        /**
         * Drops the array references once the caller is done with this worker's counter.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
}
