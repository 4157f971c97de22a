/*
 * Runs the two CharTest actors against each other over many fresh instances and counts the values
 * the reader sees. sanityCheck first calls each actor once on a single instance through plain
 * threads, then times batches with TestResourceEstimator so the config can set the stride count.
 * internalRun builds strideSize*strideCount instances with matching results, starts one
 * CounterThread per actor, sleeps for config.time milliseconds and then raises control.stopping.
 * Both workers walk the same arrays stride by stride and meet at WorkerSync checkpoints. After
 * each pass each worker records and resets its half of the results, and one worker publishes the
 * next WorkerSync until a pass ends with stopping set.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.big.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.C_Result;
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

public final class CharTest_evbelix extends Runner<C_Result> {

    /**
     * Shared by both workers and replaced after every pass. Each worker copies it into a local at
     * the start of a pass, so both use one instance for all checkpoints of that pass. It is
     * volatile so the replacement published by one thread is seen by the other.
     */
    volatile WorkerSync workerSync;

    public CharTest_evbelix(ForkedTestConfig config) {
        super(config);
            }

    @Override
    public void sanityCheck(Counter<C_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check. The t and r fields are kept only so purge can drop them
     * along with s.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CharTest t;
        CharTest s;
        C_Result r;

        public EvbelixThread_APICheck_actor1(CharTest t, CharTest s, C_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CharTest t;
        CharTest s;
        C_Result r;

        public EvbelixThread_APICheck_actor2(CharTest t, CharTest s, C_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both threads share one instance and one result, so this exercises the real write/read pair
     * once. Any throwable from either actor is rethrown before measurement starts, and the single
     * observed value is counted once.
     */
    private void evbelix_sanityCheck_API(Counter<C_Result> counter) throws Throwable {
        CharTest evbelix_test_instance = new CharTest();
        C_Result r0 = new C_Result();
        VoidThread t0 = new EvbelixThread_APICheck_actor1(null, evbelix_test_instance, r0);
        VoidThread t1 = new EvbelixThread_APICheck_actor2(null, evbelix_test_instance, r0);
        t0.start();
        t1.start();
        t0.join();
        if (t0.throwable() != null) {
            throw t0.throwable();
        }
        t0.purge();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        counter.record(r0, 1L);
    }

    /**
     * Its run result is the allocation count reported around the loop of actor1 calls, not any
     * value read from the test.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CharTest[] ss;
        C_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CharTest[] ss, C_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The difference of the counter taken before and after the loop is the number of bytes
            // allocated while the actors ran.
            long evbelix_start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - evbelix_start;
        }

        private void evbelix_check_actor1(CharTest[] ss, C_Result[] rs, int evbelix_size) {
            for (int i = 0; i < evbelix_size; i++) {
                                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CharTest[] ss;
        C_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CharTest[] ss, C_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long evbelix_start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - evbelix_start;
        }

        private void evbelix_check_actor2(CharTest[] ss, C_Result[] rs, int evbelix_size) {
            for (int i = 0; i < evbelix_size; i++) {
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
     * Supplies one batch run of a given stride size, adding to ticks[0] for allocated bytes and to
     * ticks[1] for elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<C_Result> counter;

        public TestResourceEstimator(Counter<C_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strideSize, long[] ticks) {
            long time0 = System.nanoTime();
            long a0 = AllocProfileSupport.getAllocatedBytes();
            CharTest[] ss = new CharTest[strideSize];
            C_Result[] rs = new C_Result[strideSize];
            for (int si = 0; si < strideSize; si++) {
                CharTest evbelix_test_instance = new CharTest();
                C_Result r0 = new C_Result();
                ss[si] = evbelix_test_instance;
                rs[si] = r0;
                            }
            LongThread t0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideSize);
            LongThread t1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideSize);
            t0.start();
            t1.start();
                        try {
                t0.join();
                ticks[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) {
            }
            try {
                t1.join();
                ticks[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            // The results are recorded only after both joins, so each slot holds whatever actor2
            // read in this batch.
            for (int si = 0; si < strideSize; si++) {
                counter.record(rs[si], 1L);
            }
            long time1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();
            ticks[0] += (a1 - a0);
            ticks[1] += (time1 - time0);
        }
    }

    /**
     * The estimator records each batch's results into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<C_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<C_Result>> internalRun() {
        // All instances for one pass are allocated up front. For example, strideSize 100 and
        // strideCount 4 gives 400 instances, walked as four strides of 100.
        int evbelix_strideSize = config.strideSize * config.strideCount;
        CharTest[] ss = new CharTest[evbelix_strideSize];
        C_Result[] rs = new C_Result[evbelix_strideSize];
        for (int si = 0; si < evbelix_strideSize; si++) {
            ss[si] = new CharTest();
            rs[si] = new C_Result();
        }
        // Created with stopping false and two parties before either worker starts, so the first
        // pass of each worker sees this instance.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Binding failures are ignored, and the run goes on without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<C_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<C_Result> t : threads) {
            t.start();
        }
        // An interrupt only cuts the wait short; stopping is still set below.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Raising this flag does not halt the workers directly. It is copied into the next
        // WorkerSync, so the workers finish the pass in progress and then stop at the end of a
        // later pass. The returned threads hold the counters.
        control.stopping = true;
        return threads;
    }

    /**
     * Index 0 takes [0, size/2) and index 1 takes [size/2, size), so the two workers never record
     * the same slot. For size 400 the ranges are 0–200 and 200–400; for size 5 they are 0–2 and
     * 2–5. Nothing is reset because this is the last pass.
     */
    public static void evbelix_ni_consume_final(Counter<C_Result> counter, CharTest[] ss, C_Result[] rs, CharTest t, int evbelix_strideSize, int evbelix_index) {
        int evbelix_start = (evbelix_strideSize * evbelix_index) / 2;
        int evbelix_end = (evbelix_strideSize * (evbelix_index + 1)) / 2;
        for (int si = evbelix_start; si < evbelix_end; si++) {
            C_Result evbelix_result = rs[si];
            CharTest evbelix_test = ss[si];
      counter.record(evbelix_result, 1L);
        }
    }

    /**
     * Uses the same half-split as the final pass, but also gives each slot a fresh CharTest with a
     * new zeroed buffer and resets r1 to 0. This keeps a value from one pass from being seen in
     * the next. It runs only after the last checkpoint of the pass, when both workers are done
     * with every stride.
     */
    public static void evbelix_consume_reinit(Counter<C_Result> counter, CharTest[] ss, C_Result[] rs, CharTest t, int evbelix_strideSize, int evbelix_index) {
        int evbelix_start = (evbelix_strideSize * evbelix_index) / 2;
        int evbelix_end = (evbelix_strideSize * (evbelix_index + 1)) / 2;
        for (int si = evbelix_start; si < evbelix_end; si++) {
            C_Result evbelix_result = rs[si];
            CharTest evbelix_test = ss[si];
            ss[si] = new CharTest();
      counter.record(evbelix_result, 1L);
      evbelix_result.r1 = 0;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<C_Result> {
        CharTest[] ss;
        C_Result[] rs;
        CharTest t;

        public EvbelixThread_actor1(CharTest[] ss, C_Result[] rs, CharTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<C_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<C_Result> evbelix_iteration_actor1() {
            // The total is recomputed from config here, so it must match the array length built in
            // internalRun.
            int evbelix_strideSize = config.strideSize * config.strideCount;
            int evbelix_stride = config.strideSize;
            Counter<C_Result> evbelix_counter = new Counter<>();
            if (config.localAffinity) {
                // actor1 binds to the first entry of the affinity map and actor2 to the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                final WorkerSync s = workerSync;
                int evbelix_checkpoint = 0;
                // Waiting after every stride keeps the workers in lockstep, so writer and reader
                // work on the same slice of instances at about the same time. The checkpoint goes
                // 2, 4, 6… in step with the other worker.
                for (int evbelix_current = 0; evbelix_current < evbelix_strideSize; evbelix_current += evbelix_stride) {
                    evbelix_stride_actor1(evbelix_current, evbelix_current + evbelix_stride);
                    evbelix_checkpoint += 2;
                    s.awaitCheckpoint(evbelix_checkpoint);
                }
                // Checks the local copy, so the decision matches the WorkerSync both workers used
                // for this pass.
                if (s.stopping) {
                    CharTest_evbelix.evbelix_ni_consume_final(evbelix_counter, ss, rs, t, evbelix_strideSize, 0);
                    return evbelix_counter;
                }
                CharTest_evbelix.evbelix_consume_reinit(evbelix_counter, ss, rs, t, evbelix_strideSize, 0);
                // Only the worker whose tryStartUpdate succeeds creates the next WorkerSync. Both
                // workers call postUpdate whether or not they won.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor1 on each instance in the half-open range [start, end). The result array is
         * not touched because the writer produces no result.
         */
        private void evbelix_stride_actor1(int evbelix_start, int evbelix_end) {
            final CharTest[] ss = this.ss;
            final C_Result[] rs = this.rs;
            for (int evbelix_si = evbelix_start; evbelix_si < evbelix_end; evbelix_si++) {
                (ss[evbelix_si]).actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<C_Result> {
        CharTest[] ss;
        C_Result[] rs;
        CharTest t;

        public EvbelixThread_actor2(CharTest[] ss, C_Result[] rs, CharTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<C_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors actor1's loop, passing index 1 so this worker consumes the upper half of the
         * results.
         */
        private Counter<C_Result> evbelix_iteration_actor2() {
            int evbelix_strideSize = config.strideSize * config.strideCount;
            int evbelix_stride = config.strideSize;
            Counter<C_Result> evbelix_counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                final WorkerSync s = workerSync;
                int evbelix_checkpoint = 0;
                for (int evbelix_current = 0; evbelix_current < evbelix_strideSize; evbelix_current += evbelix_stride) {
                    evbelix_stride_actor2(evbelix_current, evbelix_current + evbelix_stride);
                    evbelix_checkpoint += 2;
                    s.awaitCheckpoint(evbelix_checkpoint);
                }
                if (s.stopping) {
                    CharTest_evbelix.evbelix_ni_consume_final(evbelix_counter, ss, rs, t, evbelix_strideSize, 1);
                    return evbelix_counter;
                }
                CharTest_evbelix.evbelix_consume_reinit(evbelix_counter, ss, rs, t, evbelix_strideSize, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Each instance is paired with the result at the same index, so the value actor2 reads
         * lands in the slot that is later counted.
         */
        private void evbelix_stride_actor2(int evbelix_start, int evbelix_end) {
            final CharTest[] ss = this.ss;
            final C_Result[] rs = this.rs;
            for (int evbelix_si = evbelix_start; evbelix_si < evbelix_end; evbelix_si++) {
                CharTest evbelix_sut = ss[evbelix_si];
                C_Result evbelix_res = rs[evbelix_si];
                int evbelix_trap = evbelix_res.evbelix_trap;
                evbelix_sut.actor2(evbelix_res);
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
