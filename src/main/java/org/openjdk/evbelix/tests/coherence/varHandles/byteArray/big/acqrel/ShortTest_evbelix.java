/*
 * Runs a two-actor concurrency test over many independent ShortTest instances and tallies each
 * SS_Result outcome into counters. sanityCheck first runs actor1 and actor2 once on a single
 * instance, then gives a TestResourceEstimator to the config so it can time whole batches and
 * measure their allocation when adjusting the stride count. internalRun allocates strideSize ×
 * strideCount instances, starts one CounterThread per actor, sleeps for the configured time and
 * then raises control.stopping. Each worker walks the shared arrays stride by stride, waiting on
 * the shared WorkerSync after every stride. After each round it either records and resets its half
 * of the results, or records them and returns its counter once that round's sync is marked
 * stopping.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.SS_Result;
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

public final class ShortTest_evbelix extends Runner<SS_Result> {

    /**
     * Shared by both worker threads for the current round. One of them replaces it with a fresh
     * instance between rounds, and volatile makes the new reference visible to the other thread
     * when it rereads the field at the top of its loop.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<SS_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps a single actor1 call for the API check; actor1 takes no result, so r is held only to
     * be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ShortTest t;
        org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest s;
        SS_Result r;

        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, SS_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override()
        public void internalRun() {
            s.actor1();
        }

        /**
         * Dropping the references lets the test instance and the result be collected once nothing
         * else holds them, even while this thread object stays reachable.
         */
        @Override()
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 wrapper, except that it passes r to actor2, the only actor call here that
     * is given the result object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ShortTest t;
        org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest s;
        SS_Result r;

        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, SS_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override()
        public void internalRun() {
            s.actor2(r);
        }

        @Override()
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both threads share one ShortTest and one SS_Result, so the actor methods run concurrently
     * exactly once. t1 is joined and its throwable rethrown before t2 is even joined, so an error
     * from t1 is the one reported if both fail. The single result is recorded with count 1 only
     * after both threads have finished without a throwable.
     */
    private void evbelix_sanityCheck_API(Counter<SS_Result> counter) throws Throwable {
        ShortTest s = new ShortTest();
        SS_Result r = new SS_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

        t1.start();
        t2.start();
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
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns the bytes allocated during the loop,
     * taken as the difference of two getAllocatedBytes readings around it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss;
        SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override()
        public long internalRun() {
            long alloc;

            alloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss, SS_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override()
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 variant, but actor2 receives rs[i], which pairs each instance
     * with the result at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss;
        SS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override()
        public long internalRun() {
            long alloc;

            alloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss, SS_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override()
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Sizes work by running whole batches. Each runWith call builds fresh instances, runs both
     * actors across them in parallel, records every result into the shared counter, and adds the
     * allocation and elapsed time to the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<SS_Result> counter;

        public TestResourceEstimator(Counter<SS_Result> counter) {
            this.counter = counter;
        }

        /**
         * results[0] receives bytes allocated and results[1] elapsed nanoseconds; both use +=, so
         * repeated calls accumulate. The allocation total sums each thread's own measurement plus
         * the difference between the readings taken at the start and end of this method: with
         * threads reporting 100 and 200 bytes and outer readings 5000 apart, 5300 is added to
         * results[0].
         */
        @Override()
        public void runWith(int iterations, long[] results) {
            long startTime, endTime;
            long startAlloc, endAlloc;
            long alloc;
            alloc = 0;

            startTime = System.nanoTime();
            startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss = new org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[iterations];
            SS_Result[] rs = new SS_Result[iterations];
            for (int c = 0; c < iterations; c++) {
                org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest s = new org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest();
                SS_Result r = new SS_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iterations);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iterations);

            t1.start();
            t2.start();
            // If a join is interrupted, that thread's allocation is not added and it is not
            // purged; the other thread is still joined.
            try {
                t1.join();
                alloc += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                alloc += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }

            // Recording happens after both joins, and endTime is read afterwards, so the time
            // spent counting is part of the elapsed time.
            for (int c = 0; c < iterations; c++) {
                counter.record(rs[c], 1);
            }

            endTime = System.nanoTime();
            endAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            alloc += (endAlloc - startAlloc);

            results[0] += alloc;
            results[1] += endTime - startTime;
        }

    }

    /**
     * The results recorded during the estimator's batches go into the same counter as the API
     * check.
     */
    private void evbelix_sanityCheck_Resource(Counter<SS_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<SS_Result>> internalRun() {
        // Each index c pairs ss[c] with rs[c]. Both workers walk the same arrays, so every round
        // covers strideSize × strideCount independent test instances.
        int strideTotal = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss = new org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[strideTotal];
        SS_Result[] rs = new SS_Result[strideTotal];
        for (int c = 0; c < strideTotal; c++) {
        ss[c] = new org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest();
        rs[c] = new SS_Result();

        }

            // A fresh two-worker sync with stopping false is installed before the threads start,
            // so both workers read the same instance in their first round. control.stopping is
            // reset as well, because later syncs copy it.
            workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
            control.stopping = false;

            // A binding failure is ignored, so the test then runs unbound instead of failing.
            if (config.localAffinity) {
                try {
                    AffinitySupport.tryBind();
                } catch (Exception e) {
                    // oh well
                }
            }
            ArrayList<CounterThread<SS_Result>> threads = new ArrayList<CounterThread<SS_Result>>(2);

        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<SS_Result> t : threads) {
            t.start();
        }
        // With a zero or negative time there is no sleep, and the stop flag is raised right after
        // the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read this flag directly. The next WorkerSync created between rounds copies
        // it, so the workers stop at the end of the round that uses that sync, and the returned
        // threads may still be running.
        control.stopping = true;
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<SS_Result> counter, org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss, SS_Result[] rs, org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest t, int totalStrides, int localStrideCount) {
        // Splits indices between the two workers by localStrideCount 0 or 1. With totalStrides 7,
        // worker 0 takes [0, 3) and worker 1 takes [3, 7), so the halves neither overlap nor skip
        // an index. Results are counted without being reset, since no round follows.
        int start = (localStrideCount * totalStrides) / 2;
        int end = ((localStrideCount + 1) * totalStrides) / 2;

        for (int c = start; c < end; c++) {
            SS_Result r = rs[c];
            org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest s = ss[c];
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same split as the final consume. Each result is recorded before its fields are
     * zeroed and its slot gets a new ShortTest, so the next round starts every instance and result
     * from fresh state; reversing the order would count zeroes.
     */
    public static void evbelix_consume_reinit(Counter<SS_Result> counter, org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss, SS_Result[] rs, org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest t, int totalStrides, int localStrideCount) {
        int start = (localStrideCount * totalStrides) / 2;
        int end = ((localStrideCount + 1) * totalStrides) / 2;

        for (int c = start; c < end; c++) {
            SS_Result r = rs[c];
            org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest s = ss[c];
            ss[c] = new org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest();
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker for actor1, bound to the first affinity slot when local affinity is on. It is an
     * inner class so that it can read config, control and workerSync from the runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<SS_Result> {
        org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss;
        SS_Result[] rs;
        org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest t;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss, SS_Result[] rs, org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override()
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * One round runs every stride and waits at the sync after each: with strideSize 4 and
         * strideCount 3, the strides [0,4), [4,8) and [8,12) are followed by awaitCheckpoint with
         * 2, 4 and 6. Both workers compute the same checkpoint sequence against the same sync.
         * After the round a stopping sync makes the worker consume and return. Otherwise it resets
         * its half, and whichever worker wins tryStartUpdate installs the next sync with the
         * current control.stopping.
         */
        private Counter<SS_Result> evbelix_iteration_actor1() {
            int strideTotal = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            WorkerSync sync;
            int checkpoint;
            Counter<SS_Result> counter = new Counter<SS_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per round, so a replacement installed by the other worker only takes
                // effect from the next round.
                sync = workerSync;
                checkpoint = 0;
                for (int begin = 0; begin < strideTotal; begin += strideSize) {
                    evbelix_stride_actor1(begin, begin + strideSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideTotal, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, strideTotal, 0);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called on the old sync by both workers, including the one that did not install
                // the replacement.
                sync.postUpdate();
            }
        }

        /**
         * Copies the fields into locals before the loop; actor1 is given no result object.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Clears the arrays so a finished worker no longer keeps every test instance and result
         * reachable.
         */
        @Override()
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor2, mirroring actor1 but bound to affinity slot 1 and consuming the upper
     * half of the results, localStrideCount 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<SS_Result> {
        org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss;
        SS_Result[] rs;
        org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest t;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss, SS_Result[] rs, org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override()
        public Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<SS_Result> evbelix_iteration_actor2() {
            int strideTotal = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            WorkerSync sync;
            int checkpoint;
            Counter<SS_Result> counter = new Counter<SS_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                sync = workerSync;
                checkpoint = 0;
                for (int begin = 0; begin < strideTotal; begin += strideSize) {
                    evbelix_stride_actor2(begin, begin + strideSize);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideTotal, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, strideTotal, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Each instance is passed to actor2 together with the result at the same index, so results
         * line up with the indices the consume methods split.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest[] ss = this.ss;
            SS_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.coherence.varHandles.byteArray.big.acqrel.ShortTest s = ss[c];
                SS_Result r = rs[c];
                int t = r.evbelix_trap;
                s.actor2(r);
            }
        }

        /**
         * Same cleanup as actor1: clearing the arrays and t releases this worker's hold on the
         * shared test instances and results.
         */
        @Override()
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
