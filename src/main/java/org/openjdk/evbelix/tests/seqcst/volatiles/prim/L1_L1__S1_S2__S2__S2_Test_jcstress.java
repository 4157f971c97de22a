/*
 * Runs a four-actor concurrency test against a class whose code is not in this file, and counts
 * the IIII_Result outcomes per distinct result. A single-shot API check and an allocation/time
 * sizing pass come first, both fed into the same counter, before the main run. The main run,
 * internalRun, builds one array of test instances and one array of results, each sized strideSize
 * * strideCount. It starts four worker threads that walk the arrays stride by stride, meeting at
 * WorkerSync checkpoints after each stride. After each full pass, each worker scores and resets
 * its own quarter of the arrays. The volatile workerSync field is swapped for a fresh one between
 * passes, and the passes stop once control.stopping is set.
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

public final class L1_L1__S1_S2__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by all four workers and replaced between rounds by whichever worker wins
     * tryStartUpdate. It is volatile so that every worker reads the newly published instance at
     * the top of its next round.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the one-shot API check first and then the resource sizing pass. Both record their
     * outcomes into the same counter passed in here.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
evbelix_sanityCheck_Resource(counter);
    }

    /*************************************/
    /********* Thread objects ************/
    /*************************************/

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * In evbelix_sanityCheck_API, t is always passed as null, s is the shared test instance
         * and r is the shared result. Only s and r are used by internalRun.
         */
        L1_L1__S1_S2__S2__S2_Test t;
        L1_L1__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(
                L1_L1__S1_S2__S2__S2_Test t,
                L1_L1__S1_S2__S2__S2_Test s,
                IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Of the four actors, only actor1 is handed the result object. The other three run
            // without it, and the arbiter sees the same result afterwards.
            s.actor1(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1_S2__S2__S2_Test t;
        L1_L1__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(
                L1_L1__S1_S2__S2__S2_Test t,
                L1_L1__S1_S2__S2__S2_Test s,
                IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor2 takes no result argument, so r is held here only to be cleared by purge.
            s.actor2();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1_S2__S2__S2_Test t;
        L1_L1__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(
                L1_L1__S1_S2__S2__S2_Test t,
                L1_L1__S1_S2__S2__S2_Test s,
                IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1_S2__S2__S2_Test t;
        L1_L1__S1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(
                L1_L1__S1_S2__S2__S2_Test t,
                L1_L1__S1_S2__S2__S2_Test s,
                IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs every actor exactly once, each on its own thread, against a single test and result. The
     * arbiter then completes the result, which is recorded with a count of one.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L1__S1_S2__S2__S2_Test test = new L1_L1__S1_S2__S2__S2_Test();
        IIII_Result result = new IIII_Result();

        // All four threads share one test instance and one result, so their actor calls may race
        // with one another just as in the main run.
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, test, result);

        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();

        // Threads are joined in actor order, and the first non-null throwable found in that order
        // is rethrown. Each thread is purged only after its own join and check succeed.
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        }
        thread3.purge();
        thread4.join();
        if (thread4.throwable() != null) {
            throw thread4.throwable();
        }
        thread4.purge();

        // The arbiter runs only after all four joins, so it sees every write the actors made; join
        // establishes happens-before.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /*************************************/
    /******** Resource check *************/
    /*************************************/

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * ss and rs are the full arrays shared with the other three resource-check threads, and
         * size is how many leading slots to run.
         */
        L1_L1__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation counter is read before the actor loop and again after it. The
            // difference is the bytes this thread allocated while running its actor over every
            // slot.
            long stopAt = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long spentBytes = AllocProfileSupport.getAllocatedBytes() - stopAt;
            return spentBytes;
        }

        private void evbelix_check_actor1(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            
                // Each resource-check thread runs its actor over all size slots with no
                // checkpoints between them. Unlike the main run, the four threads are not kept in
                // step here.
                for (int j = 0; j < size; j++) {
                    ss[j].actor1(rs[j]);
                }
            
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long stopAt = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long spentBytes = AllocProfileSupport.getAllocatedBytes() - stopAt;
            return spentBytes;
        }

        private void evbelix_check_actor2(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            
                for (int j = 0; j < size; j++) {
                    // Runs actor2 on every slot. The rs array is not passed in, since actor2 takes
                    // no result.
                    ss[j].actor2();
                }
            
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long stopAt = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long spentBytes = AllocProfileSupport.getAllocatedBytes() - stopAt;
            return spentBytes;
        }

        private void evbelix_check_actor3(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            
                for (int j = 0; j < size; j++) {
                    ss[j].actor3();
                }
            
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long stopAt = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long spentBytes = AllocProfileSupport.getAllocatedBytes() - stopAt;
            return spentBytes;
        }

        private void evbelix_check_actor4(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            
                for (int j = 0; j < size; j++) {
                    ss[j].actor4();
                }
            
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Gives the config a way to measure one trial run at a chosen size. Every outcome it produces
     * is also recorded in the counter passed in here.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Accumulates into the caller's array: allocated bytes go into arr[0] and elapsed
         * nanoseconds into arr[1]. The method adds to the existing values rather than overwriting
         * them, so repeated calls sum.
         */
        @Override
        public void runWith(int srcSize, long[] arr) {
            long stopAtNS = System.nanoTime();
            long stopAtB = AllocProfileSupport.getAllocatedBytes();

            // Builds srcSize fresh test and result pairs, one per slot, so that no slot carries
            // state from an earlier trial.
            L1_L1__S1_S2__S2__S2_Test[] ss = new L1_L1__S1_S2__S2__S2_Test[srcSize];
            IIII_Result[] rs = new IIII_Result[srcSize];
            for (int i = 0; i < srcSize; i++) {
                L1_L1__S1_S2__S2__S2_Test test = new L1_L1__S1_S2__S2__S2_Test();
                IIII_Result result = new IIII_Result();

                ss[i] = test;
                rs[i] = result;
            }

            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, srcSize);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, srcSize);
            LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, srcSize);
            LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, srcSize);

            thread1.start();
            thread2.start();
            thread3.start();
            thread4.start();

            // Each thread's own allocated-bytes figure is added to arr[0] after its join. If the
            // join is interrupted, that thread's figure and its purge are skipped, and the run
            // moves on to the next thread.
            try {
                thread1.join();
                arr[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // pass onwards
            }
            try {
                thread2.join();
                arr[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // pass onwards
            }
            try {
                thread3.join();
                arr[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) {
                // pass onwards
            }
            try {
                thread4.join();
                arr[0] += thread4.result();
                thread4.purge();
            } catch (InterruptedException e) {
                // pass onwards
            }

            // Every slot is arbitrated before any is recorded. Both loops run only after all four
            // joins have been attempted.
            for (int i = 0; i < srcSize; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < srcSize; i++) {
                counter.record(rs[i], 1);
            }

            long stopAtNS2 = System.nanoTime();
            long stopAtB2 = AllocProfileSupport.getAllocatedBytes();

            // arr[0] also gains the allocation seen by this calling thread over the whole method,
            // including the array setup. arr[1] gains the wall time from the first nanoTime
            // reading to the last.
            arr[0] += stopAtB2 - stopAtB;
            arr[1] += stopAtNS2 - stopAtNS;
        }
    }

    /**
     * The sizing pass is delegated to config.adjustStrideCount, which drives the estimator above.
     * Any results it produces land in the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up the shared arrays and a fresh WorkerSync, then starts the four workers. It waits
     * config.time milliseconds, raises control.stopping, and returns the started threads without
     * joining them.
     */
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Gives one slot per test for every stride. For example, strideSize 3 and strideCount 2
        // give 6 slots, walked as the strides [0,3) and [3,6).
        int totalSize = this.config.strideSize * this.config.strideCount;

        L1_L1__S1_S2__S2__S2_Test[] ss = new L1_L1__S1_S2__S2__S2_Test[totalSize];
        IIII_Result[] rs = new IIII_Result[totalSize];
        for (int j = 0; j < totalSize; j++) {
            ss[j] = new L1_L1__S1_S2__S2__S2_Test();
            rs[j] = new IIII_Result();
        }

        // The first WorkerSync is created with stopping false and a party count of 4, matching the
        // four workers started below.
        this.workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
        // Must be cleared before the workers start, because a worker copies control.stopping into
        // each replacement WorkerSync.
        this.control.stopping = false;

        // Binding failures are ignored, so the test still runs without the requested affinity.
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);

        // Each worker gets the same two arrays, and null for its test field. The id it later
        // passes to the consume methods decides which quarter of the arrays it owns.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // A time of zero or less skips the sleep, so stopping is raised straight after the threads
        // start.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
                // be interrupted
            }
        }
        // Workers do not read this flag directly. It is picked up when the next WorkerSync is
        // built, and a worker breaks out once the WorkerSync for its round reports stopping.
        this.control.stopping = true;

        return threads;
    }

    /*************************************/
    /********* Testing methods ***********/
    /*************************************/

    public static void evbelix_ni_consume_final(Counter<IIII_Result> res, L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S2__S2__S2_Test test, int totalSize, int id) {
        // Slices the arrays into four contiguous ranges using integer division. For totalSize 10,
        // ids 0 to 3 get [0,2), [2,5), [5,7) and [7,10), which covers every index exactly once.
        int start = totalSize * id / 4;
        int end = totalSize * (id + 1) / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            res.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<IIII_Result> res, L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S2__S2__S2_Test test, int totalSize, int id) {
        // Uses the same slicing as evbelix_ni_consume_final, so the four actors never touch the
        // same index while consuming.
        int start = totalSize * id / 4;
        // After each slot is recorded, x1, x2 and r1 to r4 are reset to zero. This returns the
        // slot to the same state as a newly built test and result before the next round reuses it.
        int end = totalSize * (id + 1) / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            ss[i].x1 = 0;
            ss[i].x2 = 0;
            res.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            
        }
    }

    /**
     * This is a non-static inner class because it reads the outer runner's config, control and
     * workerSync on every round.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L1__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_S2__S2__S2_Test test;

        public EvbelixThread_actor1(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // Recomputed here from the same config fields as internalRun, so it must match the
            // length of the arrays built there.
            final int totalSize = L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize * L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize;

            final Counter<IIII_Result> res = new Counter<>();

            // Worker index 0 binds to the first entry of localAffinityMap. The other workers use
            // entries 1, 2 and 3.
            if (L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }

            // Each round runs every stride and then checks the stop flag. If the flag is clear,
            // the worker scores and resets its own quarter, rotates workerSync and loops. Once
            // stopping is seen, it leaves the loop and does a final scoring pass on its quarter
            // without resetting it.
            while (true) {
                // The WorkerSync is read once into a local, so every checkpoint and the stop check
                // in this round use the same instance even if another worker publishes a new one.
                WorkerSync s = L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                // The checkpoint target rises by 4 per stride, matching the party count. With
                // strideCount 2, the targets are 4 and then 8, and no worker starts the next
                // stride until awaitCheckpoint returns.
                for (int i = 0; i < totalSize; i+=strideSize) {
                    evbelix_stride_actor1(i, i+strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // Breaking here skips consume_reinit for this round. The slots are then scored
                // once, by the final consume after the loop.
                if (s.stopping) {
                    break;
                }

                
                    // Consumes only slice id 0. The other workers handle slices 1 to 3 at the same
                    // time, so no index is scored twice.
                    L1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(res, ss, rs, null, totalSize, 0);
                

                // Only the worker for which tryStartUpdate returns true publishes the replacement
                // WorkerSync. It carries the current control.stopping, which is how a stop request
                // reaches the workers. Every worker then calls postUpdate on the old instance.
                if (s.tryStartUpdate()) {
                    L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }

            
                // Final consume to pick up partial stats.
                L1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(res, ss, rs, null, totalSize, 0);
            
            return res;
        }

        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
                // Runs actor1 on every slot in [from, to), passing each slot's own result object.
                for (int k = from; k < to; k++) {
                    L1_L1__S1_S2__S2__S2_Test t = ss[k];
                    IIII_Result r = rs[k];
                    
    int trap_read = r.evbelix_trap;
    
                    t.actor1(r);
                }
            
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L1__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_S2__S2__S2_Test test;

        public EvbelixThread_actor2(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Follows the same round structure as actor1's loop, but uses affinity entry 1 and slice
         * id 1 when consuming.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int totalSize = L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize * L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize;

            final Counter<IIII_Result> res = new Counter<>();

            if (L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalSize; i+=strideSize) {
                    evbelix_stride_actor2(i, i+strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    break;
                }

                
                    L1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(res, ss, rs, null, totalSize, 1);
                

                if (s.tryStartUpdate()) {
                    L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }

            
                // Final consume to pick up partial stats.
                L1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(res, ss, rs, null, totalSize, 1);
            
            return res;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
                for (int k = from; k < to; k++) {
                    // actor2 is called without a result, so this stride reads only ss.
                    ss[k].actor2();
                }
            
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L1__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_S2__S2__S2_Test test;

        public EvbelixThread_actor3(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Follows the same round structure as actor1's loop, with affinity entry 2 and slice id 2.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int totalSize = L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize * L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize;

            final Counter<IIII_Result> res = new Counter<>();

            if (L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalSize; i+=strideSize) {
                    evbelix_stride_actor3(i, i+strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    break;
                }

                
                    L1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(res, ss, rs, null, totalSize, 2);
                

                if (s.tryStartUpdate()) {
                    L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }

            
                // Final consume to pick up partial stats.
                L1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(res, ss, rs, null, totalSize, 2);
            
            return res;
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
                for (int k = from; k < to; k++) {
                    // actor3 is also called without a result object.
                    ss[k].actor3();
                }
            
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L1__S1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_S2__S2__S2_Test test;

        public EvbelixThread_actor4(L1_L1__S1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Follows the same round structure as actor1's loop, with affinity entry 3 and slice id 3,
         * the last quarter of the arrays.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int totalSize = L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize * L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.strideSize;

            final Counter<IIII_Result> res = new Counter<>();

            if (L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalSize; i+=strideSize) {
                    evbelix_stride_actor4(i, i+strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    break;
                }

                
                    L1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_consume_reinit(res, ss, rs, null, totalSize, 3);
                

                if (s.tryStartUpdate()) {
                    L1_L1__S1_S2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1_S2__S2__S2_Test_jcstress.this.control.stopping, 4, L1_L1__S1_S2__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }

            
                // Final consume to pick up partial stats.
                L1_L1__S1_S2__S2__S2_Test_jcstress.evbelix_ni_consume_final(res, ss, rs, null, totalSize, 3);
            
            return res;
        }

        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            
                for (int k = from; k < to; k++) {
                    // actor4 runs without a result. Its effect is seen only through the arbiter
                    // during consumption.
                    ss[k].actor4();
                }
            
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
