/*
 * Runs a four-thread concurrency test over many fresh instances of L1_S1_L1__S1__S2__S2_Test and
 * tallies the IIII_Result that each instance's arbiter produces. sanityCheck first runs one
 * instance across four threads so that exceptions surface, then gives config.adjustStrideCount a
 * resource estimator that times and measures batches of a given size. internalRun then allocates
 * strideSize*strideCount instances and starts four workers, each calling one actor method over all
 * instances in strides, and raises the stop flag after config.time milliseconds. The workers share
 * the arrays, the volatile workerSync barrier and control.stopping. After each full pass, each
 * worker arbitrates, records and resets its own quarter of the instances.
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

public final class L1_S1_L1__S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Barrier for the current round, shared by all four workers. It is volatile because one worker
     * replaces it between rounds while the others read it at the start of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S1_L1__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared test object and shared result. The API check passes null for
     * parent.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1_L1__S1__S2__S2_Test parent;
        L1_S1_L1__S1__S2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor1(L1_S1_L1__S1__S2__S2_Test parent, L1_S1_L1__S1__S2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.parent = parent;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        @Override
        public void purge() {
            // Clears the references so that the thread object no longer holds the test object and
            // result.
            parent = null;
            test   = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, but actor2 takes no result argument, so result is only
     * held and then cleared.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1_L1__S1__S2__S2_Test parent;
        L1_S1_L1__S1__S2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor2(L1_S1_L1__S1__S2__S2_Test parent, L1_S1_L1__S1__S2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.parent = parent;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            parent = null;
            test   = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor2 wrapper, calling actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1_L1__S1__S2__S2_Test parent;
        L1_S1_L1__S1__S2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor3(L1_S1_L1__S1__S2__S2_Test parent, L1_S1_L1__S1__S2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.parent = parent;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            parent = null;
            test   = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor2 wrapper, calling actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1_L1__S1__S2__S2_Test parent;
        L1_S1_L1__S1__S2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor4(L1_S1_L1__S1__S2__S2_Test parent, L1_S1_L1__S1__S2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.parent = parent;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            parent = null;
            test   = null;
            result = null;
        }
    }

    /**
     * All four threads act on one instance and one result, so this runs the race exactly once.
     * Joins happen in actor order, so if several actors throw, the lowest-numbered one is rethrown
     * and later threads are neither joined nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S1_L1__S1__S2__S2_Test test = new L1_S1_L1__S1__S2__S2_Test();
        IIII_Result result = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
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
        // arbiter runs only after all four joins, so it sees every actor's writes; the outcome is
        // recorded with count 1.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over a whole batch and reports how many bytes were allocated between the two
     * readings. TestResourceEstimator runs it alongside the other three.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int iterations;

        public EvbelixThread_ResourceCheck_actor1(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int iterations) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.iterations = iterations;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, iterations);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            // This difference becomes the thread's result, which runWith adds into data[0].
            return (stopAlloc - startAlloc);
        }

        private void evbelix_check_actor1(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int iters) {
            // Visits every index below iters in order, pairing instance i with result i. iters
            // must not exceed either array's length.
            for (int i = 0; i < iters; i++) {
                L1_S1_L1__S1__S2__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but actor2 takes no result, so rs is only held and
     * cleared.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int iterations;

        public EvbelixThread_ResourceCheck_actor2(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int iterations) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.iterations = iterations;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, iterations);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return (stopAlloc - startAlloc);
        }

        private void evbelix_check_actor2(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int iters) {
            for (int i = 0; i < iters; i++) {
                L1_S1_L1__S1__S2__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor2 resource thread, calling actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int iterations;

        public EvbelixThread_ResourceCheck_actor3(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int iterations) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.iterations = iterations;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, iterations);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return (stopAlloc - startAlloc);
        }

        private void evbelix_check_actor3(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int iters) {
            for (int i = 0; i < iters; i++) {
                L1_S1_L1__S1__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor2 resource thread, calling actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1_L1__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int iterations;

        public EvbelixThread_ResourceCheck_actor4(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int iterations) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.iterations = iterations;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, iterations);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return (stopAlloc - startAlloc);
        }

        private void evbelix_check_actor4(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, int iters) {
            for (int i = 0; i < iters; i++) {
                L1_S1_L1__S1__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Builds a batch of the requested size and runs all four actors over it in parallel. It then
     * arbitrates and records every outcome and adds cost figures into the caller's data array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int iterations, long[] data) {
            // Timing and allocation readings start before the batch is built, so construction cost
            // counts in both totals.
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // Each iteration gets a fresh instance and result, so no index is reused within a
            // batch and no reset is needed.
            L1_S1_L1__S1__S2__S2_Test[] ss = new L1_S1_L1__S1__S2__S2_Test[iterations];
            IIII_Result[] rs = new IIII_Result[iterations];
            for (int i = 0; i < iterations; i++) {
                L1_S1_L1__S1__S2__S2_Test s = new L1_S1_L1__S1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iterations);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iterations);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iterations);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iterations);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join is guarded on its own. If one is interrupted, that thread's bytes are not
            // added and it is not purged, but the remaining joins still run.
            try {
                t1.join();
                data[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // nothing
            }
            try {
                t2.join();
                data[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // nothing
            }
            try {
                t3.join();
                data[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // nothing
            }
            try {
                t4.join();
                data[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // nothing
            }
            // Arbitration runs on the calling thread only after all four joins, so every index has
            // already been touched by all four actors.
            for (int i = 0; i < iterations; i++) {
                L1_S1_L1__S1__S2__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.arbiter(r);
            }
            // Recording is a separate pass after all arbitration; each outcome counts once.
            for (int i = 0; i < iterations; i++) {
                counter.record(rs[i], 1);
            }
            long stop = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();

            // data[0] ends up with the four per-thread allocation deltas plus this method's
            // overall delta, and data[1] with the elapsed nanoseconds. Both use +=, so repeated
            // calls on the same array accumulate.
            data[0] += (stopAlloc - startAlloc);
            data[1] += (stop - start);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // adjustStrideCount calls runWith as it chooses. Any change it makes to config is seen by
        // internalRun, which reads strideSize and strideCount afterwards.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total instances per round. For example, strideSize 3 and strideCount 2 give 6, walked as
        // strides [0,3) and [3,6). The product is an int, so it must stay within int range.
        int iterations = config.strideSize * config.strideCount;
        L1_S1_L1__S1__S2__S2_Test[] ss = new L1_S1_L1__S1__S2__S2_Test[iterations];
        IIII_Result[] rs = new IIII_Result[iterations];
        for (int i = 0; i < iterations; i++) {
            ss[i] = new L1_S1_L1__S1__S2__S2_Test();
            rs[i] = new IIII_Result();
        }
        // The first barrier is built with stopping false, so at least one full reinit round runs
        // before the stop can take effect. The 4 matches the four worker threads added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before any worker starts; each later barrier copies this flag when it is built.
        control.stopping = false;
        // If binding fails, the exception is ignored and the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // no go
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
                // Each worker gets the same two arrays and a null test reference. Workers differ
                // only in which actor they call, which affinity entry they bind to and which
                // quarter they consume.
                threads.add(new EvbelixThread_actor1(ss, rs, null));
                threads.add(new EvbelixThread_actor2(ss, rs, null));
                threads.add(new EvbelixThread_actor3(ss, rs, null));
                threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }
        // With time 0 or less, the sleep is skipped and stopping is set at once. Workers still
        // finish the round in progress and then one more round, as traced in
        // evbelix_iteration_actor1.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing to do
            }
        }
        // Workers never read this flag directly; they see it only through the next barrier built
        // after a successful tryStartUpdate. The threads are returned without being joined.
        control.stopping = true;
        return threads;
    }

    /**
     * Consumes this worker's quarter on the last round: arbitrate and record, with no reset since
     * no later round uses these instances. Bounds run from index*iterations/4 to
     * (index+1)*iterations/4. With iterations 10, the quarters are [0,2), [2,5), [5,7) and [7,10),
     * so each index is covered exactly once even when 4 does not divide iterations.
     * (index+1)*iterations must fit in an int.
     */
    static public void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L1__S1__S2__S2_Test test, int iterations, int index) {
        int start = index * iterations / 4;
        int stop = (index + 1) * iterations / 4;
        for (int i = start; i < stop; i++) {
            IIII_Result r = rs[i];
            L1_S1_L1__S1__S2__S2_Test s = ss[i];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final, but after recording each outcome it
     * zeroes x1 and x2 on the instance and r1 to r4 on the result, so the next round starts from
     * zeros. The reset follows record, so the values recorded are this round's.
     */
    static public void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L1__S1__S2__S2_Test test, int iterations, int index) {
        int start = index * iterations / 4;
        int stop = (index + 1) * iterations / 4;
        for (int i = start; i < stop; i++) {
            IIII_Result r = rs[i];
            L1_S1_L1__S1__S2__S2_Test s = ss[i];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

        /**
         * An inner class so that it can read config, control and workerSync from the enclosing
         * runner. It runs actor1 over every instance round after round and returns its own counter
         * of the outcomes in quarter 0.
         */
        public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
            L1_S1_L1__S1__S2__S2_Test[] ss;
            IIII_Result[] rs;
            L1_S1_L1__S1__S2__S2_Test test;

            public EvbelixThread_actor1(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L1__S1__S2__S2_Test test) {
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
             * Each round reads the current barrier once and runs every stride with a checkpoint
             * after each. It then either consumes for the last time and exits, or consumes, resets
             * and moves to a new barrier.
             */
            private Counter<IIII_Result> evbelix_iteration_actor1() {
                int iterations = config.strideSize * config.strideCount;
                int stride = config.strideSize;
                Counter<IIII_Result> counter = new Counter<IIII_Result>();
                if (config.localAffinity) {
                    // Binds to entry 0 of localAffinityMap; the other workers use entries 1 to 3.
                    AffinitySupport.bind(config.localAffinityMap[0]);
                }
                while (true) {
                    // Read once per round, so every stride and the update step of a round use the
                    // same barrier even if another worker has already replaced the field.
                    WorkerSync sync = workerSync;
                    int currentCheckpoint = 0;
                    int from = 0;
                    int to = stride;
                    // With stride 3 and iterations 6, the strides are [0,3) then [3,6), with
                    // checkpoints 4 then 8. The checkpoint grows by 4 per stride, matching the
                    // four workers given to the barrier. Because iterations is strideSize times
                    // strideCount, the last to equals iterations exactly.
                    while (from < iterations) {
                        evbelix_stride_actor1(from, to);
                        currentCheckpoint += 4;
                        sync.awaitCheckpoint(currentCheckpoint);
                        from += stride;
                        to += stride;
                    }
                    // A barrier's stopping value is fixed from control.stopping when the barrier
                    // is built. Trace: control.stopping turns true during round N, the worker that
                    // wins tryStartUpdate after round N builds a barrier with stopping true, and
                    // round N+1 runs on that barrier, after which workers on it take this branch
                    // and return.
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, test, iterations, 0);
                        break;
                    }
                    // Each worker resets only its own quarter, yet all four actors touch every
                    // index in the next round. The reset therefore comes before postUpdate, ahead
                    // of the next round.
                    evbelix_consume_reinit(counter, ss, rs, test, iterations, 0);
                    // Only the worker for which tryStartUpdate returns true installs the next
                    // barrier, carrying the current control.stopping; the others go straight to
                    // postUpdate.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
                return counter;
            }

        /**
         * Runs actor1 on indices from through to-1, each with its own result object.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S1_L1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S1_L1__S1__S2__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                int cookie = r.evbelix_trap;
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
         * Same round and stride scheme as EvbelixThread_actor1, but it calls actor2, binds to
         * localAffinityMap[1] and consumes quarter 1.
         */
        public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
            L1_S1_L1__S1__S2__S2_Test[] ss;
            IIII_Result[] rs;
            L1_S1_L1__S1__S2__S2_Test test;

            public EvbelixThread_actor2(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L1__S1__S2__S2_Test test) {
                super("EvbelixThread_actor2");
                this.ss = ss;
                this.rs = rs;
                this.test = test;
            }

            @Override
            public Counter<IIII_Result> internalRun() {
                return evbelix_iteration_actor2();
            }

            private Counter<IIII_Result> evbelix_iteration_actor2() {
                int iterations = config.strideSize * config.strideCount;
                int stride = config.strideSize;
                Counter<IIII_Result> counter = new Counter<IIII_Result>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[1]);
                }
                while (true) {
                    WorkerSync sync = workerSync;
                    int currentCheckpoint = 0;
                    int from = 0;
                    int to = stride;
                    while (from < iterations) {
                        evbelix_stride_actor2(from, to);
                        currentCheckpoint += 4;
                        sync.awaitCheckpoint(currentCheckpoint);
                        from += stride;
                        to += stride;
                    }
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, test, iterations, 1);
                        break;
                    }
                    evbelix_consume_reinit(counter, ss, rs, test, iterations, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
                return counter;
            }

        /**
         * actor2 takes no result, so only ss is indexed here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S1_L1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S1_L1__S1__S2__S2_Test s = ss[i];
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
         * Same round and stride scheme as EvbelixThread_actor1, but it calls actor3, binds to
         * localAffinityMap[2] and consumes quarter 2.
         */
        public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
            L1_S1_L1__S1__S2__S2_Test[] ss;
            IIII_Result[] rs;
            L1_S1_L1__S1__S2__S2_Test test;

            public EvbelixThread_actor3(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L1__S1__S2__S2_Test test) {
                super("EvbelixThread_actor3");
                this.ss = ss;
                this.rs = rs;
                this.test = test;
            }

            @Override
            public Counter<IIII_Result> internalRun() {
                return evbelix_iteration_actor3();
            }

            private Counter<IIII_Result> evbelix_iteration_actor3() {
                int iterations = config.strideSize * config.strideCount;
                int stride = config.strideSize;
                Counter<IIII_Result> counter = new Counter<IIII_Result>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[2]);
                }
                while (true) {
                    WorkerSync sync = workerSync;
                    int currentCheckpoint = 0;
                    int from = 0;
                    int to = stride;
                    while (from < iterations) {
                        evbelix_stride_actor3(from, to);
                        currentCheckpoint += 4;
                        sync.awaitCheckpoint(currentCheckpoint);
                        from += stride;
                        to += stride;
                    }
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, test, iterations, 2);
                        break;
                    }
                    evbelix_consume_reinit(counter, ss, rs, test, iterations, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
                return counter;
            }

        /**
         * actor3 takes no result, so only ss is indexed here.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S1_L1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S1_L1__S1__S2__S2_Test s = ss[i];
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
         * Same round and stride scheme as EvbelixThread_actor1, but it calls actor4, binds to
         * localAffinityMap[3] and consumes the last quarter, which ends at iterations.
         */
        public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
            L1_S1_L1__S1__S2__S2_Test[] ss;
            IIII_Result[] rs;
            L1_S1_L1__S1__S2__S2_Test test;

            public EvbelixThread_actor4(L1_S1_L1__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L1__S1__S2__S2_Test test) {
                super("EvbelixThread_actor4");
                this.ss = ss;
                this.rs = rs;
                this.test = test;
            }

            @Override
            public Counter<IIII_Result> internalRun() {
                return evbelix_iteration_actor4();
            }

            private Counter<IIII_Result> evbelix_iteration_actor4() {
                int iterations = config.strideSize * config.strideCount;
                int stride = config.strideSize;
                Counter<IIII_Result> counter = new Counter<IIII_Result>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[3]);
                }
                while (true) {
                    WorkerSync sync = workerSync;
                    int currentCheckpoint = 0;
                    int from = 0;
                    int to = stride;
                    while (from < iterations) {
                        evbelix_stride_actor4(from, to);
                        currentCheckpoint += 4;
                        sync.awaitCheckpoint(currentCheckpoint);
                        from += stride;
                        to += stride;
                    }
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, test, iterations, 3);
                        break;
                    }
                    evbelix_consume_reinit(counter, ss, rs, test, iterations, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
                return counter;
            }

        /**
         * actor4 takes no result, so only ss is indexed here.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S1_L1__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S1_L1__S1__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

            /**
             * Clears the array and test references; this is called only after the thread's counter
             * is no longer being built.
             */
            @Override
            public void purge() {
                ss = null;
                rs = null;
                test = null;
            }
        }

}
