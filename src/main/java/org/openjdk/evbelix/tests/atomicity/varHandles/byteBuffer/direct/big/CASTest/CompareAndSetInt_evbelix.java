/*
 * Runs a two-thread stress test over arrays of CompareAndSetInt instances, each paired with a
 * ZZI_Result. One thread calls actor1 and the other calls actor2 on the same instances; after both
 * finish a pass, arbiter1 fills in each result and the result is tallied in a Counter. sanityCheck
 * first runs one instance on two plain threads so that thrown exceptions come out. It then gives
 * config a resource estimator that measures allocation and elapsed time. internalRun starts both
 * workers, sleeps for the configured time and sets control.stopping; the workers meet at
 * WorkerSync checkpoints and swap the shared volatile workerSync between passes.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.big.CASTest;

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
 * Runner typed on ZZI_Result; config and control used throughout come from the base class.
 */
public final class CompareAndSetInt_evbelix extends Runner<ZZI_Result> {
    public CompareAndSetInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

   @Override
    public void sanityCheck(Counter<ZZI_Result> counter) throws Throwable {
       // The API check runs first, so an exception thrown by the actor or arbiter code surfaces
       // before any resource estimation starts.
       evbelix_sanityCheck_API(counter);
       evbelix_sanityCheck_Resource(counter);
   }

   /**
    * Wraps a single actor1 call on the shared instance; the caller reads throwable() after join to
    * rethrow any failure.
    */
   private static class EvbelixThread_APICheck_actor1 extends VoidThread
    {
        CompareAndSetInt t, s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor1(CompareAndSetInt t, CompareAndSetInt s, ZZI_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references so the instance and result can be collected once the thread has
         * finished.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 wrapper but calls actor2, so both actors run concurrently on one
     * instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread
    {
        CompareAndSetInt t, s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor2(CompareAndSetInt t, CompareAndSetInt s, ZZI_Result r) {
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
     * Runs one instance with both actors on fresh threads, then arbitrates once and records a
     * single result.
     */
    private void evbelix_sanityCheck_API(Counter<ZZI_Result> counter) throws Throwable
    {
        CompareAndSetInt s = new CompareAndSetInt();
        ZZI_Result r = new ZZI_Result();
        VoidThread jct1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread jct2 = new EvbelixThread_APICheck_actor2(null, s, r);
        jct1.start();
        jct2.start();
        jct1.join();
        if (jct1.throwable() != null) {
            throw jct1.throwable();
        }
        jct1.purge();
        jct2.join();
        if (jct2.throwable() != null) {
            throw jct2.throwable();
        }
        jct2.purge();
        // arbiter1 runs only after both joins, so the join ordering makes both actors' writes
        // visible to it.
        s.arbiter1(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries and returns the number of bytes allocated around
     * that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread
    {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Difference of the two allocation readings; for example readings of 1000 and 1640
            // give 640.
            return endAlloc - startAlloc;
        }

       private void evbelix_check_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                 ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same arrays so the two actors
     * race per index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread
    {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

       private void evbelix_check_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * runWith builds stride fresh pairs, runs both actors over them, then arbitrates and records
     * each one; it adds allocated bytes into res[0] and elapsed nanoseconds into res[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZI_Result> counter;

        public TestResourceEstimator(Counter<ZZI_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int stride, long[] res) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            CompareAndSetInt[] ss = new CompareAndSetInt[stride];
            ZZI_Result[] rs = new ZZI_Result[stride];
            for (int c = 0; c < stride; c++) {
                CompareAndSetInt s = new CompareAndSetInt();
                ZZI_Result r = new ZZI_Result();
                rs[c] = r;
                ss[c] = s;
            }
            LongThread jct1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread jct2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            jct1.start();
            jct2.start();
            // If a join is interrupted, that thread's allocation count is not added and its purge
            // is skipped; the run carries on.
            try {
                jct1.join();
                // res[0] receives the threads' own allocation here and again below the whole
                // method's allocation, so the two amounts are summed.
                res[0] += jct1.result();
                jct1.purge();
            } catch (InterruptedException e) {
                // ignored
            }
            try {
                jct2.join();
                res[0] += jct2.result();
                jct2.purge();
            } catch (InterruptedException e) {
                // ignored
            }
            for (int c = 0; c < stride; c++) {
                ss[c].arbiter1(rs[c]);
            }
            for (int c = 0; c < stride; c++) {
                counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Accumulates with += rather than assigning, so repeated calls on the same res array
            // sum their costs.
            res[0] += (endAlloc - startAlloc);
            res[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> counter) throws Throwable {
        // The estimator records into the same counter, so its results are tallied together with
        // the API check result.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * volatile so that a replacement published by one worker after a pass is seen by the other
     * when it rereads the field at the top of its loop.
     */
    volatile WorkerSync workerSync;

    @Override
    public ArrayList<CounterThread<ZZI_Result>> internalRun() {
        // Total instances per pass; for example strideSize 4 and strideCount 3 give 12 pairs
        // walked as 3 strides of 4.
        int n = config.strideSize * config.strideCount;
        CompareAndSetInt[] ss = new CompareAndSetInt[n];
        ZZI_Result[] rs = new ZZI_Result[n];
        for (int c = 0; c < n; c++) {
            ss[c] = new CompareAndSetInt();
            rs[c] = new ZZI_Result();
        }

        // Built with false as the stopping value that workers read at the end of a pass, so the
        // first pass always reinitialises rather than finishing.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle) ;

        // Reset before the workers start, because the WorkerSync objects built between passes copy
        // this flag.
        control.stopping = false;

        // Binding this thread is best effort; any exception is ignored and the run continues
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<ZZI_Result>> jctThreads = new ArrayList(2);
        jctThreads.add(new EvbelixThread_actor1(ss, rs, null));
        jctThreads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread t : jctThreads) {
           t.start();
        }

        // With time at or below zero there is no sleep, so stopping is set almost at once and the
        // run ends after the first pass that sees it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignored
            }
        }

        // Workers learn of this only through the next WorkerSync built from control.stopping; the
        // threads are returned unjoined, and each one's Counter is its internalRun result.
        control.stopping = true;
        return jctThreads;
    }

    /**
     * Each thread arbitrates and records only its half of the array, with tid 0 on [0, size/2) and
     * tid 1 on [size/2, size). For example, size 7 splits into indices 0..2 and 3..6.
     */
    public static void evbelix_ni_consume_final(Counter<ZZI_Result> counter, CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt t, int size, int tid) {
        int chunkStart = tid * size / 2;
        int chunkStop  = (tid + 1) * size / 2;
        for (int c = chunkStart; c < chunkStop; c++) {
            ZZI_Result r = rs[c];
            ss[c].arbiter1(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same split as the final consume, but replaces each instance with a new one and
     * zeroes the result fields after recording, so the next pass starts from fresh state.
     */
    public static void evbelix_consume_reinit(Counter<ZZI_Result> counter, CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt t, int size, int tid) {
        int chunkStart = tid * size / 2;
        int chunkStop  = (tid + 1) * size / 2;
        for (int c = chunkStart; c < chunkStop; c++) {
            ZZI_Result r = rs[c];
            ss[c].arbiter1(r);
            ss[c] = new CompareAndSetInt();
            counter.record(r, 1);
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1: repeats passes over all n instances until a pass's WorkerSync reports
     * stopping.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        CompareAndSetInt test;

        public EvbelixThread_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor1() {
            int n = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<ZZI_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Pins this worker to the first entry of the affinity map; actor2 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass so every checkpoint of the pass uses the same WorkerSync,
                // even if the other thread publishes a new one meanwhile.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < n; c += s) {
                    evbelix_stride_actor1(c, c + s);
                    checkpoint += 2;
                    // After stride k (counting from 1) the awaited value is 2k; for three strides
                    // these are 2, 4 and 6.
                    sync.awaitCheckpoint(checkpoint);
                }
                // Consuming starts only after the last checkpoint of the pass, and the halves keep
                // the two threads from arbitrating the same index.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, n, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, n, 0);
                    // Only the thread that wins tryStartUpdate publishes the next WorkerSync,
                    // which carries the current control.stopping value.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                }
                // Both threads call postUpdate on the old sync before looping back to reread
                // workerSync.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor1 for each index in [c, stop) using local copies of the array fields.
         */
        private void evbelix_stride_actor1(int c, int stop) {
            CompareAndSetInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int i = c; i < stop; i++) {
                CompareAndSetInt s = ss[i];
                ZZI_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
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
     * Worker for actor2, following the same pass and checkpoint protocol as the actor1 worker but
     * consuming the upper half (tid 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        CompareAndSetInt test;

        public EvbelixThread_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor2() {
            int n = config.strideSize * config.strideCount;
            int s = config.strideSize;
            Counter<ZZI_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Pins this worker to the second entry of the affinity map.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < n; c += s) {
                    evbelix_stride_actor2(c, c + s);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // tid 1 selects the upper half of the array for the final arbitration.
                    evbelix_ni_consume_final(counter, ss, rs, null, n, 1);
                    break;
                } else {
                    // Reinitialises only the upper half; the actor1 worker resets the lower half
                    // in parallel.
                    evbelix_consume_reinit(counter, ss, rs, null, n, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor2 for each index in [c, stop), on the same instances that the actor1 worker
         * touches in its matching stride.
         */
        private void evbelix_stride_actor2(int c, int stop) {
            CompareAndSetInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int i = c; i < stop; i++) {
                CompareAndSetInt s = ss[i];
                ZZI_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
