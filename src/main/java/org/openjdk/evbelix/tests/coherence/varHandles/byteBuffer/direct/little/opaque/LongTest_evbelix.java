/*
 * Runs the two actors of LongTest at the same time over many fresh instances and counts how often
 * each JJ_Result outcome appears. Before the timed run, sanityCheck does one plain two-thread pass
 * and then a sizing pass that measures allocated bytes and elapsed time. In internalRun, two
 * CounterThreads walk the shared state and result arrays stride by stride, meeting at WorkerSync
 * checkpoints. After each full round, each thread records and resets its own half of the results
 * and swaps in fresh state objects. The volatile workerSync is replaced once per round, which is
 * how a stop request reaches both workers.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.direct.little.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class LongTest_evbelix extends Runner<JJ_Result> {
    /**
     * Replaced by one of the workers at the end of each round and read by both, so it is volatile;
     * each worker copies it into a local at the start of a round so both use the same object for
     * that round.
     */
    volatile WorkerSync workerSync;

    public LongTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API pass runs first, so an exception from either actor surfaces before any sizing
        // work starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        LongTest t;
        LongTest s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(LongTest t, LongTest s, JJ_Result r) {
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
        LongTest t;
        LongTest s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(LongTest t, LongTest s, JJ_Result r) {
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
     * Runs actor1 and actor2 once each, on their own threads, against a single shared instance and
     * records the one result that actor2 fills.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        LongTest test = new LongTest();
        JJ_Result result = new JJ_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        t1.start();
        t2.start();
        t1.join();
        // Rethrows whatever the actor thread caught, so a failing actor fails the sanity check
        // instead of being counted.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        // Recorded only after both threads have joined, so actor2 has finished writing the result.
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns the difference in
     * AllocProfileSupport.getAllocatedBytes() taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        LongTest[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(LongTest[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(LongTest[] ss, JJ_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                LongTest s = ss[c];
                s.actor1();
            }

        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        LongTest[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(LongTest[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(LongTest[] ss, JJ_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                LongTest s = ss[c];
                JJ_Result r = rs[c];
                s.actor2(r);
            }

        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config try sizes: each runWith call sets up size instances, runs both
     * resource-check threads over them, and adds the measured cost into the results array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * results[0] gathers allocated bytes and results[1] gathers elapsed nanoseconds; both are
         * added to rather than overwritten, so the caller must start them at zero.
         */
        @Override
        public void runWith(int size, long[] results) {
            long apiTime = System.nanoTime();
            long memCount = AllocProfileSupport.getAllocatedBytes();
            LongTest[] ss = new LongTest[size];
            JJ_Result[] rs = new JJ_Result[size];
            for (int c = 0; c < size; c++) {
                LongTest s = new LongTest();
                JJ_Result r = new JJ_Result();
                ss[c] = s;
                rs[c] = r;
            }
            Thread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            Thread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            try {
                t1.join();
                LongThread t = ((LongThread) t1);
                results[0] += t.result();
                t.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                LongThread t = ((LongThread) t2);
                results[0] += t.result();
                t.purge();
            } catch (InterruptedException e) {}
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long apiTime2 = System.nanoTime();
            long memCount2 = AllocProfileSupport.getAllocatedBytes();
            // results[0] now holds each thread's own byte count plus the byte count of the whole
            // call, measured from before the arrays were built.
            results[0] += memCount2 - memCount;
            results[1] += apiTime2 - apiTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The stride count is adjusted using the estimator, which runs both actors for each size
        // it tries.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 50 give 5000 state and result pairs, all
        // built before any worker starts.
        int totalStride = (config.strideSize * config.strideCount);
        LongTest[] ss = new LongTest[totalStride];
        JJ_Result[] rs = new JJ_Result[totalStride];
        for (int c = 0; c < totalStride; c++) {
            ss[c] = new LongTest();
            rs[c] = new JJ_Result();
        }
        // The sync is built with stopping set to false and a party count of 2, one for each actor
        // thread.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Any failure to bind is ignored, and the run goes on without binding.
                AffinitySupport.tryBind();
            } catch (Exception ex) {}
        }
        ArrayList<CounterThread<JJ_Result>> list = new ArrayList<>(2);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<JJ_Result> t : list) {
            t.start();
        }
        // With time at zero or below there is no wait, and stopping is raised right after both
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Workers do not read this flag directly; it is copied into the next WorkerSync built at
        // the end of a round, whose stopping field ends the loop.
        control.stopping = true;
        // The threads may still be running when the list is returned.
        return list;
    }

    public static void evbelix_ni_consume_final(Counter<JJ_Result> counter, LongTest[] ss, JJ_Result[] rs, LongTest t, int totalStride, int mySlice) {
        // Splits the array into two halves by integer division: with totalStride 7, slice 0 covers
        // 0 to 3 and slice 1 covers 3 to 7, so an odd middle element goes to slice 1.
        int fromTid = mySlice*totalStride/2;
        int toTid = (mySlice+1)*totalStride/2;
        for (int tid = fromTid; tid < toTid; tid++) {
            JJ_Result r = rs[tid];
            LongTest s = ss[tid];
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<JJ_Result> counter, LongTest[] ss, JJ_Result[] rs, LongTest t, int totalStride, int mySlice) {
        int fromTid = mySlice*totalStride/2;
        int toTid = (mySlice+1)*totalStride/2;
        for (int tid = fromTid; tid < toTid; tid++) {
            JJ_Result r = rs[tid];
            LongTest s = ss[tid];
            // A new instance replaces the used one, so the next round starts from fresh state.
            ss[tid] = new LongTest();
            // Recorded before the reset, so the counted values are the ones the actors left.
            counter.record(r, 1);
            // Both fields go back to 0L so the same result object can be filled again next round.
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        LongTest[] ss;
        JJ_Result[] rs;
        LongTest t;

        public EvbelixThread_actor1(LongTest[] ss, JJ_Result[] rs, LongTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int totalStride = (config.strideSize * config.strideCount);
            int strideSize = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker 0 binds to the first entry of the affinity map, worker 1 to the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while(true) {
                WorkerSync sync = workerSync;
                int c = 0;
                // Both workers pass the same rising number to awaitCheckpoint after every stride
                // (2, 4, 6 and so on), so with 3 strides the last checkpoint is 6.
                for (int tid = 0; tid < totalStride; tid+=strideSize) {
                    evbelix_stride_actor1(tid, tid + strideSize);
                    c += 2;
                    sync.awaitCheckpoint(c);
                }
                // Checked only after a full round, so a stop never cuts a round in half; the final
                // round's results are recorded below without reinit.
                if (sync.stopping)
                    break;
                // Worker 0 only touches the first half of the arrays, so both workers can reset
                // results at once without overlap.
                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 0);
                if (sync.tryStartUpdate()) {
                    // one worker installs a fresh sync for the next round
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both workers call this, including the one that installed the new sync.
                sync.postUpdate();
            }
            // Counts this worker's half of the last round without replacing state or clearing
            // results.
            evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 0);
            return counter;
        }

        /**
         * Calls actor1 on every state in the range; toTid is exclusive.
         */
        private void evbelix_stride_actor1(int fromTid, int toTid) {
            LongTest[] ss = this.ss;
            JJ_Result[] rs = this.rs;
            for (int tid = fromTid; tid < toTid; tid++) {
                LongTest s = ss[tid];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        LongTest[] ss;
        JJ_Result[] rs;
        LongTest t;

        public EvbelixThread_actor2(LongTest[] ss, JJ_Result[] rs, LongTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int totalStride = (config.strideSize * config.strideCount);
            int strideSize = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker 1 binds to the second affinity entry.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while(true) {
                WorkerSync sync = workerSync;
                int c = 0;
                for (int tid = 0; tid < totalStride; tid+=strideSize) {
                    evbelix_stride_actor2(tid, tid + strideSize);
                    c += 2;
                    sync.awaitCheckpoint(c);
                }
                if (sync.stopping)
                    break;
                // Worker 1 records and resets the upper half, from totalStride/2 to the end.
                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 1);
                if (sync.tryStartUpdate()) {
                    // one worker installs a fresh sync for the next round
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 1);
            return counter;
        }

        /**
         * Calls actor2 on each state, with the result at the same index as the state.
         */
        private void evbelix_stride_actor2(int fromTid, int toTid) {
            LongTest[] ss = this.ss;
            JJ_Result[] rs = this.rs;
            for (int tid = fromTid; tid < toTid; tid++) {
                LongTest s = ss[tid];
                JJ_Result r = rs[tid];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
