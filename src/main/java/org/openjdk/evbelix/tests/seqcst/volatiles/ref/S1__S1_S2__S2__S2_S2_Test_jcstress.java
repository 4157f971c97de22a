/*
 * Runs a four-actor concurrency test on S1__S1_S2__S2__S2_S2_Test objects and tallies the
 * LL_Result outcomes its arbiter produces. sanityCheck first runs one instance through all four
 * actors on separate threads, then hands a TestResourceEstimator to the config so trial runs can
 * size the stride count. internalRun fills arrays of test/result pairs, starts four CounterThread
 * workers that each apply one actor to every slot stride by stride, waits config.time milliseconds
 * and raises control.stopping. The workers share the arrays and the volatile workerSync. Between
 * rounds each worker checks and resets its share of the slots, and one of them installs a fresh
 * WorkerSync carrying the current stopping flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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
 * config and control are not declared here and come from Runner; the worker threads below read
 * both through the enclosing instance.
 */
public final class S1__S1_S2__S2__S2_S2_Test_jcstress extends Runner<LL_Result> {


    public S1__S1_S2__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config
        );
    }


    /**
     * The API check runs before the resource check, so if it throws, no resource estimate is made;
     * both checks record outcomes into the same counter.
     */
    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on the shared instance. owner is passed as null by
     * evbelix_sanityCheck_API.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S2__S2__S2_S2_Test owner;
        S1__S1_S2__S2__S2_S2_Test test;
        LL_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1_S2__S2__S2_S2_Test owner, S1__S1_S2__S2__S2_S2_Test test, LL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 API thread, but calls actor2 on the single shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S2__S2__S2_S2_Test owner;
        S1__S1_S2__S2__S2_S2_Test test;
        LL_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1_S2__S2__S2_S2_Test owner, S1__S1_S2__S2__S2_S2_Test test, LL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 API thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S2__S2__S2_S2_Test owner;
        S1__S1_S2__S2__S2_S2_Test test;
        LL_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1_S2__S2__S2_S2_Test owner, S1__S1_S2__S2__S2_S2_Test test, LL_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 API thread, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S2__S2__S2_S2_Test owner;
        S1__S1_S2__S2__S2_S2_Test test;
        LL_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1_S2__S2__S2_S2_Test owner, S1__S1_S2__S2__S2_S2_Test test, LL_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Runs each actor exactly once, each on its own thread, against one fresh test object, then
     * records the single outcome; any throwable from an actor is rethrown to the caller.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
        S1__S1_S2__S2__S2_S2_Test test = new S1__S1_S2__S2__S2_S2_Test();
        LL_Result result = new LL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);

        // All four threads are started before any join, so the actors can overlap in time.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins happen in actor order; if t1 threw, its throwable is rethrown at once and t2 to t4
        // are neither joined nor purged here.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        // Clears the thread's references only after its throwable has been checked.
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

        // The arbiter runs only after all four joins, so by the Java memory model it sees every
        // write the actors made.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Trial worker for the resource check; internalRun returns how many bytes getAllocatedBytes
     * grew by while actor1 ran over the first size slots.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S2__S2__S2_S2_Test[] tests;
        LL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2__S2__S2_S2_Test[] tests, LL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }

        /**
         * Only tests is touched; results and size come along because all four trial threads share
         * one constructor shape.
         */
        private void evbelix_check_actor1(S1__S1_S2__S2__S2_S2_Test[] tests, LL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor1();
            }
        }

        /**
         * size is left as is; only the array references are dropped.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S2__S2__S2_S2_Test[] tests;
        LL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2__S2__S2_S2_Test[] tests, LL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }

        private void evbelix_check_actor2(S1__S1_S2__S2__S2_S2_Test[] tests, LL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor2();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S2__S2__S2_S2_Test[] tests;
        LL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2__S2__S2_S2_Test[] tests, LL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }

        private void evbelix_check_actor3(S1__S1_S2__S2__S2_S2_Test[] tests, LL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S2__S2__S2_S2_Test[] tests;
        LL_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S2__S2__S2_S2_Test[] tests, LL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocs;
        }

        private void evbelix_check_actor4(S1__S1_S2__S2__S2_S2_Test[] tests, LL_Result[] results, int size) {
            for (int i = 0; i < size; i++) {
                tests[i].actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Feeds the stride-count adjustment: each runWith call builds size fresh test/result pairs,
     * runs all four actors over them and adds its measurements into the caller's elapsed array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        /**
         * elapsed[0] gathers allocated bytes and elapsed[1] gathers wall-clock nanoseconds; both
         * are added to, never reset, so repeated calls accumulate.
         */
        @Override
        public void runWith(int size, long[] elapsed) {
            long startNs = System.nanoTime();
            long startSpace, endSpace;

            // Taken after startNs, so the allocations of the arrays and objects below fall inside
            // this measurement.
            startSpace = AllocProfileSupport.getAllocatedBytes();

            S1__S1_S2__S2__S2_S2_Test[] tests = new S1__S1_S2__S2__S2_S2_Test[size];
            LL_Result[] results = new LL_Result[size];

            // Each slot gets its own test and result object; no slot shares state with another.
            for (int i = 0; i < size; i++) {
                S1__S1_S2__S2__S2_S2_Test t = new S1__S1_S2__S2__S2_S2_Test();

                LL_Result r = new LL_Result();

                results[i] = r;
                tests[i] = t;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(tests, results, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An InterruptedException on a join skips that thread's byte count and purge and moves
            // on to the next thread.
            try {
                t1.join();
                // Adds the bytes this worker reported for its own actor loop.
                elapsed[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // continue
            }

            try {
                t2.join();
                elapsed[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // continue
            }

            try {
                t3.join();
                elapsed[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // continue
            }

            try {
                t4.join();
                elapsed[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // continue
            }


            // All arbiters run after every join has been attempted; then each of the size outcomes
            // is recorded once, so a run of size 1000 adds 1000 records.
            for (int i = 0; i < size; i++) {
                tests[i].arbiter(results[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(results[i], 1);
            }

            long taken = System.nanoTime();
            endSpace = AllocProfileSupport.getAllocatedBytes();

            // elapsed[0] receives the per-worker byte counts above plus this difference seen by
            // the calling thread; elapsed[1] receives the time from before allocation to after
            // recording.
            elapsed[0] += (endSpace - startSpace);
            elapsed[1] += (taken - startNs);
        }

    }
    /**
     * The counter given to the estimator receives every outcome recorded in the trial runs.
     */
    private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // Total slot count; for example strideSize 100 and strideCount 5 give 500 slots, which
        // each worker walks as 5 strides of 100.
        final int size = config.strideSize * config.strideCount;


        S1__S1_S2__S2__S2_S2_Test[] tests = new S1__S1_S2__S2__S2_S2_Test[size];
        LL_Result[] results = new LL_Result[size];







        // Every slot starts with a fresh test object and a fresh result holder.
        for (int i = 0; i < size; i++) {
            tests[i] = new S1__S1_S2__S2__S2_S2_Test();
            results[i] = new LL_Result();
        }

        // Four parties, one per worker, and a first round that is not stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Binding is attempted for the calling thread only when local affinity is on; any
        // exception it throws is swallowed.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignored
            }
        }

        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(4);
        // The single-test argument is null here; the workers use only the shared arrays.
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));






        // All four workers run over the same tests and results arrays.
        for (CounterThread t : threads) {
            t.start();
        }

        // With config.time of zero or less there is no wait, and stopping is raised right after
        // the workers start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }

        // Returns while the workers may still be running; they end only once a round's WorkerSync
        // reports stopping.
        control.stopping = true;
        return threads;
    }

    /**
     * Checks and records this worker's share of the slots without resetting them. Shares are
     * [threadNum*n/4, (threadNum+1)*n/4) with n the strideSize argument; for n = 10 the four
     * workers take 0..2, 2..5, 5..7 and 7..10, so every slot is covered once with no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, S1__S1_S2__S2__S2_S2_Test[] tests, LL_Result[] results, S1__S1_S2__S2__S2_S2_Test test,  int strideSize, int threadNum) {
        // The product is taken before the division, so integer rounding splits uneven totals
        // without gaps between neighbouring shares.
        int evbelix_strideRem = (threadNum + 1) * strideSize / 4;
        int evbelix_strideLo = threadNum * strideSize / 4;

        for (int i = evbelix_strideLo; i < evbelix_strideRem; i++) {
            LL_Result r = results[i];
            tests[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same share split as evbelix_ni_consume_final. Each slot is checked and recorded,
     * then its test and result fields are cleared so the next round starts from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> counter, S1__S1_S2__S2__S2_S2_Test[] tests, LL_Result[] results, S1__S1_S2__S2__S2_S2_Test test, int strideSize, int threadNum) {
        int evbelix_strideRem = (threadNum + 1) * strideSize / 4;
        int evbelix_strideLo = threadNum * strideSize / 4;

        for (int i = evbelix_strideLo; i < evbelix_strideRem; i++) {
            LL_Result r = results[i];
            S1__S1_S2__S2__S2_S2_Test t = tests[i];

            // The arbiter reads the test's state into r before x1 and x2 are cleared.
            t.arbiter(r);
            t.x1 = null;
            t.x2 = null;
            // r is recorded before r1 and r2 are cleared.
            counter.record(r, 1);

            r.r1 = null;
            r.r2 = null;
        }
    }

    /**
     * Volatile so that a WorkerSync installed by one worker is seen by the others when they read
     * it at the top of their next round.
     */
    volatile WorkerSync workerSync;
    /**
     * Non-static, so it reads config, control and workerSync of the enclosing runner. It is worker
     * 0: it runs actor1 on every slot and owns share 0 when results are consumed.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        S1__S1_S2__S2__S2_S2_Test[] tests;
        LL_Result[] results;
        S1__S1_S2__S2__S2_S2_Test test;

        public EvbelixThread_actor1(S1__S1_S2__S2__S2_S2_Test[] tests, LL_Result[] results, S1__S1_S2__S2__S2_S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the loop is one round over all slots; the counter built here collects the
         * outcomes of every round and is returned only on the stopping round.
         */
        private Counter<LL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int threadNum = 0;
            int strideSize = config.strideSize;

            Counter<LL_Result> counter = new Counter<>();

            // Pins this worker to its entry in localAffinityMap; unlike tryBind in internalRun, an
            // exception here is not caught.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[threadNum]);
            }

            while (true) {
                // Read once per round, so the strides, the stopping check and the update all use
                // the same WorkerSync even if another worker installs a new one.
                WorkerSync sync = workerSync;

                int evbelix_strideRem;
                int lastStride = 0;
                // Walks the array in steps of strideSize; with size 500 and strideSize 100 that is
                // 5 strides ending at 100, 200, 300, 400 and 500.
                for (int evbelix_strideLo = 0; evbelix_strideLo < size; evbelix_strideLo = evbelix_strideRem) {
                    evbelix_strideRem = evbelix_strideLo + strideSize;
                    evbelix_stride_actor1(evbelix_strideLo, evbelix_strideRem);
                    // Grows by 4, the worker count given to WorkerSync, after each stride, giving
                    // 4, 8, 12, ...; all four workers pass the same sequence, so the checkpoint
                    // values line up stride by stride.
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }

                // The flag comes from this round's sync, not from control, so a round always runs
                // all its strides. If control.stopping turns true during round k, round k still
                // resets and builds a new sync that copies true, round k+1 runs, and only then
                // does each worker consume its share and return.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null,  size, threadNum);
                    return counter;
                }

                // Every slot in this worker's share is checked, recorded and reset before the next
                // round reuses it.
                evbelix_consume_reinit(counter, tests, results, null, size, threadNum);

                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, copying control.stopping at that moment; every worker still calls
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }

        /**
         * Runs actor1 on slots from evbelix_strideLo up to, but not including, evbelix_strideRem.
         */
        private void evbelix_stride_actor1(int evbelix_strideLo, int evbelix_strideRem) {









            // Copies the fields into locals so the loop below reads them from locals instead of
            // this.
            S1__S1_S2__S2__S2_S2_Test[] tests = this.tests;
            LL_Result[] results = this.results;






            for (int i = evbelix_strideLo; i < evbelix_strideRem; i++) {
                tests[i].actor1();
            }
        }

        /**
         * Drops the shared arrays so they are no longer reachable through this thread object.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
    /**
     * Worker 1: runs actor2 on every slot and owns share 1 when results are consumed.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        S1__S1_S2__S2__S2_S2_Test[] tests;
        LL_Result[] results;
        S1__S1_S2__S2__S2_S2_Test test;

        public EvbelixThread_actor2(S1__S1_S2__S2__S2_S2_Test[] tests, LL_Result[] results, S1__S1_S2__S2__S2_S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            // Selects the second affinity entry and the second share of slots in the consume
            // calls.
            int threadNum = 1;
            int strideSize = config.strideSize;

            Counter<LL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[threadNum]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int evbelix_strideRem;
                int lastStride = 0;
                for (int evbelix_strideLo = 0; evbelix_strideLo < size; evbelix_strideLo = evbelix_strideRem) {
                    evbelix_strideRem = evbelix_strideLo + strideSize;
                    evbelix_stride_actor2(evbelix_strideLo, evbelix_strideRem);
                    // Same checkpoint sequence as the other workers, 4 per stride.
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }

                // Ends only on a round whose sync was built while control.stopping was true.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null,  size, threadNum);
                    return counter;
                }

                evbelix_consume_reinit(counter, tests, results, null, size, threadNum);

                // Any of the four workers may be the one that installs the next sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }

        /**
         * Runs actor2 on slots from evbelix_strideLo up to, but not including, evbelix_strideRem.
         */
        private void evbelix_stride_actor2(int evbelix_strideLo, int evbelix_strideRem) {









            S1__S1_S2__S2__S2_S2_Test[] tests = this.tests;
            LL_Result[] results = this.results;






            for (int i = evbelix_strideLo; i < evbelix_strideRem; i++) {
                tests[i].actor2();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
    /**
     * Worker 2: runs actor3 on every slot and owns share 2 when results are consumed.
     */
    public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
        S1__S1_S2__S2__S2_S2_Test[] tests;
        LL_Result[] results;
        S1__S1_S2__S2__S2_S2_Test test;

        public EvbelixThread_actor3(S1__S1_S2__S2__S2_S2_Test[] tests, LL_Result[] results, S1__S1_S2__S2__S2_S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            // Selects the third affinity entry and the third share of slots.
            int threadNum = 2;
            int strideSize = config.strideSize;

            Counter<LL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[threadNum]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int evbelix_strideRem;
                int lastStride = 0;
                for (int evbelix_strideLo = 0; evbelix_strideLo < size; evbelix_strideLo = evbelix_strideRem) {
                    evbelix_strideRem = evbelix_strideLo + strideSize;
                    evbelix_stride_actor3(evbelix_strideLo, evbelix_strideRem);
                    // Same checkpoint sequence as the other workers, 4 per stride.
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null,  size, threadNum);
                    return counter;
                }

                // Resets only this worker's share; the other shares are reset by their own
                // workers.
                evbelix_consume_reinit(counter, tests, results, null, size, threadNum);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }

        /**
         * Runs actor3 on slots from evbelix_strideLo up to, but not including, evbelix_strideRem.
         */
        private void evbelix_stride_actor3(int evbelix_strideLo, int evbelix_strideRem) {









            S1__S1_S2__S2__S2_S2_Test[] tests = this.tests;
            LL_Result[] results = this.results;






            for (int i = evbelix_strideLo; i < evbelix_strideRem; i++) {
                tests[i].actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
    /**
     * Worker 3: runs actor4 on every slot and owns the last share, which ends at the array's end
     * when results are consumed.
     */
    public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
        S1__S1_S2__S2__S2_S2_Test[] tests;
        LL_Result[] results;
        S1__S1_S2__S2__S2_S2_Test test;

        public EvbelixThread_actor4(S1__S1_S2__S2__S2_S2_Test[] tests, LL_Result[] results, S1__S1_S2__S2__S2_S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            // Selects the fourth affinity entry and the last share, which runs up to size itself,
            // for example 7..10 when size is 10.
            int threadNum = 3;
            int strideSize = config.strideSize;

            Counter<LL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[threadNum]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int evbelix_strideRem;
                int lastStride = 0;
                for (int evbelix_strideLo = 0; evbelix_strideLo < size; evbelix_strideLo = evbelix_strideRem) {
                    evbelix_strideRem = evbelix_strideLo + strideSize;
                    evbelix_stride_actor4(evbelix_strideLo, evbelix_strideRem);
                    // Same checkpoint sequence as the other workers, 4 per stride.
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }

                // On the stopping round this worker records its share one last time without
                // resetting it.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null,  size, threadNum);
                    return counter;
                }

                evbelix_consume_reinit(counter, tests, results, null, size, threadNum);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }

        /**
         * Runs actor4 on slots from evbelix_strideLo up to, but not including, evbelix_strideRem.
         */
        private void evbelix_stride_actor4(int evbelix_strideLo, int evbelix_strideRem) {









            S1__S1_S2__S2__S2_S2_Test[] tests = this.tests;
            LL_Result[] results = this.results;






            // The loop covers only this stride; the iteration loop above moves through the whole
            // array one stride at a time.
            for (int i = evbelix_strideLo; i < evbelix_strideRem; i++) {
                tests[i].actor4();
            }
        }

        /**
         * Drops the shared arrays so they are no longer reachable through this thread object.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
















}
