/*
 * Runs a four-actor concurrency test over paired test instances and LLLL_Result holders, then
 * tallies the outcomes into Counters. sanityCheck first runs each actor once on a single shared
 * instance and result and applies the arbiter. It then passes a resource estimator to the config,
 * which runs the actors over many fresh pairs and reports allocated bytes and elapsed nanoseconds.
 * internalRun allocates strideSize*strideCount pairs and starts four CounterThreads that each
 * sweep every slot stride by stride, waiting on the shared WorkerSync after each stride. After
 * each pass a thread arbitrates, records and clears its own quarter of the slots, and one thread
 * swaps in a new WorkerSync. This repeats until a pass ends with stopping set, which happens after
 * the main thread sleeps config.time ms and sets control.stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * Every worker and check thread here works on L1_L1__S2__S2__S2_S1_Test instances and records
 * LLLL_Result outcomes. actor1 is the only actor that receives the result object.
 */
public final class L1_L1__S2__S2__S2_S1_Test_jcstress extends Runner<LLLL_Result> {
    public L1_L1__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s. The field t is passed null at every construction
     * in this file.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S2__S2__S2_S1_Test t;
        L1_L1__S2__S2__S2_S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S2__S2__S2_S1_Test t, L1_L1__S2__S2__S2_S1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

    /**
     * Drops the references after a successful join so the thread object no longer holds the test
     * pair.
     */
    @Override
    public void purge() {
        t = null;
        s = null;
        r = null;
    }}

    /**
     * Runs actor2 once. It keeps r but never passes it, because actor2 takes no argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S2__S2__S2_S1_Test t;
        L1_L1__S2__S2__S2_S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S2__S2__S2_S1_Test t, L1_L1__S2__S2__S2_S1_Test s, LLLL_Result r) {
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
    }}

    /**
     * Runs actor3 once on the shared instance, with the same null t as the other API check
     * threads.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S2__S2__S2_S1_Test t;
        L1_L1__S2__S2__S2_S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S2__S2__S2_S1_Test t, L1_L1__S2__S2__S2_S1_Test s, LLLL_Result r) {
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
    }}

    /**
     * Runs actor4 once on the shared instance, with the same null t as the other API check
     * threads.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S2__S2__S2_S1_Test t;
        L1_L1__S2__S2__S2_S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S2__S2__S2_S1_Test t, L1_L1__S2__S2__S2_S1_Test s, LLLL_Result r) {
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
    }}

    /**
     * All four threads are started before the first join, so the actors can overlap on the same s
     * and r. Joins happen in order 1 to 4. If a thread holds a throwable, it is thrown at once,
     * and the later threads are neither joined nor purged. The arbiter runs only after all four
     * joins and then records exactly one result with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_L1__S2__S2__S2_S1_Test s = new L1_L1__S2__S2__S2_S1_Test();
        LLLL_Result r = new LLLL_Result();

        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, s, r);
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();

        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        } else {
            thread1.purge();
        }

        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        } else {
            thread2.purge();
        }

        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        } else {
            thread3.purge();
        }

        thread4.join();
        if (thread4.throwable() != null) {
            throw thread4.throwable();
        } else {
            thread4.purge();
        }

        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size slots and returns the allocation delta measured around the
     * loop, as read from AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation reading is taken immediately before and after the loop, so thread
            // start-up is outside the measured window.
            long tMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tMem;
        }

        /**
         * Slot c pairs tests[c] with results[c]. Both arrays must have at least max entries, or
         * the loop throws ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(L1_L1__S2__S2__S2_S1_Test[] tests, LLLL_Result[] results, int max) {
            for (int c = 0; c < max; c++) {
                L1_L1__S2__S2__S2_S1_Test s = tests[c];
                LLLL_Result r = results[c];
                s.actor1(r);
            }
        }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }}

    /**
     * Same measurement as the actor1 check, but it calls actor2, which ignores the result slot it
     * looks up.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long tMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tMem;
        }

        private void evbelix_check_actor2(L1_L1__S2__S2__S2_S1_Test[] tests, LLLL_Result[] results, int max) {
            for (int c = 0; c < max; c++) {
                L1_L1__S2__S2__S2_S1_Test s = tests[c];
                LLLL_Result r = results[c];
                s.actor2();
            }
        }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }}

    /**
     * Same measurement, calling actor3 on every one of the first size test instances.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long tMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tMem;
        }

        private void evbelix_check_actor3(L1_L1__S2__S2__S2_S1_Test[] tests, LLLL_Result[] results, int max) {
            for (int c = 0; c < max; c++) {
                L1_L1__S2__S2__S2_S1_Test s = tests[c];
                LLLL_Result r = results[c];
                s.actor3();
            }
        }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }}

    /**
     * Same measurement, calling actor4 on every one of the first size test instances.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long tMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - tMem;
        }

        private void evbelix_check_actor4(L1_L1__S2__S2__S2_S1_Test[] tests, LLLL_Result[] results, int max) {
            for (int c = 0; c < max; c++) {
                L1_L1__S2__S2__S2_S1_Test s = tests[c];
                LLLL_Result r = results[c];
                s.actor4();
            }
        }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }}

    /**
     * Measures one run of maxItr iterations and adds to the caller's array rather than overwriting
     * it. Bytes go to result[0] and nanoseconds to result[1], so the array needs at least two
     * entries. Outcomes go into the counter supplied at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int maxItr, long[] result) {
            // Both the clock and the allocation readings start before the arrays are built, so
            // setup, thread start, joins, arbitration and recording all count toward the totals.
            long t1 = System.nanoTime();
            long tMem = AllocProfileSupport.getAllocatedBytes();

            // Each iteration gets its own fresh instance and result, so the four actor threads
            // meet only on the same index, never on reused objects.
            L1_L1__S2__S2__S2_S1_Test[] tests = new L1_L1__S2__S2__S2_S1_Test[maxItr];
            LLLL_Result[] results = new LLLL_Result[maxItr];
            for (int c = 0; c < maxItr; c++) {
                L1_L1__S2__S2__S2_S1_Test test = new L1_L1__S2__S2__S2_S1_Test();
                LLLL_Result r = new LLLL_Result();
                tests[c] = test;
                results[c] = r;
            }

            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(tests, results, maxItr);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(tests, results, maxItr);
            LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(tests, results, maxItr);
            LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(tests, results, maxItr);
            thread1.start();
            thread2.start();
            thread3.start();
            thread4.start();

            // An interrupt while joining is swallowed. That thread's byte count is then not added
            // and it is not purged, but the estimate still completes.
            try {
                thread1.join();
                // This adds the thread's own measured bytes. The overall delta added at the end is
                // added on top of it.
                result[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            try {
                thread2.join();
                result[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            try {
                thread3.join();
                result[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            try {
                thread4.join();
                result[0] += thread4.result();
                thread4.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Arbitration runs only after all joins, so each test is judged on what the four
            // actors left behind.
            for (int c = 0; c < maxItr; c++) {
                L1_L1__S2__S2__S2_S1_Test test = tests[c];
                LLLL_Result r = results[c];
                test.arbiter(r);
            }


            // Every one of the maxItr results is recorded once with count 1, whichever actors
            // wrote to it.
            for (int c = 0; c < maxItr; c++) {
                LLLL_Result r = results[c];
                counter.record(r, 1);
            }

            long t2 = System.nanoTime();
            long tEnd = AllocProfileSupport.getAllocatedBytes();
            // For example, readings of 1000 and 5000 bytes add 4000 to result[0].
            result[0] += tEnd - tMem;
            result[1] += t2 - t1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // The estimator records into the same counter as the API check, so its outcomes add to
        // that tally.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * A worker that wins tryStartUpdate replaces this between passes. The volatile field means
     * each worker's read at the start of a pass sees the most recently installed instance.
     */
    volatile WorkerSync workerSync;

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // For example, strideSize 10 and strideCount 3 give 30 slots, and each worker then runs
        // three strides per pass. The workers recompute this same product, which must match the
        // array length.
        int totalSize = config.strideSize * config.strideCount;
        L1_L1__S2__S2__S2_S1_Test[] ss = new L1_L1__S2__S2__S2_S1_Test[totalSize];
        LLLL_Result[] rs = new LLLL_Result[totalSize];
        for (int index = 0; index < totalSize; index++) {
            ss[index] = new L1_L1__S2__S2__S2_S1_Test();
            rs[index] = new LLLL_Result();
        }

        // The first WorkerSync is built with stopping false. Every worker therefore finishes at
        // least one full pass and one evbelix_consume_reinit before it can leave its loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start so that a stale true value cannot reach the first
        // replacement WorkerSync.
        control.stopping = false;

        if (config.localAffinity) {
            // A failed bind is ignored and the run continues without affinity.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        // The list order fixes the thread numbers 0 to 3 that the workers pass when they consume
        // their slices.
        ArrayList<CounterThread<LLLL_Result>> result = new ArrayList<CounterThread<LLLL_Result>>(4);
        result.add(new EvbelixThread_actor1(ss, rs, null));
        result.add(new EvbelixThread_actor2(ss, rs, null));
        result.add(new EvbelixThread_actor3(ss, rs, null));
        result.add(new EvbelixThread_actor4(ss, rs, null));

        // The threads are started but not joined here. They are returned still running, and their
        // Counters come from their internalRun.
        for (CounterThread<LLLL_Result> thread : result) {
            thread.start();
        }

        // When config.time is zero or negative, there is no sleep and stopping is set at once.
        // Each worker still completes at least one pass because the first WorkerSync was built
        // with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // Ignore
            }
        }

        // Workers do not read this flag directly. It reaches them only through the next WorkerSync
        // a worker builds, so they finish the current pass, build a new sync with stopping set,
        // run one more full pass and then exit.
        control.stopping = true;

        return result;
    }


    /**
     * Each thread arbitrates and records its own quarter of the slots, without clearing them. With
     * totalSize 10, the fences give thread 0 the range 0 to 1, thread 1 the range 2 to 4, thread 2
     * the range 5 to 6 and thread 3 the range 7 to 9. Each postFence equals the next thread's
     * prevFence, so the slices never overlap and together cover every index.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_L1__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L1__S2__S2__S2_S1_Test test, int totalSize, int threadNum) {
        int prevFence = threadNum * totalSize / 4;
        int postFence = (threadNum+1) * totalSize / 4;

        for (int index = prevFence; index < postFence; index++) {
            LLLL_Result r = rs[index];
            L1_L1__S2__S2__S2_S1_Test s = ss[index];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Runs between passes on the thread's own slice. It arbitrates and records every slot, then
     * resets the instance and result so the next pass starts again from null fields.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_L1__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L1__S2__S2__S2_S1_Test test, int totalSize, int threadNum) {
        // Same slicing as evbelix_ni_consume_final. With totalSize 10, thread 2 handles indices 5
        // and 6.
        int prevFence = threadNum * totalSize / 4;
        int postFence = (threadNum+1) * totalSize / 4;

        for (int index = prevFence; index < postFence; index++) {
            LLLL_Result r = rs[index];
            L1_L1__S2__S2__S2_S1_Test s = ss[index];
            s.arbiter(r);
            // The test fields are reset only after the arbiter has read them. Resetting earlier
            // would make arbiter judge the null state instead of this pass's outcome.
            s.x1 = null;
            s.x2 = null;
            // The record must stay before the nulling below. Moving it after would hand the
            // counter a result with all four fields null.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * This is an inner class, so it reads config, control and the workerSync field of the
     * enclosing runner. It consumes slice 0 and binds to localAffinityMap[0].
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor1(L1_L1__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each loop iteration is one full pass over all slots. After a pass, the thread either
         * exits or clears its slice and moves to the next WorkerSync. The counter it returns holds
         * only outcomes from slice 0.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            final int totalSize = config.strideSize * config.strideCount;
            final int localPartition = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                // Unlike the tryBind in the runner's internalRun, an exception from bind is not
                // caught here and ends this worker.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
            // The sync is read once per pass, so every checkpoint in a pass and the stopping check
            // use the same instance, even after another worker replaces the field.
            final WorkerSync workerSync = L1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync;
            int s = 0;
            int checkpoint = 0;
                for (s = 0; s < totalSize; s += localPartition) {
                    evbelix_stride_actor1(s, s + localPartition);
                    // The checkpoint grows by 4 per stride, matching the 4 given to the WorkerSync
                    // constructor. With strideCount 3, the thread waits on 4, 8 and then 12.
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                // This is checked only after a full pass. The results of the last pass are
                // therefore left in place for evbelix_ni_consume_final rather than cleared.
                if (workerSync.stopping) {
                    break;
                }

                // Consumption follows the pass's last checkpoint wait, and it touches only indices
                // in slice 0.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                // Only a thread whose tryStartUpdate returns true installs a new WorkerSync,
                // reading control.stopping at that moment. Every thread then calls postUpdate on
                // the old instance it used for this pass.
                if (workerSync.tryStartUpdate()) {
                    L1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }

            // Reached only through the stopping break. This consumes the last pass's results
            // without clearing them.
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
            return counter;
        }

        /**
         * Handles slots s to max-1. Because totalSize is a whole multiple of strideSize, max never
         * exceeds the array length.
         */
        private void evbelix_stride_actor1(int s, int max) {
            L1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = s; c < max; c++) {
                L1_L1__S2__S2__S2_S1_Test s1 = ss[c];
                LLLL_Result r = rs[c];
                int state = r.evbelix_trap;
                s1.actor1(r);
            }
        }

    /**
     * Clears this thread's array references. The runner's own references are not affected.
     */
    @Override
    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }}

    /**
     * Same loop as actor1, but it calls actor2, consumes slice 1 and binds to localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor2(L1_L1__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * The checkpoint sequence here must stay identical to the other workers' sequence, because
         * all four wait on the same WorkerSync values.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int localPartition = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
            final WorkerSync workerSync = L1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync;
            int s = 0;
            int checkpoint = 0;
                for (s = 0; s < totalSize; s += localPartition) {
                    evbelix_stride_actor2(s, s + localPartition);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                if (workerSync.stopping) {
                    break;
                }

                // Clears only slice 1. The other three slices are cleared by their own threads.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                if (workerSync.tryStartUpdate()) {
                    L1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
            return counter;
        }

        /**
         * It looks up the result slot but calls actor2 without it.
         */
        private void evbelix_stride_actor2(int s, int max) {
            L1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = s; c < max; c++) {
                L1_L1__S2__S2__S2_S1_Test s1 = ss[c];
                LLLL_Result r = rs[c];
                s1.actor2();
            }
        }

    @Override
    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }}

    /**
     * Same loop as actor1, but it calls actor3, consumes slice 2 and binds to localAffinityMap[2].
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor3(L1_L1__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int localPartition = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
            final WorkerSync workerSync = L1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync;
            int s = 0;
            int checkpoint = 0;
                for (s = 0; s < totalSize; s += localPartition) {
                    evbelix_stride_actor3(s, s + localPartition);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                if (workerSync.stopping) {
                    break;
                }

                // Clears slice 2. With totalSize 10, that is indices 5 and 6.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                if (workerSync.tryStartUpdate()) {
                    L1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int s, int max) {
            L1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = s; c < max; c++) {
                L1_L1__S2__S2__S2_S1_Test s1 = ss[c];
                LLLL_Result r = rs[c];
                s1.actor3();
            }
        }

    @Override
    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }}

    /**
     * Same loop as actor1, but it calls actor4, consumes slice 3 and binds to localAffinityMap[3].
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L1__S2__S2__S2_S1_Test test;

        public EvbelixThread_actor4(L1_L1__S2__S2__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            final int totalSize = config.strideSize * config.strideCount;
            final int localPartition = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
            final WorkerSync workerSync = L1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync;
            int s = 0;
            int checkpoint = 0;
                for (s = 0; s < totalSize; s += localPartition) {
                    evbelix_stride_actor4(s, s + localPartition);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                if (workerSync.stopping) {
                    break;
                }

                // Slice 3 ends at totalSize itself, because (3+1)*totalSize/4 equals totalSize.
                // Any remainder from the division is covered here.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                if (workerSync.tryStartUpdate()) {
                    L1_L1__S2__S2__S2_S1_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }

            // Final consumption of slice 3. With totalSize 10, that is indices 7 to 9.
            evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
            return counter;
        }

        private void evbelix_stride_actor4(int s, int max) {
            L1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = s; c < max; c++) {
                L1_L1__S2__S2__S2_S1_Test s1 = ss[c];
                LLLL_Result r = rs[c];
                s1.actor4();
            }
        }

    @Override
    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }}

}
