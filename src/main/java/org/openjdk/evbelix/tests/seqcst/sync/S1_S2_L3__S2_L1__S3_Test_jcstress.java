/*
 * Runs a three-thread stress test over a shared array of test states. Each worker thread applies
 * one actor method to every state, one stride at a time, and after each stride it waits at a
 * WorkerSync checkpoint. When a full pass ends, each thread arbitrates and records its own third
 * of the states into a private Counter, then resets that third for the next pass. The volatile
 * workerSync field is shared by all three threads, and after each pass one of them replaces it;
 * control.stopping, set when the timed run ends, reaches the workers only through that new
 * instance. The sanity check runs a single state on three threads first, so actor exceptions
 * surface early, and then measures allocation and time so the config can size its strides.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

public final class S1_S2_L3__S2_L1__S3_Test_jcstress extends Runner<IIIII_Result> {

    /** The synchronization object */
    volatile WorkerSync workerSync;

    public S1_S2_L3__S2_L1__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        // The API check runs first, so an exception thrown by an actor is rethrown here before any
        // resource measurement starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against a shared sample state. purge drops the references once the thread
     * has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_S2_L3__S2_L1__S3_Test unused;
        S1_S2_L3__S2_L1__S3_Test test;
        IIIII_Result result;
        public EvbelixThread_APICheck_actor1(S1_S2_L3__S2_L1__S3_Test unused, S1_S2_L3__S2_L1__S3_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.unused = unused;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        @Override
        public void purge() {
            unused = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_S2_L3__S2_L1__S3_Test unused;
        S1_S2_L3__S2_L1__S3_Test test;
        IIIII_Result result;
        public EvbelixThread_APICheck_actor2(S1_S2_L3__S2_L1__S3_Test unused, S1_S2_L3__S2_L1__S3_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.unused = unused;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            unused = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_S2_L3__S2_L1__S3_Test unused;
        S1_S2_L3__S2_L1__S3_Test test;
        IIIII_Result result;
        public EvbelixThread_APICheck_actor3(S1_S2_L3__S2_L1__S3_Test unused, S1_S2_L3__S2_L1__S3_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.unused = unused;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            unused = null;
            test = null;
            result = null;
        }
    }

    /**
     * All three actors run concurrently on one state and one result. The threads are joined in
     * order, so if actor1 threw, that throwable propagates at once and the later threads are
     * neither checked nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        S1_S2_L3__S2_L1__S3_Test sample_test = new S1_S2_L3__S2_L1__S3_Test();
        IIIII_Result sample_result = new IIIII_Result();
        VoidThread t_a1 = new EvbelixThread_APICheck_actor1(null, sample_test, sample_result);
        VoidThread t_a2 = new EvbelixThread_APICheck_actor2(null, sample_test, sample_result);
        VoidThread t_a3 = new EvbelixThread_APICheck_actor3(null, sample_test, sample_result);
        t_a1.start();
        t_a2.start();
        t_a3.start();
        t_a1.join();
        if (t_a1.throwable() != null) {
            throw t_a1.throwable();
        }
        t_a1.purge();
        t_a2.join();
        if (t_a2.throwable() != null) {
            throw t_a2.throwable();
        }
        t_a2.purge();
        t_a3.join();
        if (t_a3.throwable() != null) {
            throw t_a3.throwable();
        }
        t_a3.purge();
        // The arbiter runs only after all three joins, so it reads the final values left by every
        // actor; the single outcome is then recorded with a count of 1.
        sample_test.arbiter(sample_result);
        counter.record(sample_result, 1);
    }

    /**
     * Runs actor1 over the first count states and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_S2_L3__S2_L1__S3_Test[] tests;
        IIIII_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor1(S1_S2_L3__S2_L1__S3_Test[] tests, IIIII_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long nanos = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, count);
            return AllocProfileSupport.getAllocatedBytes() - nanos;
        }

        private void evbelix_check_actor1(S1_S2_L3__S2_L1__S3_Test[] tests, IIIII_Result[] results, int count) {
            for (int c = 0; c < count; c++) {
                tests[c].actor1(results[c]);
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_S2_L3__S2_L1__S3_Test[] tests;
        IIIII_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor2(S1_S2_L3__S2_L1__S3_Test[] tests, IIIII_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long nanos = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, count);
            return AllocProfileSupport.getAllocatedBytes() - nanos;
        }

        private void evbelix_check_actor2(S1_S2_L3__S2_L1__S3_Test[] tests, IIIII_Result[] results, int count) {
            for (int c = 0; c < count; c++) {
                tests[c].actor2(results[c]);
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_S2_L3__S2_L1__S3_Test[] tests;
        IIIII_Result[] results;
        int count;

        public EvbelixThread_ResourceCheck_actor3(S1_S2_L3__S2_L1__S3_Test[] tests, IIIII_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long nanos = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, count);
            return AllocProfileSupport.getAllocatedBytes() - nanos;
        }

        private void evbelix_check_actor3(S1_S2_L3__S2_L1__S3_Test[] tests, IIIII_Result[] results, int count) {
            for (int c = 0; c < count; c++) {
                tests[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Gives config.adjustStrideCount a way to measure a trial run over count states: allocation
     * bytes are added to resources[0] and elapsed nanoseconds to resources[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] resources) {
            // Time and allocation readings bracket the whole trial: building the states, running
            // all three threads, arbitrating and recording.
            long t_start = System.nanoTime();
            long allocSizeStart = AllocProfileSupport.getAllocatedBytes();
            S1_S2_L3__S2_L1__S3_Test[] states = new S1_S2_L3__S2_L1__S3_Test[count];
            IIIII_Result[] results = new IIIII_Result[count];
            for (int c = 0; c < count; c++) {
                S1_S2_L3__S2_L1__S3_Test sample_test = new S1_S2_L3__S2_L1__S3_Test();
                IIIII_Result sample_result = new IIIII_Result();
                results[c] = sample_result;
                states[c] = sample_test;
            }
            LongThread t_a1 = new EvbelixThread_ResourceCheck_actor1(states, results, count);
            LongThread t_a2 = new EvbelixThread_ResourceCheck_actor2(states, results, count);
            LongThread t_a3 = new EvbelixThread_ResourceCheck_actor3(states, results, count);
            t_a1.start();
            t_a2.start();
            t_a3.start();
            // If a join is interrupted, that thread's byte count is not added and its purge is
            // skipped; the run still goes on to the next thread.
            try {
                t_a1.join();
                resources[0] += t_a1.result();
                t_a1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t_a2.join();
                resources[0] += t_a2.result();
                t_a2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t_a3.join();
                resources[0] += t_a3.result();
                t_a3.purge();
            } catch (InterruptedException e) {
            }
            // Every actor thread has been joined (or abandoned after an interrupt) before any
            // state is arbitrated.
            for (int c = 0; c < count; c++) {
                states[c].arbiter(results[c]);
            }
            for (int c = 0; c < count; c++) {
                counter.record(results[c], 1);
            }
            long t_finish = System.nanoTime();
            long allocSizeFinish = AllocProfileSupport.getAllocatedBytes();
            // Values are added to resources with +=, so they accumulate over repeated calls; the
            // caller owns the initial values.
            resources[0] += allocSizeFinish - allocSizeStart;
            resources[1] += t_finish - t_start;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // The estimator records each trial's outcomes into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Long-running worker for actor1. It loops pass after pass over the shared arrays until it
     * sees a stopping WorkerSync, and returns the outcomes it recorded for its own slice.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        S1_S2_L3__S2_L1__S3_Test[] tests;
        IIIII_Result[] results;
        S1_S2_L3__S2_L1__S3_Test sample_test;

        public EvbelixThread_actor1(S1_S2_L3__S2_L1__S3_Test[] tests, IIIII_Result[] results, S1_S2_L3__S2_L1__S3_Test sample_test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.sample_test = sample_test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            boolean l_localAffinity = config.localAffinity;
            int l_strideSize = config.strideSize;
            int l_strideCount = config.strideCount;
            // Number of states in one pass. For example, strideSize 100 and strideCount 10 give
            // 1000 states, so the loop below runs 10 strides per pass.
            int l_total = l_strideSize * l_strideCount;
            int threadIndex = 0;

            // The observed state
            S1_S2_L3__S2_L1__S3_Test[] tests = this.tests;
            IIIII_Result[] results = this.results;
            S1_S2_L3__S2_L1__S3_Test sample_test = this.sample_test;
            Counter<IIIII_Result> counter = new Counter<>();

            if (l_localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[threadIndex]);
            }
            outer_loop:
            while (true) {
                // The sync is read once per pass, so every checkpoint in this pass uses the same
                // instance even after another thread has already published the next one.
                WorkerSync sync = workerSync;
                int doneUpdates = 0;
                for (int stride_start = 0; stride_start < l_total; stride_start += l_strideSize) {
                    evbelix_stride_actor1(stride_start, stride_start + l_strideSize);
                    // The checkpoint target grows by 3, one for each worker, per stride. After the
                    // second stride it is 6, so no thread starts a later stride far ahead of the
                    // others.
                    doneUpdates += 3;
                    sync.awaitCheckpoint(doneUpdates);
                }
                // periodically update, if allowed
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, sample_test, l_total, 0);
                    break outer_loop;
                }
                // Thread index 0 consumes and resets the slice that starts at state 0; the other
                // two threads handle the rest in parallel.
                evbelix_consume_reinit(counter, tests, results, sample_test, l_total, 0);

                // A new WorkerSync picks up the current control.stopping. This is how the stop
                // request reaches the workers: the pass after the swap is the last one.
                if (sync.tryStartUpdate()) {
                    WorkerSync update = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    workerSync = update;
                }
                // postUpdate is called by every thread whether or not it won the update, so the
                // three threads move on to the next pass together.
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int stride_start, int stride_end) {
            S1_S2_L3__S2_L1__S3_Test[] tests = this.tests;
            IIIII_Result[] results = this.results;
            for (int c = stride_start; c < stride_end; c++) {
                S1_S2_L3__S2_L1__S3_Test o_test = tests[c];
                IIIII_Result o_result = results[c];
                int f_evbelix_trap = o_result.evbelix_trap;
                o_test.actor1(o_result);
            }
        }

        /**
         * Drops the array references after the run so the states can be collected.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            sample_test = null;
        }
    }

    /**
     * Same loop as the actor1 worker, but it applies actor2 and owns the middle slice (thread
     * index 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        S1_S2_L3__S2_L1__S3_Test[] tests;
        IIIII_Result[] results;
        S1_S2_L3__S2_L1__S3_Test sample_test;

        public EvbelixThread_actor2(S1_S2_L3__S2_L1__S3_Test[] tests, IIIII_Result[] results, S1_S2_L3__S2_L1__S3_Test sample_test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.sample_test = sample_test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            boolean l_localAffinity = config.localAffinity;
            int l_strideSize = config.strideSize;
            int l_strideCount = config.strideCount;
            int l_total = l_strideSize * l_strideCount;
            int threadIndex = 1;

            // The observed state
            S1_S2_L3__S2_L1__S3_Test[] tests = this.tests;
            IIIII_Result[] results = this.results;
            S1_S2_L3__S2_L1__S3_Test sample_test = this.sample_test;
            Counter<IIIII_Result> counter = new Counter<>();

            if (l_localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[threadIndex]);
            }
            outer_loop:
            while (true) {
                WorkerSync sync = workerSync;
                int doneUpdates = 0;
                for (int stride_start = 0; stride_start < l_total; stride_start += l_strideSize) {
                    evbelix_stride_actor2(stride_start, stride_start + l_strideSize);
                    doneUpdates += 3;
                    sync.awaitCheckpoint(doneUpdates);
                }
                // periodically update, if allowed
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, sample_test, l_total, 1);
                    break outer_loop;
                }
                evbelix_consume_reinit(counter, tests, results, sample_test, l_total, 1);

                if (sync.tryStartUpdate()) {
                    WorkerSync update = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    workerSync = update;
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int stride_start, int stride_end) {
            S1_S2_L3__S2_L1__S3_Test[] tests = this.tests;
            IIIII_Result[] results = this.results;
            for (int c = stride_start; c < stride_end; c++) {
                S1_S2_L3__S2_L1__S3_Test o_test = tests[c];
                IIIII_Result o_result = results[c];
                int f_evbelix_trap = o_result.evbelix_trap;
                o_test.actor2(o_result);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            sample_test = null;
        }
    }

    /**
     * Same loop as the actor1 worker, but it applies actor3, which takes no result, and owns the
     * last slice (thread index 2).
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        S1_S2_L3__S2_L1__S3_Test[] tests;
        IIIII_Result[] results;
        S1_S2_L3__S2_L1__S3_Test sample_test;

        public EvbelixThread_actor3(S1_S2_L3__S2_L1__S3_Test[] tests, IIIII_Result[] results, S1_S2_L3__S2_L1__S3_Test sample_test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.sample_test = sample_test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            boolean l_localAffinity = config.localAffinity;
            int l_strideSize = config.strideSize;
            int l_strideCount = config.strideCount;
            int l_total = l_strideSize * l_strideCount;
            int threadIndex = 2;

            // The observed state
            S1_S2_L3__S2_L1__S3_Test[] tests = this.tests;
            IIIII_Result[] results = this.results;
            S1_S2_L3__S2_L1__S3_Test sample_test = this.sample_test;
            Counter<IIIII_Result> counter = new Counter<>();

            if (l_localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[threadIndex]);
            }
            outer_loop:
            while (true) {
                WorkerSync sync = workerSync;
                int doneUpdates = 0;
                for (int stride_start = 0; stride_start < l_total; stride_start += l_strideSize) {
                    evbelix_stride_actor3(stride_start, stride_start + l_strideSize);
                    doneUpdates += 3;
                    sync.awaitCheckpoint(doneUpdates);
                }
                // periodically update, if allowed
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, tests, results, sample_test, l_total, 2);
                    break outer_loop;
                }
                evbelix_consume_reinit(counter, tests, results, sample_test, l_total, 2);

                if (sync.tryStartUpdate()) {
                    WorkerSync update = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    workerSync = update;
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int stride_start, int stride_end) {
            S1_S2_L3__S2_L1__S3_Test[] tests = this.tests;
            IIIII_Result[] results = this.results;
            for (int c = stride_start; c < stride_end; c++) {
                tests[c].actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            sample_test = null;
        }
    }

    /**
     * Final pass: the arbiter and the record run without a reset, because no further round
     * follows. It covers the same slice that evbelix_consume_reinit uses.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, S1_S2_L3__S2_L1__S3_Test[] tests, IIIII_Result[] results, S1_S2_L3__S2_L1__S3_Test sample_test, int totalStateCount, int threadIndex) {
        // Multiplying before dividing splits the states into three slices with no gaps. For a
        // total of 1000, the slices are [0,333), [333,666) and [666,1000).
        int absIndexStart  = (threadIndex + 0) * totalStateCount / 3;
        int absIndexFinish = (threadIndex + 1) * totalStateCount / 3;
        for (int absIndex = absIndexStart; absIndex < absIndexFinish; absIndex++) {
            IIIII_Result result = results[absIndex];
            tests[absIndex].arbiter(result);
            counter.record(result, 1);
        }
    }

    /**
     * After a normal pass, arbitrates and records one thread's slice, then zeroes the state fields
     * x1 to x3 and the result fields r1 to r5. The next pass can then reuse the same objects as if
     * they were newly built.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, S1_S2_L3__S2_L1__S3_Test[] tests, IIIII_Result[] results, S1_S2_L3__S2_L1__S3_Test sample_test, int totalStateCount, int threadIndex) {
        int absIndexStart  = (threadIndex + 0) * totalStateCount / 3;
        int absIndexFinish = (threadIndex + 1) * totalStateCount / 3;
        for (int absIndex = absIndexStart; absIndex < absIndexFinish; absIndex++) {
            IIIII_Result result = results[absIndex];
            S1_S2_L3__S2_L1__S3_Test test = tests[absIndex];
            test.arbiter(result);
            test.x1 = 0;
            test.x2 = 0;
            test.x3 = 0;
            // Recording happens before the result fields are cleared, so the counter sees the
            // arbitrated values and not zeros.
            counter.record(result, 1);
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
            result.r5 = 0;
        }
    }

    /**
     * Allocates every state and result once, publishes the first WorkerSync, starts the three
     * workers, sleeps for config.time milliseconds and then requests a stop. The threads are
     * returned still running, for the caller to collect.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // States are allocated once and reused across rounds. Reuse relies on
        // evbelix_consume_reinit zeroing each field.
        int strideSize = config.strideSize;
        int strideCount = config.strideCount;
        int totalStateCount = strideSize * strideCount;
        S1_S2_L3__S2_L1__S3_Test[] tests = new S1_S2_L3__S2_L1__S3_Test[totalStateCount];
        IIIII_Result[] results = new IIIII_Result[totalStateCount];
        for (int c = 0; c < totalStateCount; c++) {
            S1_S2_L3__S2_L1__S3_Test sample_test = new S1_S2_L3__S2_L1__S3_Test();
            IIIII_Result sample_result = new IIIII_Result();
            tests[c] = sample_test;
            results[c] = sample_result;
        }

        // The first pass has stopping false hard-coded. Later passes read control.stopping, which
        // is why it is reset on the next line.
        WorkerSync sync = new WorkerSync(false, 3, config.spinLoopStyle);
        this.workerSync = sync;
        // If control.stopping were left true from an earlier run, the first replacement WorkerSync
        // would carry it and the workers would quit after their second pass.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failure to bind affinity is ignored; the workers still run without it.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Continue regardless
            }
        }
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);
        // sample_test is passed as null. The consume methods in this class take it as a parameter
        // but never read it.
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        for (CounterThread<IIIII_Result> thread : threads) {
            thread.start();
        }

        if (config.time > 0) {
            try {
                // An interrupt during the sleep only shortens the run; stopping is still set
                // below.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers do not stop at once. The pass in progress finishes with a non-stopping sync, the
        // winner then publishes a sync with stopping true, and one more full pass runs before the
        // final consume and exit.
        control.stopping = true;
        return threads;
    }
}
