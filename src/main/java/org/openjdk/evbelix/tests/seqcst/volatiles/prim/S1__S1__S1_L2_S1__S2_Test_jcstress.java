/*
 * Runs a four-actor concurrency test: four threads each call one actor method on shared test
 * instances, and an arbiter then fills an III_Result that is tallied in a Counter. The sanity
 * check first runs every actor once on one instance and then hands a resource estimator to the
 * config so it can time and size trial runs. The main run builds strideSize * strideCount
 * test/result pairs and starts four CounterThreads that sweep them stride by stride, meeting at
 * WorkerSync checkpoints. After each full sweep, each thread scores and resets its own quarter of
 * the pairs. The threads keep going until a WorkerSync created after control.stopping was set ends
 * the loop.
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
 * Runner specialised to III_Result; the generic threads built here return per-thread Counters that
 * the caller is expected to merge.
 */
public final class S1__S1__S1_L2_S1__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Read by all four workers at the start of every round and replaced by whichever worker wins
     * tryStartUpdate; volatile so the replacement is visible to the others without further
     * locking.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2_S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread that calls actor1 once on the shared test; other and result are held only so
     * purge can drop the references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        S1__S1__S1_L2_S1__S2_Test other;
        S1__S1__S1_L2_S1__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2_S1__S2_Test other, S1__S1__S1_L2_S1__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.other = other;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1();
        }

        @Override
        public void purge() {
            other = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        S1__S1__S1_L2_S1__S2_Test other;
        S1__S1__S1_L2_S1__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2_S1__S2_Test other, S1__S1__S1_L2_S1__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.other = other;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            other = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        S1__S1__S1_L2_S1__S2_Test other;
        S1__S1__S1_L2_S1__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2_S1__S2_Test other, S1__S1__S1_L2_S1__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.other = other;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            // The only actor handed the III_Result, so it writes into the same object that the
            // arbiter later completes.
            test.actor3(result);
        }

        @Override
        public void purge() {
            other = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        S1__S1__S1_L2_S1__S2_Test other;
        S1__S1__S1_L2_S1__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2_S1__S2_Test other, S1__S1__S1_L2_S1__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.other = other;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            other = null;
            test = null;
            result = null;
        }
    }

    /**
     * Runs all four actors concurrently on a single fresh test and result, waits for all of them,
     * runs the arbiter and records exactly one outcome.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1__S1_L2_S1__S2_Test test = new S1__S1__S1_L2_S1__S2_Test();
        III_Result result = new III_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in order 1 to 4, and a failure is rethrown as soon as its thread is
        // joined; a failure in t1 is thrown before t2 to t4 are joined.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();

        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();

        // The arbiter must run only after every join has returned, so it sees all actor writes and
        // the result is final before it is counted.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Resource-check thread that runs actor1 over the first size entries and reports the change in
     * the allocated-bytes figure around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S1__S1__S1_L2_S1__S2_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2_S1__S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The bytes reading is taken immediately around the loop, so thread start-up and purge
            // are left out of the returned delta.
            long startAllocated = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(tests, results, size);

            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            return (endAllocated - startAllocated);
        }

        private void evbelix_check_actor1(S1__S1__S1_L2_S1__S2_Test[] tests, III_Result[] results, int length) {
            for (int i = 0; i < length; i++) {
                tests[i].actor1();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        S1__S1__S1_L2_S1__S2_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2_S1__S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(tests, results, size);

            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            return (endAllocated - startAllocated);
        }

        private void evbelix_check_actor2(S1__S1__S1_L2_S1__S2_Test[] tests, III_Result[] results, int length) {
            for (int i = 0; i < length; i++) {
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

        S1__S1__S1_L2_S1__S2_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2_S1__S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(tests, results, size);

            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            return (endAllocated - startAllocated);
        }

        private void evbelix_check_actor3(S1__S1__S1_L2_S1__S2_Test[] tests, III_Result[] results, int length) {
            for (int i = 0; i < length; i++) {
                // results[i] pairs with tests[i]; both arrays must hold at least length entries or
                // the loop throws ArrayIndexOutOfBoundsException.
                tests[i].actor3(results[i]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        S1__S1__S1_L2_S1__S2_Test[] tests;
        III_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2_S1__S2_Test[] tests, III_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(tests, results, size);

            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            return (endAllocated - startAllocated);
        }

        private void evbelix_check_actor4(S1__S1__S1_L2_S1__S2_Test[] tests, III_Result[] results, int length) {
            for (int i = 0; i < length; i++) {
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
     * Lets the config time a trial batch of a given size; the Counter it records into is the one
     * passed to sanityCheck, so trial outcomes are counted too.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * used[0] gathers bytes and used[1] gathers nanoseconds; both are added to, not
         * overwritten, so repeated calls accumulate into the same array.
         */
        @Override
        public void runWith(int size, long[] used) {
            long startTime = System.nanoTime();
            long startAllocated = AllocProfileSupport.getAllocatedBytes();

            S1__S1__S1_L2_S1__S2_Test[] tests = new S1__S1__S1_L2_S1__S2_Test[size];
            III_Result[] results = new III_Result[size];

            // Every slot gets its own test and result, so no two indices share state; size zero
            // yields empty arrays, and each actor loop then does nothing.
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2_S1__S2_Test test = new S1__S1__S1_L2_S1__S2_Test();

                results[c] = new III_Result();
                tests[c] = test;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor4(tests, results, size);

            a0.start();
            a1.start();
            a2.start();
            a3.start();

            // Each join is wrapped alone, so an interrupt while waiting for one actor skips only
            // that actor's byte count and purge, and the remaining joins still run.
            try {
                a0.join();
                used[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {}

            try {
                a1.join();
                used[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {}

            try {
                a2.join();
                used[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {}

            try {
                a3.join();
                used[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {}

            // Arbitration begins only after all four joins, so each result holds the writes of
            // every actor before it is judged and recorded.
            for (int c = 0; c < size; c++) {
                tests[c].arbiter(results[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(results[c], 1);
            }

            long endTime = System.nanoTime();
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            // Besides the per-actor deltas, the whole-run delta measured on this thread is added,
            // covering array setup, arbitration and recording; elapsed wall time goes into
            // used[1].
            used[0] += (endAllocated - startAllocated);
            used[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The estimator is passed to the config, which decides how to call runWith and how to set
        // the stride count from its measurements.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total pairs for one sweep, e.g. strideSize 100 and strideCount 5 give 500 tests and 500
        // results.
        int size = config.strideSize * config.strideCount;
        S1__S1__S1_L2_S1__S2_Test[] tests = new S1__S1__S1_L2_S1__S2_Test[size];
        III_Result[] results = new III_Result[size];

        for (int c = 0; c < size; c++) {

            tests[c] = new S1__S1__S1_L2_S1__S2_Test();
            results[c] = new III_Result();

        }

        // The first sync has stopping false, so at least one full sweep and reinit happens before
        // any thread can finish; 4 is the number of workers sharing it.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so a new WorkerSync created during their first rounds
        // does not carry a leftover true flag.
        control.stopping = false;

        // Binding is attempted here only when local affinity is on; any exception is swallowed so
        // the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Do nothing.
            }
        }

        // The list order matches threadNum 0 to 3 used by the consume methods and the
        // localAffinityMap indices in each worker.
        ArrayList<CounterThread<III_Result>> r = new ArrayList<>(4);
        r.add(new EvbelixThread_actor1(tests, results, null));
        r.add(new EvbelixThread_actor2(tests, results, null));
        r.add(new EvbelixThread_actor3(tests, results, null));
        r.add(new EvbelixThread_actor4(tests, results, null));

        for (CounterThread<III_Result> c : r) {
            c.start();
        }

        // A time of zero or less skips the sleep, so stopping is raised at once and the workers
        // run only until the first WorkerSync built after this point ends them.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers do not read this flag directly; it is copied into the next WorkerSync made in
        // tryStartUpdate, and a worker leaves its loop once it sees stopping on the sync it holds.
        control.stopping = true;

        return r;
    }


    /**
     * Scores this thread's quarter one last time without resetting it; quarters use
     * multiply-then-divide, e.g. size 10 gives 0-2, 2-5, 5-7 and 7-10, so the slices cover the
     * array with no gaps or overlap.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1__S1_L2_S1__S2_Test[] tests, III_Result[] results, S1__S1__S1_L2_S1__S2_Test t, int size, int threadNum) {
        int strideStart = threadNum * size / 4;
        int strideEnd = (threadNum + 1) * size / 4;
        for (int i = strideStart; i < strideEnd; i++) {
            III_Result result = results[i];
            tests[i].arbiter(result);
            counter.record(result, 1);

        }
    }

    /**
     * Scores the same quarter as evbelix_ni_consume_final, then zeroes test and result fields so
     * the next sweep starts from the initial state.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1__S1_L2_S1__S2_Test[] tests, III_Result[] results, S1__S1__S1_L2_S1__S2_Test t, int size, int threadNum) {
        int strideStart = threadNum * size / 4;
        int strideEnd = (threadNum + 1) * size / 4;
        for (int i = strideStart; i < strideEnd; i++) {
            III_Result result = results[i];
            S1__S1__S1_L2_S1__S2_Test test = tests[i];
            test.arbiter(result);

            // The test fields are reset after arbitration has read the outcome, so the next
            // round's actors start from zero.
            test.x1 = 0;
            test.x2 = 0;

            // Recording comes before the result fields are cleared, so the counter sees the
            // arbiter's values, not the zeros.
            counter.record(result, 1);

            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
        }
    }
    /**
     * Inner, not static, class because the loop reads config, control and the shared workerSync of
     * the enclosing runner; runs actor1 as worker 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        S1__S1__S1_L2_S1__S2_Test[] tests;
        III_Result[] results;
        S1__S1__S1_L2_S1__S2_Test test;

        public EvbelixThread_actor1(S1__S1__S1_L2_S1__S2_Test[] tests, III_Result[] results, S1__S1__S1_L2_S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
          
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds of a full sweep over all pairs followed by scoring of quarter 0, until
         * the sync in use reports stopping; returns only this thread's Counter.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Taken once per round, so every checkpoint, stopping check and update call in the
                // round uses the same sync even if another worker swaps workerSync meanwhile.
                WorkerSync sync = workerSync;
                int lastStrideStart = 0;

                // strideStart moves in steps of strideSize up to size, e.g. strideSize 100 and
                // size 300 run indices 0-99, 100-199 and 200-299.
                for (int strideStart = 0; strideStart < size; strideStart += strideSize) {
                   
                    evbelix_stride_actor1(strideStart, strideStart + strideSize);
    

                 // The checkpoint number grows by 4 per stride, e.g. three strides wait on 4, 8
                 // and 12, so all four workers pass the same sequence and none starts a stride
                 // until the others allow it.
                 lastStrideStart += 4;
                sync.awaitCheckpoint(lastStrideStart);


        
                }
                // The stop check comes after the last checkpoint of the round, so every actor has
                // finished the sweep before any quarter is scored for the last time.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, size, 0);
                    break;
                }
                // Each worker scores and resets only its own quarter, so the four calls never
                // touch the same index.
                evbelix_consume_reinit(counter, tests, results, null, size, 0);

                // Only when tryStartUpdate returns true is a new sync published; it copies the
                // current control.stopping, which is how the stop request reaches the workers one
                // round later.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);

                }
                // Called by every worker whether or not it won the update, after the possible swap
                // of workerSync.
                sync.postUpdate();
                


            }
          
            return counter;
        }

        /**
         * Runs actor1 over the half-open range [strideStart, strideEnd), reading the arrays
         * through locals.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            S1__S1__S1_L2_S1__S2_Test[] tests = this.tests;
            III_Result[] results = this.results;
            for (int i = strideStart; i < strideEnd; i++) {
                tests[i].actor1();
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
     * Same round structure as worker 0, run as worker 1 with actor2, affinity entry 1 and quarter
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        S1__S1__S1_L2_S1__S2_Test[] tests;
        III_Result[] results;
        S1__S1__S1_L2_S1__S2_Test test;

        public EvbelixThread_actor2(S1__S1__S1_L2_S1__S2_Test[] tests, III_Result[] results, S1__S1__S1_L2_S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
          
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastStrideStart = 0;

                for (int strideStart = 0; strideStart < size; strideStart += strideSize) {
                   
                    evbelix_stride_actor2(strideStart, strideStart + strideSize);
    

                 lastStrideStart += 4;
                sync.awaitCheckpoint(lastStrideStart);


        
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, size, 1);
                    break;
                }
                evbelix_consume_reinit(counter, tests, results, null, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);

                }
                sync.postUpdate();
                


            }
          
            return counter;
        }

        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            S1__S1__S1_L2_S1__S2_Test[] tests = this.tests;
            III_Result[] results = this.results;
            for (int i = strideStart; i < strideEnd; i++) {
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
     * Worker 2: calls actor3 with each pair's result, uses affinity entry 2 and scores quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        S1__S1__S1_L2_S1__S2_Test[] tests;
        III_Result[] results;
        S1__S1__S1_L2_S1__S2_Test test;

        public EvbelixThread_actor3(S1__S1__S1_L2_S1__S2_Test[] tests, III_Result[] results, S1__S1__S1_L2_S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
          
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastStrideStart = 0;

                for (int strideStart = 0; strideStart < size; strideStart += strideSize) {
                   
                    evbelix_stride_actor3(strideStart, strideStart + strideSize);
    

                 lastStrideStart += 4;
                sync.awaitCheckpoint(lastStrideStart);


        
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, size, 2);
                    break;
                }
                evbelix_consume_reinit(counter, tests, results, null, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);

                }
                sync.postUpdate();
                


            }
          
            return counter;
        }

        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            S1__S1__S1_L2_S1__S2_Test[] tests = this.tests;
            III_Result[] results = this.results;
            for (int i = strideStart; i < strideEnd; i++) {
                // The test and its result are taken from the same index, so actor3 writes into the
                // result that the arbiter for tests[i] later completes.
                S1__S1__S1_L2_S1__S2_Test t = tests[i];
                III_Result r = results[i];

                // Touch the result before the actor runs.
                int x = r.evbelix_trap;


                t.actor3(r);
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
     * Worker 3: calls actor4, uses affinity entry 3 and scores the last quarter, which also takes
     * any remainder left by the integer division.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        S1__S1__S1_L2_S1__S2_Test[] tests;
        III_Result[] results;
        S1__S1__S1_L2_S1__S2_Test test;

        public EvbelixThread_actor4(S1__S1__S1_L2_S1__S2_Test[] tests, III_Result[] results, S1__S1__S1_L2_S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
          
            return evbelix_iteration_actor4();
        }

        /**
         * A copy of the loop in the other workers, with threadNum 3; the checkpoint steps must
         * match theirs or the four threads will fall out of step.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int lastStrideStart = 0;

                for (int strideStart = 0; strideStart < size; strideStart += strideSize) {
                   
                    evbelix_stride_actor4(strideStart, strideStart + strideSize);
    

                 lastStrideStart += 4;
                sync.awaitCheckpoint(lastStrideStart);


        
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, null, size, 3);
                    break;
                }
                evbelix_consume_reinit(counter, tests, results, null, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);

                }
                sync.postUpdate();
                


            }
          
            return counter;
        }

        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            S1__S1__S1_L2_S1__S2_Test[] tests = this.tests;
            III_Result[] results = this.results;
            for (int i = strideStart; i < strideEnd; i++) {
                tests[i].actor4();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
}
