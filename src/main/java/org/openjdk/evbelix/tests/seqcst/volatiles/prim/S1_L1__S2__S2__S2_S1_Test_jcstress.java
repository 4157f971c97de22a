/*
 * Drives one four-actor concurrency test over instances of S1_L1__S2__S2__S2_S1_Test, with one
 * III_Result per instance that arbiter fills after all four actors have run on it. sanityCheck
 * first runs the actors once on a single instance in four threads, then hands a ResourceEstimator
 * to the config to run and measure a batch. internalRun then allocates strideSize * strideCount
 * instances and starts four CounterThread workers. The workers sweep the array stride by stride
 * and call awaitCheckpoint on a shared WorkerSync after each stride. After each full sweep every
 * worker arbitrates and records its own quarter of the instances, and a worker returns its counter
 * after the first sweep whose WorkerSync has stopping set.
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
 * Runner specialised to III_Result. The state it shares with its workers is the config and control
 * it inherits from Runner plus workerSync below, which the inner worker threads read through the
 * outer instance.
 */
public final class S1_L1__S2__S2__S2_S1_Test_jcstress extends Runner<III_Result> {

    /**
     * Round object shared by the four workers. It is volatile because one worker replaces it
     * between rounds and the others must see the new instance on their next read. Each worker
     * copies it into a local at the start of a round, so one round uses one object throughout.
     */
    volatile WorkerSync workerSync;

    public S1_L1__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the API check before the resource check. An exception from any actor is rethrown out of
     * the API check, so the resource check does not run after a failed API check.
     */
    public @Override void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on the shared instance. It is the only APICheck actor that is passed the
     * result object; the other three call their actor with no argument.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L1__S2__S2__S2_S1_Test t;
        S1_L1__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1_L1__S2__S2__S2_S1_Test t, S1_L1__S2__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public @Override void internalRun() {
            s.actor1(r);
        }

        /**
         * Called only after the thread has been joined, so clearing the references cannot disturb
         * the running actor.
         */
        public @Override void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L1__S2__S2__S2_S1_Test t;
        S1_L1__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1_L1__S2__S2__S2_S1_Test t, S1_L1__S2__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public @Override void internalRun() {
            // actor2 takes no result argument, so only actor1 and arbiter write to r in this
            // check.
            s.actor2();
        }

        public @Override void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L1__S2__S2__S2_S1_Test t;
        S1_L1__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1_L1__S2__S2__S2_S1_Test t, S1_L1__S2__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public @Override void internalRun() {
            s.actor3();
        }

        public @Override void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L1__S2__S2__S2_S1_Test t;
        S1_L1__S2__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1_L1__S2__S2__S2_S1_Test t, S1_L1__S2__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public @Override void internalRun() {
            s.actor4();
        }

        public @Override void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Uses one instance and one result for all four threads, so the actors race on the same
     * fields.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1_L1__S2__S2__S2_S1_Test s = new S1_L1__S2__S2__S2_S1_Test();
        III_Result r = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join so that they can overlap.
        t1.start(); t2.start(); t3.start(); t4.start();
        // Joins in actor order and rethrows the first throwable found in that order. A failure in
        // t1 leaves the method before t2 to t4 are joined or purged.
        t1.join(); if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join(); if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        t3.join(); if (t3.throwable() != null) throw t3.throwable(); t3.purge();
        t4.join(); if (t4.throwable() != null) throw t4.throwable(); t4.purge();
        // arbiter runs only after every actor thread has joined, so it sees the instance after all
        // four actors. The single result is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Returns the change in AllocProfileSupport.getAllocatedBytes() across a loop that runs actor1
     * on every sample, each with its own result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int sanityCheckSamples;

        public EvbelixThread_ResourceCheck_actor1(S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int sanityCheckSamples) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sanityCheckSamples = sanityCheckSamples;
        }

        public @Override long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, sanityCheckSamples);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * Walks samples 0 to sanityCheckSamples-1 in order. Both arrays must hold at least that
         * many entries, and runWith sizes them to exactly that count.
         */
        private void evbelix_check_actor1(S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int sanityCheckSamples) {
            for (int c = 0; c < sanityCheckSamples; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        public @Override void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same allocation measurement as the actor1 variant, around a loop of actor2 calls that take
     * no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int sanityCheckSamples;

        public EvbelixThread_ResourceCheck_actor2(S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int sanityCheckSamples) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sanityCheckSamples = sanityCheckSamples;
        }

        public @Override long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, sanityCheckSamples);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int sanityCheckSamples) {
            for (int c = 0; c < sanityCheckSamples; c++) {
                ss[c].actor2();
            }
        }

        public @Override void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement around a loop of actor3 calls.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int sanityCheckSamples;

        public EvbelixThread_ResourceCheck_actor3(S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int sanityCheckSamples) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sanityCheckSamples = sanityCheckSamples;
        }

        public @Override long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, sanityCheckSamples);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int sanityCheckSamples) {
            for (int c = 0; c < sanityCheckSamples; c++) {
                ss[c].actor3();
            }
        }

        public @Override void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measurement around a loop of actor4 calls.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int sanityCheckSamples;

        public EvbelixThread_ResourceCheck_actor4(S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int sanityCheckSamples) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.sanityCheckSamples = sanityCheckSamples;
        }

        public @Override long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, sanityCheckSamples);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor4(S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, int sanityCheckSamples) {
            for (int c = 0; c < sanityCheckSamples; c++) {
                ss[c].actor4();
            }
        }

        public @Override void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Estimator that the config drives through runWith to run one batch of sanityCheckSamples
     * instances. The counter is kept so that the batch's results are recorded alongside the API
     * check's.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to resultArray rather than overwriting it. Index 0 gains the four threads' byte
         * differences plus this call's own, and index 1 gains the elapsed nanoseconds of the whole
         * call. For example, with 3 samples each actor thread runs its actor on ss[0], ss[1] and
         * ss[2], and arbiter then runs on all three.
         */
        public @Override void runWith(int sanityCheckSamples, long[] resultArray) {
            long selfBefore1 = System.nanoTime();
            long selfBefore2 = AllocProfileSupport.getAllocatedBytes();
            Counter<III_Result> counter = this.counter;
            S1_L1__S2__S2__S2_S1_Test[] ss = new S1_L1__S2__S2__S2_S1_Test[sanityCheckSamples];
            III_Result[] rs = new III_Result[sanityCheckSamples];
            // Each sample gets a fresh instance and result, so no state carries from one sample to
            // the next.
            for (int c = 0; c < sanityCheckSamples; c++) {
                S1_L1__S2__S2__S2_S1_Test s = new S1_L1__S2__S2__S2_S1_Test();
                III_Result r = new III_Result();
                rs[c] = r;
                ss[c] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, sanityCheckSamples);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, sanityCheckSamples);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, sanityCheckSamples);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, sanityCheckSamples);
            // Started together before any join, so the four loops run concurrently over the same
            // instances.
            t1.start(); t2.start(); t3.start(); t4.start();
            // If this join is interrupted, the thread's byte count is neither added nor purged,
            // and the method goes on to the next thread.
            try {
                t1.join();
                resultArray[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Ignored.
            }
            try {
                t2.join();
                resultArray[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Ignored.
            }
            try {
                t3.join();
                resultArray[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Ignored.
            }
            try {
                t4.join();
                resultArray[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Ignored.
            }
            // Arbitration waits until all four joins, so each instance has had every actor run on
            // it. Recording follows in a separate pass.
            for (int c = 0; c < sanityCheckSamples; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < sanityCheckSamples; c++) {
                counter.record(rs[c], 1);
            }
            long selfAfter1 = System.nanoTime();
            long selfAfter2 = AllocProfileSupport.getAllocatedBytes();
            // Index 0 gets this call's own byte difference on top of the per-thread sums added
            // above. Index 1 gets the System.nanoTime difference.
            resultArray[0] += (selfAfter2 - selfBefore2);
            resultArray[1] += selfAfter1 - selfBefore1;
        }
    }
    /**
     * Passes the estimator to config.adjustStrideCount. Results recorded by runWith go into the
     * same counter as the API check's.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        ResourceEstimator r = new TestResourceEstimator(counter);
        config.adjustStrideCount(r);
    }

    /**
     * Allocates every instance and result up front; for example, strideSize 50 and strideCount 4
     * give 200 of each. It then creates the first WorkerSync, starts the four workers, sleeps
     * config.time milliseconds and raises control.stopping. The started threads are returned
     * without being joined, so collecting each thread's Counter is left to the caller.
     */
    public @Override ArrayList<CounterThread<III_Result>> internalRun() {
        int numStrides = config.strideSize * config.strideCount;
        S1_L1__S2__S2__S2_S1_Test[] ss = new S1_L1__S2__S2__S2_S1_Test[numStrides];
        III_Result[] rs = new III_Result[numStrides];
        for (int i = 0; i < numStrides; i++) {
            ss[i] = new S1_L1__S2__S2__S2_S1_Test();
            rs[i] = new III_Result();
        }
        // Created before any worker starts, so every worker's first round reads this same
        // instance. The 4 matches the number of worker threads started below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each replacement WorkerSync is built from
        // control.stopping.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Binding is best effort; failures are ignored.
            }
        }
        // The list order matches the threadIndex 0 to 3 that each worker passes to the consume
        // methods.
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<CounterThread<III_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> t : threads) {
            t.start();
        }
        // If config.time is zero or less, stopping is raised without waiting.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignored.
            }
        }
        // Workers never read this flag in their loops. It reaches them only through the next
        // WorkerSync a worker builds, so they stop at the end of a round, never in the middle of a
        // stride.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass for one worker: arbitrates and records its quarter and resets nothing. The bounds
     * multiply before dividing, so the four ranges tile the array with no gap or overlap; for
     * numStrides 10 they are [0,2), [2,5), [5,7) and [7,10). The product (threadIndex+1) *
     * numStrides must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L1__S2__S2__S2_S1_Test test, int numStrides, int threadIndex) {
        int startIndex = threadIndex * numStrides / 4;
        int endIndex = (threadIndex+1) * numStrides / 4;
        for (int i = startIndex; i < endIndex; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final pass. After arbiter and record it zeroes x1, x2 and
     * r1 to r3, so that the instance and result begin the next round at zero. The zeroing follows
     * arbiter and record, both of which read r.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L1__S2__S2__S2_S1_Test test, int numStrides, int threadIndex) {
        int startIndex = threadIndex * numStrides / 4;
        int endIndex = (threadIndex+1) * numStrides / 4;
        for (int i = startIndex; i < endIndex; i++) {
            III_Result r = rs[i];
            S1_L1__S2__S2__S2_S1_Test s = ss[i];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }
    /**
     * An inner, non-static class, because its loop reads the outer config, control and workerSync.
     * This worker uses threadIndex 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1_L1__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor1(S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L1__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public @Override Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * In each round the worker runs every stride with actor1 and passes a running target to
         * awaitCheckpoint after each stride, then consumes its own quarter. The target grows by 4
         * per stride, one per worker, so strideCount 3 gives targets 4, 8 and 12.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int numStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                // Binds this thread to entry 0 of the affinity map; the other workers use entries
                // 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so the checkpoints, the stopping test and postUpdate all
                // use the same object even after another worker installs a new one.
                final WorkerSync workerSync = S1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync;
                int newReady = 0;
                for (int i = 0; i < numStrides; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    newReady += 4;
                    workerSync.awaitCheckpoint(newReady);
                }
                // A stopping round ends with a consume that leaves all state untouched, and the
                // counter is returned as this thread's result.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, numStrides, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, numStrides, 0);
                    // Only the worker whose tryStartUpdate succeeds installs the next WorkerSync,
                    // built from the current control.stopping. Every worker, whether or not it
                    // won, then calls postUpdate on the old object.
                    if (workerSync.tryStartUpdate()) {
                        // Successfully started the update
                        S1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }
        /**
         * Runs actor1 on each instance in [startIndex, endIndex) with that instance's own result.
         * The caller steps by strideSize up to numStrides, which is a multiple of strideSize, so
         * the bounds never pass the array end.
         */
        private void evbelix_stride_actor1(int startIndex, int endIndex) {
            S1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = startIndex; i < endIndex; i++) {
                S1_L1__S2__S2__S2_S1_Test s = ss[i];
                III_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        public @Override void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * This worker uses threadIndex 1 and has the same round structure as worker 0, but calls
     * actor2, which takes no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1_L1__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor2(S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L1__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public @Override Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int numStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync workerSync = S1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync;
                int newReady = 0;
                for (int i = 0; i < numStrides; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    newReady += 4;
                    workerSync.awaitCheckpoint(newReady);
                }
                // The stopping test uses this round's local copy; a WorkerSync installed by
                // another worker is seen only on the next pass of the loop.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, numStrides, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, numStrides, 1);
                    // Only a successful call replaces the field; the other workers go straight to
                    // postUpdate on the old object.
                    if (workerSync.tryStartUpdate()) {
                        // Successfully started the update
                        S1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }
        private void evbelix_stride_actor2(int startIndex, int endIndex) {
            S1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = startIndex; i < endIndex; i++) {
                S1_L1__S2__S2__S2_S1_Test s = ss[i];
                s.actor2();
            }
        }

        public @Override void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * This worker uses threadIndex 1 less than worker 3 (index 2) and binds to affinity entry 2;
     * it calls actor3 on each instance.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1_L1__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor3(S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L1__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public @Override Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int numStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync workerSync = S1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync;
                int newReady = 0;
                // Every worker runs the same number of strides with the same targets, so all four
                // pass the same sequence of checkpoint values.
                for (int i = 0; i < numStrides; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    newReady += 4;
                    workerSync.awaitCheckpoint(newReady);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, numStrides, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, numStrides, 2);
                    if (workerSync.tryStartUpdate()) {
                        // Successfully started the update
                        S1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }
        private void evbelix_stride_actor3(int startIndex, int endIndex) {
            S1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = startIndex; i < endIndex; i++) {
                S1_L1__S2__S2__S2_S1_Test s = ss[i];
                s.actor3();
            }
        }

        public @Override void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * This worker uses threadIndex 3, binds to affinity entry 3 and calls actor4 on each instance.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1_L1__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor4(S1_L1__S2__S2__S2_S1_Test[] ss, III_Result[] rs, S1_L1__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        public @Override Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int numStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final WorkerSync workerSync = S1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync;
                int newReady = 0;
                for (int i = 0; i < numStrides; i += strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    newReady += 4;
                    workerSync.awaitCheckpoint(newReady);
                }
                if (workerSync.stopping) {
                    // threadIndex 3 takes the last quarter, whose end, 4 * numStrides / 4, is
                    // exactly numStrides.
                    evbelix_ni_consume_final(counter, ss, rs, t, numStrides, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, numStrides, 3);
                    if (workerSync.tryStartUpdate()) {
                        // Successfully started the update
                        S1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }
        /**
         * For the same bounds, this method touches the same instances as the other workers' stride
         * methods.
         */
        private void evbelix_stride_actor4(int startIndex, int endIndex) {
            S1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = startIndex; i < endIndex; i++) {
                S1_L1__S2__S2__S2_S1_Test s = ss[i];
                s.actor4();
            }
        }

        public @Override void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
}
