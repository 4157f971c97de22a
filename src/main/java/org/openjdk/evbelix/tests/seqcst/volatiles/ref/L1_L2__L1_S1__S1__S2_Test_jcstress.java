/*
 * Runs four actor methods of L1_L2__L1_S1__S1__S2_Test at the same time over arrays of test
 * instances, each paired with an LLLLL_Result, then calls arbiter on each pair and tallies the
 * results in a Counter. sanityCheck first runs each actor once on its own thread against one
 * shared instance, then hands a resource estimator to config.adjustStrideCount. internalRun
 * allocates strideSize * strideCount pairs, installs a WorkerSync for four workers, starts four
 * CounterThreads, sleeps for config.time milliseconds, sets control.stopping and returns the
 * still-running threads. On every pass each worker calls its actor on all slots, stride by stride,
 * and then consumes only its own quarter of the slots. The volatile workerSync field is shared by
 * all four workers, and a worker for which tryStartUpdate returns true replaces it between passes.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_L2__L1_S1__S1__S2_Test_jcstress extends Runner<LLLLL_Result> {
    /**
     * Set once by internalRun with stopping false. Each worker reads it at the start of every
     * pass, and a worker for which tryStartUpdate returns true swaps in a new instance. It is
     * volatile so that a replacement written by one worker is seen by the others on their next
     * read.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L1_S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    /**
     * Runs the API check and then the resource check. A Throwable from the API check propagates
     * and skips the resource check.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * One-shot thread for the API check. It calls actor1 once against the shared test and result,
     * and any Throwable is left for evbelix_sanityCheck_API to read through throwable().
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L1_S1__S1__S2_Test ignored;
        L1_L2__L1_S1__S1__S2_Test test;
        LLLLL_Result result;
        public EvbelixThread_APICheck_actor1(L1_L2__L1_S1__S1__S2_Test ignored, L1_L2__L1_S1__S1__S2_Test test, LLLLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.ignored = ignored;
            this.test = test;
            this.result = result;
        }
        @Override
        public void internalRun() {
            test.actor1(result);
        }
        @Override
        public void purge() {
            ignored = null;
            test = null;
            result = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but internalRun calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L1_S1__S1__S2_Test ignored;
        L1_L2__L1_S1__S1__S2_Test test;
        LLLLL_Result result;
        public EvbelixThread_APICheck_actor2(L1_L2__L1_S1__S1__S2_Test ignored, L1_L2__L1_S1__S1__S2_Test test, LLLLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.ignored = ignored;
            this.test = test;
            this.result = result;
        }
        @Override
        public void internalRun() {
            test.actor2(result);
        }
        @Override
        public void purge() {
            ignored = null;
            test = null;
            result = null;
        }
    }
    /**
     * Unlike the actor1 and actor2 threads, internalRun calls actor3 with no argument, so the
     * result field is only held and cleared here.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L1_S1__S1__S2_Test ignored;
        L1_L2__L1_S1__S1__S2_Test test;
        LLLLL_Result result;
        public EvbelixThread_APICheck_actor3(L1_L2__L1_S1__S1__S2_Test ignored, L1_L2__L1_S1__S1__S2_Test test, LLLLL_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.ignored = ignored;
            this.test = test;
            this.result = result;
        }
        @Override
        public void internalRun() {
            test.actor3();
        }
        @Override
        public void purge() {
            ignored = null;
            test = null;
            result = null;
        }
    }
    /**
     * Same as the actor3 check thread, but it calls actor4, which also takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L1_S1__S1__S2_Test ignored;
        L1_L2__L1_S1__S1__S2_Test test;
        LLLLL_Result result;
        public EvbelixThread_APICheck_actor4(L1_L2__L1_S1__S1__S2_Test ignored, L1_L2__L1_S1__S1__S2_Test test, LLLLL_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.ignored = ignored;
            this.test = test;
            this.result = result;
        }
        @Override
        public void internalRun() {
            test.actor4();
        }
        @Override
        public void purge() {
            ignored = null;
            test = null;
            result = null;
        }
    }
    /**
     * Builds one test and one result and starts all four threads before joining any of them, so
     * the actors can overlap. The threads are joined in order 1 to 4, and the first failure found
     * in that order is rethrown. If thread1 fails, threads 2 to 4 are never joined or purged by
     * this method.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L2__L1_S1__S1__S2_Test test = new L1_L2__L1_S1__S1__S2_Test();
        LLLLL_Result result = new LLLLL_Result();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, test, result);
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();
        thread1.join();
        // Rethrows the actor's own Throwable rather than wrapping it, so the caller of sanityCheck
        // sees the original failure.
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();
        thread3.join();
        if (thread3.throwable() != null) throw thread3.throwable();
        thread3.purge();
        thread4.join();
        if (thread4.throwable() != null) throw thread4.throwable();
        thread4.purge();
        // Runs only after all four joins have succeeded, so arbiter sees what every actor wrote.
        // The single outcome is recorded with a count of 1.
        test.arbiter(result);
        counter.record(result, 1);
    }
    /**
     * Sizing thread for actor1. It returns the difference between
     * AllocProfileSupport.getAllocatedBytes() read before and after its loop, and
     * TestResourceEstimator adds that value to results[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L1_S1__S1__S2_Test[] tests;
        LLLLL_Result[] results;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_S1__S1__S2_Test[] tests, LLLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        @Override
        public long internalRun() {
                long allocBefore = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor1(tests, results, size);
                return AllocProfileSupport.getAllocatedBytes() - allocBefore;
        }
        private void evbelix_check_actor1(L1_L2__L1_S1__S1__S2_Test[] tests, LLLLL_Result[] results, int size) {
                // Calls actor1 on slots 0 to size-1 with each slot's own result, so both arrays
                // must hold at least size elements.
                for (int c = 0; c < size; c++) {
                    tests[c].actor1(results[c]);
                }
        }
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }
    /**
     * Same as the actor1 sizing thread, but it calls actor2 with each slot's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L1_S1__S1__S2_Test[] tests;
        LLLLL_Result[] results;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_S1__S1__S2_Test[] tests, LLLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        @Override
        public long internalRun() {
                long allocBefore = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor2(tests, results, size);
                return AllocProfileSupport.getAllocatedBytes() - allocBefore;
        }
        private void evbelix_check_actor2(L1_L2__L1_S1__S1__S2_Test[] tests, LLLLL_Result[] results, int size) {
                for (int c = 0; c < size; c++) {
                    tests[c].actor2(results[c]);
                }
        }
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }
    /**
     * Sizing thread for actor3, with the same allocation measurement as the others.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L1_S1__S1__S2_Test[] tests;
        LLLLL_Result[] results;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_S1__S1__S2_Test[] tests, LLLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        @Override
        public long internalRun() {
                long allocBefore = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor3(tests, results, size);
                return AllocProfileSupport.getAllocatedBytes() - allocBefore;
        }
        private void evbelix_check_actor3(L1_L2__L1_S1__S1__S2_Test[] tests, LLLLL_Result[] results, int size) {
                // actor3 takes no result, so results is never indexed here; only tests needs size
                // elements.
                for (int c = 0; c < size; c++) {
                    tests[c].actor3();
                }
        }
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }
    /**
     * Sizing thread for actor4. Like actor3 it calls the actor without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L1_S1__S1__S2_Test[] tests;
        LLLLL_Result[] results;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_L2__L1_S1__S1__S2_Test[] tests, LLLLL_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }
        @Override
        public long internalRun() {
                long allocBefore = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor4(tests, results, size);
                return AllocProfileSupport.getAllocatedBytes() - allocBefore;
        }
        private void evbelix_check_actor4(L1_L2__L1_S1__S1__S2_Test[] tests, LLLLL_Result[] results, int size) {
                for (int c = 0; c < size; c++) {
                    tests[c].actor4();
                }
        }
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }
    /**
     * Runs one sized batch for config.adjustStrideCount. runWith adds allocated bytes to
     * results[0] and elapsed nanoseconds to results[1], so results needs at least two elements. It
     * adds to the existing values rather than overwriting them, so any earlier totals the caller
     * left in the array are kept.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;
        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int size, long[] results) {
            // Both readings are taken before the arrays are allocated, so the totals include
            // building the size test and result objects.
            long time = System.nanoTime();
            long allocBytes = AllocProfileSupport.getAllocatedBytes();
            L1_L2__L1_S1__S1__S2_Test[] tests = new L1_L2__L1_S1__S1__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            // Each slot gets a fresh test and result, so no two slots share state.
            for (int c = 0; c < size; c++) {
                L1_L2__L1_S1__S1__S2_Test test = new L1_L2__L1_S1__S1__S2_Test();
                LLLLL_Result t = new LLLLL_Result();
                rs[c] = t;
                tests[c] = test;
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(tests, rs, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(tests, rs, size);
            LongThread thread3 = new EvbelixThread_ResourceCheck_actor3(tests, rs, size);
            LongThread thread4 = new EvbelixThread_ResourceCheck_actor4(tests, rs, size);
            thread1.start();
            thread2.start();
            thread3.start();
            thread4.start();
            // Each join has its own try. An interrupt skips only that thread's result and purge,
            // and the method goes on to join the next thread.
            try {
                thread1.join();
                // Adds the bytes that the thread reported for its own actor loop.
                results[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) { /* do nothing */ }
            try {
                thread2.join();
                results[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) { /* do nothing */ }
            try {
                thread3.join();
                results[0] += thread3.result();
                thread3.purge();
            } catch (InterruptedException e) { /* do nothing */ }
            try {
                thread4.join();
                results[0] += thread4.result();
                thread4.purge();
            } catch (InterruptedException e) { /* do nothing */ }
            // Arbitration runs only after every join has been attempted, so each arbiter sees all
            // four actors' writes for its slot.
            for (int c = 0; c < size; c++) {
                tests[c].arbiter(rs[c]);
            }
            // Sizing outcomes are recorded into the counter given to the constructor, each with a
            // count of 1, so these runs also appear in the tally.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            // The end readings come after recording, so the Counter work is inside both totals.
            long timeEnd = System.nanoTime();
            long afterBytes = AllocProfileSupport.getAllocatedBytes();
            // Whole-run delta. For example, an allocBytes reading of 1000 and an afterBytes
            // reading of 5000 add 4000 to results[0].
            results[0] += (afterBytes - allocBytes);
            results[1] += (timeEnd - time);
        }
    }
    /**
     * The estimator wraps the same counter that sanityCheck received, so any runWith calls record
     * into that counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // Each worker computes the same total. For example, strideSize 10 and strideCount 5 give
        // 50 slots, walked in 5 strides.
        int size = config.strideSize * config.strideCount;
        L1_L2__L1_S1__S1__S2_Test[] tests = new L1_L2__L1_S1__S1__S2_Test[size];
        LLLLL_Result[] rs = new LLLLL_Result[size];
        for (int c = 0; c < size; c++) {
            L1_L2__L1_S1__S1__S2_Test test = new L1_L2__L1_S1__S1__S2_Test();
            LLLLL_Result t = new LLLLL_Result();
            tests[c] = test;
            rs[c] = t;
        }
        // The 4 given here matches the four worker threads and the step of 4 that each worker adds
        // to its checkpoint after every stride.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, because every replacement WorkerSync copies
        // control.stopping at the moment it is built.
        control.stopping = false;
        // A failed tryBind is swallowed and the run goes on without binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignore) { /* do nothing */ }
        }
        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(4);
        // The workers are given null for dummyT, which is also what they pass on to the consume
        // methods.
        threads.add(new EvbelixThread_actor1(tests, rs, null));
        threads.add(new EvbelixThread_actor2(tests, rs, null));
        threads.add(new EvbelixThread_actor3(tests, rs, null));
        threads.add(new EvbelixThread_actor4(tests, rs, null));
        for (CounterThread t : threads) t.start();
        // With config.time at 0 or below there is no sleep, so stopping is set right after the
        // threads start. An interrupt only ends the sleep early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // break anyways
            }
        }
        // Workers never read control.stopping directly. They see it only through a WorkerSync
        // built after this write, and they exit after finishing a pass whose sync has stopping
        // set. The threads are returned without being joined.
        control.stopping = true;
        return threads;
    }
    /**
     * Consumes slice sync_me of four without resetting anything, for use after the last pass. For
     * size 10 the slices are sync_me 0 to [0,2), 1 to [2,5), 2 to [5,7) and 3 to [7,10). Integer
     * division makes neighbouring slices meet exactly, so every slot is consumed by exactly one
     * worker.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L2__L1_S1__S1__S2_Test[] t, LLLLL_Result[] rs, L1_L2__L1_S1__S1__S2_Test dummyT, int size, int sync_me) {
        int start = (sync_me * size) / 4;
        int end = ((sync_me+1) * size) / 4;
        for (int c = start; c < end; c++) {
            LLLLL_Result l = rs[c];
            t[c].arbiter(l);
            counter.record(l, 1);
        }
    }
    /**
     * Same partition as evbelix_ni_consume_final. After recording, it clears the test fields x1
     * and x2 and the result fields r1 to r5, so the next pass reuses the same objects from a null
     * start instead of allocating new ones.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L2__L1_S1__S1__S2_Test[] t, LLLLL_Result[] rs, L1_L2__L1_S1__S1__S2_Test dummyT, int size, int sync_me) {
        int start = (sync_me * size) / 4;
        int end = ((sync_me+1) * size) / 4;
        for (int c = start; c < end; c++) {
            LLLLL_Result l = rs[c];
            L1_L2__L1_S1__S1__S2_Test evbelix_t = t[c];
            // Order matters here: arbiter reads the actors' state before x1 and x2 are nulled, and
            // record receives l before r1 to r5 are nulled.
            evbelix_t.arbiter(l);
            evbelix_t.x1 = null;
            evbelix_t.x2 = null;
            counter.record(l, 1);
            l.r1 = null;
            l.r2 = null;
            l.r3 = null;
            l.r4 = null;
            l.r5 = null;
        }
    }
    /**
     * Inner, not static, so it can read config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L2__L1_S1__S1__S2_Test[] tests;
        LLLLL_Result[] results;
        L1_L2__L1_S1__S1__S2_Test dummyT;
        public EvbelixThread_actor1(L1_L2__L1_S1__S1__S2_Test[] tests, LLLLL_Result[] results, L1_L2__L1_S1__S1__S2_Test dummyT) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.dummyT = dummyT;
        }
        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            // Must equal the size that internalRun allocated, or strides would run past the
            // arrays.
            final int __evbelix_size = config.strideSize * config.strideCount;
            int evbelix_step = config.strideSize;
            Counter<LLLLL_Result> counter;
            counter = new Counter<>();
            if (config.localAffinity) {
                // Each actor binds to its own entry of localAffinityMap, here index 0.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            L1_L2__L1_S1__S1__S2_Test[] t = tests;
            LLLLL_Result[] rs = results;
            int c;
            while (true) {
                // The volatile field is read once per pass, so the whole pass uses one sync even
                // if another worker replaces the field during it.
                WorkerSync sync = workerSync;
                int evbelix_checkpoint = 0;
                // The end passed to the stride method is c + evbelix_step, and the checkpoint
                // grows by 4 per stride. With 50 slots and a step of 10 there are 5 strides and
                // checkpoints 4, 8, 12, 16 and 20.
                for (c = 0; c < __evbelix_size; c += evbelix_step) {
                    evbelix_stride_actor1(c, c+evbelix_step);
                    evbelix_checkpoint += 4;
                    sync.awaitCheckpoint(evbelix_checkpoint);
                }
                // Checked only after a full pass, so a stop never leaves a pass half done. The
                // final consume skips the reset because the objects are not reused.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, t, rs, null, __evbelix_size, 0);
                    return counter;
                }
                // Consumes quarter 0 and resets it, so the next pass starts from null fields in
                // the same objects.
                evbelix_consume_reinit(counter, t, rs, null, __evbelix_size, 0);
                // If tryStartUpdate returns true, this worker installs the next WorkerSync with
                // the value of control.stopping at that moment. postUpdate is called on the old
                // sync whether or not this worker did the update.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * The second parameter is the exclusive end index, not a step length. The loop runs c from
         * the given start up to that end.
         */
        private void evbelix_stride_actor1(int c, int evbelix_step) {
            L1_L2__L1_S1__S1__S2_Test[] t = tests;
            LLLLL_Result[] rs = results;
            L1_L2__L1_S1__S1__S2_Test evbelix_t;
            LLLLL_Result l;
            int evbelix_trap;
            for (; c < evbelix_step; c++) {
                evbelix_t = t[c];
                l = rs[c];
                evbelix_trap = l.evbelix_trap;
                evbelix_t.actor1(l);
            }
        }
        /**
         * Drops the array references after the run so the thread no longer holds the test data.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            dummyT = null;
        }
    }
    /**
     * Same loop as EvbelixThread_actor1, but it calls actor2, binds to localAffinityMap[1] and
     * consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L2__L1_S1__S1__S2_Test[] tests;
        LLLLL_Result[] results;
        L1_L2__L1_S1__S1__S2_Test dummyT;
        public EvbelixThread_actor2(L1_L2__L1_S1__S1__S2_Test[] tests, LLLLL_Result[] results, L1_L2__L1_S1__S1__S2_Test dummyT) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.dummyT = dummyT;
        }
        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        /**
         * Size and step are derived exactly as in the other workers, so all four give
         * awaitCheckpoint the same sequence of values.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            final int __evbelix_size = config.strideSize * config.strideCount;
            int evbelix_step = config.strideSize;
            Counter<LLLLL_Result> counter;
            counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            L1_L2__L1_S1__S1__S2_Test[] t = tests;
            LLLLL_Result[] rs = results;
            int c;
            while (true) {
                WorkerSync sync = workerSync;
                int evbelix_checkpoint = 0;
                for (c = 0; c < __evbelix_size; c += evbelix_step) {
                    evbelix_stride_actor2(c, c+evbelix_step);
                    evbelix_checkpoint += 4;
                    sync.awaitCheckpoint(evbelix_checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, t, rs, null, __evbelix_size, 1);
                    return counter;
                }
                // Quarter 1 of the slots is consumed and reset, for example slots [2,5) out of 10.
                evbelix_consume_reinit(counter, t, rs, null, __evbelix_size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int c, int evbelix_step) {
            L1_L2__L1_S1__S1__S2_Test[] t = tests;
            LLLLL_Result[] rs = results;
            L1_L2__L1_S1__S1__S2_Test evbelix_t;
            LLLLL_Result l;
            int evbelix_trap;
            // Each slot's own result is passed to actor2, just as actor1's stride does.
            for (; c < evbelix_step; c++) {
                evbelix_t = t[c];
                l = rs[c];
                evbelix_trap = l.evbelix_trap;
                evbelix_t.actor2(l);
            }
        }
        @Override
        public void purge() {
            tests = null;
            results = null;
            dummyT = null;
        }
    }
    /**
     * Same loop again, but it calls actor3, binds to localAffinityMap[2] and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L2__L1_S1__S1__S2_Test[] tests;
        LLLLL_Result[] results;
        L1_L2__L1_S1__S1__S2_Test dummyT;
        public EvbelixThread_actor3(L1_L2__L1_S1__S1__S2_Test[] tests, LLLLL_Result[] results, L1_L2__L1_S1__S1__S2_Test dummyT) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.dummyT = dummyT;
        }
        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            final int __evbelix_size = config.strideSize * config.strideCount;
            int evbelix_step = config.strideSize;
            Counter<LLLLL_Result> counter;
            counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            L1_L2__L1_S1__S1__S2_Test[] t = tests;
            LLLLL_Result[] rs = results;
            int c;
            while (true) {
                WorkerSync sync = workerSync;
                int evbelix_checkpoint = 0;
                for (c = 0; c < __evbelix_size; c += evbelix_step) {
                    evbelix_stride_actor3(c, c+evbelix_step);
                    evbelix_checkpoint += 4;
                    sync.awaitCheckpoint(evbelix_checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, t, rs, null, __evbelix_size, 2);
                    return counter;
                }
                // Quarter 2 is consumed here, even though actor3 itself never writes into the
                // results.
                evbelix_consume_reinit(counter, t, rs, null, __evbelix_size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * actor3 takes no result, so this stride reads only the tests array.
         */
        private void evbelix_stride_actor3(int c, int evbelix_step) {
            L1_L2__L1_S1__S1__S2_Test[] t = tests;
            LLLLL_Result[] rs = results;
            L1_L2__L1_S1__S1__S2_Test evbelix_t;
            for (; c < evbelix_step; c++) {
                evbelix_t = t[c];
                evbelix_t.actor3();
            }
        }
        @Override
        public void purge() {
            tests = null;
            results = null;
            dummyT = null;
        }
    }
    /**
     * Last worker. It calls actor4, binds to localAffinityMap[3] and consumes quarter 3, which
     * runs up to size because the end index is (4 * size) / 4.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L2__L1_S1__S1__S2_Test[] tests;
        LLLLL_Result[] results;
        L1_L2__L1_S1__S1__S2_Test dummyT;
        public EvbelixThread_actor4(L1_L2__L1_S1__S1__S2_Test[] tests, LLLLL_Result[] results, L1_L2__L1_S1__S1__S2_Test dummyT) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.dummyT = dummyT;
        }
        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            final int __evbelix_size = config.strideSize * config.strideCount;
            int evbelix_step = config.strideSize;
            Counter<LLLLL_Result> counter;
            counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            L1_L2__L1_S1__S1__S2_Test[] t = tests;
            LLLLL_Result[] rs = results;
            int c;
            while (true) {
                WorkerSync sync = workerSync;
                int evbelix_checkpoint = 0;
                for (c = 0; c < __evbelix_size; c += evbelix_step) {
                    evbelix_stride_actor4(c, c+evbelix_step);
                    evbelix_checkpoint += 4;
                    sync.awaitCheckpoint(evbelix_checkpoint);
                }
                // The final consume covers the last quarter, for example slots [7,10) out of 10,
                // and then the counter is returned to the caller.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, t, rs, null, __evbelix_size, 3);
                    return counter;
                }
                // The reset clears quarter 3 even though actor4 wrote through the test object
                // only, since the consume method also nulls x1 and x2.
                evbelix_consume_reinit(counter, t, rs, null, __evbelix_size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Like actor3's stride, this one never indexes results.
         */
        private void evbelix_stride_actor4(int c, int evbelix_step) {
            L1_L2__L1_S1__S1__S2_Test[] t = tests;
            LLLLL_Result[] rs = results;
            L1_L2__L1_S1__S1__S2_Test evbelix_t;
            for (; c < evbelix_step; c++) {
                evbelix_t = t[c];
                evbelix_t.actor4();
            }
        }
        @Override
        public void purge() {
            tests = null;
            results = null;
            dummyT = null;
        }
    }
}
