/*
 * Drives CharTest for the test harness. sanityCheck first runs both actors once on a single
 * instance and rethrows anything they throw. It then hands a resource estimator to the config.
 * internalRun allocates strideSize*strideCount state/result pairs, starts one worker per actor,
 * sleeps for config.time milliseconds and then raises control.stopping. The workers pass through
 * the arrays in strides, meet at WorkerSync checkpoints after each stride, and split the recording
 * and reinitialising of results between them. One of them then installs a new WorkerSync that
 * carries the current stopping flag.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteArray.little.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.CC_Result;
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

public final class CharTest_evbelix extends Runner<CC_Result> {

    /**
     * Volatile so both workers see the WorkerSync that replaces it after each pass.
     */
    volatile WorkerSync workerSync;

    public CharTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<CC_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CharTest t;
        CharTest s;
        CC_Result r;

        public EvbelixThread_APICheck_actor1(CharTest t, CharTest s, CC_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Clears references so the instance and result are not kept alive by the thread object.
         */
        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CharTest t;
        CharTest s;
        CC_Result r;

        public EvbelixThread_APICheck_actor2(CharTest t, CharTest s, CC_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Both threads share one instance and one result. t1 is joined and checked before t2, so a
     * throwable from t1 is thrown without t2 being checked. The single result is recorded with
     * count 1.
     */
    private void evbelix_sanityCheck_API(Counter<CC_Result> counter) throws Throwable {
        CharTest s = new CharTest();
        CC_Result r = new CC_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        } else {
            t1.purge();
        }
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        } else {
            t2.purge();
        }
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every prepared instance and returns the bytes allocated meanwhile, as
     * reported by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CharTest[] ss;
        CC_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CharTest[] ss, CC_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor1(CharTest[] ss, CC_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Like the actor1 check, but each call writes into the matching rs[t].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CharTest[] ss;
        CC_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CharTest[] ss, CC_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor2(CharTest[] ss, CC_Result[] rs, int size) {
            for (int t = 0; t < size; t++) {
                ss[t].actor2(rs[t]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<CC_Result> counter;

        public TestResourceEstimator(Counter<CC_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds allocated bytes to res[0] and elapsed nanoseconds to res[1], so repeated calls
         * accumulate rather than overwrite.
         */
        @Override
        public void runWith(int size, long[] res) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            CharTest[] ss = new CharTest[size];
            CC_Result[] rs = new CC_Result[size];
            for (int t = 0; t < size; t++) {
                CharTest s = new CharTest();
                CC_Result r = new CC_Result();
                ss[t] = s;
                rs[t] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            t1.start();
            t2.start();

            // If a join is interrupted, that thread's byte count is not added and purge is
            // skipped.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            // Each result from the estimation run is recorded, so these trials also reach the
            // counter.
            for (int t = 0; t < size; t++) {
                counter.record(rs[t], 1);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            res[0] += endBytes - startBytes;
            res[1] += endTime - startTime;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<CC_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        // internalRun later sizes its arrays from config.strideCount, read after this call.
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<CC_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 4 give 400 instance/result pairs, walked as 4
        // strides.
        int totalSize = config.strideSize * config.strideCount;
        CharTest[] ss = new CharTest[totalSize];
        CC_Result[] rs = new CC_Result[totalSize];
        for (int t = 0; t < totalSize; t++) {
            CharTest s = new CharTest();
            CC_Result r = new CC_Result();
            ss[t] = s;
            rs[t] = r;
        }
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start, so a previous run's stop request does not end this one
        // at once.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored, and the test runs unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }
        ArrayList<CounterThread<CC_Result>> threads = new ArrayList<>(2);

        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }
        // With a time of 0 or less there is no sleep, and stopping is raised right away.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers read this flag when they build the next WorkerSync. The pass run under a sync
        // built with stopping=true is the last one.
        control.stopping = true;
        return threads;
    }

    /**
     * Records this worker's share of results without resetting anything. Integer division splits
     * the range; for totalSize=5, offset 0 covers indexes 0–1 and offset 1 covers 2–4, so every
     * index is recorded exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<CC_Result> counter, CharTest[] ss, CC_Result[] rs, CharTest s, int totalSize, int offset) {
        int totalActors = 2;
        int roundStart =  offset * totalSize / totalActors;
        int roundEnd   =  (offset + 1) * totalSize / totalActors;
        for (int index = roundStart; index < roundEnd; index++) {
            CC_Result r = rs[index];
            CharTest t = ss[index];
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same split as the final consume. It also gives each slot a fresh CharTest and
     * zeroes its result, so the next pass starts from the default state.
     */
    public static void evbelix_consume_reinit(Counter<CC_Result> counter, CharTest[] ss, CC_Result[] rs, CharTest s, int totalSize, int offset) {
        int totalActors = 2;
        int roundStart =  offset * totalSize / totalActors;
        int roundEnd   =  (offset + 1) * totalSize / totalActors;
        for (int index = roundStart; index < roundEnd; index++) {
            CC_Result r = rs[index];
            CharTest t = ss[index];
            // Without a new instance, the 'A' written on the last pass would still be in xs, and
            // readers would see it before actor1 runs again.
            ss[index] = new CharTest();
            counter.record(r, 1);
            r.r1 = (char)0;
            r.r2 = (char)0;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<CC_Result> {
        CharTest[] ss;
        CC_Result[] rs;
        CharTest t;

        public EvbelixThread_actor1(CharTest[] ss, CC_Result[] rs, CharTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<CC_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Actor1 handles the first half (updaterId 0) and binds to localAffinityMap[0] when local
         * affinity is on.
         */
        private Counter<CC_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int updaterId = 0;
            Counter<CC_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so the whole pass uses one sync even if the other worker
                // replaces the field.
                WorkerSync sync = workerSync;
                int next = 0;
                for (int base = 0; base < totalSize; base += stride) {
                    evbelix_stride_actor1(base, base + stride);
                    // The checkpoint target rises by 2 per stride, one for each worker. Waiting on
                    // it after every stride keeps the two workers on the same stride.
                    next += 2;
                    sync.awaitCheckpoint(next);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, updaterId);
                    break;
                }
                // Each worker reinitialises only its own half before the sync is swapped.
                evbelix_consume_reinit(counter, ss, rs, t, totalSize, updaterId);
                // Only the worker for which tryStartUpdate returns true builds the next sync. Both
                // then call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor1 on each instance in [base, max).
         */
        private void evbelix_stride_actor1(int base, int max) {
            CharTest[] ss = this.ss;
            CC_Result[] rs = this.rs;
            for (int index = base; index < max; index++) {
                CharTest t = ss[index];
                CC_Result r = rs[index];
                t.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<CC_Result> {
        CharTest[] ss;
        CC_Result[] rs;
        CharTest t;

        public EvbelixThread_actor2(CharTest[] ss, CC_Result[] rs, CharTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<CC_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors actor1's loop but uses updaterId 1, so it handles the upper half, and binds to
         * localAffinityMap[1].
         */
        private Counter<CC_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int updaterId = 1;
            Counter<CC_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int next = 0;
                for (int base = 0; base < totalSize; base += stride) {
                    evbelix_stride_actor2(base, base + stride);
                    next += 2;
                    sync.awaitCheckpoint(next);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, totalSize, updaterId);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, t, totalSize, updaterId);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor2 on each instance in [base, max), filling rs[index] with its two reads.
         */
        private void evbelix_stride_actor2(int base, int max) {
            CharTest[] ss = this.ss;
            CC_Result[] rs = this.rs;
            for (int index = base; index < max; index++) {
                CharTest t = ss[index];
                CC_Result r = rs[index];
                t.actor2(r);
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
