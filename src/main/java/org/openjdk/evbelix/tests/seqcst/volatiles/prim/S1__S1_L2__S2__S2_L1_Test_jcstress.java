/*
 * Runs a four-actor concurrency test on S1__S1_L2__S2__S2_L1_Test objects and tallies each
 * IIII_Result outcome into a Counter. sanityCheck first runs the four actors once on a single
 * instance with short-lived threads. It then passes a TestResourceEstimator to
 * config.adjustStrideCount; the estimator runs the actors over arrays of a given size and reports
 * allocated bytes and elapsed time. internalRun allocates strideSize * strideCount instance/result
 * pairs and starts four CounterThreads that share them and the volatile workerSync. It sleeps for
 * config.time milliseconds and then sets control.stopping. Each worker walks the whole array
 * stride by stride and waits at WorkerSync checkpoints, then arbitrates and records its own
 * quarter, resetting that quarter unless the round's sync says stop.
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
 * The config and control fields used throughout come from Runner; the four actor threads below
 * reach them because they are inner classes.
 */
public final class S1__S1_L2__S2__S2_L1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Volatile because each worker reads it at the start of every round, while whichever worker
     * gets true from tryStartUpdate writes a replacement between rounds.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a throwable from any actor there is rethrown and the resource
     * check never runs.
     */
    public void sanityCheck(Counter<IIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }
    /**
     * One-shot thread for the API check: calls actor1 once on the shared instance s; t and r are
     * held only so purge can drop them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S2__S2_L1_Test t;
        S1__S1_L2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2__S2__S2_L1_Test t, S1__S1_L2__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }

        /**
         * Clears the references after join so the finished thread object no longer keeps the test
         * instance or result reachable.
         */
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Same as the actor1 thread but passes the shared result r, so actor2 can write into it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S2__S2_L1_Test t;
        S1__S1_L2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2__S2__S2_L1_Test t, S1__S1_L2__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * One-shot thread calling actor3 on the shared instance; like actor1 it takes no result
     * argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2__S2__S2_L1_Test t;
        S1__S1_L2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2__S2__S2_L1_Test t, S1__S1_L2__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * One-shot thread calling actor4 with the shared result, the second of the two actors that
     * write into r.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2__S2__S2_L1_Test t;
        S1__S1_L2__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2__S2__S2_L1_Test t, S1__S1_L2__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4(r);
        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }


    /**
     * Builds one instance and one result, runs all four actors on them, arbitrates and records the
     * outcome with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> result) throws Throwable {
        S1__S1_L2__S2__S2_L1_Test t = new S1__S1_L2__S2__S2_L1_Test();
        IIII_Result r = new IIII_Result();

        VoidThread evbelix_t_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread evbelix_t_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread evbelix_t_actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread evbelix_t_actor4 = new EvbelixThread_APICheck_actor4(null, t, r);

        // All four threads start before any join, so the actors can overlap on the same instance
        // rather than running one after another.
        evbelix_t_actor1.start();
        evbelix_t_actor2.start();
        evbelix_t_actor3.start();
        evbelix_t_actor4.start();
        // Joins happen in actor order, and the first throwable found in that order is rethrown;
        // later threads are then left unjoined and unpurged.
        evbelix_t_actor1.join();
        if (evbelix_t_actor1.throwable() != null) {
            throw evbelix_t_actor1.throwable();
        }
        evbelix_t_actor1.purge();
        evbelix_t_actor2.join();
        if (evbelix_t_actor2.throwable() != null) {
            throw evbelix_t_actor2.throwable();
        }
        evbelix_t_actor2.purge();
        evbelix_t_actor3.join();
        if (evbelix_t_actor3.throwable() != null) {
            throw evbelix_t_actor3.throwable();
        }
        evbelix_t_actor3.purge();
        evbelix_t_actor4.join();
        if (evbelix_t_actor4.throwable() != null) {
            throw evbelix_t_actor4.throwable();
        }
        evbelix_t_actor4.purge();
        // arbiter runs only after all four joins, so it sees every write the actors made to t and
        // r.
        t.arbiter(r);
        result.record(r, 1L);
    }
    /**
     * Resource-check worker that returns, as its long result, the change in
     * AllocProfileSupport.getAllocatedBytes across its loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * Returns after minus before; for example 1000 bytes before and 1480 after gives 480.
         */
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Visits c from 0 to size - 1; actor1 takes no result, so rs is not read here.
         */
        private void evbelix_check_actor1(S1__S1_L2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same measurement as the actor1 worker, but each call writes into the result paired with its
     * instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Instance c is always paired with rs[c], the same pairing that arbiter and record use
         * later.
         */
        private void evbelix_check_actor2(S1__S1_L2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Allocation-measuring worker for actor3, which, like actor1, needs no result object.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(S1__S1_L2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Allocation-measuring worker for actor4, which writes into rs[c] for each instance c.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(S1__S1_L2__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Used by the resource check: each runWith call builds size fresh pairs, runs the four actors
     * concurrently over all of them, then arbitrates and records every pair.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Receives every outcome recorded by runWith, each with a count of 1.
         */
        final Counter<IIII_Result> result;

        public TestResourceEstimator(Counter<IIII_Result> result) {
            this.result = result;
        }

        /**
         * Adds into res rather than overwriting it: res[0] gains the four thread-reported
         * allocation values plus the start-to-end difference measured here, and res[1] gains
         * elapsed nanoseconds.
         */
        @Override
        public void runWith(int size, long[] res) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            // The arrays and objects are created after startMem is read, so their allocation is
            // included in the endMem - startMem difference.
            S1__S1_L2__S2__S2_L1_Test[] ss = new S1__S1_L2__S2__S2_L1_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1_L2__S2__S2_L1_Test s = new S1__S1_L2__S2__S2_L1_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread evbelix_t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread evbelix_t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread evbelix_t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread evbelix_t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            evbelix_t_actor1.start();
            evbelix_t_actor2.start();
            evbelix_t_actor3.start();
            evbelix_t_actor4.start();
            // Each join sits in its own try, so an interrupt while waiting for one thread skips
            // only that thread's result and purge; the remaining threads are still joined.
            try {
                evbelix_t_actor1.join();
                res[0] += evbelix_t_actor1.result();
                evbelix_t_actor1.purge();
            } catch (InterruptedException e) {
                // this is fine
            }
            try {
                evbelix_t_actor2.join();
                res[0] += evbelix_t_actor2.result();
                evbelix_t_actor2.purge();
            } catch (InterruptedException e) {
                // this is fine
            }
            try {
                evbelix_t_actor3.join();
                res[0] += evbelix_t_actor3.result();
                evbelix_t_actor3.purge();
            } catch (InterruptedException e) {
                // this is fine
            }
            try {
                evbelix_t_actor4.join();
                res[0] += evbelix_t_actor4.result();
                evbelix_t_actor4.purge();
            } catch (InterruptedException e) {
                // this is fine
            }

            // Arbitration waits until every thread has been joined or skipped, so all four actors
            // have finished with each pair that was joined.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Recording is a separate pass after all arbitration, so each rs[c] is recorded in its
            // final state.
            for (int c = 0; c < size; c++) {
                result.record(rs[c], 1L);
            }

            // For example, startTime 100 and endTime 5100 add 5000 to res[1]; the time includes
            // setup, the actor runs, arbitration and recording.
            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            res[0] += endMem - startMem;
            res[1] += endTime - startTime;
        }
    }

    /**
     * Outcomes produced while the estimator runs go into the same counter that received the API
     * check's single outcome.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /**
     * For example, strideSize 10 and strideCount 4 give totalSize 40 pairs. The started threads
     * are returned without being joined, and each returns its Counter when it finishes a round
     * whose sync has stopping set.
     */
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        int totalSize = config.strideSize * config.strideCount;

        S1__S1_L2__S2__S2_L1_Test[] ss = new S1__S1_L2__S2__S2_L1_Test[totalSize];
        IIII_Result[] rs = new IIII_Result[totalSize];
        // Every slot is filled before any thread starts, so workers never see a null instance or
        // result.
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new S1__S1_L2__S2__S2_L1_Test();
            rs[c] = new IIII_Result();
        }
        // The first sync is built with stopping false, so every worker completes at least one full
        // round; 4 is the worker count and matches the count += 4 steps.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Reset before the threads start, so a stop flag left over from a previous call is not
        // copied into a sync created during this run.
        control.stopping = false;

        if (config.localAffinity) {
            // Any exception from binding is ignored and the run continues without it.
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // When config.time is zero or negative the sleep is skipped and stopping is set at once;
        // the workers still finish the first round because the initial sync was built with false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // falling out then
            }
        }

        // Takes effect through the next WorkerSync built by a worker, which copies
        // control.stopping when it is constructed.
        control.stopping = true;

        return threads;
    }

    /**
     * Worker id takes the slice from id*totalSize/4 up to (id+1)*totalSize/4. With totalSize 10,
     * ids 0 to 3 get [0,2), [2,5), [5,7) and [7,10), so the slices cover every index exactly once
     * even when totalSize is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> result, S1__S1_L2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L2__S2__S2_L1_Test tmp, int totalSize, int id) {
        int start = id * totalSize / 4;
        int end = (id + 1) * totalSize / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];

            // Arbitration is done on the worker's own slice only, so the four workers never
            // arbitrate the same pair.
            ss[i].arbiter(r);
            result.record(r, 1L);
        }
    }

    /**
     * Consumes this worker's slice as in evbelix_ni_consume_final, then clears the test state and
     * result fields so the slice can be reused in the next round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> result, S1__S1_L2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L2__S2__S2_L1_Test tmp, int totalSize, int id) {
        // Uses the same slice bounds as evbelix_ni_consume_final, so with the same totalSize each
        // worker resets exactly the indices it recorded.
        int start = id * totalSize / 4;
        int end = (id + 1) * totalSize / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];

            S1__S1_L2__S2__S2_L1_Test s = ss[i];
            s.arbiter(r);
            // The instance fields are cleared after arbiter has read them, so the next round
            // starts from zero without allocating new objects.
            s.x1 = 0;
            s.x2 = 0;

            // The outcome is recorded before r1 to r4 are zeroed; swapping these steps would
            // record zeros instead of what the actors produced.
            result.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Long-running worker for actor1; it is an inner class because it reads config, control and
     * workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        S1__S1_L2__S2__S2_L1_Test s;
        IIII_Result[] rs;
        public EvbelixThread_actor1(S1__S1_L2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * A round runs actor1 over all strideCount strides. After each stride it adds 4 to count
         * and waits at that checkpoint, so with strideCount 3 the checkpoints are 4, 8 and 12. The
         * worker then consumes its own quarter and takes part in replacing the sync.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIII_Result> result = new Counter<IIII_Result>();

            if (config.localAffinity) {
                // Worker index 0 binds to localAffinityMap[0]; the other workers use entries 1, 2
                // and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per round, so a replacement written by another worker does
                // not change which object this round's checkpoints use.
                final WorkerSync s = workerSync;
                int count = 0;

                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);

                    count += 4;
                    s.awaitCheckpoint(count);
                }

                // The stop decision comes from the sync captured for this round, not from
                // control.stopping directly.
                final boolean stopping = s.stopping;

                if (stopping) {
                    // On the final round the slice is arbitrated and recorded without being reset,
                    // and the accumulated counter becomes this thread's result.
                    evbelix_ni_consume_final(result, ss, rs, null, totalSize, 0);
                    return result;
                } else {
                    evbelix_consume_reinit(result, ss, rs, null, totalSize, 0);
                }

                // The new sync copies control.stopping as it is at this moment, so a stop request
                // set during a round ends the run one round later.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync, including the one that created
                // the replacement.
                s.postUpdate();
            }
        }

        /**
         * Runs actor1 on each index from base up to, but not including, max.
         */
        private void evbelix_stride_actor1(int base, int max) {
            S1__S1_L2__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int index = base; index < max; index++) {
                ss[index].actor1();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
    /**
     * Worker for actor2, bound to localAffinityMap[1] and consuming slice id 1; its round logic
     * matches actor1's.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        S1__S1_L2__S2__S2_L1_Test s;
        IIII_Result[] rs;
        public EvbelixThread_actor2(S1__S1_L2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1: checkpoints at multiples of 4, then slice 1 is consumed
         * and the sync may be replaced.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIII_Result> result = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync s = workerSync;
                int count = 0;

                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);

                    count += 4;
                    s.awaitCheckpoint(count);
                }

                final boolean stopping = s.stopping;

                if (stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, totalSize, 1);
                    return result;
                } else {
                    evbelix_consume_reinit(result, ss, rs, null, totalSize, 1);
                }

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor2 on each index in [base, max), passing the result paired with that index so
         * the actor writes into rs[index].
         */
        private void evbelix_stride_actor2(int base, int max) {
            S1__S1_L2__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int index = base; index < max; index++) {
                S1__S1_L2__S2__S2_L1_Test s = ss[index];
                IIII_Result r = rs[index];
                int trap = r.evbelix_trap;

                s.actor2(r);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
    /**
     * Worker for actor3, bound to localAffinityMap[2] and consuming slice id 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        S1__S1_L2__S2__S2_L1_Test s;
        IIII_Result[] rs;
        public EvbelixThread_actor3(S1__S1_L2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as the other workers, with slice 2 arbitrated and recorded at each
         * round end.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIII_Result> result = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync s = workerSync;
                int count = 0;

                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);

                    count += 4;
                    s.awaitCheckpoint(count);
                }

                final boolean stopping = s.stopping;

                if (stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, totalSize, 2);
                    return result;
                } else {
                    evbelix_consume_reinit(result, ss, rs, null, totalSize, 2);
                }

                // As in the other workers, only the caller that gets true builds the next sync,
                // while all of them call postUpdate.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor3 on each index in [base, max); no result is passed.
         */
        private void evbelix_stride_actor3(int base, int max) {
            S1__S1_L2__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int index = base; index < max; index++) {
                ss[index].actor3();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
    /**
     * Worker for actor4, bound to localAffinityMap[3] and consuming the last slice, id 3, which
     * always ends at totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        S1__S1_L2__S2__S2_L1_Test s;
        IIII_Result[] rs;
        public EvbelixThread_actor4(S1__S1_L2__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L2__S2__S2_L1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as the other workers, with slice 3 arbitrated and recorded at each
         * round end.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIII_Result> result = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync s = workerSync;
                int count = 0;

                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor4(base, base + strideSize);

                    count += 4;
                    s.awaitCheckpoint(count);
                }

                final boolean stopping = s.stopping;

                if (stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, totalSize, 3);
                    return result;
                } else {
                    evbelix_consume_reinit(result, ss, rs, null, totalSize, 3);
                }

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor4 on each index in [base, max), writing into the result paired with that
         * index.
         */
        private void evbelix_stride_actor4(int base, int max) {
            S1__S1_L2__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int index = base; index < max; index++) {
                S1__S1_L2__S2__S2_L1_Test s = ss[index];
                IIII_Result r = rs[index];
                int trap = r.evbelix_trap;

                s.actor4(r);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
}
