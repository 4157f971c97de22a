/*
 * Runs a four-thread concurrency test on arrays of S1__S1_L2__S2__S2_S1_Test samples paired with
 * LLL_Result holders, and tallies each sample's outcome in a Counter after its arbiter runs.
 * sanityCheck first runs each actor once on a single sample in its own thread. It then hands a
 * resource estimator to the config, and that estimator runs the actors over a batch of given size
 * while adding up allocated bytes and elapsed nanoseconds. internalRun allocates
 * strideSize*strideCount pairs and starts four CounterThreads, which walk the whole array stride
 * by stride and meet at WorkerSync checkpoints after each stride. Each worker then arbitrates,
 * records and resets its own quarter, until it picks up a WorkerSync built after the timed sleep
 * set control.stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * Outcomes are LLL_Result objects whose r1, r2 and r3 fields are cleared between rounds; a Counter
 * tallies each one after the matching sample's arbiter has run.
 */
public final class S1__S1_L2__S2__S2_S1_Test_jcstress extends Runner<LLL_Result> {
    /**
     * Shared sync for the current round. It is volatile so that a replacement installed by one
     * worker at a round's end is visible to the others when they read the field at the start of
     * their next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        // The single-sample API check runs first, so any exception from an actor or the arbiter
        // surfaces before the batch run in the resource check.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the one sample used by the API check; purge drops its references after
     * the join so the sample can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S2__S2_S1_Test owner;
        S1__S1_L2__S2__S2_S1_Test test;
        LLL_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1_L2__S2__S2_S1_Test owner, S1__S1_L2__S2__S2_S1_Test test, LLL_Result result) {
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
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Of the four API-check threads, only this one passes the shared result holder to its actor,
     * because actor2 is the only actor that takes one.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S2__S2_S1_Test owner;
        S1__S1_L2__S2__S2_S1_Test test;
        LLL_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1_L2__S2__S2_S1_Test owner, S1__S1_L2__S2__S2_S1_Test test, LLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Calls actor3 once on the shared sample; like actor1 and actor4, actor3 takes no result
     * holder.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2__S2__S2_S1_Test owner;
        S1__S1_L2__S2__S2_S1_Test test;
        LLL_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1_L2__S2__S2_S1_Test owner, S1__S1_L2__S2__S2_S1_Test test, LLL_Result result) {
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
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Calls actor4 once on the shared sample; it is the last of the four threads to be joined in
     * the API check.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2__S2__S2_S1_Test owner;
        S1__S1_L2__S2__S2_S1_Test test;
        LLL_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1_L2__S2__S2_S1_Test owner, S1__S1_L2__S2__S2_S1_Test test, LLL_Result result) {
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

    /**
     * Builds one sample and one result and runs the four actors concurrently, one per thread. The
     * threads are joined in order 1 to 4, and each one's throwable is rethrown as soon as that
     * thread is joined. So if t1 failed, its throwable propagates before t2 to t4 are joined or
     * purged, and nothing is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        S1__S1_L2__S2__S2_S1_Test test = new S1__S1_L2__S2__S2_S1_Test();


        LLL_Result result = new LLL_Result();

        VoidThread t1, t2, t3, t4;

        t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        t4 = new EvbelixThread_APICheck_actor4(null, test, result);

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

        // The arbiter runs only after all four joins. Thread.join gives happens-before, so it sees
        // every write the actors made to the sample and the result.
        test.arbiter(result);

        // Exactly one outcome is recorded for the API check, with a count of 1.
        counter.record(result, 1);

    }

    /**
     * Runs actor1 over the first size samples and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop. The estimator adds that figure
     * into slice[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The reading is taken right before the loop, so the array setup done by the estimator
            // is excluded from this thread's delta.
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long nonFinal = AllocProfileSupport.getAllocatedBytes();
            return nonFinal - started;
        }

        /**
         * Only ss is used here, because actor1 takes no result. n comes from the estimator's
         * essenceCount, so indices run from 0 to essenceCount-1.
         */
        private void evbelix_check_actor1(S1__S1_L2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 thread, but actor2 receives rs[i], so sample i and result i
     * stay paired by index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long nonFinal = AllocProfileSupport.getAllocatedBytes();
            return nonFinal - started;
        }

        private void evbelix_check_actor2(S1__S1_L2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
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
     * Measures allocation while actor3 runs over the batch, as the other ResourceCheck threads do
     * for their actors.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long nonFinal = AllocProfileSupport.getAllocatedBytes();
            return nonFinal - started;
        }

        private void evbelix_check_actor3(S1__S1_L2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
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
     * Measures allocation while actor4 runs over the batch, as the other ResourceCheck threads do
     * for their actors.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long started = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long nonFinal = AllocProfileSupport.getAllocatedBytes();
            return nonFinal - started;
        }

        private void evbelix_check_actor4(S1__S1_L2__S2__S2_S1_Test[] ss, LLL_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs one full batch of essenceCount samples: it allocates, runs the four actors in parallel,
     * arbitrates and records. Each call adds bytes into slice[0] and elapsed nanoseconds into
     * slice[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<LLL_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int essenceCount, long[] slice) {
            // The clock and the byte counter start before allocation, so both totals also cover
            // array setup, arbitration and recording.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            S1__S1_L2__S2__S2_S1_Test[] ss = new S1__S1_L2__S2__S2_S1_Test[essenceCount];
            LLL_Result[] rs = new LLL_Result[essenceCount];
            // Sample c and result c are created together, and every actor thread and the arbiter
            // loop pair them by the same index.
            for (int c = 0; c < essenceCount; c++) {
                S1__S1_L2__S2__S2_S1_Test test = new S1__S1_L2__S2__S2_S1_Test();
                LLL_Result result = new LLL_Result();

                rs[c] = result;
                ss[c] = test;
            }

            LongThread t1, t2, t3, t4;

            t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, essenceCount);
            t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, essenceCount);
            t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, essenceCount);
            t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, essenceCount);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, the exception is swallowed, and that thread's allocation
            // figure is neither added nor purged. The remaining joins still proceed.
            try {
                t1.join();
                slice[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // violently consume
            }

            try {
                t2.join();
                slice[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // violently consume
            }

            try {
                t3.join();
                slice[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // violently consume
            }

            try {
                t4.join();
                slice[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // violently consume
            }

            // Arbitration waits until all four joins have been attempted, so each arbiter sees
            // what every actor wrote to its sample.
            for (int c = 0; c < essenceCount; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < essenceCount; c++) {
                counter.record(rs[c], 1);
            }

            long nonFinal = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            // slice[0] grows by the sum of the four per-thread deltas plus the whole-batch delta.
            // For example, threads reporting 100 bytes each and a whole-run delta of 1000 bytes
            // add 1400.
            slice[0] += endBytes - startBytes;
            slice[1] += nonFinal - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        // The estimator is bound to the same counter, so any batch the config runs through runWith
        // also records its outcomes into that counter.
        config.adjustStrideCount(new S1__S1_L2__S2__S2_S1_Test_jcstress.TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // The product is an int. For example, strideSize 256 and strideCount 4 give 1024
        // sample/result pairs, shared by all four workers.
        int essenceCount = config.strideSize * config.strideCount;

        S1__S1_L2__S2__S2_S1_Test[] ss = new S1__S1_L2__S2__S2_S1_Test[essenceCount];
        LLL_Result[] rs = new LLL_Result[essenceCount];
        for (int c = 0; c < essenceCount; c++) {
            S1__S1_L2__S2__S2_S1_Test test = new S1__S1_L2__S2__S2_S1_Test();

            LLL_Result result = new LLL_Result();
            ss[c] = test;
            rs[c] = result;
        }

        // The sync is installed before any worker starts, because each worker reads this field at
        // the top of its first round. It is built for four parties and starts with stopping false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so every replacement sync built at a round's end
        // carries false until the timed sleep is over.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A binding failure is ignored, and the run continues without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        // The per-thread test argument is null, because the workers reach samples only through the
        // ss and rs arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLL_Result> thread : threads) {
            thread.start();
        }

        // With time zero or negative there is no sleep. Even then, the first sync was built with
        // stopping false, so workers finish at least that round and reinit before they can see the
        // flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue stopping
            }
        }

        // The threads are returned while still running. Each one stops only after it reads a
        // WorkerSync that was built once this flag was true.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records this worker's quarter without resetting anything, since no further
     * round follows. The bounds use integer division; for essenceCount 10 the four workers get
     * [0,2), [2,5), [5,7) and [7,10), with no overlap or gap.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<LLL_Result> counter, S1__S1_L2__S2__S2_S1_Test[] ss, LLL_Result[] rs, S1__S1_L2__S2__S2_S1_Test test, int essenceCount, int wCount) {
        // With wCount from 0 to 3, the end of one quarter is the start of the next, and worker 3's
        // end is exactly essenceCount. The product is computed in int.
        int start = wCount * essenceCount / 4;
        int end = (wCount + 1) * essenceCount / 4;
        for (int c = start; c < end; c++) {
            LLL_Result result = rs[c];
            S1__S1_L2__S2__S2_S1_Test sample = ss[c];
            sample.arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * Same quarter split as the final consume, but after recording each outcome it nulls the
     * sample's x1 and x2 and the result's r1 to r3, so the next round starts from null state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<LLL_Result> counter, S1__S1_L2__S2__S2_S1_Test[] ss, LLL_Result[] rs, S1__S1_L2__S2__S2_S1_Test test, int essenceCount, int wCount) {
        int start = wCount * essenceCount / 4;
        int end = (wCount + 1) * essenceCount / 4;
        for (int c = start; c < end; c++) {
            LLL_Result result = rs[c];
            S1__S1_L2__S2__S2_S1_Test sample = ss[c];
            sample.arbiter(result);

            // Reset the sample and the result for the next round
            sample.x1 = null;
            sample.x2 = null;
            // Recording happens before r1 to r3 are cleared, so the counter is called with the
            // arbiter's values rather than the reset ones.
            counter.record(result, 1);
            result.r1 = null;
            result.r2 = null;
            result.r3 = null;
        }
    }

    /**
     * An inner class, not a static one, because its loop reads config, control and the workerSync
     * field of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2__S2__S2_S1_Test test;

        public EvbelixThread_actor1(S1__S1_L2__S2__S2_S1_Test[] ss, LLL_Result[] rs, S1__S1_L2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLL_Result> evbelix_iteration_actor1() {
            // Recomputed from the same config that sized the arrays in internalRun, so the stride
            // loop covers exactly ss.length samples.
            int essenceCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            // wCount 0 picks this worker's affinity map slot and the first quarter of samples to
            // consume each round.
            int wCount = 0;
            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[wCount]);
            }

            while (true) {
                // The field is read once per round. All checkpoints and the stopping check in this
                // round then use the same sync, even if another worker installs a new one
                // meanwhile.
                WorkerSync workerSync = S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync;
                int ticket = 0;

                // The loop walks the whole array, not just this worker's quarter. For strideCount
                // 4 the tickets passed are 4, 8, 12 and 16, so the nth checkpoint gets 4n,
                // matching the four parties.
                for (int c = 0; c < essenceCount; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    ticket += 4;
                    workerSync.awaitCheckpoint(ticket);
                }

                // The stopping value of this round's sync decides whether to finish. Results are
                // then consumed without reset, and the counter is returned.
                if (workerSync.stopping) {
                    S1__S1_L2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, essenceCount, wCount);
                    return counter;
                } else {
                    S1__S1_L2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, essenceCount, wCount);
                    // If tryStartUpdate returns true, this worker installs a new sync carrying
                    // control.stopping as it stands now. postUpdate is then called on the old sync
                    // whatever the outcome.
                    if (workerSync.tryStartUpdate()) {
                        S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }

        }

        /**
         * The fields are copied into locals first, then actor1 is called on samples in the range
         * [start, end).
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1_L2__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor1();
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
     * Differs from the other workers only in the actor it runs and its wCount of 1; actor2 also
     * receives the result paired with each sample.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2__S2__S2_S1_Test test;

        public EvbelixThread_actor2(S1__S1_L2__S2__S2_S1_Test[] ss, LLL_Result[] rs, S1__S1_L2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int essenceCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            // wCount 1 selects the second affinity slot and the second quarter, [essenceCount/4,
            // essenceCount/2).
            int wCount = 1;
            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[wCount]);
            }

            while (true) {
                WorkerSync workerSync = S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync;
                int ticket = 0;

                for (int c = 0; c < essenceCount; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    ticket += 4;
                    workerSync.awaitCheckpoint(ticket);
                }

                if (workerSync.stopping) {
                    S1__S1_L2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, essenceCount, wCount);
                    return counter;
                } else {
                    S1__S1_L2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, essenceCount, wCount);
                    if (workerSync.tryStartUpdate()) {
                        S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }

        }

        private void evbelix_stride_actor2(int start, int end) {
            S1__S1_L2__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1__S1_L2__S2__S2_S1_Test test = ss[c];
                LLL_Result result = rs[c];
                // Touch the result before the actor runs
                int trap = result.evbelix_trap;
                // actor2 is the only actor handed a result holder; rs[c] is the same object the
                // arbiter and the counter later see for sample c.
                test.actor2(result);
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
     * Third worker, with wCount 2; it runs actor3, which takes no result, over every stride.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2__S2__S2_S1_Test test;

        public EvbelixThread_actor3(S1__S1_L2__S2__S2_S1_Test[] ss, LLL_Result[] rs, S1__S1_L2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int essenceCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            // wCount 2 selects the third affinity slot and the quarter [2*essenceCount/4,
            // 3*essenceCount/4).
            int wCount = 2;
            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[wCount]);
            }

            while (true) {
                WorkerSync workerSync = S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync;
                int ticket = 0;

                for (int c = 0; c < essenceCount; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    ticket += 4;
                    workerSync.awaitCheckpoint(ticket);
                }

                if (workerSync.stopping) {
                    S1__S1_L2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, essenceCount, wCount);
                    return counter;
                } else {
                    S1__S1_L2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, essenceCount, wCount);
                    if (workerSync.tryStartUpdate()) {
                        S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }

        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1_L2__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor3();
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
     * Fourth worker, with wCount 3; it runs actor4 over every stride and consumes the last
     * quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1__S1_L2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        S1__S1_L2__S2__S2_S1_Test test;

        public EvbelixThread_actor4(S1__S1_L2__S2__S2_S1_Test[] ss, LLL_Result[] rs, S1__S1_L2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int essenceCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            // For wCount 3, the end bound (3+1)*essenceCount/4 equals essenceCount, so this
            // worker's quarter reaches the last sample even when essenceCount is not divisible by
            // 4.
            int wCount = 3;
            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[wCount]);
            }

            while (true) {
                WorkerSync workerSync = S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync;
                int ticket = 0;

                for (int c = 0; c < essenceCount; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    ticket += 4;
                    workerSync.awaitCheckpoint(ticket);
                }

                if (workerSync.stopping) {
                    S1__S1_L2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, essenceCount, wCount);
                    return counter;
                } else {
                    S1__S1_L2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, essenceCount, wCount);
                    if (workerSync.tryStartUpdate()) {
                        S1__S1_L2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }

        }

        /**
         * Calls actor4 on samples in the range [start, end); rs is copied here but not used, since
         * actor4 takes no result.
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1__S1_L2__S2__S2_S1_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
