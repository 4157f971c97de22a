/*
 * Runs the two actor methods of a DirectByteBufferAtomicityTests.ByteTest concurrently over shared
 * MyState and J_Result objects and tallies each result in a Counter. sanityCheck first runs each
 * actor once in its own thread on a single state. It then hands config a ResourceEstimator that
 * times batches and measures their allocation. internalRun builds strideSize × strideCount
 * state/result pairs and starts one worker per actor, then sets control.stopping after config.time
 * milliseconds. The workers step through the arrays stride by stride, meeting at WorkerSync
 * checkpoints. After each pass each worker records and resets its half of the results, and a fresh
 * WorkerSync is installed for the next pass.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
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
 * The type parameter J_Result is the outcome type recorded by every Counter in this runner.
 */
public final class DirectByteBufferAtomicityTests_ByteTest_evbelix extends Runner<J_Result> {

    /**
     * Both workers read this field at the start of each pass, and the winner of tryStartUpdate
     * replaces it between passes; volatile makes that replacement visible to the other worker.
     */
    volatile WorkerSync workerSync;

    public DirectByteBufferAtomicityTests_ByteTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<J_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a throwing actor aborts the sanity
        // check before any stride sizing happens.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared state and result; purge drops the references once the
     * thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        DirectByteBufferAtomicityTests.ByteTest t;
        DirectByteBufferAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor1(DirectByteBufferAtomicityTests.ByteTest t, DirectByteBufferAtomicityTests.MyState s, J_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Counterpart of the actor1 API-check thread that calls actor2 on the same state and result
     * objects.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        DirectByteBufferAtomicityTests.ByteTest t;
        DirectByteBufferAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor2(DirectByteBufferAtomicityTests.ByteTest t, DirectByteBufferAtomicityTests.MyState s, J_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both threads share one MyState, one J_Result and one ByteTest, so the single recorded result
     * reflects one concurrent run of both actors.
     */
    private void evbelix_sanityCheck_API(Counter<J_Result> counter) throws Throwable {
        DirectByteBufferAtomicityTests.MyState s = new DirectByteBufferAtomicityTests.MyState();
        J_Result r = new J_Result();
        DirectByteBufferAtomicityTests.ByteTest t = new DirectByteBufferAtomicityTests.ByteTest();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        thread1.join();
        // A throwable from actor1 is rethrown before thread2 is joined, so thread2 may still be
        // running when the exception leaves this method.
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();
        counter.record(r, 1);
    }

    /**
     * Applies actor1 to every pair in the batch and returns the bytes reported allocated while
     * doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        DirectByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(DirectByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytesBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long bytesAfter = AllocProfileSupport.getAllocatedBytes();
            // For example, 1000 bytes before and 1640 after gives 640 for this thread's share of
            // the batch.
            return bytesAfter - bytesBefore;
        }

        private void evbelix_check_actor1(DirectByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            // Each resource-check thread builds its own ByteTest, whereas internalRun shares one
            // test instance between both workers.
            DirectByteBufferAtomicityTests.ByteTest t = new DirectByteBufferAtomicityTests.ByteTest();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same arrays so both actors touch
     * each pair.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        DirectByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(DirectByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytesBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long bytesAfter = AllocProfileSupport.getAllocatedBytes();
            return bytesAfter - bytesBefore;
        }

        private void evbelix_check_actor2(DirectByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            DirectByteBufferAtomicityTests.ByteTest t = new DirectByteBufferAtomicityTests.ByteTest();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one batch of a requested size so config can size strides; every result produced is
     * also recorded into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<J_Result> counter;

        public TestResourceEstimator(Counter<J_Result> counter) {
            this.counter = counter;
        }

        /**
         * cnts[0] accumulates allocated bytes and cnts[1] accumulates elapsed nanoseconds. Both
         * are added to, not overwritten, so the caller can sum across several calls.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            DirectByteBufferAtomicityTests.MyState[] ls = new DirectByteBufferAtomicityTests.MyState[size];
            J_Result[] lr = new J_Result[size];
            DirectByteBufferAtomicityTests.ByteTest t = new DirectByteBufferAtomicityTests.ByteTest();
            for (int c = 0; c < size; c++) {
                DirectByteBufferAtomicityTests.MyState s = new DirectByteBufferAtomicityTests.MyState();
                J_Result r = new J_Result();

                lr[c] = r;
                ls[c] = s;
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();
            // If the join is interrupted, this thread's allocation is not added and it is not
            // purged; the method still goes on to the second thread.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {}
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {}
            // Results are recorded only after both threads have been joined, once each with count
            // 1.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // The whole-batch allocation measured around setup and both threads is added on top of
            // the per-thread figures.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += (time2 - time1);
        }
    }


    private void evbelix_sanityCheck_Resource(Counter<J_Result> counter) throws Throwable {
        // What sizes get chosen is up to config; this runner only supplies the estimator.
        config.adjustStrideCount(new DirectByteBufferAtomicityTests_ByteTest_evbelix.TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<J_Result>> internalRun() {
        DirectByteBufferAtomicityTests.ByteTest test = new DirectByteBufferAtomicityTests.ByteTest();
        // For example, strideSize 100 and strideCount 4 give 400 state/result pairs, walked as
        // four strides per pass.
        int len = config.strideSize * config.strideCount;
        DirectByteBufferAtomicityTests.MyState[] ls = new DirectByteBufferAtomicityTests.MyState[len];
        J_Result[] lr = new J_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new DirectByteBufferAtomicityTests.MyState();
            lr[c] = new J_Result();
        }
        // The WorkerSync is built for two parties with stopping false, so at least one full pass
        // runs before the workers can stop.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start so that a stop flag left from an earlier run is not
        // picked up by the next WorkerSync.
        control.stopping = false;
        // Binding the controlling thread is best effort; any failure is swallowed and the run
        // continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore any exception
            }
        }
        ArrayList<CounterThread<J_Result>> threads = new ArrayList<>(2);
        threads.add(new DirectByteBufferAtomicityTests_ByteTest_evbelix.EvbelixThread_actor1(ls, lr, test));
        threads.add(new DirectByteBufferAtomicityTests_ByteTest_evbelix.EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<J_Result> t : threads) {
            t.start();
        }
        // When time is zero or negative there is no sleep, and stopping is set at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        control.stopping = true;
        // The threads are returned still running; the caller is responsible for collecting their
        // counters.
        return threads;
    }

    /**
     * Records this actor's half of the results without resetting anything, used on the last pass.
     * For example, len 400 gives actor 0 indices 0–199 and actor 1 indices 200–399. With len 5,
     * actor 0 gets 0–1 and actor 1 gets 2–4, so the halves never overlap and cover every index.
     */
    public static void evbelix_ni_consume_final(Counter<J_Result> cnt,
                DirectByteBufferAtomicityTests.MyState[] ls, J_Result[] lr,
                DirectByteBufferAtomicityTests.ByteTest test, int len, int actor) {
        int left = (actor * len / 2);
        int right = ((actor + 1) * len / 2);
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            DirectByteBufferAtomicityTests.MyState s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records each result in this actor's half, then gives the slot a fresh MyState and zeroes r1
     * so the next pass starts from clean state. Because each worker only touches its own half, the
     * two never reset the same slot.
     */
    public static void evbelix_consume_reinit(Counter<J_Result> cnt,
                DirectByteBufferAtomicityTests.MyState[] ls, J_Result[] lr,
                DirectByteBufferAtomicityTests.ByteTest test, int len, int actor) {
        int left = (actor * len / 2);
        int right = ((actor + 1) * len / 2);
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            DirectByteBufferAtomicityTests.MyState s = ls[c];
            {
                ls[c] = new DirectByteBufferAtomicityTests.MyState();
                cnt.record(r, 1);
                r.r1 = 0;
            }
        }
    }
    /**
     * This is an inner class, so it reads config, control and workerSync from the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<J_Result> {
        DirectByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        DirectByteBufferAtomicityTests.ByteTest test;

        public EvbelixThread_actor1(DirectByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, DirectByteBufferAtomicityTests.ByteTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<J_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // A local snapshot keeps the whole pass on one WorkerSync even if the other worker
                // installs a new one.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // Both workers advance the checkpoint by 2 per stride in the same sequence, so
                    // they wait on matching values. Four strides give 2, 4, 6, 8.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // stopping comes from the snapshot, which copied control.stopping when it was
                // created. A stop request therefore ends the loop only at the end of a pass whose
                // sync already carried it.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                    // Only the thread that wins tryStartUpdate installs the next WorkerSync, but
                    // both call postUpdate on the old one.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

        }

        /**
         * Runs actor1 on indices start up to end, exclusive, using locals copied from the fields
         * for the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            DirectByteBufferAtomicityTests.ByteTest lt = test;
            DirectByteBufferAtomicityTests.MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                DirectByteBufferAtomicityTests.MyState s = ls[c];
                J_Result r = lr[c];
                int trap_r = r.evbelix_trap;
            {
                lt.actor1(s, r);
            }
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same loop as the actor1 worker, but bound to localAffinityMap[1] and consuming the upper
     * half of the arrays as actor 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<J_Result> {
        DirectByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        DirectByteBufferAtomicityTests.ByteTest test;

        public EvbelixThread_actor2(DirectByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, DirectByteBufferAtomicityTests.ByteTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<J_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

        }

        /**
         * Runs actor2 on the same index range that the actor1 worker covers in its matching
         * stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            DirectByteBufferAtomicityTests.ByteTest lt = test;
            DirectByteBufferAtomicityTests.MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                DirectByteBufferAtomicityTests.MyState s = ls[c];
                J_Result r = lr[c];
                int trap_r = r.evbelix_trap;
            {
                lt.actor2(s, r);
            }
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
