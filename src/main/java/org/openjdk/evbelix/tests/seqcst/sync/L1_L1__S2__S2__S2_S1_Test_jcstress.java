/*
 * Runs a four-thread concurrency test over arrays of test instances and collects how often each
 * outcome appears. internalRun builds parallel arrays of test instances and result objects and
 * starts four worker threads, one per actor method, that share those arrays and the volatile
 * workerSync. In each round every worker runs its actor over every stride and waits at a
 * checkpoint after each stride. Each worker then arbitrates and counts its own quarter of the
 * indexes and either resets them for another round or returns its counter once the round's sync
 * says to stop. sanityCheck runs first: one instance across four threads, then batch runs handed
 * to the config through a resource estimator.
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
 * Index i of the instance array is always paired with index i of the result array, and all four
 * actors act on the same instance at a given index, so cross-thread effects show up in that
 * index's result.
 */
public final class L1_L1__S2__S2__S2_S1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate, and read afresh by every
     * worker at the top of each round; being volatile lets the other workers see the replacement.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check before the batch resource check, so a failure in any
     * actor or the arbiter surfaces through a thrown Throwable before any batch sizing is
     * attempted.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared instance; of the four actors, only actor1 takes the result
     * object, so only this thread writes into r before arbitration.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S2__S2__S2_S1_Test t;
        L1_L1__S2__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S2__S2__S2_S1_Test t, L1_L1__S2__S2__S2_S1_Test s, IIII_Result r) {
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
     * Calls actor2 once on the shared instance; r is held only so purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S2__S2__S2_S1_Test t;
        L1_L1__S2__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S2__S2__S2_S1_Test t, L1_L1__S2__S2__S2_S1_Test s, IIII_Result r) {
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
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S2__S2__S2_S1_Test t;
        L1_L1__S2__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S2__S2__S2_S1_Test t, L1_L1__S2__S2__S2_S1_Test s, IIII_Result r) {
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
    
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S2__S2__S2_S1_Test t;
        L1_L1__S2__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S2__S2__S2_S1_Test t, L1_L1__S2__S2__S2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    

    /**
     * All four threads act on one test instance and one result, and the outcome is recorded
     * exactly once with weight 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L1__S2__S2__S2_S1_Test test = new L1_L1__S2__S2__S2_S1_Test();
        IIII_Result r = new IIII_Result();
        {
            VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
            VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
            VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
            VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);

            t1.start();
            t2.start();
            t3.start();
            t4.start();
            
            // Joins run in actor order, so if several threads fail, the Throwable from the
            // lowest-numbered failing actor is rethrown and later threads are neither checked nor
            // purged.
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
            
        }
        // Arbitration runs only after all four joins have returned, so the arbiter sees every
        // actor's writes.
        test.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries of the shared arrays and returns the allocation
     * difference measured around that loop, for the estimator to add up.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The difference between two readings of AllocProfileSupport.getAllocatedBytes, taken
            // before and after the loop.
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1__S2__S2__S2_S1_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Only the instance is used; actor2 takes no result, so rs is carried only for purge.
         */
        private void evbelix_check_actor2(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1__S2__S2__S2_S1_Test s = ss[i];
                s.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Same loop shape as actor2, calling actor3 on each instance.
         */
        private void evbelix_check_actor3(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1__S2__S2__S2_S1_Test s = ss[i];
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Same loop shape as actor2, calling actor4 on each instance.
         */
        private void evbelix_check_actor4(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1__S2__S2__S2_S1_Test s = ss[i];
                s.actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }
    

    /**
     * Lets the config try a batch of a chosen size and measure its cost; every batch it runs also
     * records its outcomes into the counter it was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to res rather than overwriting it, so repeated calls accumulate: res[0] collects
         * allocated bytes and res[1] collects elapsed nanoseconds.
         */
        @Override
        public void runWith(int batchSize, long[] res) {
            // record start time and allocation
            long startTime = System.nanoTime();
            long startAllocBytes = AllocProfileSupport.getAllocatedBytes();

            // setup 

            L1_L1__S2__S2__S2_S1_Test[] L1__S2__S2__S2_S1 = new L1_L1__S2__S2__S2_S1_Test[batchSize];
            IIII_Result[] result = new IIII_Result[batchSize];
            // Fresh instances and results are built per call, so the allocation and time of this
            // setup fall inside the measured span.
            for (int i = 0; i < batchSize; i++) {
                L1_L1__S2__S2__S2_S1_Test s = new L1_L1__S2__S2__S2_S1_Test();
                IIII_Result r = new IIII_Result();
                L1__S2__S2__S2_S1[i] = s;
                result[i] = r;
            }

            // invoke

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(L1__S2__S2__S2_S1, result, batchSize);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(L1__S2__S2__S2_S1, result, batchSize);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(L1__S2__S2__S2_S1, result, batchSize);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(L1__S2__S2__S2_S1, result, batchSize);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's allocation figure is not added and its purge
            // is skipped; the other threads are still joined.
            try { t1.join(); res[0] += t1.result(); t1.purge(); } catch (InterruptedException e) { /* do nothing */ }
            try { t2.join(); res[0] += t2.result(); t2.purge(); } catch (InterruptedException e) { /* do nothing */ }
            try { t3.join(); res[0] += t3.result(); t3.purge(); } catch (InterruptedException e) { /* do nothing */ }
            try { t4.join(); res[0] += t4.result(); t4.purge(); } catch (InterruptedException e) { /* do nothing */ }
            


            // arbitrate and record results
            for (int i = 0; i < batchSize; i++) {
                // Arbitration of every index follows all four joins, and all arbitration finishes
                // before any result is recorded.
                L1__S2__S2__S2_S1[i].arbiter(result[i]);
            }

            for (int i = 0; i < batchSize; i++) {
                counter.record(result[i], 1);
            }

            long endTime = System.nanoTime();
            long endAllocBytes = AllocProfileSupport.getAllocatedBytes();
            // res[0] gets the whole-call allocation delta on top of the four per-thread figures
            // added above; res[1] gets wall time from before setup to after recording.
            res[0] += endAllocBytes - startAllocBytes;
            res[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The estimator is handed to the config, which decides what batches to run; stride
        // adjustment therefore happens before internalRun reads strideSize and strideCount.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Builds the shared state, starts the four workers, sleeps for the configured time, then
     * raises control.stopping and returns the still-running threads.
     */
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example, strideSize 3 and strideCount 2 give 6 instances, which every worker walks
        // as two strides, [0,3) and [3,6).
        int totalPermits = config.strideSize * config.strideCount;
        L1_L1__S2__S2__S2_S1_Test[] L1__S2__S2__S2_S1 = new L1_L1__S2__S2__S2_S1_Test[totalPermits];
        IIII_Result[] result = new IIII_Result[totalPermits];
        for (int i = 0; i < totalPermits; i++) {
            L1_L1__S2__S2__S2_S1_Test s = new L1_L1__S2__S2__S2_S1_Test();
            IIII_Result r = new IIII_Result();
            L1__S2__S2__S2_S1[i] = s;
            result[i] = r;
        }

        // The first sync is built with stopping false, so every run goes through at least two
        // rounds: the stop flag can only reach a later sync created from control.stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, so a leftover true value cannot end the first round's
        // successor early.
        control.stopping = false;

        // Binding failures are ignored and the run goes on unbound; the workers still make their
        // own bind calls below.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);

        // All four threads share the same two arrays; the third argument is null, and each worker
        // passes null again as t when consuming.
        threads.add(new EvbelixThread_actor1(L1__S2__S2__S2_S1, result, null));
        threads.add(new EvbelixThread_actor2(L1__S2__S2__S2_S1, result, null));
        threads.add(new EvbelixThread_actor3(L1__S2__S2__S2_S1, result, null));
        threads.add(new EvbelixThread_actor4(L1__S2__S2__S2_S1, result, null));

        // Threads start in actor order, but nothing here waits for them; they run until a round's
        // sync reports stopping.
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // A time of zero or less skips the sleep, so stopping is raised as soon as the threads
        // have been started; the workers still finish the rounds described above.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Only syncs created after this write carry stopping true, so the workers notice it one
        // round later at the earliest.
        control.stopping = true;
        return threads;
    }

    /**
     * Gives each of the four workers a contiguous quarter of the indexes by integer division: with
     * totalPermits 10, worker 0 takes [0,2), worker 1 takes [2,5), worker 2 takes [5,7) and worker
     * 3 takes [7,10), with no gaps or overlaps.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L1__S2__S2__S2_S1_Test[] ts, IIII_Result[] rs, L1_L1__S2__S2__S2_S1_Test t, int totalPermits, int threadId) {
        // Perform full alloc-free arbitration
        int startIndex = threadId * totalPermits / 4;
        int endIndex = (threadId + 1) * totalPermits / 4;
        // Arbitration only, with no reset, since this is the worker's last round.
        for (int i = startIndex; i < endIndex; i++) {
            IIII_Result r = rs[i];
            ts[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final, followed by a reset so the instances can be run
     * again.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L1__S2__S2__S2_S1_Test[] ts, IIII_Result[] rs, L1_L1__S2__S2__S2_S1_Test t, int totalPermits, int threadId) {
        // Perform full alloc-free arbitration and re-init
        int startIndex = threadId * totalPermits / 4;
        int endIndex = (threadId + 1) * totalPermits / 4;
        for (int i = startIndex; i < endIndex; i++) {
            // Uses the same quarter split as evbelix_ni_consume_final, so each index is arbitrated
            // and reset by exactly one worker.
            IIII_Result r = rs[i];
            L1_L1__S2__S2__S2_S1_Test s = ts[i];
            s.arbiter(r);
            // The instance fields are cleared after arbitration so the next round starts each
            // instance from zero.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // The result fields are cleared only after counter.record, so the recorded outcome is
            // the one the arbiter saw.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            
        }
    }

    /**
     * A non-static inner class, so it reads config, control and workerSync from the enclosing
     * runner; it runs actor1 over every index of each stride and counts its own quarter of
     * outcomes.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor1(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L1__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds over all strides until a round's sync reports stopping, then returns the
         * counter built up across every round.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int totalPermits = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            // Actor n binds to entry n-1 of localAffinityMap, so this worker uses entry 0.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so a replacement published mid-round by another worker does
                // not change the sync this worker waits on.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Because totalPermits is strideSize times strideCount, the loop makes exactly
                // strideCount steps and each stride ends exactly at its bound.
                for (int i = 0; i < totalPermits; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    // The target grows by 4, the number of workers the sync was built for, per
                    // stride; with two strides the checkpoints are 4 and 8.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Checked only after the last checkpoint of the round, so every stride of every
                // actor has been issued before this worker arbitrates.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalPermits, 0);
                    return counter;
                }

                // Arbitrates and clears this worker's quarter so the same arrays can be reused in
                // the next round without new allocation.
                evbelix_consume_reinit(counter, ss, rs, null, totalPermits, 0);

                // prepare next batch for workers
                if (sync.tryStartUpdate()) {
                    // The new sync takes its stop flag from control.stopping as it reads now; only
                    // the worker that wins tryStartUpdate creates one.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker on the round's sync, whether or not it won the update.
                sync.postUpdate();
            }
        }

        /**
         * Copies the array fields into locals before the loop; actor1 is the only actor given the
         * result for each index.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int index = from; index < to; index++) {
                L1_L1__S2__S2__S2_S1_Test s = ss[index];
                IIII_Result r = rs[index];

                int t = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the shared arrays and the test reference held by this thread.
         */
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but runs actor2, binds to localAffinityMap[1] and
     * consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor2(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L1__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int totalPermits = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalPermits; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalPermits, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalPermits, 1);

                // prepare next batch for workers
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor2 receives only the instance, so the result array is not read here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int index = from; index < to; index++) {
                L1_L1__S2__S2__S2_S1_Test s = ss[index];
                s.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but runs actor3, binds to localAffinityMap[2] and
     * consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor3(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L1__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int totalPermits = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalPermits; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalPermits, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalPermits, 2);

                // prepare next batch for workers
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Like the actor2 stride, calls actor3 on each instance in [from, to).
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int index = from; index < to; index++) {
                L1_L1__S2__S2__S2_S1_Test s = ss[index];
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    
    
    /**
     * Same round structure as the actor1 worker, but runs actor4, binds to localAffinityMap[3] and
     * consumes quarter 3, which ends at totalPermits itself.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S2__S2__S2_S1_Test t;

        public EvbelixThread_actor4(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L1__S2__S2__S2_S1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int totalPermits = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalPermits; i += strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalPermits, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalPermits, 3);

                // prepare next batch for workers
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Like the actor2 stride, calls actor4 on each instance in [from, to).
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int index = from; index < to; index++) {
                L1_L1__S2__S2__S2_S1_Test s = ss[index];
                s.actor4();
            }
        }

        /**
         * Clears this worker's references to the shared arrays and the test.
         */
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
