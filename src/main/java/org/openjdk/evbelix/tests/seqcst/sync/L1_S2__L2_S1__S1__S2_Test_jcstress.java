/*
 * Runs a four-actor concurrency test against arrays of L1_S2__L2_S1__S1__S2_Test instances, each
 * paired with an IIII_Result, and tallies the outcomes in Counter objects. sanityCheck runs every
 * actor once on one shared instance, then does a timed trial run through TestResourceEstimator.
 * internalRun builds strideSize * strideCount instances, starts four CounterThread workers that
 * each apply their own actor to every instance stride by stride, sleeps for config.time
 * milliseconds and then raises control.stopping. The workers share the volatile workerSync: they
 * meet at a checkpoint after each stride, each one arbitrates and records its own quarter of the
 * instances, and one of them installs a fresh WorkerSync for the next round, until a round ends
 * whose sync is marked stopping.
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
 * config and control are inherited from Runner; every method below takes the stride sizes,
 * affinity settings and time limit from config.
 */
public final class L1_S2__L2_S1__S1__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Replaced at the end of each round by whichever worker wins tryStartUpdate; it is volatile so
     * that each worker's read at the top of a round sees the newest instance.
     */
    volatile WorkerSync workerSync;

    public L1_S2__L2_S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Any exception from an actor or the arbiter propagates out of the API pass before the
     * resource pass runs, so the resource pass only starts once every actor has completed a single
     * run.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the shared instance and result; callers pass null for testOwner,
     * which is only stored and cleared.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__L2_S1__S1__S2_Test testOwner;
        L1_S2__L2_S1__S1__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor1(L1_S2__L2_S1__S1__S2_Test testOwner, L1_S2__L2_S1__S1__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.testOwner = testOwner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        /**
         * Called after join, so the test instance and result no longer stay reachable through this
         * thread object.
         */
        @Override
        public void purge() {
            this.testOwner = null;
            this.test = null;
            this.result = null;
        }
    }
    /**
     * Same shape as the actor1 wrapper, but calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__L2_S1__S1__S2_Test testOwner;
        L1_S2__L2_S1__S1__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor2(L1_S2__L2_S1__S1__S2_Test testOwner, L1_S2__L2_S1__S1__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.testOwner = testOwner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            this.testOwner = null;
            this.test = null;
            this.result = null;
        }
    }
    /**
     * actor3 takes no argument, so the stored result is never passed on and is only cleared by
     * purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__L2_S1__S1__S2_Test testOwner;
        L1_S2__L2_S1__S1__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor3(L1_S2__L2_S1__S1__S2_Test testOwner, L1_S2__L2_S1__S1__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.testOwner = testOwner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            this.testOwner = null;
            this.test = null;
            this.result = null;
        }
    }
    /**
     * Like the actor3 wrapper: actor4 takes no argument and the stored result is only cleared by
     * purge.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__L2_S1__S1__S2_Test testOwner;
        L1_S2__L2_S1__S1__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor4(L1_S2__L2_S1__S1__S2_Test testOwner, L1_S2__L2_S1__S1__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.testOwner = testOwner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            this.testOwner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Runs each actor exactly once, with real concurrency, on a single test and result, so a
     * throwing actor or arbiter shows up before any timed run.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__L2_S1__S1__S2_Test test = new L1_S2__L2_S1__S1__S2_Test();
        IIII_Result result = new IIII_Result();

        // All four threads share one test and one result, the same sharing that the timed workers
        // have for each array slot.
        VoidThread t_0 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t_1 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t_2 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t_3 = new EvbelixThread_APICheck_actor4(null, test, result);

        t_0.start();
        t_1.start();
        t_2.start();
        t_3.start();

        // Joins in actor order; the first thread with a throwable is rethrown, and the threads
        // after it are then neither checked nor purged.
        t_0.join();
        if (t_0.throwable() != null) throw t_0.throwable();
        t_0.purge();
        t_1.join();
        if (t_1.throwable() != null) throw t_1.throwable();
        t_1.purge();
        t_2.join();
        if (t_2.throwable() != null) throw t_2.throwable();
        t_2.purge();
        t_3.join();
        if (t_3.throwable() != null) throw t_3.throwable();
        t_3.purge();

        // Runs only after every join, so the arbiter sees all writes the actors made; recording
        // earlier would capture an unfinished result.
        test.arbiter(result);

        // Adds exactly one observation to the counter passed to sanityCheck.
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first size slots in one pass with no checkpoints, and returns the bytes
     * AllocProfileSupport counted across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The result is the difference of two readings taken around the loop; for example,
            // readings of 1000 and 5800 give 4800 for this actor.
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a1;
        }

        private void evbelix_check_actor1(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread, but calls actor2 with each slot's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a1;
        }

        private void evbelix_check_actor2(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Same loop as the other resource threads, but actor3 is called without a result, so rs is not
     * read.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a1;
        }

        private void evbelix_check_actor3(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Same as the actor3 resource thread, but calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a1;
        }

        private void evbelix_check_actor4(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Trial run of the full four-actor workload on iters fresh instances; it accumulates allocated
     * bytes into resultStore[0] and elapsed nanoseconds into resultStore[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to resultStore instead of assigning, so repeated calls sum up. Index 0 receives
         * each actor thread's own byte count plus the caller's count, taken from before allocation
         * until after recording.
         */
        @Override
        public void runWith(int iters, long[] resultStore) {
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();

            // Instances and results are created before the threads start, so their allocation is
            // charged to the caller's readings and not to any actor's.
            L1_S2__L2_S1__S1__S2_Test[] ss = new L1_S2__L2_S1__S1__S2_Test[iters];
            IIII_Result[] rs = new IIII_Result[iters];

            for (int c = 0; c < iters; c++) {
                L1_S2__L2_S1__S1__S2_Test s = new L1_S2__L2_S1__S1__S2_Test();
                rs[c] = new IIII_Result();
                ss[c] = s;
            }

            LongThread t_0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread t_1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread t_2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread t_3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);

            t_0.start();
            t_1.start();
            t_2.start();
            t_3.start();

            // Each join has its own try, so an interrupt while waiting for one thread skips that
            // thread's byte count and purge but still moves on to the next join.
            try {
                t_0.join();
                resultStore[0] += t_0.result();
                t_0.purge();
            } catch (InterruptedException ie) {}
            try {
                t_1.join();
                resultStore[0] += t_1.result();
                t_1.purge();
            } catch (InterruptedException ie) {}
            try {
                t_2.join();
                resultStore[0] += t_2.result();
                t_2.purge();
            } catch (InterruptedException ie) {}
            try {
                t_3.join();
                resultStore[0] += t_3.result();
                t_3.purge();
            } catch (InterruptedException ie) {}

            // Arbitration starts only after all four joins, so every actor's writes are complete,
            // and it finishes for every slot before any recording.
            for (int c = 0; c < iters; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Each slot adds one count to the shared counter, so a run with iters instances
            // records iters outcomes.
            for (int c = 0; c < iters; c++) {
                counter.record(rs[c], 1);
            }

            // The readings are taken after recording, so time and bytes include arbitration and
            // counter updates; for example, t1 = 2000000 and t2 = 9500000 add 7500000 to
            // resultStore[1].
            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();

            resultStore[0] += (a2 - a1);
            resultStore[1] += (t2 - t1);
        }
    }

    /**
     * Hands the config an estimator bound to this counter, so any trial runs it triggers record
     * into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up the shared state, starts the four workers and returns them while they may still be
     * running; each worker's internalRun yields its own Counter.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total slot count; for example, strideSize 50 and strideCount 4 give 200 instances,
        // walked as four strides of 50.
        int THREADS_FOR_TEST = config.strideSize * config.strideCount;

        L1_S2__L2_S1__S1__S2_Test[] ss = new L1_S2__L2_S1__S1__S2_Test[THREADS_FOR_TEST];
        IIII_Result[] rs = new IIII_Result[THREADS_FOR_TEST];

        for (int c = 0; c < THREADS_FOR_TEST; c++) {
            L1_S2__L2_S1__S1__S2_Test s = new L1_S2__L2_S1__S1__S2_Test();
            ss[c] = s;
            rs[c] = new IIII_Result();
        }

        // Created before any worker starts, because each worker reads workerSync at the top of its
        // first round. 4 is the number of workers, and stopping starts false, so the first round
        // always ends with a reinit rather than a final consume.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because the worker that wins each update copies
        // control.stopping into the replacement WorkerSync.
        control.stopping = false;
        // Failure to bind is ignored, so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        // Each worker class fixes its own index, 0 to 3, for its affinity map entry and for its
        // quarter of the slots; null is passed for s.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // With time of zero or less there is no sleep and stopping is raised at once; workers
        // still finish their first round, whose sync was made with false, before any sync can
        // carry true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {

            }
        }
        // This only signals: running rounds complete, and workers keep looping until a round whose
        // WorkerSync was built after control.stopping read true.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records worker mt's quarter of the slots (mt is 0 to 3) without resetting
     * them; this is the last step before a worker returns its counter. spc receives the total slot
     * count; with 10 slots, mt 0 to 3 get [0,2), [2,5), [5,7) and [7,10), which meet end to end
     * and cover every slot once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S2_Test s, int spc, int mt) {
        // Multiplying before dividing keeps the ranges contiguous: each worker's total equals the
        // next worker's shift, and mt 3 ends exactly at spc.
        int shift = spc * mt/4;
        int total = spc * (mt + 1)/4;
        for (int c = shift; c < total; c++) {
            IIII_Result result = rs[c];
            ss[c].arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * Same quartering as evbelix_ni_consume_final, but after recording it zeroes the test fields
     * and the result slots so the next round starts every instance from a fresh state. The result
     * must be recorded before r1..r4 are cleared, or the counter would only ever see zeros.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S2_Test s, int spc, int mt) {
        int shift = spc * mt/4;
        int total = spc * (mt + 1)/4;
        // Each worker touches only its own quarter, so the four threads reset disjoint slots, and
        // every stride of the round has passed its checkpoint before this runs.
        for (int c = shift; c < total; c++) {
            IIII_Result result = rs[c];
            L1_S2__L2_S1__S1__S2_Test t = ss[c];
            t.arbiter(result);
            t.x1 = 0;
            t.x2 = 0;
            counter.record(result, 1);
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
        }
    }

    /**
     * Worker for actor1. It repeats rounds over all slots and returns the outcomes it recorded for
     * quarter 0, summed over every round including the final one.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor1(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S2_Test s) {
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
            // spc is the stride length; THREADS_FOR_TEST is recomputed from the same config and
            // has to equal the array length built by internalRun.
            int spc = L1_S2__L2_S1__S1__S2_Test_jcstress.this.config.strideSize;
            int THREADS_FOR_TEST = L1_S2__L2_S1__S1__S2_Test_jcstress.this.config.strideSize * L1_S2__L2_S1__S1__S2_Test_jcstress.this.config.strideCount;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            // Binds this thread to entry 0 of the affinity map; the other workers use entries 1, 2
            // and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so the stride checkpoints, the stopping test and postUpdate
                // all use the same WorkerSync even after another worker stores a new one.
                WorkerSync sync = L1_S2__L2_S1__S1__S2_Test_jcstress.this.workerSync;

                int workIndex = 0;
                int strides = 0;
                // Walks the slots in strides of spc and waits after each one at checkpoint 4 *
                // strides. The target rises by 4, the worker count given to WorkerSync, so
                // strideCount 3 gives checkpoints 4, 8 and 12.
                while (workIndex < THREADS_FOR_TEST) {
                    int nextWorkIndex = workIndex + spc;
                    evbelix_stride_actor1(workIndex, nextWorkIndex);
                    workIndex = nextWorkIndex;
                    strides++;
                    int currentCheckpoint = 4 * strides;
                    sync.awaitCheckpoint(currentCheckpoint);
                }

                // Stopping round: this worker arbitrates and records quarter 0 without resetting
                // it, then returns, so it takes no part in any further update.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, THREADS_FOR_TEST, 0);
                    return counter;
                }
                // Non-final round: records quarter 0, then zeroes those slots so that the next
                // round reuses them.
                evbelix_consume_reinit(counter, ss, rs, null, THREADS_FOR_TEST, 0);

                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, copying control.stopping at that moment. Every worker then calls
                // postUpdate on the old sync before looping back to read the field again.
                if (sync.tryStartUpdate()) {
                    L1_S2__L2_S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots [from, to) with each slot's own result; the arrays are copied into
         * locals once per stride.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2__L2_S1__S1__S2_Test[] ssVar = ss;
            IIII_Result[] rsVar = rs;
            for (int c = from; c < to; c++) {
                L1_S2__L2_S1__S1__S2_Test t = ssVar[c];
                IIII_Result result = rsVar[c];
                int tmp = result.evbelix_trap;
                t.actor1(result);
            }
        }

        /**
         * Clears the arrays once the worker is done with them, so they are not kept reachable
         * through this thread.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
    /**
     * Worker for actor2; its rounds match actor1's, but it uses affinity entry 1 and consumes
     * quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor2(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S2_Test s) {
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
            int spc = L1_S2__L2_S1__S1__S2_Test_jcstress.this.config.strideSize;
            int THREADS_FOR_TEST = L1_S2__L2_S1__S1__S2_Test_jcstress.this.config.strideSize * L1_S2__L2_S1__S1__S2_Test_jcstress.this.config.strideCount;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            // Binds to entry 1 of the affinity map.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = L1_S2__L2_S1__S1__S2_Test_jcstress.this.workerSync;

                int workIndex = 0;
                int strides = 0;
                while (workIndex < THREADS_FOR_TEST) {
                    int nextWorkIndex = workIndex + spc;
                    evbelix_stride_actor2(workIndex, nextWorkIndex);
                    workIndex = nextWorkIndex;
                    strides++;
                    int currentCheckpoint = 4 * strides;
                    sync.awaitCheckpoint(currentCheckpoint);
                }

                if (sync.stopping) {
                    // The final consume covers quarter 1, from THREADS_FOR_TEST * 1 / 4 to
                    // THREADS_FOR_TEST * 2 / 4.
                    evbelix_ni_consume_final(counter, ss, rs, null, THREADS_FOR_TEST, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, THREADS_FOR_TEST, 1);

                if (sync.tryStartUpdate()) {
                    L1_S2__L2_S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor2 on slots [from, to) with each slot's own result.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S2__L2_S1__S1__S2_Test[] ssVar = ss;
            IIII_Result[] rsVar = rs;
            for (int c = from; c < to; c++) {
                L1_S2__L2_S1__S1__S2_Test t = ssVar[c];
                IIII_Result result = rsVar[c];
                int tmp = result.evbelix_trap;
                t.actor2(result);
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
     * Worker for actor3; it uses affinity entry 2 and consumes quarter 2, but its strides never
     * read rs.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor3(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S2_Test s) {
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
            int spc = L1_S2__L2_S1__S1__S2_Test_jcstress.this.config.strideSize;
            int THREADS_FOR_TEST = L1_S2__L2_S1__S1__S2_Test_jcstress.this.config.strideSize * L1_S2__L2_S1__S1__S2_Test_jcstress.this.config.strideCount;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = L1_S2__L2_S1__S1__S2_Test_jcstress.this.workerSync;

                int workIndex = 0;
                int strides = 0;
                while (workIndex < THREADS_FOR_TEST) {
                    int nextWorkIndex = workIndex + spc;
                    evbelix_stride_actor3(workIndex, nextWorkIndex);
                    workIndex = nextWorkIndex;
                    strides++;
                    int currentCheckpoint = 4 * strides;
                    sync.awaitCheckpoint(currentCheckpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, THREADS_FOR_TEST, 2);
                    return counter;
                }
                // Resets quarter 2, from THREADS_FOR_TEST * 2 / 4 to THREADS_FOR_TEST * 3 / 4, for
                // the next round.
                evbelix_consume_reinit(counter, ss, rs, null, THREADS_FOR_TEST, 2);

                if (sync.tryStartUpdate()) {
                    L1_S2__L2_S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each instance in [from, to) without a result.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S2__L2_S1__S1__S2_Test[] ssVar = ss;
            IIII_Result[] rsVar = rs;
            for (int c = from; c < to; c++) {
                L1_S2__L2_S1__S1__S2_Test t = ssVar[c];
                t.actor3();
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
     * Worker for actor4; it uses affinity entry 3 and consumes the last quarter, which always ends
     * at THREADS_FOR_TEST.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1__S1__S2_Test s;

        public EvbelixThread_actor4(L1_S2__L2_S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1__S1__S2_Test s) {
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
            int spc = L1_S2__L2_S1__S1__S2_Test_jcstress.this.config.strideSize;
            int THREADS_FOR_TEST = L1_S2__L2_S1__S1__S2_Test_jcstress.this.config.strideSize * L1_S2__L2_S1__S1__S2_Test_jcstress.this.config.strideCount;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            // Binds to entry 3 of the affinity map, so localAffinityMap needs at least four
            // entries when localAffinity is set.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = L1_S2__L2_S1__S1__S2_Test_jcstress.this.workerSync;

                int workIndex = 0;
                int strides = 0;
                while (workIndex < THREADS_FOR_TEST) {
                    int nextWorkIndex = workIndex + spc;
                    evbelix_stride_actor4(workIndex, nextWorkIndex);
                    workIndex = nextWorkIndex;
                    strides++;
                    int currentCheckpoint = 4 * strides;
                    sync.awaitCheckpoint(currentCheckpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, THREADS_FOR_TEST, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, THREADS_FOR_TEST, 3);

                // Any of the four workers may win this update; whichever wins, the new WorkerSync
                // gets the same worker count and spin style.
                if (sync.tryStartUpdate()) {
                    L1_S2__L2_S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each instance in [from, to) without a result.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S2__L2_S1__S1__S2_Test[] ssVar = ss;
            IIII_Result[] rsVar = rs;
            for (int c = from; c < to; c++) {
                L1_S2__L2_S1__S1__S2_Test t = ssVar[c];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
}
