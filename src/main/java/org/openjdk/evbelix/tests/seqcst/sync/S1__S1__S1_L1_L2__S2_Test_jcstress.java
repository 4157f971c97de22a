/*
 * Drives a four-thread concurrency stress run over many S1__S1__S1_L1_L2__S2_Test instances and
 * counts how often each IIII_Result outcome appears. sanityCheck runs first: it runs each actor
 * once on a single instance to surface exceptions, then times a trial run and passes an estimator
 * to config.adjustStrideCount. internalRun then allocates strideSize * strideCount instances,
 * starts four workers that each call one actor method across every instance, stride by stride, and
 * sleeps for config.time before setting control.stopping. Between rounds, each worker judges and
 * resets its own quarter of the instances. The shared workerSync object coordinates the strides
 * and carries the stop flag from round to round.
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
 * <p>Location: org.openjdk.evbelix.tests.seqcst.sync.S1__S1__S1_L1_L2__S2_Test
 * <br>
 * <p>Threads test used by this test: 4
 */
public final class S1__S1__S1_L1_L2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Read by every worker at the start of each round and replaced between rounds by the one
     * worker whose tryStartUpdate succeeds. It is volatile so that the replacement, and the
     * stopping value it carries, reach the other three workers.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the one-shot API check before the resource check, so an actor that throws fails here
     * before any timing or stride sizing is done.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**********************************************************************************/
    /************************************ API Check ***********************************/
    /**********************************************************************************/

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * The API-check threads hold their inputs in plain fields, and purge nulls them once the
         * thread has been joined. owner is always null in the shown constructors.
         */
        S1__S1__S1_L1_L2__S2_Test owner;
        S1__S1__S1_L1_L2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L1_L2__S2_Test owner, S1__S1__S1_L1_L2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            // Runs this actor exactly once on the single shared instance. Any throwable is kept by
            // VoidThread and read back by the caller through throwable().
            test.actor1();
        }

        @Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L1_L2__S2_Test owner;
        S1__S1__S1_L1_L2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L1_L2__S2_Test owner, S1__S1__S1_L1_L2__S2_Test test, IIII_Result result) {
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
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L1_L2__S2_Test owner;
        S1__S1__S1_L1_L2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L1_L2__S2_Test owner, S1__S1__S1_L1_L2__S2_Test test, IIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            // actor3 is the only actor that is handed the result object. The other three only act
            // on the shared test instance.
            test.actor3(result);
        }

        @Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L1_L2__S2_Test owner;
        S1__S1__S1_L1_L2__S2_Test test;
        IIII_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L1_L2__S2_Test owner, S1__S1__S1_L1_L2__S2_Test test, IIII_Result result) {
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
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    @SuppressWarnings("unchecked")
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1__S1__S1_L1_L2__S2_Test test = new S1__S1__S1_L1_L2__S2_Test();
        IIII_Result result = new IIII_Result();
        // All four threads share the same test and result objects, just as the workers do for each
        // index in the stress run.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
        
        // All four threads are started before any join, so the actors can overlap in time rather
        // than run one after another.
        t1.start(); t2.start(); t3.start(); t4.start();
        // Joins in actor order and rethrows the first recorded throwable. If an earlier thread
        // failed, the later threads are not purged because the method has already thrown.
        t1.join(); if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join(); if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        t3.join(); if (t3.throwable() != null) throw t3.throwable(); t3.purge();
        t4.join(); if (t4.throwable() != null) throw t4.throwable(); t4.purge();
        
        // The arbiter runs only after all four joins, so it sees every write made by the actors.
        test.arbiter(result);
        // A weight of 1 records this outcome once in counter, the same counter the resource check
        // writes into.
        counter.record(result, 1L);
    }

    /**********************************************************************************/
    /********************************* Resource Check *********************************/
    /**********************************************************************************/

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * All four resource-check threads receive the same two arrays. Each thread walks every
         * index, so instance i is visited once by each actor.
         */
        S1__S1__S1_L1_L2__S2_Test[] tests;
        IIII_Result[] results;
        int iters;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L1_L2__S2_Test[] tests, IIII_Result[] results, int iters) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            // Allocation is sampled before and after the loop. The difference is what this thread
            // allocated while running its actor iters times.
            long bytes = AllocProfileSupport.getAllocatedBytes();

            // internal loop
            evbelix_check_actor1(tests, results, iters);

            bytes = AllocProfileSupport.getAllocatedBytes() - bytes;
            return bytes;
        }

        private void evbelix_check_actor1(S1__S1__S1_L1_L2__S2_Test[] tests, IIII_Result[] results, int len) {
            // The loop is bounded by iters, not by the array length. This relies on runWith sizing
            // both arrays to exactly iters.
            for (int i = 0; i < len; i++) {
                tests[i].actor1();
            }
        }

        @Override
        public void purge() {
            // Dropping the array references lets the instances be collected once runWith has read
            // result().
            this.tests = null;
            this.results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L1_L2__S2_Test[] tests;
        IIII_Result[] results;
        int iters;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L1_L2__S2_Test[] tests, IIII_Result[] results, int iters) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();

            // internal loop
            evbelix_check_actor2(tests, results, iters);

            bytes = AllocProfileSupport.getAllocatedBytes() - bytes;
            return bytes;
        }

        private void evbelix_check_actor2(S1__S1__S1_L1_L2__S2_Test[] tests, IIII_Result[] results, int len) {
            for (int i = 0; i < len; i++) {
                tests[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L1_L2__S2_Test[] tests;
        IIII_Result[] results;
        int iters;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L1_L2__S2_Test[] tests, IIII_Result[] results, int iters) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();

            // internal loop
            evbelix_check_actor3(tests, results, iters);

            bytes = AllocProfileSupport.getAllocatedBytes() - bytes;
            return bytes;
        }

        private void evbelix_check_actor3(S1__S1__S1_L1_L2__S2_Test[] tests, IIII_Result[] results, int len) {
            for (int i = 0; i < len; i++) {
                // Index i pairs each test with its own result, so actor3 writes into results[i]
                // and the arbiter later judges that same pair.
                tests[i].actor3(results[i]);
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L1_L2__S2_Test[] tests;
        IIII_Result[] results;
        int iters;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L1_L2__S2_Test[] tests, IIII_Result[] results, int iters) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();

            // internal loop
            evbelix_check_actor4(tests, results, iters);

            bytes = AllocProfileSupport.getAllocatedBytes() - bytes;
            return bytes;
        }

        private void evbelix_check_actor4(S1__S1__S1_L1_L2__S2_Test[] tests, IIII_Result[] results, int len) {
            for (int i = 0; i < len; i++) {
                tests[i].actor4();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    static private class TestResourceEstimator implements ResourceEstimator {
        /**
         * Outcomes of the trial run are recorded into the same counter the API check used, so they
         * are counted as real samples.
         */
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Performs one trial of iters instances across four threads. It adds allocated bytes to
         * bytes[0] and elapsed nanoseconds to bytes[1]. Both are added to what the caller passes
         * in, not overwritten, so repeated calls accumulate.
         */
        @Override
        public void runWith(int iters, long[] bytes) {
            // Time and allocation are sampled here so that setting up the instances falls inside
            // the measured span.
            long t1 = System.nanoTime();
            long b1 = AllocProfileSupport.getAllocatedBytes();
            
            // Both arrays are sized to iters and filled with new pairs before any thread starts.
            // An iters of 0 gives empty arrays, and the threads then do nothing.
            S1__S1__S1_L1_L2__S2_Test[] tests = new S1__S1__S1_L1_L2__S2_Test[iters];
            IIII_Result[] results = new IIII_Result[iters];

            for (int i = 0; i < iters; i++) {
                S1__S1__S1_L1_L2__S2_Test test = new S1__S1__S1_L1_L2__S2_Test();
                IIII_Result result = new IIII_Result();
                results[i] = result;
                tests[i] = test;
            }

            // Each thread covers all iters indices with its own actor, so for iters = 50 every
            // instance gets one call from each of the four actors.
            LongThread t1_actor1 = new EvbelixThread_ResourceCheck_actor1(tests, results, iters);
            LongThread t2_actor2 = new EvbelixThread_ResourceCheck_actor2(tests, results, iters);
            LongThread t3_actor3 = new EvbelixThread_ResourceCheck_actor3(tests, results, iters);
            LongThread t4_actor4 = new EvbelixThread_ResourceCheck_actor4(tests, results, iters);
            // All four threads are started before the first join so that the actors overlap on the
            // shared instances.
            t1_actor1.start(); t2_actor2.start(); t3_actor3.start(); t4_actor4.start();

            try {
                t1_actor1.join();
                // Each thread's own allocation delta is added to bytes[0] and the thread is
                // purged. If join is interrupted, both steps are skipped for that thread.
                bytes[0] += t1_actor1.result(); t1_actor1.purge();
            } catch (InterruptedException e) { /* should not come */ }
            try {
                t2_actor2.join();
                bytes[0] += t2_actor2.result(); t2_actor2.purge();
            } catch (InterruptedException e) { /* should not come */ }
            try {
                t3_actor3.join();
                bytes[0] += t3_actor3.result(); t3_actor3.purge();
            } catch (InterruptedException e) { /* should not come */ }
            try {
                t4_actor4.join();
                bytes[0] += t4_actor4.result(); t4_actor4.purge();
            } catch (InterruptedException e) { /* should not come */ }

            // Every instance is judged only after all four joins have run.
            for (int i = 0; i < results.length; i++) {
                tests[i].arbiter(results[i]);
            }

            // Recording is a separate pass after all instances have been judged. Each outcome
            // counts once.
            for (int i = 0; i < results.length; i++) {
                counter.record(results[i], 1);
            }
            long t2 = System.nanoTime();
            long b2 = AllocProfileSupport.getAllocatedBytes();
            // On top of the four per-thread deltas, bytes[0] also gets the whole-span delta
            // measured on this thread. That span covers setup, judging and recording.
            bytes[0] += (b2 - b1);
            // The elapsed time spans setup, the threaded run, judging and recording.
            bytes[1] += (t2 - t1);
        }
    }

    /**
     * How many times runWith is called, and with which iters, is left to config.adjustStrideCount.
     */
    @SuppressWarnings("unchecked")
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**********************************************************************************/
    /********************************** Stress Test ***********************************/
    /**********************************************************************************/

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // One instance and one result per slot. For example, strideSize 100 and strideCount 10
        // give 1000 pairs, which each worker walks in ten strides of 100.
        int totalCount = config.strideSize * config.strideCount;
        S1__S1__S1_L1_L2__S2_Test[] tests = new S1__S1__S1_L1_L2__S2_Test[totalCount];
        IIII_Result[] results = new IIII_Result[totalCount];

        for (int i = 0; i < totalCount; i++) {
            tests[i] = new S1__S1__S1_L1_L2__S2_Test();
            results[i] = new IIII_Result();
        }

        // The first sync object is created with stopping false and with 4 parties, one per worker.
        // Later rounds replace it with one created by a worker.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // The flag is cleared before the workers start. A worker that builds the next round's sync
        // copies the flag's value at that moment.
        control.stopping = false;

        // A failed bind is ignored, so the run goes ahead without affinity.
        if (config.localAffinity) {
          try {
              AffinitySupport.tryBind();
          } catch (Exception e) {
              // fall-through
          }
        }

        // Worker k runs actor k+1 and later consumes quarter k of the arrays. Each worker gets
        // null in place of a single test instance.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // The calling thread sleeps while the workers run. With time 0 or less, stopping is set at
        // once, and the workers stop after the round that follows the switch.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // continue stopping the run
            }
        }

        // Workers do not read this flag directly. It reaches them through the next WorkerSync that
        // a worker builds after a round, so the round in progress always finishes first.
        control.stopping = true;

        // The threads are returned still running. This method does not join them or collect their
        // counters.
        return threads;
    }

    /**
     * Judges and records this worker's quarter of the pairs without resetting them. It is used
     * after the last round, when the instances will not be reused.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> consumer, S1__S1__S1_L1_L2__S2_Test[] tests, IIII_Result[] results,
                                                                  S1__S1__S1_L1_L2__S2_Test test, int len, int thread) {
        // The bounds split len into four contiguous slices with no gaps or overlaps. For len = 10
        // the slices are 0..2, 2..5, 5..7 and 7..10 for threads 0 to 3.
        int consumeStride = len * thread / 4;
        int consumeStrideNext = len * (thread + 1) / 4;

        for(int i = consumeStride; i < consumeStrideNext; i++) {
            IIII_Result r = results[i];
            // The arbiter runs before recording, so the recorded outcome includes whatever the
            // arbiter sets in r.
            tests[i].arbiter(r);
            consumer.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<IIII_Result> consumer, S1__S1__S1_L1_L2__S2_Test[] tests, IIII_Result[] results,
                                                          S1__S1__S1_L1_L2__S2_Test test, int len, int thread) {
        // The split is the same as in evbelix_ni_consume_final, so each worker resets only its
        // own quarter of the arrays. The arbiter must run before x1 and x2 are cleared, and the
        // result must be recorded before r1..r4 are zeroed. Otherwise this round would be judged
        // or counted as all zeros. The cleared instances are reused as fresh ones in the next
        // round.
        int consumeStride = len * thread / 4;
        int consumeStrideNext = len * (thread + 1) / 4;

        for(int i = consumeStride; i < consumeStrideNext; i++) {
            IIII_Result r = results[i];
            S1__S1__S1_L1_L2__S2_Test t = tests[i];
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;

            consumer.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;

        }
    }

    /**
     * The worker classes are inner, not static, so they can read config, control and workerSync
     * from the enclosing runner. Each worker returns its own Counter, built from the slices it
     * consumed.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1__S1_L1_L2__S2_Test[] tests;
        IIII_Result[] results;
        /**
         * Stored and passed on to the consume methods, which accept it without using it. The shown
         * constructors always pass null.
         */
        S1__S1__S1_L1_L2__S2_Test test;

        public EvbelixThread_actor1(S1__S1__S1_L1_L2__S2_Test[] tests, IIII_Result[] results, S1__S1__S1_L1_L2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result>  evbelix_iteration_actor1() {
            // Recomputed here from the same config as internalRun, so it matches the length of the
            // arrays shared by all four workers.
            int totalCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            // This counter is private to the worker, so recording into it needs no locking. It
            // holds only this worker's slices from every round.
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Map entry 0 belongs to this first worker. The other workers use entries 1, 2 and
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round. All strides and the stopping check in this round use this
                // object even if another worker has already installed the next one.
                WorkerSync sync = workerSync;
                /* Do the stride */
                int strideStart = 0;
                // The checkpoint is local and restarts at 0 each round, matching the fresh sync
                // object for that round.
                int globalCheckpoint = 0;
                // The stride loop assumes totalCount is a whole multiple of strideSize.
                // internalRun sizes the arrays that way, so strideEnd never passes the array end.
                while (strideStart < totalCount) {
                    int strideEnd = strideStart + localStrideSize;
                    evbelix_stride_actor1(strideStart, strideEnd);
                    strideStart = strideEnd;
                    // The target rises by 4, one per worker, with each stride. Ten strides end at
                    // a checkpoint of 40.
                    globalCheckpoint += 4;
                    // Waiting here after each stride keeps the four workers on the same slice of
                    // instances before any of them moves on to the next slice.
                    sync.awaitCheckpoint(globalCheckpoint);
                }

                // stopping was fixed when this sync object was built, so all four workers see the
                // same value and take the same branch in the same round.
                if (sync.stopping) {
                    // In the final round the slices are judged and recorded without a reset. The
                    // worker then leaves the loop and returns its counter.
                    evbelix_ni_consume_final(counter, tests, results, test, totalCount, 0);
                    break;
                }

                /* ...and consume the results, reinitializing the instances in the same time */

                evbelix_consume_reinit(counter, tests, results, test, totalCount, 0);
                // Only the worker whose tryStartUpdate returns true installs the next round's
                // sync, passing in control.stopping as it reads at that moment.
                if (sync.tryStartUpdate()) {
                    /* task retires, new task comes */
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, including the one that built the new object,
                // before it reads workerSync again at the top of the loop.
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
          S1__S1__S1_L1_L2__S2_Test[] tests = this.tests;
          IIII_Result[] results = this.results;
        
                // Runs actor1 on each instance in the stride range. The other workers run their
                // own actors on the same indices during the same stride.
                for (int stride_counter_1 = strideStart; stride_counter_1 < strideEnd; stride_counter_1++) {
                    tests[stride_counter_1].actor1();
                }
        }

        @Override
        public void purge() {
            // Nulls the shared array references and the unused test reference once the thread is
            // finished.
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Identical in structure to the first worker. It runs actor2, binds to affinity map entry 1
     * and consumes the second quarter of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1__S1_L1_L2__S2_Test[] tests;
        IIII_Result[] results;
        S1__S1__S1_L1_L2__S2_Test test;

        public EvbelixThread_actor2(S1__S1__S1_L1_L2__S2_Test[] tests, IIII_Result[] results, S1__S1__S1_L1_L2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result>  evbelix_iteration_actor2() {
            int totalCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                /* Do the stride */
                int strideStart = 0;
                int globalCheckpoint = 0;
                while (strideStart < totalCount) {
                    int strideEnd = strideStart + localStrideSize;
                    evbelix_stride_actor2(strideStart, strideEnd);
                    strideStart = strideEnd;
                    globalCheckpoint += 4;
                    sync.awaitCheckpoint(globalCheckpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, test, totalCount, 1);
                    break;
                }

                /* ...and consume the results, reinitializing the instances in the same time */

                evbelix_consume_reinit(counter, tests, results, test, totalCount, 1);
                if (sync.tryStartUpdate()) {
                    /* task retires, new task comes */
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
          S1__S1__S1_L1_L2__S2_Test[] tests = this.tests;
          IIII_Result[] results = this.results;
        
                for (int stride_counter_1 = strideStart; stride_counter_1 < strideEnd; stride_counter_1++) {
                    tests[stride_counter_1].actor2();
                }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Identical in structure to the first worker, but runs actor3, binds to map entry 2 and
     * consumes the third quarter. Its stride loop also passes each index's result object to the
     * actor.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1__S1_L1_L2__S2_Test[] tests;
        IIII_Result[] results;
        S1__S1__S1_L1_L2__S2_Test test;

        public EvbelixThread_actor3(S1__S1__S1_L1_L2__S2_Test[] tests, IIII_Result[] results, S1__S1__S1_L1_L2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result>  evbelix_iteration_actor3() {
            int totalCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                /* Do the stride */
                int strideStart = 0;
                int globalCheckpoint = 0;
                while (strideStart < totalCount) {
                    int strideEnd = strideStart + localStrideSize;
                    evbelix_stride_actor3(strideStart, strideEnd);
                    strideStart = strideEnd;
                    globalCheckpoint += 4;
                    sync.awaitCheckpoint(globalCheckpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, test, totalCount, 2);
                    break;
                }

                /* ...and consume the results, reinitializing the instances in the same time */

                evbelix_consume_reinit(counter, tests, results, test, totalCount, 2);
                if (sync.tryStartUpdate()) {
                    /* task retires, new task comes */
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
          S1__S1__S1_L1_L2__S2_Test[] tests = this.tests;
          IIII_Result[] results = this.results;
        
                for (int stride_counter_1 = strideStart; stride_counter_1 < strideEnd; stride_counter_1++) {
                    // The test and its result are fetched by the same index. This keeps each
                    // actor3 call writing into the result that its own instance is later judged
                    // against.
                    S1__S1__S1_L1_L2__S2_Test t = tests[stride_counter_1];
                    IIII_Result result = results[stride_counter_1];
                    int trap = result.evbelix_trap;
                    // Only this worker writes results in the stride loop. The reset in
                    // evbelix_consume_reinit zeroes r1..r4 before the next round reuses the
                    // object.
                    t.actor3(result);
                }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Identical in structure to the first worker. It runs actor4, binds to map entry 3 and
     * consumes the last quarter, which always ends at totalCount.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1__S1_L1_L2__S2_Test[] tests;
        IIII_Result[] results;
        S1__S1__S1_L1_L2__S2_Test test;

        public EvbelixThread_actor4(S1__S1__S1_L1_L2__S2_Test[] tests, IIII_Result[] results, S1__S1__S1_L1_L2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result>  evbelix_iteration_actor4() {
            int totalCount = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                /* Do the stride */
                int strideStart = 0;
                int globalCheckpoint = 0;
                while (strideStart < totalCount) {
                    int strideEnd = strideStart + localStrideSize;
                    evbelix_stride_actor4(strideStart, strideEnd);
                    strideStart = strideEnd;
                    globalCheckpoint += 4;
                    sync.awaitCheckpoint(globalCheckpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, test, totalCount, 3);
                    break;
                }

                /* ...and consume the results, reinitializing the instances in the same time */

                evbelix_consume_reinit(counter, tests, results, test, totalCount, 3);
                if (sync.tryStartUpdate()) {
                    /* task retires, new task comes */
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
          S1__S1__S1_L1_L2__S2_Test[] tests = this.tests;
          IIII_Result[] results = this.results;
        
                for (int stride_counter_1 = strideStart; stride_counter_1 < strideEnd; stride_counter_1++) {
                    // Runs actor4 on each instance in the stride range without a result object, as
                    // actor1 and actor2 do.
                    tests[stride_counter_1].actor4();
                }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

}
