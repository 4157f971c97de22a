/*
 * Drives the WeakCompareAndSetAcquireInt test, first with one race on a single subject, then
 * through a resource estimator that lets the config size its strides. The real run shares arrays
 * of test instances and ZZI_Result objects between two actor threads. Each thread walks every
 * stride calling its actor method, and the two meet at a WorkerSync checkpoint after each stride.
 * After a full pass each thread arbitrates and records its own half of the instances, then either
 * renews the subjects or stops, once the WorkerSync it used was built with stopping set.
 * internalRun sleeps for the configured time and then sets control.stopping, which the next
 * WorkerSync picks up.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.WeakCASContendStrongTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZI_Result;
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
 * Runs WeakCompareAndSetAcquireInt with two actors and one arbiter, and collects ZZI_Result
 * outcomes.
 */
public final class WeakCompareAndSetAcquireInt_evbelix extends Runner<ZZI_Result> {

    /**
     * Volatile because one actor thread writes it while both read it at the top of every pass.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetAcquireInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception from an actor aborts before any resource
     * estimation starts.
     */
    public void sanityCheck(Counter<ZZI_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the subject and result it shares with the actor2 API-check thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetAcquireInt test;
        WeakCompareAndSetAcquireInt subject;
        ZZI_Result result;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetAcquireInt test, WeakCompareAndSetAcquireInt subject, ZZI_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.subject = subject;
            this.result = result;
        }

        @Override
        public void internalRun() {
            subject.actor1(result);
        }

        /**
         * Drops the references once the thread has been joined, so the arrays and subjects can be
         * collected.
         */
        public void purge() {
            test = null;
            subject = null;
            result = null;
        }
    }

    /**
     * Counterpart of the actor1 API-check thread, calling actor2 on the same subject and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetAcquireInt test;
        WeakCompareAndSetAcquireInt subject;
        ZZI_Result result;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetAcquireInt test, WeakCompareAndSetAcquireInt subject, ZZI_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.subject = subject;
            this.result = result;
        }

        @Override
        public void internalRun() {
            subject.actor2(result);
        }

        public void purge() {
            test = null;
            subject = null;
            result = null;
        }
    }

    /**
     * One subject and one result serve both threads, so the two actors race on the same buffer.
     * t1's failure is checked before t2 is joined, so an actor1 exception is thrown first.
     */
    private void evbelix_sanityCheck_API(Counter<ZZI_Result> counter) throws Throwable {
        WeakCompareAndSetAcquireInt subject = new WeakCompareAndSetAcquireInt();
        ZZI_Result result = new ZZI_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, subject, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, subject, result);
        t1.start();
        t2.start();
        t1.join();
        // A failure inside an actor is rethrown here, after join, and it aborts the sanity check
        // before the outcome is recorded.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        // The arbiter runs only after both joins, so it observes both actors' writes.
        subject.arbiter1(result);
        // Records this single outcome once, before any estimation outcomes are added.
        counter.record(result, 1L);
    }

    /**
     * Shares its arrays with the actor2 resource thread, so both actors act on every instance c,
     * each at its own pace with no checkpoint between them.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetAcquireInt[] tests;
        ZZI_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetAcquireInt[] tests, ZZI_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            // Returns the bytes allocated while the actor loop ran, measured around only that
            // loop.
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, count);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor1(WeakCompareAndSetAcquireInt[] tests, ZZI_Result[] results, int count){
            for (int c = 0; c < count; c++) {
                tests[c].actor1(results[c]);
            }
        }

        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetAcquireInt[] tests;
        ZZI_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetAcquireInt[] tests, ZZI_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, count);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor2(WeakCompareAndSetAcquireInt[] tests, ZZI_Result[] results, int count){
            for (int c = 0; c < count; c++) {
                tests[c].actor2(results[c]);
            }
        }

        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Used by config.adjustStrideCount for trial runs of a given count. runWith adds to result[0]
     * and result[1] rather than overwriting them.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZI_Result> counter;

        public TestResourceEstimator(Counter<ZZI_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] result) {
            // Time and allocation are sampled before the arrays are built, so result[1] covers
            // construction, both actor loops, arbitration and recording.
            long startTime = System.nanoTime();
            long startAllocated = AllocProfileSupport.getAllocatedBytes();

            // Every instance is created before either actor starts, so the timing and allocation
            // of the actor loops do not include construction.
            WeakCompareAndSetAcquireInt[] tests = new WeakCompareAndSetAcquireInt[count];
            ZZI_Result[] results = new ZZI_Result[count];
            for (int c = 0; c < count; c++) {
                WeakCompareAndSetAcquireInt subject = new WeakCompareAndSetAcquireInt();
                ZZI_Result result1 = new ZZI_Result();
                results[c] = result1;
                tests[c] = subject;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(tests, results, count);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(tests, results, count);
            t1.start();
            t2.start();
            try {
                t1.join();
                // An interrupted join is ignored, and then that thread's allocation is simply left
                // out of result[0].
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e){/* continue */}
            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e){/* continue */}
            // Runs after both join attempts, keeping the order of actors before arbiter.
            for (int c = 0; c < count; c++) {
                tests[c].arbiter1(results[c]);
            }
            // Outcomes from the estimation runs go into the same counter as the sanity check.
            for (int c = 0; c < count; c++) {
                counter.record(results[c], 1L);
            }

            long finishTime = System.nanoTime();
            long finishAlloc = AllocProfileSupport.getAllocatedBytes();
            // result[0] sums the actor threads' own deltas and the delta measured across this
            // whole method. result[1] sums the elapsed nanoseconds.
            result[0] += finishAlloc - startAllocated;
            result[1] += finishTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<ZZI_Result>> internalRun() {
        // Both actors derive the same product, for example strideSize 100 and strideCount 5 give
        // 500 instances, shared by index between the two threads.
        int totalInstances = config.strideSize * config.strideCount;
        // Index c pairs tests[c] with results[c] for the whole run. A reinit replaces tests[c] but
        // keeps results[c].
        WeakCompareAndSetAcquireInt[] tests = new WeakCompareAndSetAcquireInt[totalInstances];
        ZZI_Result[] results = new ZZI_Result[totalInstances];
        for (int c = 0; c < totalInstances; c++) {
            WeakCompareAndSetAcquireInt subject = new WeakCompareAndSetAcquireInt();
            ZZI_Result result = new ZZI_Result();
            results[c] = result;
            tests[c] = subject;
        }
        // Built before the threads start, so both read the same first WorkerSync from the volatile
        // field.
        workerSync = new WorkerSync(
            false,
            2,
            config.spinLoopStyle
        );
        // Cleared before the workers start so that the WorkerSync they build on update does not
        // stop them at once.
        control.stopping = false;
        // Binding failures are ignored, and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* continue; */
            }
        }
        ArrayList<CounterThread<ZZI_Result>> threads = new ArrayList<CounterThread<ZZI_Result>>(2);
        // Both threads get the same arrays and no single test. During strides they divide the work
        // by actor method, not by index.
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        // Started only after control.stopping is cleared and workerSync is set, because the
        // threads read both.
        for (CounterThread<ZZI_Result> t : threads) t.start();
        // With time of zero or less there is no sleep, and stopping is set straight away. The
        // workers still finish the first round and then one final round.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        control.stopping = true;
        // The returned threads are still running, and their counters come from their internalRun
        // results.
        return threads;
    }

    // Arbitrates and records this thread's share of the results, without reinitializing the tests.
    public static void evbelix_ni_consume_final(
            Counter<ZZI_Result> counter, WeakCompareAndSetAcquireInt[] tests, ZZI_Result[] results, WeakCompareAndSetAcquireInt self,
            int totalInstances, int threadNum) {

                // Multiplying before dividing makes the two halves meet exactly and cover every
                // index once. With 10 instances thread 0 takes [0,5) and thread 1 takes [5,10);
                // with 7 they take [0,3) and [3,7).
                int strideFrom = threadNum * totalInstances / 2;
        int strideTo = (threadNum + 1) * totalInstances / 2;
        for (int i = strideFrom; i < strideTo; i++) {
            ZZI_Result r = results[i];
            tests[i].arbiter1(r);
            counter.record(r, 1L);
        }
    }



    /**
     * Used after every pass but the last. It splits the indices like the final variant, but also
     * readies its half for the next pass.
     */
    public static void evbelix_consume_reinit(
            Counter<ZZI_Result> counter, WeakCompareAndSetAcquireInt[] tests, ZZI_Result[] results, WeakCompareAndSetAcquireInt self,
            int totalInstances, int threadNum) {

                // Same split as in evbelix_ni_consume_final, so each actor only touches its own
                // half of tests and results.
                int strideFrom = threadNum * totalInstances / 2;
        int strideTo = (threadNum + 1) * totalInstances / 2;
        for (int i = strideFrom; i < strideTo; i++) {
            ZZI_Result r = results[i];
            // The arbiter must run and the outcome must be recorded before the fields are cleared
            // below, or the reset values would be counted.
            tests[i].arbiter1(r);
            // Each instance gets a fresh subject for the next round, while the result object is
            // reused and reset to the defaults of a new ZZI_Result.
            tests[i] = new WeakCompareAndSetAcquireInt();
            counter.record(r, 1L);
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }



    /**
     * Inner class, so it can read config, control and the runner's workerSync. It runs actor1 over
     * all instances each pass and consumes the lower half.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {

        WeakCompareAndSetAcquireInt[] tests;
        ZZI_Result[] results;
        WeakCompareAndSetAcquireInt test;

        public EvbelixThread_actor1(WeakCompareAndSetAcquireInt[] tests, ZZI_Result[] results, WeakCompareAndSetAcquireInt test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops pass by pass until a pass ran under a WorkerSync built with stopping set. The
         * returned counter holds only the lower half's outcomes, for example 3 per pass when there
         * are 7 instances.
         */
        private Counter<ZZI_Result> evbelix_iteration_actor1() {
            int totalInstances = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZI_Result> counter = new Counter<ZZI_Result>();
            if (config.localAffinity) {
                // actor1 uses entry 0 of the affinity map and actor2 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so the strides and the stopping decision use the same
                // WorkerSync even if the field is replaced meanwhile.
                WorkerSync s = workerSync;
                int lastStride = 0;
                // strideFrom steps by strideSize, so strideSize 100 with strideCount 5 covers 0 to
                // 99, then 100 to 199, and so on up to 499.
                for (int strideFrom = 0; strideFrom < totalInstances; strideFrom += strideSize) {
                    // totalInstances is strideSize * strideCount, so strideTo never goes past the
                    // end of the arrays.
                    int strideTo = strideFrom + strideSize;
                    evbelix_stride_actor1(strideFrom, strideTo);
                    // The checkpoint value grows by 2, the worker count given to WorkerSync, for
                    // every stride, so both actors wait at the same checkpoint after each stride.
                    lastStride += 2;
                    // With strideCount 3 this waits at 2, then 4, then 6, and the count restarts
                    // at 0 with the next pass's WorkerSync.
                    s.awaitCheckpoint(lastStride);
                }

                // stopping is the value captured when this WorkerSync was built. The first one is
                // built with false, so the run always has at least one reinit round before a final
                // round.
                if (s.stopping) {
                    // The final round only arbitrates and records, so nothing is reallocated after
                    // the run is told to stop.
                    evbelix_ni_consume_final(counter, tests, results, null, totalInstances, 0);
                    break;
                } else {
                    // threadNum 0 selects the lower half, and actor2's thread passes 1 for the
                    // upper half.
                    evbelix_consume_reinit(counter, tests, results, null, totalInstances, 0);
                }

                // Only the thread for which tryStartUpdate succeeds builds the next WorkerSync,
                // from control.stopping at that moment. Both threads then call postUpdate before
                // reading workerSync again.
                if (s.tryStartUpdate()) {
                    // Built from control.stopping as it is now. A stop requested during this pass
                    // takes effect only in the next pass, which is then the final one.
                    workerSync = new WorkerSync(
                        control.stopping,
                        2,
                        config.spinLoopStyle
                    );
                }
                s.postUpdate();
            }
            return counter;
        }

        /**
         * Touches only indices strideFrom up to strideTo minus one, the same range actor2 walks
         * between the same pair of checkpoints.
         */
        private void evbelix_stride_actor1(int strideFrom, int strideTo) {
            WeakCompareAndSetAcquireInt[] tests = this.tests;
            ZZI_Result[] results = this.results;

            for (int c = strideFrom; c < strideTo; c++) {
                WeakCompareAndSetAcquireInt instance = tests[c];
                ZZI_Result result = results[c];
                int trap = result.evbelix_trap;
                instance.actor1(result);
            }
        }

        /**
         * Meant only for after the thread has returned, since the loop reads tests and results on
         * every stride.
         */
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }
    /**
     * Mirrors actor1's thread, with affinity entry 1, actor2 calls and the upper half of each
     * pass's instances.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {

        WeakCompareAndSetAcquireInt[] tests;
        ZZI_Result[] results;
        WeakCompareAndSetAcquireInt test;

        public EvbelixThread_actor2(WeakCompareAndSetAcquireInt[] tests, ZZI_Result[] results, WeakCompareAndSetAcquireInt test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor2() {
            int totalInstances = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<ZZI_Result> counter = new Counter<ZZI_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int lastStride = 0;
                for (int strideFrom = 0; strideFrom < totalInstances; strideFrom += strideSize) {
                    int strideTo = strideFrom + strideSize;
                    evbelix_stride_actor2(strideFrom, strideTo);
                    lastStride += 2;
                    s.awaitCheckpoint(lastStride);
                }

                if (s.stopping) {
                    // threadNum 1 selects the upper half, which gets the extra index when
                    // totalInstances is odd.
                    evbelix_ni_consume_final(counter, tests, results, null, totalInstances, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, tests, results, null, totalInstances, 1);
                }

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(
                        control.stopping,
                        2,
                        config.spinLoopStyle
                    );
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int strideFrom, int strideTo) {
            WeakCompareAndSetAcquireInt[] tests = this.tests;
            ZZI_Result[] results = this.results;

            for (int c = strideFrom; c < strideTo; c++) {
                WeakCompareAndSetAcquireInt instance = tests[c];
                ZZI_Result result = results[c];
                int trap = result.evbelix_trap;
                instance.actor2(result);
            }
        }

        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
    }

}
