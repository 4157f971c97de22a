/*
 * Drives the S1_L2_S3__S2_L1__S3_Test state class through three concurrent actor threads and
 * collects the outcomes of its arbiter into counters. sanityCheck first runs a single instance
 * once, then has a resource estimator run batches of instances through config. internalRun
 * allocates strideSize * strideCount states and results, publishes them through the volatile
 * workerSync, starts one CounterThread per actor and sets control.stopping after config.time
 * milliseconds. Each worker walks the whole array stride by stride and meets the others at
 * WorkerSync checkpoints. After each full pass it consumes and resets only its own third of the
 * entries, and one worker installs a new WorkerSync for the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class S1_L2_S3__S2_L1__S3_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Written by internalRun once every state exists, and then once per round by the worker that
     * wins tryStartUpdate; being volatile, a worker reading it at the top of a round sees the
     * object fully constructed.
     */
    volatile WorkerSync workerSync;

    public S1_L2_S3__S2_L1__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }


    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single state and result shared by all three API-check threads; purge
     * drops the references after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2_S3__S2_L1__S3_Test t;
        S1_L2_S3__S2_L1__S3_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2_S3__S2_L1__S3_Test t, S1_L2_S3__S2_L1__S3_Test s, LLLLL_Result r) {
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
     * Runs actor2 once on the same shared state and result as the other two API-check threads.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2_S3__S2_L1__S3_Test t;
        S1_L2_S3__S2_L1__S3_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2_S3__S2_L1__S3_Test t, S1_L2_S3__S2_L1__S3_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor3 once on the shared state; this actor takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2_S3__S2_L1__S3_Test t;
        S1_L2_S3__S2_L1__S3_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2_S3__S2_L1__S3_Test t, S1_L2_S3__S2_L1__S3_Test s, LLLLL_Result r) {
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
     * Runs one state through all three actors at once and then through the arbiter, recording a
     * single outcome; this shows the actor and arbiter methods can be called and finish, not how
     * often an outcome occurs.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        S1_L2_S3__S2_L1__S3_Test s = new S1_L2_S3__S2_L1__S3_Test();
        LLLLL_Result r = new LLLLL_Result();

        // The threads read only their s and r fields, so the first constructor argument is passed
        // as null.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t2.start();
        t3.start();

        // Joins run in actor order and the first stored throwable is rethrown at once; a failure
        // in t1 therefore leaves t2 and t3 unjoined and the failing thread unpurged.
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

        // The arbiter runs only after all three joins, so join's happens-before ordering lets it
        // see every actor's writes.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries and returns the bytes allocated meanwhile, measured
     * with AllocProfileSupport around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2_S3__S2_L1__S3_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2_S3__S2_L1__S3_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the difference of two readings, for example 10 000 before and 10 480
            // after gives 480.
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(S1_L2_S3__S2_L1__S3_Test[] ss, LLLLL_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement as the actor1 thread, but calling actor2 on each entry.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2_S3__S2_L1__S3_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2_S3__S2_L1__S3_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(S1_L2_S3__S2_L1__S3_Test[] ss, LLLLL_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement again for actor3, which takes no result, so rs is carried but not passed to
     * it.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2_S3__S2_L1__S3_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2_S3__S2_L1__S3_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(S1_L2_S3__S2_L1__S3_Test[] ss, LLLLL_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Measures one trial of a given size: bytes allocated and nanoseconds taken to set up, run,
     * arbitrate and record size instances. Every outcome is recorded into the sanity-check
     * counter, so trial runs also add results.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            // All instances and results are created before any thread starts, so each thread sees
            // the filled arrays from start() onward.
            S1_L2_S3__S2_L1__S3_Test[] ss = new S1_L2_S3__S2_L1__S3_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            for (int i = 0; i < size; i++) {
                S1_L2_S3__S2_L1__S3_Test s = new S1_L2_S3__S2_L1__S3_Test();
                LLLLL_Result r = new LLLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();

            // Each join has its own try: if one is interrupted, that thread's bytes are not added
            // and it is not purged, but the remaining joins still run.
            try {
                t1.join();
                // The worker's own allocation count is added here; the whole-trial difference from
                // startBytes is added on top at the end.
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ignored) { }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ignored) { }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ignored) { }

            // Arbiters run only after all joins, and recording starts only after every arbiter
            // call has finished.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long stopTime = System.nanoTime();
            long stopBytes = AllocProfileSupport.getAllocatedBytes();
            // Example: startBytes 1 000 000 and stopBytes 1 250 000 add 250 000 to res[0]; a trial
            // lasting 4 000 000 ns adds 4 000 000 to res[1].
            res[0] += stopBytes - startBytes;
            res[1] += stopTime - startTime;
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount; any runWith trials made through it record
     * into the same counter passed to sanityCheck.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 10 give 1 000 entries, which each worker walks
        // in ten strides of 100.
        final int totalLength = config.strideSize * config.strideCount;

        S1_L2_S3__S2_L1__S3_Test[] ss = new S1_L2_S3__S2_L1__S3_Test[totalLength];
        LLLLL_Result[] rs = new LLLLL_Result[totalLength];
        for (int i = 0; i < totalLength; i++) {
            ss[i] = new S1_L2_S3__S2_L1__S3_Test();
            rs[i] = new LLLLL_Result();
        }

        // have fully initialized the state, publish it
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Workers never read control.stopping directly; it reaches them only through the
        // WorkerSync built from it at the end of each round.
        control.stopping = false;

        // This binds the thread calling internalRun; any exception is dropped so the run proceeds
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding is best-effort
            }
        }

        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        // Threads start only after workerSync holds its first value, so each worker's first read
        // at the top of its loop finds it set.
        for (CounterThread<LLLLL_Result> t : threads) {
            t.start();
        }

        // A zero or negative time skips the sleep, and an interrupt cuts it short; either way
        // stopping is set early and workers end at the first round whose WorkerSync was built
        // after that.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e1) {
            }
        }

        // Takes effect when the next WorkerSync is built with this value, so workers stop at the
        // end of the round after that.
        control.stopping = true;
        return threads;
    }


    /**
     * Consumes this actor's third of the entries for the last time: runs the arbiter on each and
     * records its outcome, leaving states and results as they are.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, S1_L2_S3__S2_L1__S3_Test[] ss, LLLLL_Result[] rs, S1_L2_S3__S2_L1__S3_Test s, int totalLength, int actorIdx) {
        // Multiplying before dividing splits the indices evenly: totalLength 1000 gives 0-333,
        // 333-666 and 666-1000, so the three actors cover each index exactly once even when the
        // length is not divisible by 3; 3 * totalLength must fit in an int.
        int lo = actorIdx * totalLength / 3;
        int hi = (actorIdx + 1) * totalLength / 3;
        for (int i = lo; i < hi; i++) {
            LLLLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same thirds as the final consume; after the arbiter and recording it nulls the
     * three state fields and five result fields so the next round starts from null.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, S1_L2_S3__S2_L1__S3_Test[] ss, LLLLL_Result[] rs, S1_L2_S3__S2_L1__S3_Test s, int totalLength, int actorIdx) {
        int lo = actorIdx * totalLength / 3;
        int hi = (actorIdx + 1) * totalLength / 3;
        for (int i = lo; i < hi; i++) {
            LLLLL_Result r = rs[i];
            S1_L2_S3__S2_L1__S3_Test s0 = ss[i];
            s0.arbiter(r);

            // Reset the state for the next round
            s0.x1 = null;
            s0.x2 = null;
            s0.x3 = null;
            // record is called after the arbiter has read the state fields and before the result
            // fields are cleared, while r still holds this round's values.
            counter.record(r, 1);
            // Clear the result for reuse
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * One worker per actor; as an inner class it reads config, control and workerSync of the
     * enclosing runner.
     */
    public  class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        S1_L2_S3__S2_L1__S3_Test[] ss;
        LLLLL_Result[] rs;
        S1_L2_S3__S2_L1__S3_Test s;

        public EvbelixThread_actor1(S1_L2_S3__S2_L1__S3_Test[] ss, LLLLL_Result[] rs, S1_L2_S3__S2_L1__S3_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Main method to execute from actor1.
         *
         * @return counter with results
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            S1_L2_S3__S2_L1__S3_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;

            final int totalLength = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Actor1 binds to slot 0 of localAffinityMap; unlike the binding in internalRun,
                // an exception here is not caught.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // Each pass of this loop is one round over every entry; the loop ends only after a
            // round whose WorkerSync has stopping set.
            while (true) {
                // Read once per round so all strides of a round wait on the same object even if
                // another worker installs the next one meanwhile.
                final WorkerSync sync = workerSync;
                int lastRound = 0;
                // lastRound grows by 3 per stride, the same count the WorkerSync was built with;
                // with strideCount 4 the checkpoints are 3, 6, 9 and 12.
                for (int c = 0; c < totalLength; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize); lastRound += 3;
                    sync.awaitCheckpoint(lastRound);
                }

                // Check if we are stopping.
                // Can only do it after workers reach the checkpoint.
                if (sync.stopping) {
                    // Force consume and compress all possible left-over states
                    evbelix_ni_consume_final(counter, ss, rs, s, totalLength, 0);
                    break;
                } else {
                    // Force consume all possible left-over states
                    evbelix_consume_reinit(counter, ss, rs, s, totalLength, 0);
                    if (sync.tryStartUpdate()) {
                        // The current thread is the one to set the way for new test.
                        // This test prepares the Actor states, even though it does not have an access to
                        // them. S*Test test instance is basically a carrier for the states it creates,
                        // and changing the workerSync field will ultimately expose all these actor states
                        // to all threads. This expose would happen when other threads reach to the upper
                        // "awaitCheckpoint", where they read the "workerSync" field.
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }

                    // Publish that we have completed another round
                    sync.postUpdate();
                }
            }
            // This thread's own Counter, filled from its third of the entries across all rounds.
            return counter;
        }

        /**
         * Runs actor1 on entries start up to end - 1, the same range the other workers run their
         * actors on during this stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1_L2_S3__S2_L1__S3_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1_L2_S3__S2_L1__S3_Test s = ss[i];
                LLLLL_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references once the thread is done so the states can be collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }
    /**
     * Same round structure as the actor1 worker, but running actor2 and consuming the middle third
     * of the entries.
     */
    public  class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        S1_L2_S3__S2_L1__S3_Test[] ss;
        LLLLL_Result[] rs;
        S1_L2_S3__S2_L1__S3_Test s;

        public EvbelixThread_actor2(S1_L2_S3__S2_L1__S3_Test[] ss, LLLLL_Result[] rs, S1_L2_S3__S2_L1__S3_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Main method to execute from actor2.
         *
         * @return counter with results
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            S1_L2_S3__S2_L1__S3_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;

            final int totalLength = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Actor2 binds to slot 1 of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int lastRound = 0;
                for (int c = 0; c < totalLength; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize); lastRound += 3;
                    sync.awaitCheckpoint(lastRound);
                }

                // Check if we are stopping.
                // Can only do it after workers reach the checkpoint.
                if (sync.stopping) {
                    // Force consume and compress all possible left-over states
                    evbelix_ni_consume_final(counter, ss, rs, s, totalLength, 1);
                    break;
                } else {
                    // Force consume all possible left-over states
                    evbelix_consume_reinit(counter, ss, rs, s, totalLength, 1);
                    if (sync.tryStartUpdate()) {
                        // The current thread is the one to set the way for new test.
                        // This test prepares the Actor states, even though it does not have an access to
                        // them. S*Test test instance is basically a carrier for the states it creates,
                        // and changing the workerSync field will ultimately expose all these actor states
                        // to all threads. This expose would happen when other threads reach to the upper
                        // "awaitCheckpoint", where they read the "workerSync" field.
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }

                    // Publish that we have completed another round
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1_L2_S3__S2_L1__S3_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1_L2_S3__S2_L1__S3_Test s = ss[i];
                LLLLL_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
     * Same round structure again, running actor3 and consuming the last third of the entries.
     */
    public  class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        S1_L2_S3__S2_L1__S3_Test[] ss;
        LLLLL_Result[] rs;
        S1_L2_S3__S2_L1__S3_Test s;

        public EvbelixThread_actor3(S1_L2_S3__S2_L1__S3_Test[] ss, LLLLL_Result[] rs, S1_L2_S3__S2_L1__S3_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Main method to execute from actor3.
         *
         * @return counter with results
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            S1_L2_S3__S2_L1__S3_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;

            final int totalLength = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Actor3 binds to slot 2 of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int lastRound = 0;
                for (int c = 0; c < totalLength; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize); lastRound += 3;
                    sync.awaitCheckpoint(lastRound);
                }

                // Check if we are stopping.
                // Can only do it after workers reach the checkpoint.
                if (sync.stopping) {
                    // Force consume and compress all possible left-over states
                    evbelix_ni_consume_final(counter, ss, rs, s, totalLength, 2);
                    break;
                } else {
                    // Force consume all possible left-over states
                    evbelix_consume_reinit(counter, ss, rs, s, totalLength, 2);
                    if (sync.tryStartUpdate()) {
                        // The current thread is the one to set the way for new test.
                        // This test prepares the Actor states, even though it does not have an access to
                        // them. S*Test test instance is basically a carrier for the states it creates,
                        // and changing the workerSync field will ultimately expose all these actor states
                        // to all threads. This expose would happen when other threads reach to the upper
                        // "awaitCheckpoint", where they read the "workerSync" field.
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }

                    // Publish that we have completed another round
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * actor3 takes no result, so only the state array is read here.
         */
        private void evbelix_stride_actor3(int start, int end) {
            S1_L2_S3__S2_L1__S3_Test[] ss = this.ss;
            for (int i = start; i < end; i++) {
                ss[i].actor3();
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
