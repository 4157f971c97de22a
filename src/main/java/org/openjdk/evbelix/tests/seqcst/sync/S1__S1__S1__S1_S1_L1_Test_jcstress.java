/*
 * Runs a four-actor concurrency test over S1__S1__S1__S1_S1_L1_Test objects and tallies the
 * II_Result outcomes in a Counter. sanityCheck runs first: it calls each actor once on a shared
 * object in real threads, then hands a TestResourceEstimator to the config to size the strides.
 * internalRun then starts four CounterThread workers over shared arrays of test and result
 * objects, sleeps for the configured time and raises control.stopping. Each worker runs its own
 * actor over every element stride by stride and meets the others at WorkerSync checkpoints.
 * Between epochs each worker judges and records its quarter of the arrays, then resets it or
 * stops.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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
 * Runner for II_Result outcomes; workerSync is the only state this class adds, and all four inner
 * worker threads read and replace it.
 */
public final class S1__S1__S1__S1_S1_L1_Test_jcstress extends Runner<II_Result> {
    /**
     * Volatile so a WorkerSync installed by one worker between epochs is seen by the other three
     * when they next read it at the top of their loop.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1__S1_S1_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check must succeed before the resource check runs; any Throwable from an actor
     * propagates out of this method.
     */
    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared test object; owner is passed as null by
     * evbelix_sanityCheck_API.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1__S1_S1_L1_Test owner;
        S1__S1__S1__S1_S1_L1_Test test;
        II_Result result;

        public EvbelixThread_APICheck_actor1(S1__S1__S1__S1_S1_L1_Test owner, S1__S1__S1__S1_S1_L1_Test test, II_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1();
        }

        /**
         * Drops the references so the finished thread object no longer holds the test or result.
         */
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1__S1_S1_L1_Test owner;
        S1__S1__S1__S1_S1_L1_Test test;
        II_Result result;

        public EvbelixThread_APICheck_actor2(S1__S1__S1__S1_S1_L1_Test owner, S1__S1__S1__S1_S1_L1_Test test, II_Result result) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1__S1_S1_L1_Test owner;
        S1__S1__S1__S1_S1_L1_Test test;
        II_Result result;

        public EvbelixThread_APICheck_actor3(S1__S1__S1__S1_S1_L1_Test owner, S1__S1__S1__S1_S1_L1_Test test, II_Result result) {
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
     * Unlike the first three checks, this one passes the shared II_Result to actor4, the only
     * actor that takes a result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1__S1_S1_L1_Test owner;
        S1__S1__S1__S1_S1_L1_Test test;
        II_Result result;

        public EvbelixThread_APICheck_actor4(S1__S1__S1__S1_S1_L1_Test owner, S1__S1__S1__S1_S1_L1_Test test, II_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4(result);
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * One test object and one result are shared by all four actor threads, so each actor runs
     * exactly once, concurrently, before arbiter judges the result and one sample is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1__S1__S1__S1_S1_L1_Test t = new S1__S1__S1__S1_S1_L1_Test();
        II_Result r = new II_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);
        // All four start before any join, so the actors can overlap rather than run one after
        // another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins happen in actor order, so if several actors fail, the throwable of the
        // lowest-numbered one is rethrown and the later threads are neither joined nor purged.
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
        // arbiter runs only after every actor thread has joined without error, so it sees all
        // their writes.
        t.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size elements and returns the bytes allocated while doing so, as
     * read from AllocProfileSupport before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1__S1_S1_L1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * The return value is the difference of two getAllocatedBytes readings taken around the
         * loop, not a total.
         */
        @Override
        public long internalRun() {
            long bef = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bef;
        }

        private void evbelix_check_actor1(S1__S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        /**
         * size is a primitive and stays; only the array references are cleared.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1__S1_S1_L1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bef = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bef;
        }

        private void evbelix_check_actor2(S1__S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1__S1_S1_L1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bef = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bef;
        }

        private void evbelix_check_actor3(S1__S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1__S1_S1_L1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bef = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - bef;
        }

        /**
         * Only this loop indexes rs, passing each element's own result to actor4; the other three
         * resource threads ignore rs.
         */
        private void evbelix_check_actor4(S1__S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Supplies config.adjustStrideCount with a way to run a trial batch of a given size and report
     * its cost.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to measures rather than overwriting, so repeated calls accumulate; the Counter also
         * receives one sample per element, so trial runs are tallied as well.
         */
        @Override
        public void runWith(int size, long[] measures) {
            long startTime = System.nanoTime();
            long startTotalMemory = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Every test object and result is allocated before any thread starts, so the
            // per-thread allocation readings cover only the actor calls.
            S1__S1__S1__S1_S1_L1_Test[] ss = new S1__S1__S1__S1_S1_L1_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1__S1__S1_S1_L1_Test t = new S1__S1__S1__S1_S1_L1_Test();
                II_Result r = new II_Result();
                ss[c] = t;
                rs[c] = r;
            }
            // Each thread gets the same arrays and walks all size elements with its own actor.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // measures[0]: allocated bytes, measures[1]: elapsed nanoseconds
            try {
                // If join is interrupted, that thread's byte count is not added and it is not
                // purged; the method carries on with the next thread.
                t1.join();
                measures[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t2.join();
                measures[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t3.join();
                measures[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t4.join();
                measures[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Judging starts only after all four joins, so arbiter sees each element after every
            // actor has run on it.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Recording comes in a second pass, after every element has been judged.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            long endTime = System.nanoTime();
            long endTotalMemory = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // The whole-run allocation delta is added on top of the per-thread sums already in
            // measures[0], and the elapsed time covers allocation, running, judging and recording.
            measures[0] += endTotalMemory - startTotalMemory;
            measures[1] += endTime - startTime;
        }
    }

    /**
     * Hands sizing to the config; runWith may be called any number of times, including zero.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started threads without joining them, so the caller must join them and collect
     * their counters.
     */
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // One test and one result per slot; for example strideSize 4 and strideCount 3 give 12
        // elements, walked in three strides of 4.
        int threadCount = config.strideSize * config.strideCount;
        S1__S1__S1__S1_S1_L1_Test[] ss = new S1__S1__S1__S1_S1_L1_Test[threadCount];
        II_Result[] rs = new II_Result[threadCount];
        for (int c = 0; c < threadCount; c++) {
            ss[c] = new S1__S1__S1__S1_S1_L1_Test();
            rs[c] = new II_Result();
        }
        // The first sync is built with stopping false, so at least one full epoch runs before any
        // worker can take the final branch.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        // The third argument t is null for every worker; they work only from ss and rs.
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<II_Result> t : threads) {
            t.start();
        }
        // A time of zero or less skips the sleep, so stopping is raised right after the workers
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers do not read this flag directly; it reaches them only through the next WorkerSync
        // built by tryStartUpdate, so they finish the current epoch and then one more before
        // stopping.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records worker c's quarter of the first strideSize elements without resetting
     * them, since no epoch follows. For strideSize 10 the quarters are [0,2), [2,5), [5,7) and
     * [7,10): integer division leaves no gap or overlap, and the last end is strideSize.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> cnt, S1__S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_S1_L1_Test t, int strideSize, int c) {
        // Multiplying before dividing keeps the split exact when strideSize is not a multiple of
        // 4; for c = 1 and strideSize 10, s = 10 / 4 = 2 and e = 20 / 4 = 5.
        int s = (c * strideSize) / 4;
        int e = (c + 1) * strideSize / 4;
        for (int i = s; i < e; i++) {
            II_Result r = rs[i];
            ss[i].arbiter(r);
            cnt.record(r, 1L);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but after judging it clears the state the
     * next epoch reuses, so the objects are not reallocated.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> cnt, S1__S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_S1_L1_Test t, int strideSize, int c) {
        int s = (c * strideSize) / 4;
        int e = (c + 1) * strideSize / 4;
        for (int i = s; i < e; i++) {
            II_Result r = rs[i];
            S1__S1__S1__S1_S1_L1_Test test = ss[i];
            test.arbiter(r);
            // Test state is zeroed after arbiter has read it, and the result fields are zeroed
            // only after record has run, so the next epoch starts from zero.
            test.x1 = 0;
            cnt.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker for actor1; the other three workers differ only in which actor they call, which
     * affinity slot they bind to and which quarter they consume.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1__S1__S1_S1_L1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1__S1_S1_L1_Test t;

        public EvbelixThread_actor1(S1__S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_S1_L1_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass of the outer loop is one epoch: run actor1 over all elements stride by stride,
         * then consume this worker's quarter, then either return the counter or move to the next
         * sync.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            // Here strideSize is the total element count, while localStrideSize is the size of one
            // stride between checkpoints.
            int strideSize = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;

            Counter<II_Result> cnt = new Counter<>();

            // Slot 0 of the affinity map belongs to this actor; the other workers use slots 1, 2
            // and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // The loop leaves only through the stopping branch, which returns this worker's
            // counter.
            while (true) {
                // Copied to a local so the whole epoch uses one sync object even if another worker
                // swaps workerSync midway.
                WorkerSync sync = workerSync;
                int check = 0;
                // With 3 strides the checkpoint targets are 4, 8 and 12, rising by the worker
                // count given to WorkerSync, so no worker starts a stride before all four have
                // finished the previous one.
                for (int i = 0; i < strideSize; i += localStrideSize) {
                    evbelix_stride_actor1(i, i + localStrideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }

                // Every worker reads stopping from the same sync object, so all four take the same
                // branch in the same epoch.
                if (sync.stopping) {
                    S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, strideSize, 0);
                    return cnt;
                } else {
                    // Consuming this worker's quarter is safe here because the last checkpoint has
                    // passed, so every actor has finished with every element.
                    S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, strideSize, 0);
                    // Only the worker for which tryStartUpdate returns true installs the next
                    // sync, which carries the current value of control.stopping.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called whether or not this worker did the update, before it loops back and
                    // reads workerSync again.
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 on elements s up to but not including e; rs is loaded but not used by this
         * actor.
         */
        private void evbelix_stride_actor1(int s, int e) {
            S1__S1__S1__S1_S1_L1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor2, binding to affinity slot 1 and consuming quarter 1; its epoch loop
     * follows the same checkpoint and update protocol as the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1__S1__S1_S1_L1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1__S1_S1_L1_Test t;

        public EvbelixThread_actor2(S1__S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_S1_L1_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int strideSize = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;

            Counter<II_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int i = 0; i < strideSize; i += localStrideSize) {
                    evbelix_stride_actor2(i, i + localStrideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, strideSize, 1);
                    return cnt;
                } else {
                    S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, strideSize, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int s, int e) {
            S1__S1__S1__S1_S1_L1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor3, binding to affinity slot 2 and consuming quarter 2, with the same epoch
     * loop as the other workers.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1__S1__S1_S1_L1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1__S1_S1_L1_Test t;

        public EvbelixThread_actor3(S1__S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_S1_L1_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            int strideSize = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;

            Counter<II_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int i = 0; i < strideSize; i += localStrideSize) {
                    evbelix_stride_actor3(i, i + localStrideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, strideSize, 2);
                    return cnt;
                } else {
                    S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, strideSize, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int s, int e) {
            S1__S1__S1__S1_S1_L1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor4, binding to affinity slot 3 and consuming the last quarter; it is the only
     * worker whose stride passes each element's result to its actor.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1__S1__S1_S1_L1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1__S1_S1_L1_Test t;

        public EvbelixThread_actor4(S1__S1__S1__S1_S1_L1_Test[] ss, II_Result[] rs, S1__S1__S1__S1_S1_L1_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            int strideSize = config.strideSize * config.strideCount;
            int localStrideSize = config.strideSize;

            Counter<II_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int i = 0; i < strideSize; i += localStrideSize) {
                    evbelix_stride_actor4(i, i + localStrideSize);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, strideSize, 3);
                    return cnt;
                } else {
                    S1__S1__S1__S1_S1_L1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, strideSize, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Pairs each test object with the result at the same index, so the results arbiter later
         * judges match the objects actor4 ran on.
         */
        private void evbelix_stride_actor4(int s, int e) {
            S1__S1__S1__S1_S1_L1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = s; i < e; i++) {
                S1__S1__S1__S1_S1_L1_Test test = ss[i];
                II_Result r = rs[i];
                int trap = r.evbelix_trap;
                test.actor4(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }


}
