/*
 * Runs a four-thread concurrency stress test over L1_L2_S2__S1__S1__S2_Test state objects and
 * counts the LLLL_Result outcomes. sanityCheck first runs every actor once on a single state, then
 * hands a TestResourceEstimator to the config so it can measure time and allocation for a batch.
 * internalRun allocates strideSize*strideCount state/result pairs and starts four CounterThreads,
 * one per actor method, which all sweep the same arrays in strideSize chunks and meet at
 * checkpoints on a shared volatile WorkerSync. After each full pass every thread arbitrates and
 * records its own quarter of the entries, and one thread publishes a new WorkerSync. internalRun
 * sleeps for config.time milliseconds, sets control.stopping and returns the threads, whose
 * Counters hold the tallies once they finish.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * Inherits config and control from Runner; the four worker classes near the end are inner,
 * non-static classes, so they read config, control and workerSync of this runner directly rather
 * than through copies.
 */
public final class L1_L2_S2__S1__S1__S2_Test_jcstress extends Runner<LLLL_Result> {
        /**
         * Barrier for the current pass, shared by all four worker threads and created in
         * internalRun before any of them starts; it is volatile so that a replacement published by
         * one thread at the end of a pass is seen by the others when they re-read it at the top of
         * their loop.
         */
        volatile WorkerSync workerSync;

        public L1_L2_S2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
            super(config);
        }

        @Override
        public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
            // The API check runs before the resource check, so an exception thrown by any actor or
            // by arbiter surfaces here before any batch is measured.
            evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
        }

        /**
         * Runs actor1 once on a single shared state; the four APICheck classes differ only in the
         * actor method they call, and only actor1 is passed the result object.
         */
        private static class EvbelixThread_APICheck_actor1 extends VoidThread {
            L1_L2_S2__S1__S1__S2_Test t;
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_S2__S1__S1__S2_Test s;
            LLLL_Result r;

            public EvbelixThread_APICheck_actor1(L1_L2_S2__S1__S1__S2_Test t, L1_L2_S2__S1__S1__S2_Test s, LLLL_Result r) {
                super("EvbelixThread_APICheck_actor1");
                this.t = t;
                this.s = s;
                this.r = r;
            }

            @Override
            public void internalRun() {
                s.actor1(r);
            }

            @Override
            public void purge() {
                 // Dropping the references after join lets the state and result be collected even
                 // while the thread object itself is still reachable.
                 t = null;
                 s = null;
                 r = null;
            }
        }
        private static class EvbelixThread_APICheck_actor2 extends VoidThread {
            L1_L2_S2__S1__S1__S2_Test t;
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_S2__S1__S1__S2_Test s;
            LLLL_Result r;

            public EvbelixThread_APICheck_actor2(L1_L2_S2__S1__S1__S2_Test t, L1_L2_S2__S1__S1__S2_Test s, LLLL_Result r) {
                super("EvbelixThread_APICheck_actor2");
                this.t = t;
                this.s = s;
                this.r = r;
            }

            @Override
            public void internalRun() {
                s.actor2();
            }

            @Override
            public void purge() {
                 t = null;
                 s = null;
                 r = null;
            }
        }
        private static class EvbelixThread_APICheck_actor3 extends VoidThread {
            L1_L2_S2__S1__S1__S2_Test t;
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_S2__S1__S1__S2_Test s;
            LLLL_Result r;

            public EvbelixThread_APICheck_actor3(L1_L2_S2__S1__S1__S2_Test t, L1_L2_S2__S1__S1__S2_Test s, LLLL_Result r) {
                super("EvbelixThread_APICheck_actor3");
                this.t = t;
                this.s = s;
                this.r = r;
            }

            @Override
            public void internalRun() {
                s.actor3();
            }

            @Override
            public void purge() {
                 t = null;
                 s = null;
                 r = null;
            }
        }
        private static class EvbelixThread_APICheck_actor4 extends VoidThread {
            L1_L2_S2__S1__S1__S2_Test t;
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_L2_S2__S1__S1__S2_Test s;
            LLLL_Result r;

            public EvbelixThread_APICheck_actor4(L1_L2_S2__S1__S1__S2_Test t, L1_L2_S2__S1__S1__S2_Test s, LLLL_Result r) {
                super("EvbelixThread_APICheck_actor4");
                this.t = t;
                this.s = s;
                this.r = r;
            }

            @Override
            public void internalRun() {
                s.actor4();
            }

            @Override
            public void purge() {
                 t = null;
                 s = null;
                 r = null;
            }
        }

    /**
     * Runs each actor exactly once, concurrently, on one fresh state and result, then arbitrates
     * that result and records it once with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_L2_S2__S1__S1__S2_Test s = new L1_L2_S2__S1__S1__S2_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread threadActor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread threadActor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread threadActor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread threadActor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actor calls can overlap instead of
        // running one after another.
        threadActor1.start();
        threadActor2.start();
        threadActor3.start();
        threadActor4.start();
        threadActor1.join();
        // A throwable captured inside the worker is rethrown on this thread, so sanityCheck fails
        // with the actor's own exception.
        if (threadActor1.throwable() != null) {
            throw threadActor1.throwable();
        }
        threadActor1.purge();
        threadActor2.join();
        if (threadActor2.throwable() != null) {
            throw threadActor2.throwable();
        }
        threadActor2.purge();
        threadActor3.join();
        if (threadActor3.throwable() != null) {
            throw threadActor3.throwable();
        }
        threadActor3.purge();
        threadActor4.join();
        if (threadActor4.throwable() != null) {
            throw threadActor4.throwable();
        }
        threadActor4.purge();
        // arbiter runs only after all four joins, and join gives happens-before, so it observes
        // every write the actors made.
        s.arbiter(r);
        counter.record(r, 1);
    }

        /**
         * Runs actor1 over the first size entries and returns the change in
         * AllocProfileSupport.getAllocatedBytes across that loop; the other three ResourceCheck
         * classes are identical except for the actor they call, and only actor1 uses the result
         * array.
         */
        private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
            L1_L2_S2__S1__S1__S2_Test[] ss;
            LLLL_Result[] rs;
            int size;

            public EvbelixThread_ResourceCheck_actor1(L1_L2_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
                super("EvbelixThread_ResourceCheck_actor1");
                this.ss = ss;
                this.rs = rs;
                this.size = size;
            }

            @Override
            public long internalRun() {
                // The reading is taken right around the loop, so thread start-up is not counted in
                // the returned delta.
                long startMem = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor1(ss, rs, size);
                return AllocProfileSupport.getAllocatedBytes() - startMem;
            }

            private void evbelix_check_actor1(L1_L2_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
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
        private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
            L1_L2_S2__S1__S1__S2_Test[] ss;
            LLLL_Result[] rs;
            int size;

            public EvbelixThread_ResourceCheck_actor2(L1_L2_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
                super("EvbelixThread_ResourceCheck_actor2");
                this.ss = ss;
                this.rs = rs;
                this.size = size;
            }

            @Override
            public long internalRun() {
                long startMem = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor2(ss, rs, size);
                return AllocProfileSupport.getAllocatedBytes() - startMem;
            }

            private void evbelix_check_actor2(L1_L2_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
                for (int i = 0; i < size; i++) {
                    ss[i].actor2();
                }
            }

            @Override
            public void purge() {
                 ss = null;
                 rs = null;
            }
        }
        private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
            L1_L2_S2__S1__S1__S2_Test[] ss;
            LLLL_Result[] rs;
            int size;

            public EvbelixThread_ResourceCheck_actor3(L1_L2_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
                super("EvbelixThread_ResourceCheck_actor3");
                this.ss = ss;
                this.rs = rs;
                this.size = size;
            }

            @Override
            public long internalRun() {
                long startMem = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor3(ss, rs, size);
                return AllocProfileSupport.getAllocatedBytes() - startMem;
            }

            private void evbelix_check_actor3(L1_L2_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
                for (int i = 0; i < size; i++) {
                    ss[i].actor3();
                }
            }

            @Override
            public void purge() {
                 ss = null;
                 rs = null;
            }
        }
        private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
            L1_L2_S2__S1__S1__S2_Test[] ss;
            LLLL_Result[] rs;
            int size;

            public EvbelixThread_ResourceCheck_actor4(L1_L2_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
                super("EvbelixThread_ResourceCheck_actor4");
                this.ss = ss;
                this.rs = rs;
                this.size = size;
            }

            @Override
            public long internalRun() {
                long startMem = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor4(ss, rs, size);
                return AllocProfileSupport.getAllocatedBytes() - startMem;
            }

            private void evbelix_check_actor4(L1_L2_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
                for (int i = 0; i < size; i++) {
                    ss[i].actor4();
                }
            }

            @Override
            public void purge() {
                 ss = null;
                 rs = null;
            }
        }

        /**
         * Measurement callback for config.adjustStrideCount: each runWith call builds size fresh
         * pairs, runs the four actors concurrently over them, arbitrates and records every entry,
         * and adds allocated bytes to results[0] and elapsed nanoseconds to results[1].
         */
        private static class TestResourceEstimator implements ResourceEstimator {
            final Counter<LLLL_Result> counter;

            public TestResourceEstimator(Counter<LLLL_Result> counter) {
                 this.counter = counter;
            }

            @Override
            public void runWith(int size, long[] results) {
                // The time and allocation window starts before the arrays are built, so setup,
                // arbitration and recording are all included in the figures.
                long startTime = System.nanoTime();
                long startMem = AllocProfileSupport.getAllocatedBytes();
            L1_L2_S2__S1__S1__S2_Test[] ss = new L1_L2_S2__S1__S1__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            // Each index gets its own state and result, so the actor threads never share an entry
            // across different indices.
            for (int i = 0; i < size; i++) {
                L1_L2_S2__S1__S1__S2_Test t = new L1_L2_S2__S1__S1__S2_Test();
                LLLL_Result   r = new LLLL_Result();
                rs[i] = r;
                ss[i] = t;
            }
                // All four threads receive the same two arrays; entry i is worked on by every
                // actor, the way internalRun does it.
                LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
                LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
                LongThread threadActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
                LongThread threadActor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
                threadActor1.start();
                threadActor2.start();
                threadActor3.start();
                threadActor4.start();
                try {
                    threadActor1.join();
                    // Totals are added with +=, so repeated calls sum into the same array;
                    // results[0] gets each worker's reported delta plus, at the end, this thread's
                    // own delta.
                    results[0] += threadActor1.result();
                    threadActor1.purge();
                } catch (InterruptedException ex) {
                    // swallow
                }
                try {
                    threadActor2.join();
                    results[0] += threadActor2.result();
                    threadActor2.purge();
                } catch (InterruptedException ex) {
                    // swallow
                }
                try {
                    threadActor3.join();
                    results[0] += threadActor3.result();
                    threadActor3.purge();
                } catch (InterruptedException ex) {
                    // swallow
                }
                try {
                    threadActor4.join();
                    results[0] += threadActor4.result();
                    threadActor4.purge();
                } catch (InterruptedException ex) {
                    // swallow
                }
                // Arbitration starts only after every join above has returned, so each result
                // carries the writes of all four actors.
                for (int i = 0; i < size; i++) {
                    ss[i].arbiter(rs[i]);
                }
                for (int i = 0; i < size; i++) {
                    counter.record(rs[i], 1);
                }
                long endTime = System.nanoTime();
                long endMem = AllocProfileSupport.getAllocatedBytes();
                // With, for example, worker deltas of 0, 0, 0 and 0 bytes and a caller delta of
                // 48000, results[0] grows by exactly 48000.
                results[0] += endMem - startMem;
                results[1] += endTime - startTime;
            }
        }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // adjustStrideCount drives the estimator with whatever sizes it chooses; every outcome the
        // estimator records lands in the same counter that the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

        @Override
        public ArrayList<CounterThread<LLLL_Result>> internalRun() {
            // Total number of entries per pass; for example strideSize 256 and strideCount 40 give
            // 10240 entries, swept in 40 chunks of 256, with 2560 consumed by each thread.
            int stride = config.strideSize * config.strideCount;
    L1_L2_S2__S1__S1__S2_Test[] ss = new L1_L2_S2__S1__S1__S2_Test[stride];
    LLLL_Result[] rs = new LLLL_Result[stride];
    for (int i = 0; i < stride; i++) {
        L1_L2_S2__S1__S1__S2_Test t = new L1_L2_S2__S1__S1__S2_Test();
        LLLL_Result    r = new LLLL_Result();
        ss[i] = t;
        rs[i] = r;
    }
    // The first sync is created with false, while every later one is built from control.stopping,
    // which is how the stop request reaches the threads; the 4 matches the four threads added
    // below.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
            // Cleared before any thread starts, so the replacement syncs created during the timed
            // sleep carry false.
            control.stopping = false;
            if (config.localAffinity) {
                try {
                    AffinitySupport.tryBind();
                } catch (Exception e) {
                    // don't care
                }
            }
            ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
    // All four threads share the same ss and rs arrays and differ only in the actor they run, the
    // affinity slot they bind to, and the quarter they consume.
    threads.add(new EvbelixThread_actor1(ss, rs, null));
    threads.add(new EvbelixThread_actor2(ss, rs, null));
    threads.add(new EvbelixThread_actor3(ss, rs, null));
    threads.add(new EvbelixThread_actor4(ss, rs, null));
            for (CounterThread<LLLL_Result> t : threads) {
                t.start();
            }
            // When time is zero or negative, no sleep happens and stopping is set at once, but the
            // threads still run until a sync that carries true ends their pass.
            if (config.time > 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(config.time);
                } catch (InterruptedException e) {
                    // swallow
                }
            }
            // Stopping is not immediate. For example, with the initial sync built as false, the
            // threads complete one pass, one of them builds a new sync from the now true flag,
            // they complete one more pass under it, and only then do they consume for the last
            // time and return.
            control.stopping = true;
            return threads;
        }

        /**
         * Each tid handles the disjoint range tid*stride/4 up to (tid+1)*stride/4; for stride 10
         * the ranges are 0-2, 2-5, 5-7 and 7-10, so integer division covers every entry exactly
         * once. This final variant does not reset entries, because they are not reused.
         */
        public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_L2_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S1__S2_Test _fresh, int stride, int tid) {
            int off = tid * stride / 4;
            int end = (tid + 1) * stride / 4;
            for (int c = off; c < end; c++) {
                LLLL_Result r = rs[c];
    ss[c].arbiter(r);
                counter.record(r, 1);
            }
        }

        /**
         * Uses the same quarter split as the final consume, but after recording it clears the
         * state and result so the next pass reuses the same objects from a cleared start.
         */
        public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_L2_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S1__S2_Test _fresh, int stride, int tid) {
            int off = tid * stride / 4;
            int end = (tid + 1) * stride / 4;
            for (int c = off; c < end; c++) {
                LLLL_Result r = rs[c];
    L1_L2_S2__S1__S1__S2_Test s = ss[c];
    s.arbiter(r);
    // The state's x1 and x2 are nulled only after arbiter has read them, so the next pass cannot
    // see values left from this one.
    s.x1 = null;
    s.x2 = null;
                // record runs before r1 to r4 are nulled, so the outcome counted is the arbitrated
                // one rather than the cleared one.
                counter.record(r, 1);
                r.r1 = null;
                r.r2 = null;
                r.r3 = null;
                r.r4 = null;
            }
        }
        /**
         * Worker for actor1, bound to localAffinityMap[0] and consuming quarter tid 0; the actor2
         * to actor4 classes mirror it with map index and tid 1 to 3.
         */
        public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
            L1_L2_S2__S1__S1__S2_Test[] ss;
            LLLL_Result[] rs;
            L1_L2_S2__S1__S1__S2_Test _fresh;

            public EvbelixThread_actor1(L1_L2_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S1__S2_Test _fresh) {
                super("EvbelixThread_actor1");
                this.ss = ss;
                this.rs = rs;
                this._fresh = _fresh;
            }

            @Override
            public Counter<LLLL_Result> internalRun() {
                return evbelix_iteration_actor1();
            }

            /**
             * Each loop iteration is one full pass over all entries under one WorkerSync, followed
             * by either a final consume and return or a consume-reset and a possible sync
             * replacement.
             */
            private Counter<LLLL_Result> evbelix_iteration_actor1() {
                int stride = config.strideSize * config.strideCount;
                int strideSize = config.strideSize;
                Counter<LLLL_Result> counter = new Counter<>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[0]);
                }
    
                WorkerSync sync;
                while (true) {
                    // get up to date state
                    sync = workerSync;
    
                    // spin around the stride
                    int checkpoints = 0;
                    // checkpoints grows by 4 per chunk, one for each of the four threads; with
                    // strideCount 40 this thread passes 4, 8 and so on up to 160 to
                    // awaitCheckpoint during the pass.
                    for (int c = 0; c < stride; c += strideSize) {
                        evbelix_stride_actor1(c, c + strideSize);
                        checkpoints += 4;
                        sync.awaitCheckpoint(checkpoints);
                    }
    
                    // final consume if we are stopping
                    if (sync.stopping) {
                        // The stop flag is read from the sync captured for this pass, so all four
                        // threads see the same value and stop after the same pass.
                        evbelix_ni_consume_final(counter, ss, rs, _fresh, stride, 0);
                        return counter;
                    }
    
                    // consume and reset results, then try to replace the synchronizer
                    evbelix_consume_reinit(counter, ss, rs, _fresh, stride, 0);
                    // Only the thread for which tryStartUpdate returns true publishes a new sync,
                    // but every thread calls postUpdate; because sync is a local copy, the
                    // replacement affects only the next iteration.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            /**
             * Copies both arrays into locals before the loop, so the chunk works on plain local
             * references rather than re-reading the fields on every entry.
             */
            private void evbelix_stride_actor1(int from, int to) {
                L1_L2_S2__S1__S1__S2_Test[] ss = this.ss;
                LLLL_Result[] rs = this.rs;
                for (int c = from; c < to; c++) {
                    L1_L2_S2__S1__S1__S2_Test s = ss[c];
                    LLLL_Result r = rs[c];
                    final int jctrap = r.evbelix_trap;
                    s.actor1(r);
                }
            }
            @Override
            public void purge() {
                 ss = null;
                 rs = null;
                 _fresh = null;
            }
        }
        /**
         * Worker for actor2, bound to localAffinityMap[1] and consuming quarter tid 1; it
         * otherwise follows the actor1 loop.
         */
        public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
            L1_L2_S2__S1__S1__S2_Test[] ss;
            LLLL_Result[] rs;
            L1_L2_S2__S1__S1__S2_Test _fresh;

            public EvbelixThread_actor2(L1_L2_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S1__S2_Test _fresh) {
                super("EvbelixThread_actor2");
                this.ss = ss;
                this.rs = rs;
                this._fresh = _fresh;
            }

            @Override
            public Counter<LLLL_Result> internalRun() {
                return evbelix_iteration_actor2();
            }

            /**
             * Same pass, checkpoint, consume and replace cycle as actor1, with tid 1 selecting the
             * second quarter of the entries.
             */
            private Counter<LLLL_Result> evbelix_iteration_actor2() {
                int stride = config.strideSize * config.strideCount;
                int strideSize = config.strideSize;
                Counter<LLLL_Result> counter = new Counter<>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[1]);
                }
    
                WorkerSync sync;
                while (true) {
                    // get up to date state
                    sync = workerSync;
    
                    // spin around the stride
                    int checkpoints = 0;
                    for (int c = 0; c < stride; c += strideSize) {
                        evbelix_stride_actor2(c, c + strideSize);
                        checkpoints += 4;
                        sync.awaitCheckpoint(checkpoints);
                    }
    
                    // final consume if we are stopping
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, _fresh, stride, 1);
                        return counter;
                    }
    
                    // consume and reset results, then try to replace the synchronizer
                    evbelix_consume_reinit(counter, ss, rs, _fresh, stride, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            /**
             * actor2 takes no result, so the chunk loop reads only the state array even though it
             * also loads rs.
             */
            private void evbelix_stride_actor2(int from, int to) {
                L1_L2_S2__S1__S1__S2_Test[] ss = this.ss;
                LLLL_Result[] rs = this.rs;
                for (int c = from; c < to; c++) {
                    L1_L2_S2__S1__S1__S2_Test s = ss[c];
                    s.actor2();
                }
            }
            @Override
            public void purge() {
                 ss = null;
                 rs = null;
                 _fresh = null;
            }
        }
        /**
         * Worker for actor3, bound to localAffinityMap[2] and consuming quarter tid 2.
         */
        public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
            L1_L2_S2__S1__S1__S2_Test[] ss;
            LLLL_Result[] rs;
            L1_L2_S2__S1__S1__S2_Test _fresh;

            public EvbelixThread_actor3(L1_L2_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S1__S2_Test _fresh) {
                super("EvbelixThread_actor3");
                this.ss = ss;
                this.rs = rs;
                this._fresh = _fresh;
            }

            @Override
            public Counter<LLLL_Result> internalRun() {
                return evbelix_iteration_actor3();
            }

            /**
             * Same cycle as the other workers; this thread records entries in the range 2*stride/4
             * up to 3*stride/4.
             */
            private Counter<LLLL_Result> evbelix_iteration_actor3() {
                int stride = config.strideSize * config.strideCount;
                int strideSize = config.strideSize;
                Counter<LLLL_Result> counter = new Counter<>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[2]);
                }
    
                WorkerSync sync;
                while (true) {
                    // get up to date state
                    sync = workerSync;
    
                    // spin around the stride
                    int checkpoints = 0;
                    for (int c = 0; c < stride; c += strideSize) {
                        evbelix_stride_actor3(c, c + strideSize);
                        checkpoints += 4;
                        sync.awaitCheckpoint(checkpoints);
                    }
    
                    // final consume if we are stopping
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, _fresh, stride, 2);
                        return counter;
                    }
    
                    // consume and reset results, then try to replace the synchronizer
                    evbelix_consume_reinit(counter, ss, rs, _fresh, stride, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            /**
             * Calls actor3 on every state in the chunk from index from up to, but not including,
             * index to, without reading any result.
             */
            private void evbelix_stride_actor3(int from, int to) {
                L1_L2_S2__S1__S1__S2_Test[] ss = this.ss;
                LLLL_Result[] rs = this.rs;
                for (int c = from; c < to; c++) {
                    L1_L2_S2__S1__S1__S2_Test s = ss[c];
                    s.actor3();
                }
            }
            @Override
            public void purge() {
                 ss = null;
                 rs = null;
                 _fresh = null;
            }
        }
        /**
         * Worker for actor4, bound to localAffinityMap[3] and consuming quarter tid 3, which runs
         * up to stride itself.
         */
        public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
            L1_L2_S2__S1__S1__S2_Test[] ss;
            LLLL_Result[] rs;
            L1_L2_S2__S1__S1__S2_Test _fresh;

            public EvbelixThread_actor4(L1_L2_S2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_L2_S2__S1__S1__S2_Test _fresh) {
                super("EvbelixThread_actor4");
                this.ss = ss;
                this.rs = rs;
                this._fresh = _fresh;
            }

            @Override
            public Counter<LLLL_Result> internalRun() {
                return evbelix_iteration_actor4();
            }

            /**
             * Same cycle as the other workers; its final quarter ends at 4*stride/4, which equals
             * stride, so the last entry is always consumed.
             */
            private Counter<LLLL_Result> evbelix_iteration_actor4() {
                int stride = config.strideSize * config.strideCount;
                int strideSize = config.strideSize;
                Counter<LLLL_Result> counter = new Counter<>();
                if (config.localAffinity) {
                    AffinitySupport.bind(config.localAffinityMap[3]);
                }
    
                WorkerSync sync;
                while (true) {
                    // get up to date state
                    sync = workerSync;
    
                    // spin around the stride
                    int checkpoints = 0;
                    for (int c = 0; c < stride; c += strideSize) {
                        evbelix_stride_actor4(c, c + strideSize);
                        checkpoints += 4;
                        sync.awaitCheckpoint(checkpoints);
                    }
    
                    // final consume if we are stopping
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, _fresh, stride, 3);
                        return counter;
                    }
    
                    // consume and reset results, then try to replace the synchronizer
                    evbelix_consume_reinit(counter, ss, rs, _fresh, stride, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }

            /**
             * Calls actor4 on every state in the chunk; like actor2 and actor3 it touches only the
             * state.
             */
            private void evbelix_stride_actor4(int from, int to) {
                L1_L2_S2__S1__S1__S2_Test[] ss = this.ss;
                LLLL_Result[] rs = this.rs;
                for (int c = from; c < to; c++) {
                    L1_L2_S2__S1__S1__S2_Test s = ss[c];
                    s.actor4();
                }
            }
            /**
             * Called after the thread is done, so the shared arrays are no longer reachable
             * through this thread object.
             */
            @Override
            public void purge() {
                 ss = null;
                 rs = null;
                 _fresh = null;
            }
        }
    }
