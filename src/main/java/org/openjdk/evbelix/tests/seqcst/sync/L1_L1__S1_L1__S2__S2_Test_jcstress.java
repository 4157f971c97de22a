/*
 * Runs a four-actor concurrency test over instances of L1_L1__S1_L1__S2__S2_Test and collects
 * IIIII_Result outcomes into Counters. sanityCheck runs first: one instance is run by four plain
 * threads and judged, then an estimator runs the actors over a stride of fresh instances so the
 * config can adjust its stride count. internalRun allocates strideSize * strideCount instances,
 * starts four workers that each apply one actor to every instance, and raises control.stopping
 * after config.time milliseconds. Workers meet at a shared WorkerSync, judge and reset their
 * quarter after each pass, and stop after a pass run under a WorkerSync created with stopping set.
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

/**
 * The CounterThread inner classes are non-static so they can read this runner's config, control
 * and workerSync fields.
 */
public final class L1_L1__S1_L1__S2__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * The barrier shared by the four workers. It is volatile because the worker that wins
     * tryStartUpdate replaces it, and the others read it at the top of their next pass.
     * internalRun sets the first one with stopping false.
     */
    volatile WorkerSync workerSync;
    public L1_L1__S1_L1__S2__S2_Test_jcstress(ForkedTestConfig c) {
        super(c);
    }
    /**
     * The API check runs before the resource check. A Throwable from the API check propagates, so
     * the resource check does not run.
     */
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Plain thread for the API check that calls actor1 once on the shared instance with the shared
     * result. Field t is given null at its only construction site.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1_L1__S2__S2_Test t;
        L1_L1__S1_L1__S2__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L1__S1_L1__S2__S2_Test t, L1_L1__S1_L1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor1(r);
        }
        /**
         * Drops the references after join so that the finished thread object does not keep the
         * instance and result reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
      }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1_L1__S2__S2_Test t;
        L1_L1__S1_L1__S2__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L1__S1_L1__S2__S2_Test t, L1_L1__S1_L1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor2(r);
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
      }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1_L1__S2__S2_Test t;
        L1_L1__S1_L1__S2__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L1__S1_L1__S2__S2_Test t, L1_L1__S1_L1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            // actor3 takes no result, so r is held only so that purge can clear it.
            s.actor3();
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
      }
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1_L1__S2__S2_Test t;
        L1_L1__S1_L1__S2__S2_Test s;
        IIIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L1__S1_L1__S2__S2_Test t, L1_L1__S1_L1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor4();
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
      }
    /**
     * Runs all four actors once, concurrently, on one instance and one result, then judges with
     * arbiter and records a single observation. Joins happen in actor order, so if several actors
     * throw, the first in that order is rethrown, and the later threads are then neither joined
     * nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L1__S1_L1__S2__S2_Test s = new L1_L1__S1_L1__S2__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        actor1.join();
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) throw actor4.throwable();
        actor4.purge();
        // arbiter runs only after all four joins, so by the Java memory model it sees every
        // actor's writes.
        s.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Resource-check thread. It runs actor1 over the first s slots and returns the bytes allocated
     * meanwhile, taking the AllocProfileSupport readings before and after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int s;
        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }
        /**
         * strideSize is the field s. Each index pairs the instance and the result in the same
         * slot, so both arrays need at least strideSize elements.
         */
        private void evbelix_check_actor1(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int strideSize) {
            for (int t = 0; t < strideSize; t++) {
                L1_L1__S1_L1__S2__S2_Test s = ss[t];
                IIIII_Result r = rs[t];
                s.actor1(r);
            }
        }
        /**
         * Clears the two arrays. s is a primitive and needs no clearing.
         */
        public void purge() {
            ss = null;
            rs = null;
        }
      }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int s;
        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }
        private void evbelix_check_actor2(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int strideSize) {
            for (int t = 0; t < strideSize; t++) {
                L1_L1__S1_L1__S2__S2_Test s = ss[t];
                IIIII_Result r = rs[t];
                s.actor2(r);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
      }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int s;
        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }
        /**
         * actor3 takes no result, so rs is not read in this loop.
         */
        private void evbelix_check_actor3(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int strideSize) {
            for (int t = 0; t < strideSize; t++) {
                L1_L1__S1_L1__S2__S2_Test s = ss[t];
                s.actor3();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
      }
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int s;
        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }
        private void evbelix_check_actor4(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int strideSize) {
            for (int t = 0; t < strideSize; t++) {
                L1_L1__S1_L1__S2__S2_Test s = ss[t];
                s.actor4();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
      }
    /**
     * Estimator handed to config.adjustStrideCount. Each runWith call measures one stride and adds
     * its cost into res: res[0] collects allocated bytes and res[1] collects elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;
        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }
        /**
         * Builds stride fresh instance and result pairs, runs the four actors over all of them on
         * separate threads, then judges and records each pair. res is added to, not overwritten,
         * so repeated calls sum their costs. res[0] receives each thread's own allocation delta
         * and also the whole call's delta, measured on the calling thread.
         */
        public void runWith(int stride, long[] res) {
            long opsStart = System.nanoTime();
            long protoSum = AllocProfileSupport.getAllocatedBytes();
            L1_L1__S1_L1__S2__S2_Test[] s = new L1_L1__S1_L1__S2__S2_Test[stride];
            IIIII_Result[] r = new IIIII_Result[stride];
            for (int i = 0; i < stride; i++) {
                L1_L1__S1_L1__S2__S2_Test server = new L1_L1__S1_L1__S2__S2_Test();
                IIIII_Result r1  = new IIIII_Result();
                s[i] = server;
                r[i] = r1;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(s, r, stride);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(s, r, stride);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(s, r, stride);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(s, r, stride);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // If a join is interrupted, that thread's result and purge are skipped, and the next
            // thread is still joined.
            try {
                actor1.join();
                res[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2.join();
                res[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3.join();
                res[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor4.join();
                res[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
            }
            // All arbiters run after the four join attempts and before any result is recorded.
            for (int i = 0; i < stride; i++) {
                s[i].arbiter(r[i]); 
            }
            for (int i = 0; i < stride; i++) {
                counter.record(r[i], 1);
            }
            long opsEnd = System.nanoTime();
            long sum = AllocProfileSupport.getAllocatedBytes();
            res[0] += (sum - protoSum);
            res[1] += (opsEnd - opsStart);
        }
    }
    /**
     * The stride count that results is chosen by ForkedTestConfig, using the costs the estimator
     * reports.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    /**
     * Allocates one instance and one result for each of strideSize * strideCount slots, shared by
     * all four workers. For example, strideSize 64 and strideCount 4 give 256 slots, and each slot
     * is visited by actor1 through actor4 once per pass.
     */
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        int totalStride = config.strideSize * config.strideCount;
        L1_L1__S1_L1__S2__S2_Test[] s = new L1_L1__S1_L1__S2__S2_Test[totalStride];
        IIIII_Result[] r = new IIIII_Result[totalStride];
        for (int i = 0; i < totalStride; i++) {
            L1_L1__S1_L1__S2__S2_Test server = new L1_L1__S1_L1__S2__S2_Test();
            IIIII_Result r1 = new IIIII_Result();
            s[i] = server;
            r[i] = r1;
        }
        // Created before the threads start so that every worker reads a non-null sync on its first
        // pass. The 4 is the number of workers.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Must be false before the workers start. Workers copy control.stopping into each
        // replacement WorkerSync, so a stale true would end the run after the second pass.
        control.stopping = false;
        // A failure to bind is ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(s, r, null));
        threads.add(new EvbelixThread_actor2(s, r, null));
        threads.add(new EvbelixThread_actor3(s, r, null));
        threads.add(new EvbelixThread_actor4(s, r, null));
        for (CounterThread<IIIII_Result> thread : threads) {
            thread.start();
        }
        // The run length comes from this sleep. With time 0 or less, stopping is raised at once,
        // and the workers stop after the first pass whose WorkerSync is built after that.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Only raises the flag. Workers see it through the next WorkerSync created and finish that
        // pass, so the returned threads may still be running.
        control.stopping = true;
        return threads;
    }
    /**
     * Final judging for one worker: runs arbiter on and records each slot in quarter index of the
     * stride slots, with no reset. For example, stride 10 gives index 0 slots 0 to 1, index 1
     * slots 2 to 4, index 2 slots 5 to 6 and index 3 slots 7 to 9. Integer division makes the four
     * ranges cover all ten slots with no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1__S1_L1__S2__S2_Test[] s, IIIII_Result[] r, L1_L1__S1_L1__S2__S2_Test local_s, int stride, int index) {
        int chunkStart = index * stride / 4;
        int chunkEnd = (index + 1) * stride / 4;
        for (int t = chunkStart; t < chunkEnd; t++) {
            IIIII_Result result = r[t];
            L1_L1__S1_L1__S2__S2_Test test = s[t];
            test.arbiter(result);
            counter.record(result, 1);
        }
    }
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1__S1_L1__S2__S2_Test[] s, IIIII_Result[] r, L1_L1__S1_L1__S2__S2_Test local_s, int stride, int index) {
        // Uses the same quarter split as evbelix_ni_consume_final, so each worker resets only the
        // slots it judged. Together the four workers cover all totalStride slots.
        int chunkStart = index * stride / 4;
        int chunkEnd = (index + 1) * stride / 4;
        for (int t = chunkStart; t < chunkEnd; t++) {
            IIIII_Result r1 = r[t];
            L1_L1__S1_L1__S2__S2_Test s1 = s[t];
            // arbiter and record both see this pass's values before any instance or result field
            // is reset, so the next pass starts from zeros.
            s1.arbiter(r1);
            // Of the instance's fields, only x1 and x2 are reset here.
            s1.x1 = s1.x2 = 0;
            counter.record(r1, 1);
            r1.r1 = 0;
            r1.r2 = 0;
            r1.r3 = 0;
            r1.r4 = 0;
            r1.r5 = 0;
        }
    }
    /**
     * Worker at index 0. In each pass it applies actor1 to every slot, then judges only quarter 0.
     * internalRun passes null for field s.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> { 
        L1_L1__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1_L1__S2__S2_Test s;
        public EvbelixThread_actor1(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public Counter<IIIII_Result> internalRun() {
            Counter<IIIII_Result> r = evbelix_iteration_actor1();
            return r;
        }
        /**
         * Each pass walks all slots one stride at a time and calls awaitCheckpoint after each
         * stride with t, which grows by 4 (one per worker) per stride. With 3 strides, t takes the
         * values 4, 8 and 12. If the sync of the finished pass has stopping set, the worker does a
         * final judging and returns. Otherwise it judges and resets its quarter, one worker
         * installs a new WorkerSync, and all workers call postUpdate.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int totalStride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // workerSync is read once per pass, so every stride in the pass uses the same sync
                // even after another worker swaps in a new one.
                WorkerSync sync = workerSync;
                int t = 0;
                for (int i = 0; i < totalStride; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    t += 4;
                    sync.awaitCheckpoint(t);
                }
                // Checked only after the whole pass, so the pass under a stopping sync is
                // completed before the last judging.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 0);
                WorkerSync newSync = null;
                // Only the worker whose tryStartUpdate returns true builds the replacement.
                // control.stopping is copied at this moment, so a stop raised later is seen only
                // at the next swap.
                if (sync.tryStartUpdate()) {
                    newSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    workerSync = newSync;
                }
                // Every worker calls this, whether or not it built the new sync.
                sync.postUpdate();
            }
        }
        /**
         * Applies actor1 to the slots from from (inclusive) to to (exclusive). The arrays are read
         * into locals first.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int t = from; t < to; t++) {
                L1_L1__S1_L1__S2__S2_Test s = ss[t];
                IIIII_Result r = rs[t];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }
        /**
         * Clears the references once the worker is done with them.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
      }
    /**
     * Same loop as EvbelixThread_actor1, for actor2, with index 1 and affinity map entry 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> { 
        L1_L1__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1_L1__S2__S2_Test s;
        public EvbelixThread_actor2(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public Counter<IIIII_Result> internalRun() {
            Counter<IIIII_Result> r = evbelix_iteration_actor2();
            return r;
        }
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int totalStride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Each worker binds to its own entry of localAffinityMap, indexed by the worker's
                // number.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int t = 0;
                for (int i = 0; i < totalStride; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    t += 4;
                    sync.awaitCheckpoint(t);
                }
                if (sync.stopping) {
                    // Index 1 selects the second quarter of the slots, the same quarter that
                    // evbelix_consume_reinit resets for this worker.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 1);
                WorkerSync newSync = null;
                if (sync.tryStartUpdate()) {
                    newSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    workerSync = newSync;
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int t = from; t < to; t++) {
                L1_L1__S1_L1__S2__S2_Test s = ss[t];
                IIIII_Result r = rs[t];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
      }
    /**
     * Same loop as EvbelixThread_actor1, for actor3, with index 2. Its stride step passes no
     * result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> { 
        L1_L1__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1_L1__S2__S2_Test s;
        public EvbelixThread_actor3(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public Counter<IIIII_Result> internalRun() {
            Counter<IIIII_Result> r = evbelix_iteration_actor3();
            return r;
        }
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int totalStride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int t = 0;
                for (int i = 0; i < totalStride; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    t += 4;
                    sync.awaitCheckpoint(t);
                }
                if (sync.stopping) {
                    // Index 2 selects the third quarter of the slots, even though actor3 itself
                    // writes no result.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 2);
                WorkerSync newSync = null;
                if (sync.tryStartUpdate()) {
                    newSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    workerSync = newSync;
                }
                sync.postUpdate();
            }
        }
        /**
         * actor3 takes no result, so only the instance array is read.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            for (int t = from; t < to; t++) {
                L1_L1__S1_L1__S2__S2_Test s = ss[t];
                s.actor3();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
      }
    /**
     * Same loop as EvbelixThread_actor1, for actor4, with index 3, which judges the last quarter
     * up to totalStride.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> { 
        L1_L1__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1_L1__S2__S2_Test s;
        public EvbelixThread_actor4(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public Counter<IIIII_Result> internalRun() {
            Counter<IIIII_Result> r = evbelix_iteration_actor4();
            return r;
        }
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int totalStride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int t = 0;
                for (int i = 0; i < totalStride; i += strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    t += 4;
                    sync.awaitCheckpoint(t);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStride, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalStride, 3);
                WorkerSync newSync = null;
                // The tryStartUpdate race decides which of the four workers builds the next sync.
                // The others continue to postUpdate with the old sync.
                if (sync.tryStartUpdate()) {
                    newSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    workerSync = newSync;
                }
                sync.postUpdate();
            }
        }
        /**
         * actor4 takes no result, so only the instance array is read.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
            for (int t = from; t < to; t++) {
                L1_L1__S1_L1__S2__S2_Test s = ss[t];
                s.actor4();
            }
        }
        /**
         * Clears the references, including s, which internalRun passed as null.
         */
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
      }
}
