/*
 * Drives L1_S2__L2_S1_Test as a harness runner. The sanity phase first runs both actors once on
 * one fresh instance, then sizes the workload through a resource estimator. The main run fills
 * strideSize times strideCount instances and results and starts one CounterThread per actor. Both
 * threads walk the shared arrays stride by stride, meeting at WorkerSync checkpoints, and each
 * then arbitrates and records its own half into its own Counter. Each thread then either resets
 * its half for another round or returns once stopping is seen; internalRun raises the stop flag
 * after the configured time.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.Iterator;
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

public final class L1_S2__L2_S1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by both worker threads and replaced between rounds; it is volatile so a replacement
     * written by one thread is seen by the other at the top of its next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__L2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on instance s, writing into r; purge drops the references after the join so
     * the objects can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__L2_S1_Test t;
        L1_S2__L2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__L2_S1_Test t, L1_S2__L2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor1(this.r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__L2_S1_Test t;
        L1_S2__L2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__L2_S1_Test t, L1_S2__L2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor2(this.r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Both actors run concurrently on one instance and one result. Each thread is joined and any
     * throwable it captured is rethrown. Only after both joins does the arbiter read the final
     * state, and the single result is then recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__L2_S1_Test test = new L1_S2__L2_S1_Test();
        IIII_Result result = new IIII_Result();
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(null, test, result);
        actor1Thread.start();
        actor2Thread.start();
        actor1Thread.join();
        if (null != actor1Thread.throwable()) {
            throw actor1Thread.throwable();
        }
        actor1Thread.purge();
        actor2Thread.join();
        if (null != actor2Thread.throwable()) {
            throw actor2Thread.throwable();
        }
        actor2Thread.purge();
        test.arbiter(result);
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 over the first size entries of the shared arrays and returns the bytes this
     * thread allocated meanwhile, taken as the difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__L2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__L2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor1(L1_S2__L2_S1_Test[] tests, IIII_Result[] results, int size) {
            for (int index = 0; index < size; index++) {
                tests[index].actor1(results[index]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same entries.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__L2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__L2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(this.ss, this.rs, this.size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor2(L1_S2__L2_S1_Test[] tests, IIII_Result[] results, int size) {
            for (int index = 0; index < size; index++) {
                tests[index].actor2(results[index]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Measures one run of a given size for config.adjustStrideCount; runWith adds into totals,
     * index 0 for allocated bytes and index 1 for elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds size fresh instances and results, runs both actors over all of them, then
         * arbitrates and records every entry into the shared counter, so size 3 adds three
         * records. An interrupt during a join skips that thread's byte total and purge, and the
         * method carries on.
         */
        @Override
        public void runWith(int size, long[] totals) {
            long startTime = System.nanoTime();
            long startAllocated = AllocProfileSupport.getAllocatedBytes();
            L1_S2__L2_S1_Test[] tests = new L1_S2__L2_S1_Test[size];
            IIII_Result[] results = new IIII_Result[size];
            for (int index = 0; index < size; index++) {
                L1_S2__L2_S1_Test test = new L1_S2__L2_S1_Test();
                results[index] = new IIII_Result();
                tests[index] = test;
            }
            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            actor1Thread.start();
            actor2Thread.start();
            try {
                actor1Thread.join();
                totals[0] = totals[0] + actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException ignored) {
            }
            try {
                actor2Thread.join();
                totals[0] = totals[0] + actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException ignored) {
            }
            // Runs after both joins, so each arbiter call reads the entry after both actors have
            // written it.
            for (int index = 0; index < size; index++) {
                tests[index].arbiter(results[index]);
            }
            for (int index = 0; index < size; index++) {
                this.counter.record(results[index], 1L);
            }
            long endTime = System.nanoTime();
            long endAllocated = AllocProfileSupport.getAllocatedBytes();
            // Adds the allocation delta for the whole method, measured on this thread, on top of
            // the per-thread figures added above; elapsed wall time goes into totals[1].
            totals[0] = totals[0] + (endAllocated - startAllocated);
            totals[1] = totals[1] + (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The estimator records into the sanity-check counter, so entries produced while sizing
        // are counted there as well.
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        int total = this.config.strideSize * this.config.strideCount;
        L1_S2__L2_S1_Test[] tests = new L1_S2__L2_S1_Test[total];
        IIII_Result[] results = new IIII_Result[total];
        for (int index = 0; index < total; index++) {
            tests[index] = new L1_S2__L2_S1_Test();
            results[index] = new IIII_Result();
        }
        // A two-worker WorkerSync must exist before the threads start, because each thread reads
        // this field at the top of its first round. It is built with stopping false, and the
        // control flag is reset too, so rounds continue until the timer below.
        this.workerSync = new WorkerSync(false, 2, this.config.spinLoopStyle);
        this.control.stopping = false;
        // A binding failure is ignored, and the run continues without affinity.
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignored) {
            }
        }
        ArrayList arrayList = new ArrayList(2);
        // Both threads get the same two arrays and each later consumes only its own half.
        arrayList.add(new EvbelixThread_actor1(tests, results, null));
        arrayList.add(new EvbelixThread_actor2(tests, results, null));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            ((CounterThread) it.next()).start();
        }
        // With a time of 0 or less, the flag is raised at once. The first WorkerSync was built
        // with false, so the workers still finish one round and return only from a round whose
        // WorkerSync was installed carrying true.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException ignored) {
            }
        }
        // Workers see this flag only through the next WorkerSync built in their round loop; the
        // caller collects the returned threads.
        this.control.stopping = true;
        return arrayList;
    }

    /**
     * Used in the last round: runs the arbiter over this actor's half and records each result
     * without resetting anything. The half is [actorIndex*total/2, (actorIndex+1)*total/2). With
     * total 7, actor 0 gets indices 0 to 2 and actor 1 gets 3 to 6, so each index is consumed
     * exactly once across the two actors.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__L2_S1_Test[] tests, IIII_Result[] results, L1_S2__L2_S1_Test test, int total, int actorIndex) {
        int from = (actorIndex * total) / 2;
        int to = ((actorIndex + 1) * total) / 2;
        for (int index = from; index < to; index++) {
            IIII_Result result = results[index];
            tests[index].arbiter(result);
            counter.record(result, 1L);
        }
    }

    /**
     * Uses the same halving as above, but after recording each entry it zeroes x1, x2 and all four
     * result slots so the next round starts from the initial state. The arbiter must run before
     * the field reset, and the record before the result is cleared.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__L2_S1_Test[] tests, IIII_Result[] results, L1_S2__L2_S1_Test test, int total, int actorIndex) {
        int from = (actorIndex * total) / 2;
        int to = ((actorIndex + 1) * total) / 2;
        for (int index = from; index < to; index++) {
            IIII_Result result = results[index];
            L1_S2__L2_S1_Test current = tests[index];
            current.arbiter(result);
            current.x1 = 0;
            current.x2 = 0;
            counter.record(result, 1L);
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
        }
    }

    /**
     * Worker for actor1, bound to localAffinityMap slot 0 and consuming half 0; it returns its own
     * counter when a round ends with stopping set.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1_Test test;

        public EvbelixThread_actor1(L1_S2__L2_S1_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int total = L1_S2__L2_S1_Test_jcstress.this.config.strideSize * L1_S2__L2_S1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S2__L2_S1_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (L1_S2__L2_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__L2_S1_Test_jcstress.this.config.localAffinityMap[0]);
            }
            // Each pass is one round; the WorkerSync is read once per round, so a replacement
            // installed by either thread takes effect only from the next round.
            while (true) {
                WorkerSync workerSync = L1_S2__L2_S1_Test_jcstress.this.workerSync;
                int checkpointLimit = 0;
                // Strides cover [0, total) exactly because total is a multiple of strideSize. With
                // strideSize 100 and total 300, the checkpoint limits are 2, 4 and 6, rising by
                // two per stride, the same count of workers the WorkerSync was built with.
                for (int start = 0; start < total; start += strideSize) {
                    evbelix_stride_actor1(start, start + strideSize);
                    checkpointLimit += 2;
                    workerSync.awaitCheckpoint(checkpointLimit);
                }
                // Ending is decided from this round's WorkerSync flag, so both threads, which hold
                // the same object, finish in the same round.
                if (workerSync.stopping) {
                    L1_S2__L2_S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, total, 0);
                    return counter;
                }
                // Only this thread's half is reset here; the other half is reset by the actor2
                // thread.
                L1_S2__L2_S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, total, 0);
                // When tryStartUpdate returns true, this thread installs the next round's
                // WorkerSync, copying control.stopping at that moment. postUpdate is then called
                // on the old WorkerSync either way.
                if (workerSync.tryStartUpdate()) {
                    L1_S2__L2_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__L2_S1_Test_jcstress.this.control.stopping, 2, L1_S2__L2_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int from, int to) {
            L1_S2__L2_S1_Test[] tests = this.ss;
            IIII_Result[] results = this.rs;
            for (int index = from; index < to; index++) {
                L1_S2__L2_S1_Test test = tests[index];
                IIII_Result result = results[index];
                int trap = result.evbelix_trap;
                test.actor1(result);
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
     * Mirror of the actor1 worker for actor2, using affinity slot 1 and the upper half of the
     * arrays (actorIndex 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__L2_S1_Test[] ss;
        IIII_Result[] rs;
        L1_S2__L2_S1_Test test;

        public EvbelixThread_actor2(L1_S2__L2_S1_Test[] ss, IIII_Result[] rs, L1_S2__L2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int total = L1_S2__L2_S1_Test_jcstress.this.config.strideSize * L1_S2__L2_S1_Test_jcstress.this.config.strideCount;
            int strideSize = L1_S2__L2_S1_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (L1_S2__L2_S1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__L2_S1_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync workerSync = L1_S2__L2_S1_Test_jcstress.this.workerSync;
                int checkpointLimit = 0;
                for (int start = 0; start < total; start += strideSize) {
                    evbelix_stride_actor2(start, start + strideSize);
                    checkpointLimit += 2;
                    workerSync.awaitCheckpoint(checkpointLimit);
                }
                if (workerSync.stopping) {
                    L1_S2__L2_S1_Test_jcstress.evbelix_ni_consume_final(counter, this.ss, this.rs, null, total, 1);
                    return counter;
                }
                L1_S2__L2_S1_Test_jcstress.evbelix_consume_reinit(counter, this.ss, this.rs, null, total, 1);
                if (workerSync.tryStartUpdate()) {
                    L1_S2__L2_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__L2_S1_Test_jcstress.this.control.stopping, 2, L1_S2__L2_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_S2__L2_S1_Test[] tests = this.ss;
            IIII_Result[] results = this.rs;
            for (int index = from; index < to; index++) {
                L1_S2__L2_S1_Test test = tests[index];
                IIII_Result result = results[index];
                int trap = result.evbelix_trap;
                test.actor2(result);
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
