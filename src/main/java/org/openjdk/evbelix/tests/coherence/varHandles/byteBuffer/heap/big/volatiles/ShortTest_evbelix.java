/*
 * Runs ShortTest's actor1 and actor2 on two threads at once over arrays of fresh
 * ShortTest/SS_Result pairs, and tallies each SS_Result outcome in a Counter. sanityCheck first
 * runs one pair on two short-lived threads, then hands a resource estimator to the config; the
 * estimator runs whole arrays and adds allocation and elapsed time into a shared base array.
 * internalRun allocates strideSize*strideCount pairs, starts two CounterThreads, sleeps
 * config.time milliseconds and then raises control.stopping. Each worker walks the arrays stride
 * by stride, waiting at checkpoints on the shared WorkerSync; after a pass, each thread consumes
 * its own half of the results, and one thread may publish a new WorkerSync carrying the stop flag.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.heap.big.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.SS_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class ShortTest_evbelix extends org.openjdk.evbelix.infra.runners.Runner<SS_Result> {
    /**
     * Shared by both workers; each reads it once per pass into a local, so a replacement published
     * mid-pass only takes effect on the next pass.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;
    public ShortTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<SS_Result> counter) throws Throwable {
        // The API check runs first, on a single pair, so a throwing actor surfaces before the
        // estimator allocates whole arrays.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

   /**
    * actor1 takes no result, so r is held only to mirror the actor2 thread's shape; t is always
    * null here.
    */
   private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        ShortTest t;
        ShortTest s;
        SS_Result r;

        public EvbelixThread_APICheck_actor1(ShortTest t, ShortTest s, SS_Result r) {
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
            // Drops the references so the test objects are no longer reachable through this thread
            // object.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        ShortTest t;
        ShortTest s;
        SS_Result r;

        public EvbelixThread_APICheck_actor2(ShortTest t, ShortTest s, SS_Result r) {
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

    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<SS_Result> counter) throws Throwable {

        ShortTest s = new ShortTest();
        SS_Result r = new SS_Result();
        // Both threads share the one ShortTest and SS_Result, so the actors race on the same
        // instance.
        org.openjdk.evbelix.infra.runners.VoidThread th1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread th2 = new EvbelixThread_APICheck_actor2(null, s, r);
        th1.start();
        th2.start();
        th1.join();
        // th1's failure is rethrown before th2 is joined, so in that case th2 is neither joined
        // nor purged here.
        if (th1.throwable() != null) throw th1.throwable();
        th1.purge();
        th2.join();
        if (th2.throwable() != null) throw th2.throwable();
        th2.purge();
        // Only one outcome is recorded, counted once.
        counter.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        ShortTest ss[];
        SS_Result rs[];
        int size;

        public EvbelixThread_ResourceCheck_actor1(ShortTest[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            // The returned value is the difference between getAllocatedBytes readings taken before
            // and after the loop, so it covers only the actor1 calls.
            long s = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - s;
        }

        /**
         * Runs actor1 on every element with index below l; rs is passed in but not used by this
         * actor.
         */
        private void evbelix_check_actor1(ShortTest[] ss, SS_Result[] rs, int l) {
            for (int i = 0; i < l; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        ShortTest ss[];
        SS_Result rs[];
        int size;

        public EvbelixThread_ResourceCheck_actor2(ShortTest[] ss, SS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            // As in the actor1 thread, returns the change in getAllocatedBytes across the loop.
            long s = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - s;
        }

        private void evbelix_check_actor2(ShortTest[] ss, SS_Result[] rs, int l) {
            for (int i = 0; i < l; i++) {
                // actor2 writes into the matching SS_Result, so ss[i] and rs[i] must stay paired
                // by index.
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
     * Accumulates into base rather than returning values, so repeated runWith calls with different
     * sizes add up in the caller's array.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<SS_Result> counter;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<SS_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] base) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            ShortTest ss [] = new ShortTest[size];
            SS_Result rs[] = new SS_Result[size];
            for (int i = 0; i < size; i++) {
                ShortTest s = new ShortTest();
                SS_Result r = new SS_Result();
                ss[i] = s; rs[i] = r;
            }

            org.openjdk.evbelix.infra.runners.LongThread th1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread th2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            th1.start();
            th2.start();
            try {
                th1.join();
                // Each thread's own allocation delta is added to base[0] before the whole-run
                // delta is added at the end.
                base[0] += th1.result();
                th1.purge();
            } catch (InterruptedException e) {
            }
            try {
                th2.join();
                base[0] += th2.result();
                th2.purge();
            } catch (InterruptedException e) {
            }
            // Results are recorded only after both joins, so every actor2 write is complete before
            // counting.
            for (int i = 0; i < size; i++) {
                SS_Result oc = rs[i];
                counter.record(oc, 1);
            }

            long stopTime = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            // The delta from this thread's readings spans array creation, thread startup and
            // recording, and it is added on top of the two per-thread deltas.
            base[0] += stopAlloc - startAlloc;
            base[1] += stopTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<SS_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        // The estimator records into the same counter as the API check, so both checks add to one
        // tally.
        config.adjustStrideCount(estimator);
    }

     @Override
    public ArrayList<CounterThread<SS_Result>> internalRun() {
        // For example strideSize 100 and strideCount 4 give 400 pairs, walked as four strides of
        // 100.
        int size = config.strideSize * config.strideCount;

        ShortTest ss[] = new ShortTest[size];
        SS_Result rs[] = new SS_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new ShortTest();
            rs[i] = new SS_Result();
        }
        // Starts with stopping false, so every worker's first pass ends with reinit rather than
        // the final consume.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed binding is ignored and the run goes on with the affinities the threads already
        // have.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Keep the affinities unmodified.
            }
        }

        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<SS_Result>> threads = new ArrayList<>(2);
        // Thread order matters: index 0 runs actor1 with id 0 and index 1 runs actor2 with id 1,
        // and these ids pick the halves each thread consumes.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<SS_Result> t : threads) t.start();

        // With time 0 or less there is no sleep, and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers do not see this directly; it is copied into the next WorkerSync a worker builds,
        // so they stop at the end of the pass after that one.
        control.stopping = true;

        // The threads are returned still running; they are not joined here.
        return threads;
    }

    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<SS_Result> counter, ShortTest ss [], SS_Result rs[], ShortTest test, int size, int id) {
        // Splits the arrays into halves by id: with size 9, id 0 covers 0..3 (to = 9/2 = 4) and id
        // 1 covers 4..8 (from 4, to 18/2 = 9), so the halves meet with no gap or overlap.
        int from = id * size / 2;
        int to   = (id + 1) * size / 2;
        for (int i = from; i < to; i++) {
            SS_Result r = rs[i];
            ShortTest s = ss[i];
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<SS_Result> counter, ShortTest ss [], SS_Result rs[], ShortTest test, int size, int id) {
        int from = id * size / 2;
        int to   = (id + 1) * size / 2;
        for (int i = from; i < to; i++) {
            SS_Result r = rs[i];
            ShortTest s = ss[i];
            // Each pair gets a fresh ShortTest, and r1 and r2 are zeroed after recording, so the
            // next pass starts from new state rather than reusing the last outcome.
            ss[i] = new ShortTest();
            counter.record(r, 1);
                    r.r1 = 0;
                    r.r2 = 0;
        }
    }

    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<SS_Result> {
        ShortTest ss[];
        SS_Result rs[];
        ShortTest test;
        public EvbelixThread_actor1(ShortTest ss[], SS_Result rs[], ShortTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over passes until a pass ends under a WorkerSync whose stopping flag is set, then
         * does a last consume without reinit and returns its private counter.
         */
        private Counter<SS_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int id = 0;
            org.openjdk.evbelix.util.Counter<SS_Result> counter = new org.openjdk.evbelix.util.Counter<SS_Result>();
            // Binds to the CPU given by the affinity map entry for id 0; actor2 uses entry 1.
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[id]);
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync currSync = workerSync;
                int checkpoint = 0;
                // checkpoint grows by 2 per stride, so with strideCount 3 this thread waits on 2,
                // 4 and 6; both workers use the same sequence on the same WorkerSync.
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    checkpoint += 2;
                    currSync.awaitCheckpoint(checkpoint);
                }
                // Checked only after the whole pass, so every pass covers all strides before
                // stopping.
                if (currSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, id);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, id);
                // When tryStartUpdate returns true, this thread builds the next WorkerSync,
                // copying the current control.stopping into it.
                if (currSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers whether or not they built the new WorkerSync.
                currSync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            final ShortTest[] ss = this.ss;
            final SS_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<SS_Result> {
        ShortTest ss[];
        SS_Result rs[];
        ShortTest test;
        public EvbelixThread_actor2(ShortTest ss[], SS_Result rs[], ShortTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<SS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors the actor1 loop with id 1, so it binds to affinity map entry 1 and consumes the
         * upper half of the arrays.
         */
        private Counter<SS_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int id = 1;
            org.openjdk.evbelix.util.Counter<SS_Result> counter = new org.openjdk.evbelix.util.Counter<SS_Result>();
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[id]);
            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync currSync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    checkpoint += 2;
                    currSync.awaitCheckpoint(checkpoint);
                }
                if (currSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, id);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, id);
                if (currSync.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                currSync.postUpdate();
            }
            return counter;
        }

        /**
         * Unlike actor1, actor2 is given the matching SS_Result, so it walks rs alongside ss.
         */
        private void evbelix_stride_actor2(int from, int to) {
            final ShortTest[] ss = this.ss;
            final SS_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ShortTest s = ss[i];
                SS_Result r = rs[i];
                int g_in = r.evbelix_trap;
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
