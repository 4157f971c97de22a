/*
 * Runs ShortTest's two actor methods at the same time on arrays of fresh ShortTest and S_Result
 * objects, and tallies each resulting S_Result in a Counter. sanityCheck first runs both actors
 * once on a single shared instance. It then hands config.adjustStrideCount a ResourceEstimator
 * that measures allocated bytes and elapsed nanoseconds. internalRun fills arrays of strideSize
 * times strideCount pairs and starts two CounterThreads that walk them stride by stride, meeting
 * at checkpoints of the shared workerSync. It then sleeps config.time milliseconds, sets
 * control.stopping and returns the still-running threads.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.heap.little.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.S_Result;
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

public final class ShortTest_evbelix extends Runner<S_Result> {

    /**
     * Read by both worker threads at the top of each pass and replaced by one of them between
     * passes; volatile, so a replacement written by one thread is seen by the other when it next
     * reads the field.
     */
    volatile WorkerSync workerSync;

    public ShortTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<S_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared instance; actor1 takes no result argument, so r is stored
     * here but never passed.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ShortTest t;
        ShortTest s;
        S_Result r;

        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, S_Result r) {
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

        /**
         * Passes the shared S_Result to actor2, so this is the thread whose call can write into
         * the result recorded by the API check.
         */
        private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ShortTest t;
        ShortTest s;
        S_Result r;

        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, S_Result r) {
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
     * Both actors run on the same single ShortTest, so they actually race; the t slot of each
     * thread is given null.
     */
    private void evbelix_sanityCheck_API(Counter<S_Result> counter) throws Throwable {
        ShortTest t = new ShortTest();
        S_Result r = new S_Result();
        VoidThread EvbelixThread_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread EvbelixThread_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        EvbelixThread_actor1.start();
        EvbelixThread_actor2.start();
        EvbelixThread_actor1.join();
        // throwable() exposes what internalRun threw inside the thread, and it is rethrown here so
        // the sanity check fails in the caller.
        if (EvbelixThread_actor1.throwable() != null) throw EvbelixThread_actor1.throwable();
        EvbelixThread_actor1.purge();
        EvbelixThread_actor2.join();
        if (EvbelixThread_actor2.throwable() != null) throw EvbelixThread_actor2.throwable();
        EvbelixThread_actor2.purge();
        // Recorded only after both joins, so r holds whatever actor2 wrote once both threads have
        // finished.
        counter.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ShortTest[] ss;
        S_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The value returned is the change in allocated bytes around the loop, for example
            // 1000 before and 1480 after gives 480.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Runs actor1 on the first n instances in order; rs is passed in but not used by actor1.
         */
        private void evbelix_check_actor1(ShortTest[] ss, S_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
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
        ShortTest[] ss;
        S_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, S_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(ShortTest[] ss, S_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                // Slot i of rs goes with slot i of ss, so each result comes from the instance at
                // the same index.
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
         * Runs one full round of n fresh pairs per runWith call. It adds allocated bytes to
         * parameters[0] and elapsed nanoseconds to parameters[1], and records every result into
         * the counter given at construction.
         */
        private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<S_Result> counter;

        public TestResourceEstimator(Counter<S_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int n, long[] parameters) {
            // Timing and the allocation baseline start before the arrays are built, so their
            // allocation and the counter recording fall inside both measurements.
            long csBefore = System.nanoTime();
            long footPrintBefore = AllocProfileSupport.getAllocatedBytes();
            ShortTest[] ss = new ShortTest[n];
            S_Result[] rs = new S_Result[n];
            for (int i = 0; i < n; i++) {
                ShortTest s = new ShortTest();
                S_Result r = new S_Result(); rs[i] = r;
                ss[i] = s;
            }
            LongThread EvbelixThread_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            LongThread EvbelixThread_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            EvbelixThread_actor1.start();
            EvbelixThread_actor2.start();
            try {
                EvbelixThread_actor1.join();
                // parameters[0] receives each thread's own allocation delta and, at the end, the
                // outer delta as well.
                parameters[0] += EvbelixThread_actor1.result();
                EvbelixThread_actor1.purge();
            } catch (InterruptedException e) {}
            try {
                EvbelixThread_actor2.join();
                parameters[0] += EvbelixThread_actor2.result();
                EvbelixThread_actor2.purge();
            } catch (InterruptedException e) {}
            for (int i = 0; i < n; i++) {
                this.counter.record(rs[i], 1);
            }
            long csAfter = System.nanoTime();
            long footPrintAfter = AllocProfileSupport.getAllocatedBytes();
            parameters[0] += footPrintAfter - footPrintBefore;
            parameters[1] += csAfter - csBefore;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<S_Result> counter) throws Throwable {
        // Every result produced while the stride count is tuned is recorded into the same counter
        // passed to sanityCheck.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<S_Result>> internalRun() {
        int totalThreads = 2;
        // One slot per test instance, for example a strideSize of 4 and a strideCount of 3 give 12
        // slots, split 0 to 6 and 6 to 12 between the threads when results are consumed.
        int stride = config.strideSize * config.strideCount;
        ShortTest[] ss = new ShortTest[stride];
        S_Result[] rs = new S_Result[stride];
        for (int i = 0; i < stride; i++) {
            ShortTest s = new ShortTest();
            S_Result r = new S_Result();
            ss[i] = s;
            rs[i] = r;
        }
        // The first sync is built with false, while the workers later build each replacement from
        // control.stopping; a worker tests sync.stopping only after finishing a full pass.
        workerSync = new WorkerSync(false, totalThreads, config.spinLoopStyle);
        // Reset before the threads start, so a flag left true by an earlier run does not reach the
        // first replacement sync.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Swallow the exception.
            }
        }
        ArrayList<CounterThread<S_Result>> threads = new ArrayList<>(totalThreads);
        // Both workers share the same two arrays; null is passed for t.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<S_Result> EvbelixThread_t : threads) {
            EvbelixThread_t.start();
        }
        // With a time of zero or less there is no sleep and stopping is set at once, but each
        // worker still completes every pass it has started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        this.control.stopping = true;
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<S_Result> counter, ShortTest[] ss, S_Result[] rs, ShortTest t, int stride, int threadId) {
        // Integer division splits the range into halves for threadId 0 and 1, for example a stride
        // of 7 gives 0 to 3 and 3 to 7, so each slot is consumed by one thread only.
        int from = stride * threadId / 2;
        int to = stride * (threadId + 1) / 2;
        for (int i = from; i < to; i++) {
            S_Result r = rs[i];
            ShortTest s = ss[i];
            counter.record(r, 1);
        }
    }

    /**
     * Records each result in this thread's half, then puts a new ShortTest in the slot and zeroes
     * r1. The next pass therefore starts from fresh state, and recording must come before the
     * reset.
     */
    public static void evbelix_consume_reinit(Counter<S_Result> counter, ShortTest[] ss, S_Result[] rs, ShortTest t, int stride, int threadId) {
        int from = stride * threadId  / 2;
        int to = stride * (threadId + 1) / 2;
        for (int i = from; i < to; i++) {
            S_Result r = rs[i];
            ShortTest s = ss[i];
            ss[i] = new ShortTest();
            counter.record(r, 1);
            r.r1 = (short)0;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<S_Result> {

        ShortTest[] ss;
        S_Result[] rs;
        ShortTest t;

        public EvbelixThread_actor1(ShortTest[] ss, S_Result[] rs, ShortTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<S_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<S_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int nextStride;
            int strideSize = config.strideSize;
            Counter<S_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // actor1 binds to entry 0 of the affinity map and actor2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so both the checkpoints and the stopping test of this pass
                // use the same sync even if the field is replaced meanwhile.
                WorkerSync sync = workerSync;
                int syncCount = 0;
                // stride is an exact multiple of strideSize, so the last nextStride equals stride
                // and no index passes the array end.
                for (int strideStart = 0; strideStart < stride; strideStart = nextStride) {
                    nextStride = strideStart + strideSize;
                    evbelix_stride_actor1(strideStart, nextStride);
                    // Both workers add 2 per stride and pass the same running count, for example
                    // 2, 4 and 6 over three strides, so their checkpoints line up stride by
                    // stride.
                    syncCount += 2;
                    sync.awaitCheckpoint(syncCount);
                }
                // On the stopping pass results are recorded without reinitialising, and the
                // counter is returned as this thread's tally.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 0);
                    // Only the worker for which tryStartUpdate returns true builds the
                    // replacement. It carries control.stopping, so the first pass after the main
                    // thread sets the flag is the last.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Called by both workers on the old sync before either returns to the loop top
                    // and reads workerSync again.
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            ShortTest[] ss = this.ss;
            S_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                ss[i].actor1(
                  );
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

        public class EvbelixThread_actor2 extends CounterThread<S_Result> {

        ShortTest[] ss;
        S_Result[] rs;
        ShortTest t;

        public EvbelixThread_actor2(ShortTest[] ss, S_Result[] rs, ShortTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<S_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<S_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int nextStride;
            int strideSize = config.strideSize;
            Counter<S_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int syncCount = 0;
                for (int strideStart = 0; strideStart < stride; strideStart = nextStride) {
                    nextStride = strideStart + strideSize;
                    evbelix_stride_actor2(strideStart, nextStride);
                    syncCount += 2;
                    sync.awaitCheckpoint(syncCount);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor2 on each slot of the stride, handing it the S_Result at the same index so its
         * outcome is stored there for the consume step.
         */
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            ShortTest[] ss = this.ss;
            S_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                ShortTest t = ss[i];
                S_Result r = rs[i];
                int trap = r.evbelix_trap;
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
