/*
 * Drives ByteTest's two actors for the harness. sanityCheck first runs each actor once on one
 * instance to surface exceptions, then measures time and allocation of batch runs so the config
 * can size its strides. internalRun then starts two CounterThreads that sweep a shared pool of
 * ByteTest and BB_Result objects stride by stride, meeting at a WorkerSync checkpoint after every
 * stride. After each pass, each thread counts and resets its own half of the pool and one of them
 * installs the next WorkerSync carrying control.stopping. Both threads leave after the pass whose
 * sync says stop, and each returns its own counter.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.fields.acqrel;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.BB_Result;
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
 * Runner that drives ByteTest with two actors on separate threads and counts each distinct
 * BB_Result.
 */
public final class ByteTest_evbelix extends Runner<BB_Result> {
    /**
     * Volatile so both actors see the instance that one of them installs between rounds.
     */
    volatile WorkerSync workerSync;

    /**
     * Runner keeps the config, and the rest of this class reads stride sizes, run time, spin style
     * and affinity settings from it.
     */
    public ByteTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<BB_Result> counter) throws Throwable {
        // The API check runs first, so an actor that throws fails before any estimator run builds
        // large arrays.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check; the caller always passes t as null, and t and r are only
     * cleared again by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        ByteTest t;
        ByteTest s;
        BB_Result r;

        public EvbelixThread_APICheck_actor1(ByteTest t, ByteTest s, BB_Result r) {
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
         * The owner calls this after join; clearing the fields lets the test objects be collected
         * while the thread object is still referenced.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but it calls actor2, which stores both of its reads into r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        ByteTest t;
        ByteTest s;
        BB_Result r;

        public EvbelixThread_APICheck_actor2(ByteTest t, ByteTest s, BB_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<BB_Result> counter) throws Throwable {
        ByteTest s = new ByteTest();
        BB_Result r = new BB_Result();
        // The API check runs each actor once on a single shared instance to surface exceptions
        // before any timed run.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        // Both threads start before either is joined, so the two actors can overlap on the shared
        // instance.
        t1.start();
        t2.start();
        // Threads are joined in order, and the first failure is rethrown; if actor1 fails, actor2
        // is not purged.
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
        // The one observed pair goes into the sanity counter with weight 1.
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size elements of ss and returns, through internalRun, the bytes
     * this thread allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        ByteTest[] ss;
        BB_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(ByteTest[] ss, BB_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Bytes allocated by this thread during the loop only, excluding setup.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(ByteTest[] ss, BB_Result[] rs, int size) {
            // size equals the array lengths built by runWith, so the loop visits every element
            // once.
            for (int c = 0; c < size; c++) {
            ByteTest s = ss[c];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Counterpart that calls actor2 with the result at the same index, so ss[c] and rs[c] always
     * form one test pair.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        ByteTest[] ss;
        BB_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(ByteTest[] ss, BB_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(ByteTest[] ss, BB_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
            ByteTest s = ss[c];
            BB_Result r = rs[c];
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
     * Measures one batch of size pairs for adjustStrideCount and records every batch outcome into
     * the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<BB_Result> counter;

        public TestResourceEstimator(Counter<BB_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            // res[0] collects allocated bytes from both actor threads and from this thread, and
            // res[1] collects elapsed wall time in nanoseconds.
            long startWall = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            // One fresh pair per iteration, so no actor call sees state left by another iteration.
            ByteTest[] ss = new ByteTest[size];
            BB_Result[] rs = new BB_Result[size];
            for (int c = 0; c < size; c++) {
                ByteTest s = new ByteTest();
                BB_Result r = new BB_Result();
                rs[c] = r;
                ss[c] = s;
            }
            // Both actor threads sweep the same arrays from index 0 upward with no checkpoint, so
            // a pair is raced only as far as the two threads happen to overlap.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss,rs,size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss,rs,size);
            t1.start();
            t2.start();
            try {
                // If interrupted, the thread's allocation is not added and it is not purged.
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            // Results are recorded after the joins, with weight 1 each, so every estimator call
            // adds size entries to the sanity counter.
            for (int c = 0; c < size; c++) {
                BB_Result r = rs[c];
                counter.record(r, 1);
            }
            long endWall = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            res[0] += (endAlloc - startAlloc);
            res[1] += (endWall - startWall);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<BB_Result> counter) throws Throwable {
        // The estimator is handed to the config, which uses the measured cost to choose the stride
        // count.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<BB_Result>> internalRun() {
        // All strides share one pool of objects: with a stride size of 64 and a stride count of 4,
        // 256 objects make up 4 strides per round.
        int numObjects = config.strideSize * config.strideCount;
        // Both actors share these arrays for the whole run: ss[i] always pairs with rs[i], and the
        // objects are reused on every pass rather than reallocated.
        ByteTest[] ss = new ByteTest[numObjects];
        BB_Result[] rs = new BB_Result[numObjects];
        // Every slot is filled before the threads start, so no actor sees a null element.
        for (int c = 0; c < numObjects; c++) {
            ss[c] = new ByteTest();
            rs[c] = new BB_Result();
        }
        // Built for two parties with stopping false, so the first pass can never end the run.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the actors start so that a stop request left from an earlier run does not
        // end this one at once.
        control.stopping = false;
        // A failed bind is ignored, so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        {
            // The actors get the shared arrays and a null s, and they index the arrays themselves.
            ArrayList<CounterThread<BB_Result>> threads = new ArrayList(2);
             threads.add(new EvbelixThread_actor1(ss,rs,null));
             threads.add(new EvbelixThread_actor2(ss,rs,null));
            for (CounterThread<BB_Result> t : threads) {
                t.start();
            }
            // With time 0 or less the stop flag is set at once, yet the actors still finish at
            // least one full pass, because the first sync was built with stopping false.
            if (config.time > 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(config.time);
                } catch (InterruptedException e) {
                }
            }
            // The actors are returned still running; they stop only at the end of a round after
            // seeing this flag.
            control.stopping = true;
            return threads;
        }
    }

    /**
     * Called once per thread after the stopping pass; each result in this thread's half is
     * recorded with weight 1 and left unchanged.
     */
    public static void evbelix_ni_consume_final(Counter<BB_Result> counter, ByteTest[] ss,
        BB_Result[] rs, ByteTest s, int numObjects, int arbiterId) {
        // Each arbiter consumes one half of the objects by integer division, so the halves never
        // overlap and always cover every index: for 7 objects, arbiter 0 takes 0..2 and arbiter 1
        // takes 3..6.
        int start = (arbiterId * numObjects / 2);
        int end = ((arbiterId + 1) * numObjects / 2);

        for (int c = start; c < end; c++) {
            BB_Result r = rs[c];
            ByteTest t = ss[c];
            counter.record(r, 1L);
        }
    }

    /**
     * Counts and resets this arbiter's half after each pass that is not the last; because each
     * thread touches only its own half, the two threads never reset the same slot.
     */
    public static void evbelix_consume_reinit(Counter<BB_Result> counter, ByteTest[] ss,
        BB_Result[] rs, ByteTest s, int numObjects, int arbiterId) {
        int start = (arbiterId * numObjects / 2);
        int end = ((arbiterId + 1) * numObjects / 2);

        for (int c = start; c < end; c++) {
            BB_Result r = rs[c];
            ByteTest t = ss[c];
            // The test object and result are reset to their initial state so the next round starts
            // clean; the result is recorded before its fields are cleared.
            t.x = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * An inner class, so it can read config, control and the current workerSync field of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<BB_Result> {
        ByteTest[] ss;
        BB_Result[] rs;
        ByteTest s;
        public EvbelixThread_actor1(ByteTest[] ss, BB_Result[] rs, ByteTest s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<BB_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<BB_Result> evbelix_iteration_actor1() {
            int numTestObjs = config.strideSize * config.strideCount;
            // Despite its name, this holds the stride size, which is the step of the stride loop.
            int numStrides = config.strideSize;
            int syncIters = 0;
            // Each stride raises the checkpoint by 2, so after strides one, two and three this
            // actor waits on 2, 4 and 6.
            int syncStep = 2;

            Counter<BB_Result> counter = new Counter();

            // Arbiter 0 owns the lower half of the pool when results are consumed.
            int arbiterId = 0;
            int currStride;
            int startIdx;
            int endIdx;
            if (config.localAffinity) {
                // Each actor binds to its own slot in the affinity map: 0 for this one, 1 for the
                // other.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // This is re-read every round because the thread that wins the update replaces the
                // shared instance at the end of a round.
                WorkerSync workerSync = ByteTest_evbelix.this.workerSync;
                syncIters = 0;
                // For 256 slots and a stride of 64, startIdx takes 0, 64, 128 and 192, and the
                // loop stops before 256.
                for (currStride = 0; currStride < numTestObjs; currStride += numStrides) {
                    startIdx = currStride;
                    endIdx = currStride + numStrides;

                    evbelix_stride_actor1(startIdx, endIdx);
                    syncIters += syncStep;
                    // Both actors use the same step and stride count, so their checkpoint numbers
                    // match stride for stride, and neither starts a stride before the other has
                    // finished the previous one.
                    workerSync.awaitCheckpoint(syncIters);
                }
                // Stopping is checked only after a full pass over all strides, so both actors
                // leave in the same round and no half-run stride is counted.
                if (workerSync.stopping) break;

                evbelix_consume_reinit(counter, ss, rs, s, numTestObjs, arbiterId);
                // The winner of the update installs a fresh WorkerSync that carries the current
                // stop request, which the next round then sees.
                if (workerSync.tryStartUpdate()) {
                    // The new sync copies control.stopping at this moment, so a stop requested
                    // mid-pass takes effect on the following pass, not on the one just finished.
                    ByteTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both threads call this, winner and loser alike, and the winner calls it only
                // after storing the new instance.
                workerSync.postUpdate();
            }

            // No reset is needed on the final pass because no round follows it.
            evbelix_ni_consume_final(counter, ss, rs, s, numTestObjs, arbiterId);

            // The returned counter holds only results from this thread's half of each pass.
            return counter;
        }

        /**
         * Runs actor1 on every slot in [startIdx, endIdx); the pool size is a multiple of the
         * stride, so endIdx never passes the end of the arrays.
         */
        private void evbelix_stride_actor1(int startIdx, int endIdx) {
            ByteTest[] ss = this.ss;
            BB_Result[] rs = this.rs;
            for (int i = startIdx; i < endIdx; i++) {
                ByteTest s = ss[i];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
    /**
     * Mirror of the actor1 thread with arbiter 1 and affinity slot 1, calling actor2 with the
     * matching result slot.
     */
    public class EvbelixThread_actor2 extends CounterThread<BB_Result> {
        ByteTest[] ss;
        BB_Result[] rs;
        ByteTest s;
        public EvbelixThread_actor2(ByteTest[] ss, BB_Result[] rs, ByteTest s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<BB_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<BB_Result> evbelix_iteration_actor2() {
            int numTestObjs = config.strideSize * config.strideCount;
            int numStrides = config.strideSize;
            int syncIters = 0;
            int syncStep = 2;

            Counter<BB_Result> counter = new Counter();

            // Arbiter 1 owns the upper half of the pool.
            int arbiterId = 1;
            int currStride;
            int startIdx;
            int endIdx;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync workerSync = ByteTest_evbelix.this.workerSync;
                syncIters = 0;
                for (currStride = 0; currStride < numTestObjs; currStride += numStrides) {
                    startIdx = currStride;
                    endIdx = currStride + numStrides;

                    evbelix_stride_actor2(startIdx, endIdx);
                    syncIters += syncStep;
                    workerSync.awaitCheckpoint(syncIters);
                }
                if (workerSync.stopping) break;

                // Consumes the upper half; together with actor1's lower half, every result of the
                // pass is counted exactly once.
                evbelix_consume_reinit(counter, ss, rs, s, numTestObjs, arbiterId);
                if (workerSync.tryStartUpdate()) {
                    ByteTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, s, numTestObjs, arbiterId);

            return counter;
        }

        private void evbelix_stride_actor2(int startIdx, int endIdx) {
            ByteTest[] ss = this.ss;
            BB_Result[] rs = this.rs;
            for (int i = startIdx; i < endIdx; i++) {
                ByteTest s = ss[i];
                BB_Result r = rs[i];
                int trap = r.evbelix_trap;
                // The result at index i receives both reads of state object i.
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
