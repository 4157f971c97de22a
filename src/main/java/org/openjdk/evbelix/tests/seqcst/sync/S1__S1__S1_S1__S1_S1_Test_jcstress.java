/*
 * Drives a four-actor concurrency test over S1__S1__S1_S1__S1_S1_Test objects and tallies the
 * I_Result that each object's arbiter fills. sanityCheck first runs the four actors once on a
 * single shared instance, then sizes the stride count by timing batches through
 * TestResourceEstimator. internalRun allocates strideSize*strideCount test/result pairs, starts
 * four worker threads that each sweep every pair with one actor, and sleeps config.time
 * milliseconds before raising control.stopping. The workers meet at checkpoints on a shared,
 * volatile WorkerSync that is replaced each round. Each worker then arbitrates and records its own
 * quarter of the pairs, and resets them unless that round is the last.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.I_Result;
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
 * Results are typed as I_Result; every check and worker reads the inherited config, and the round
 * workers also read the inherited control flag.
 */
public final class S1__S1__S1_S1__S1_S1_Test_jcstress extends Runner<I_Result> {

    public S1__S1__S1_S1__S1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<I_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an exception thrown by an actor
        // propagates out of sanityCheck before any stride sizing is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * API-check thread for actor1; internalRun calls only that actor method on the shared test
     * object. The three classes that follow differ only in which actor they call.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_S1__S1_S1_Test testArg;
        S1__S1__S1_S1__S1_S1_Test test;
        I_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_S1__S1_S1_Test testArg, S1__S1__S1_S1__S1_S1_Test test, I_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.testArg = testArg;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1();
        }

        @Override
        public void purge() {
            // Clears the references once the thread has been joined, so the test and result are no
            // longer reachable through this thread object.
            testArg = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_S1__S1_S1_Test testArg;
        S1__S1__S1_S1__S1_S1_Test test;
        I_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_S1__S1_S1_Test testArg, S1__S1__S1_S1__S1_S1_Test test, I_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.testArg = testArg;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            testArg = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_S1__S1_S1_Test testArg;
        S1__S1__S1_S1__S1_S1_Test test;
        I_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_S1__S1_S1_Test testArg, S1__S1__S1_S1__S1_S1_Test test, I_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.testArg = testArg;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            testArg = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_S1__S1_S1_Test testArg;
        S1__S1__S1_S1__S1_S1_Test test;
        I_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_S1__S1_S1_Test testArg, S1__S1__S1_S1__S1_S1_Test test, I_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.testArg = testArg;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            testArg = null;
            test = null;
            result = null;
        }
    }

    /**
     * Runs each actor exactly once, concurrently, against one fresh test object and one result,
     * then arbitrates and records that single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<I_Result> counter) throws Throwable {
        S1__S1__S1_S1__S1_S1_Test l = new S1__S1__S1_S1__S1_S1_Test();
        I_Result r = new I_Result();
        // All four threads get the same l and r, so they race on one instance; the first
        // constructor argument is passed as null.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, l, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, l, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, l, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, l, r);
        // All four threads are started before any join so that the actors can overlap.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins run in actor order and the first stored throwable found is rethrown. So a failure
        // in t1 is reported even if t2 also failed, and the later threads are then left unjoined
        // and unpurged.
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
        // arbiter runs only after all four joins, so it sees the effects of every actor.
        l.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check worker: applies actor1 to the first size objects of the batch and returns the
     * bytes allocated around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is sampled before and after the loop, and the return value is the
            // difference: readings of 1000 and then 1480 return 480.
            long trash = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - trash;
        }

        private void evbelix_check_actor1(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            // Only the arrays are released; size keeps its value.
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long trash = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - trash;
        }

        private void evbelix_check_actor2(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long trash = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - trash;
        }

        private void evbelix_check_actor3(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int n) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long trash = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - trash;
        }

        private void evbelix_check_actor4(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, int n) {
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
     * Measures one batch for config.adjustStrideCount. As a side effect it records every batch
     * outcome into the counter passed to sanityCheck.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<I_Result> counter;

        public TestResourceEstimator(Counter<I_Result> counter) {
            this.counter = counter;
        }

        /**
         * details[0] accumulates allocated bytes and details[1] elapsed nanoseconds. Both are
         * added to rather than assigned, so repeated calls sum their totals.
         */
        @Override
        public void runWith(int batchSize, long[] details) {
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // allocate tests and results
            S1__S1__S1_S1__S1_S1_Test[] ss = new S1__S1__S1_S1__S1_S1_Test[batchSize];
            I_Result[] rs = new I_Result[batchSize];
            // Each slot gets its own test and result, so batchSize independent trials run in one
            // pass.
            for (int o = 0; o < batchSize; o++) {
                S1__S1__S1_S1__S1_S1_Test l = new S1__S1__S1_S1__S1_S1_Test();
                I_Result r = new I_Result();
                ss[o] = l;
                rs[o] = r;
            }

            // run all actors over the batch
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, batchSize);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, batchSize);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, batchSize);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, batchSize);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            try {
                // If a join is interrupted, that thread's allocation is not added and purge is
                // skipped, but the remaining threads are still joined.
                t1.join();
                details[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
                // shouldn't happen
            }
            try {
                t2.join();
                details[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
                // shouldn't happen
            }
            try {
                t3.join();
                details[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ex) {
                // shouldn't happen
            }
            try {
                t4.join();
                details[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ex) {
                // shouldn't happen
            }

            // Arbitration runs only after all four actor threads have been joined, and before
            // recording, so each counted result reflects all four actors.
            for (int o = 0; o < batchSize; o++) {
                ss[o].arbiter(rs[o]);
            }

            for (int o = 0; o < batchSize; o++) {
                counter.record(rs[o], 1);
            }

            long end = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // Adds the calling thread's own allocation delta for the whole batch on top of the
            // per-thread deltas summed above.
            details[0] += endAlloc - startAlloc;
            details[1] += end - start;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<I_Result> counter) throws Throwable {
        // Hands the estimator to config.adjustStrideCount. internalRun and the workers later read
        // config.strideCount to size their arrays and loops.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Checkpoint object for the current round. It is volatile so that the replacement one worker
     * writes at round end is visible to the others when they reload it at the start of the next
     * round.
     */
    volatile WorkerSync workerSync;

    @Override
    public ArrayList<CounterThread<I_Result>> internalRun() {

        // Each worker sweeps the whole array stride by stride. For example, strideSize 3 and
        // strideCount 2 give 6 pairs, swept as [0,3) and then [3,6).
        int totalSize = config.strideSize * config.strideCount;

        S1__S1__S1_S1__S1_S1_Test[] ss = new S1__S1__S1_S1__S1_S1_Test[totalSize];
        I_Result[] rs = new I_Result[totalSize];

        for (int o = 0; o < totalSize; o++) {
            S1__S1__S1_S1__S1_S1_Test l = new S1__S1__S1_S1__S1_S1_Test();
            I_Result r = new I_Result();
            ss[o] = l;
            rs[o] = r;
        }


        // Built for 4 parties, matching the four worker threads; the first round's sync always
        // starts with stopping false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start. Workers copy this flag into each new WorkerSync, so it
        // must be false for rounds to continue.
        control.stopping = false;


        // tryBind runs on the calling thread before the workers exist; each worker later binds
        // itself to its own localAffinityMap entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Binding is best-effort.
            }
        }

        ArrayList<CounterThread<I_Result>> threads = new ArrayList<CounterThread<I_Result>>(4);
        // The third argument is null, so each worker's test field stays null and only the shared
        // ss and rs arrays are used.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<I_Result> t : threads) {
            t.start();
        }

        // With time 0 or below there is no sleep and stopping is raised at once. The first round's
        // sync was still built with stopping false, so workers finish that round and stop after
        // the following one.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Fall through, nothing to do here.
            }
        }

        // Workers see this flag only through the next WorkerSync one of them creates. The threads
        // are returned still running.
        control.stopping = true;
        return threads;
    }

    /**
     * This is used on the final round only. Results are arbitrated and recorded over the same
     * slice as in evbelix_consume_reinit, but nothing is reset because no further round runs.
     */
    public static void evbelix_ni_consume_final(Counter<I_Result> counter,
                                                   S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs,
                                                   S1__S1__S1_S1__S1_S1_Test l, int totalSize, int id) {
        int totalThreads = 4;
        // Bounds depend only on id and totalSize, so the four workers arbitrate disjoint ranges
        // and no index is handled twice.
        int from = (id + 0) * totalSize / totalThreads;
        int to = (id + 1) * totalSize / totalThreads;
        for (int o = from; o < to; o++) {
            I_Result r = rs[o];
            ss[o].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Arbitrates and records this worker's quarter of the pairs, then zeroes them for the next
     * round. Multiplying before dividing makes the four slices cover every index once even when
     * totalSize is not divisible by 4: totalSize 10 splits into [0,2), [2,5), [5,7) and [7,10).
     */
    public static void evbelix_consume_reinit(Counter<I_Result> counter,
                                               S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs,
                                               S1__S1__S1_S1__S1_S1_Test l, int totalSize, int id) {
        int totalThreads = 4;
        int from = (id + 0) * totalSize / totalThreads;
        int to = (id + 1) * totalSize / totalThreads;
        for (int o = from; o < to; o++) {
            I_Result r = rs[o];
            S1__S1__S1_S1__S1_S1_Test l0 = ss[o];
            l0.arbiter(r);
            // Zeroed after arbiter has used the pair and before the next round's actors run on it;
            // x1 is the only test field reset here.
            l0.x1 = 0;
            counter.record(r, 1);
            // r1 is reset after the record call, ready for the next round's actors and arbiter.
            r.r1 = 0;
        }
    }

    /**
     * Round worker for actor1, using affinity slot 0 and slice id 0. It is an inner class, so it
     * reads the runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<I_Result> {

        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;

        S1__S1__S1_S1__S1_S1_Test     test;

        public EvbelixThread_actor1(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1_S1__S1_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<I_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            // Each worker keeps its own Counter and returns it when stopping; the four counters
            // are not merged here.
            Counter<I_Result> counter = new Counter<I_Result>();
                        // Binds this thread to its own localAffinityMap entry; unlike tryBind in
                        // internalRun, an exception here is not caught.
                        if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            

            while (true) {
                // Read once per round, so every checkpoint and the stop test in this round use the
                // same object even after another worker publishes a new one.
                WorkerSync sync = workerSync;
                int l_offset = 0;

                for (int c = 0; c < totalSize; c += strideSize) {
                    
                    evbelix_stride_actor1(c, c + strideSize);
                    
                    // Grows by 4 per stride, the number of workers, so after stride k every worker
                    // passes the same value 4k, for example 4, 8 and 12 over three strides.
                    l_offset += 4;
                    sync.awaitCheckpoint(l_offset);
                }

                // stopping was fixed when this sync was built from control.stopping. The last
                // round arbitrates without resetting and returns.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    return counter;
                }

                // Arbitration and reset take place after every stride of this round has passed its
                // checkpoint.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);

                // Only a worker for which tryStartUpdate returns true creates the next round's
                // sync, copying the current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, whether or not it published the new sync.
                sync.postUpdate();
            }
        }

        /**
         * Applies actor1 to every test in [from, to); from 3 and to 6 cover indices 3, 4 and 5.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1__S1_S1__S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;

            
            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }
        
        @Override
        public void purge() {
            // Called after the thread finishes, so the shared arrays are no longer reachable
            // through it.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same round protocol as EvbelixThread_actor1, but calls actor2, binds to localAffinityMap[1]
     * and handles slice id 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<I_Result> {

        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;

        S1__S1__S1_S1__S1_S1_Test     test;

        public EvbelixThread_actor2(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1_S1__S1_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<I_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<I_Result> counter = new Counter<I_Result>();
                        if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            

            while (true) {
                WorkerSync sync = workerSync;
                int l_offset = 0;

                for (int c = 0; c < totalSize; c += strideSize) {
                    
                    evbelix_stride_actor2(c, c + strideSize);
                    
                    l_offset += 4;
                    sync.awaitCheckpoint(l_offset);
                }

                if (sync.stopping) {
                    // id 1 selects the second slice; with totalSize 10 that is [2,5).
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1__S1_S1__S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;

            
            for (int c = from; c < to; c++) {
                ss[c].actor2();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same round protocol as EvbelixThread_actor1, but calls actor3, binds to localAffinityMap[2]
     * and handles slice id 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<I_Result> {

        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;

        S1__S1__S1_S1__S1_S1_Test     test;

        public EvbelixThread_actor3(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1_S1__S1_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<I_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<I_Result> counter = new Counter<I_Result>();
                        if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            

            while (true) {
                WorkerSync sync = workerSync;
                int l_offset = 0;

                for (int c = 0; c < totalSize; c += strideSize) {
                    
                    evbelix_stride_actor3(c, c + strideSize);
                    
                    l_offset += 4;
                    sync.awaitCheckpoint(l_offset);
                }

                if (sync.stopping) {
                    // id 2 selects the third slice; with totalSize 10 that is [5,7).
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1__S1_S1__S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;

            
            for (int c = from; c < to; c++) {
                ss[c].actor3();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same round protocol as EvbelixThread_actor1, but calls actor4, binds to localAffinityMap[3]
     * and handles slice id 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<I_Result> {

        S1__S1__S1_S1__S1_S1_Test[] ss;
        I_Result[] rs;

        S1__S1__S1_S1__S1_S1_Test     test;

        public EvbelixThread_actor4(S1__S1__S1_S1__S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1_S1__S1_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<I_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<I_Result> counter = new Counter<I_Result>();
                        if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            

            while (true) {
                WorkerSync sync = workerSync;
                int l_offset = 0;

                for (int c = 0; c < totalSize; c += strideSize) {
                    
                    evbelix_stride_actor4(c, c + strideSize);
                    
                    l_offset += 4;
                    sync.awaitCheckpoint(l_offset);
                }

                if (sync.stopping) {
                    // id 3 takes the last slice, whose end 4*totalSize/4 equals totalSize exactly,
                    // so the final index is always covered.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            S1__S1__S1_S1__S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;

            
            for (int c = from; c < to; c++) {
                // Every worker sweeps the same strides in the same order, each applying only its
                // own actor to each test object.
                ss[c].actor4();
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
