/*
 * Drives a four-thread concurrency test over the S1__S1_L2__S1_S2__S2_Test object, whose actor1 to
 * actor4 methods write and read shared state and whose arbiter fills an III_Result. sanityCheck
 * first runs each actor once on one instance, then hands a sizing estimator to the config so that
 * allocation and time per batch can be measured. internalRun then allocates strideSize *
 * strideCount test objects and result holders, starts one worker per actor and lets them run for
 * config.time milliseconds before raising the stop flag. Workers walk the shared arrays stride by
 * stride, meeting at WorkerSync checkpoints between strides. After each full pass, each worker
 * scores and counts its own quarter of the results.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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

public final class S1__S1_L2__S1_S2__S2_Test_jcstress extends Runner<III_Result> {
    /**
     * Replaced after each full pass by the worker whose tryStartUpdate succeeds; volatile so every
     * worker reads the latest instance when its next round begins.
     */
    volatile WorkerSync workerSync;
    public S1__S1_L2__S1_S2__S2_Test_jcstress(ForkedTestConfig config) { super(config); }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The single-shot API run goes first, so a throwing actor or arbiter fails the check
        // before the larger resource run starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared instance for the API check; t is passed as null by
     * the only caller shown.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S1_S2__S2_Test t;
        S1__S1_L2__S1_S2__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1_L2__S1_S2__S2_Test t, S1__S1_L2__S1_S2__S2_Test s, III_Result r) { super("EvbelixThread_APICheck_actor1"); this.t = t; this.s = s; this.r = r; }

        public void internalRun() { s.actor1(); }
        /**
         * Drops the references once the caller has joined this thread, so the test object and
         * result can be collected.
         */
        public void purge() { t=null; s=null; r=null; }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S1_S2__S2_Test t;
        S1__S1_L2__S1_S2__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1_L2__S1_S2__S2_Test t, S1__S1_L2__S1_S2__S2_Test s, III_Result r) { super("EvbelixThread_APICheck_actor2"); this.t = t; this.s = s; this.r = r; }

        /**
         * Only actor2 takes the result holder; the other three actors are called without it.
         */
        public void internalRun() { s.actor2(r); }
        public void purge() { t=null; s=null; r=null; }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2__S1_S2__S2_Test t;
        S1__S1_L2__S1_S2__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1_L2__S1_S2__S2_Test t, S1__S1_L2__S1_S2__S2_Test s, III_Result r) { super("EvbelixThread_APICheck_actor3"); this.t = t; this.s = s; this.r = r; }

        public void internalRun() { s.actor3(); }
        public void purge() { t=null; s=null; r=null; }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2__S1_S2__S2_Test t;
        S1__S1_L2__S1_S2__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1_L2__S1_S2__S2_Test t, S1__S1_L2__S1_S2__S2_Test s, III_Result r) { super("EvbelixThread_APICheck_actor4"); this.t = t; this.s = s; this.r = r; }

        public void internalRun() { s.actor4(); }
        public void purge() { t=null; s=null; r=null; }
    }

    /**
     * Starts all four actors at once on one fresh instance, then joins them in actor order and
     * rethrows the first recorded throwable, so a failure in actor1 hides any later one. arbiter
     * runs only after all four joins, so it sees every write, and the outcome is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_L2__S1_S2__S2_Test s = new S1__S1_L2__S1_S2__S2_Test();
        III_Result r = new III_Result();
        VoidThread threadActor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread threadActor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread threadActor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread threadActor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        threadActor1.start();
        threadActor2.start();
        threadActor3.start();
        threadActor4.start();
        threadActor1.join();
        if (threadActor1.throwable() != null) throw threadActor1.throwable();
        threadActor1.purge();
        threadActor2.join();
        if (threadActor2.throwable() != null) throw threadActor2.throwable();
        threadActor2.purge();
        threadActor3.join();
        if (threadActor3.throwable() != null) throw threadActor3.throwable();
        threadActor3.purge();
        threadActor4.join();
        if (threadActor4.throwable() != null) throw threadActor4.throwable();
        threadActor4.purge();
        s.arbiter(r);
        counter.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1"); this.ss = ss; this.rs = rs; this.size = size;
        }

        /**
         * Returns the bytes this thread allocated during its loop, as the difference of two
         * readings taken around it.
         */
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            // Walks the first size entries, so both arrays must hold at least size elements.
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        public void purge() { ss=null; rs=null; }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2"); this.ss = ss; this.rs = rs; this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Each test object is paired with the result holder at the same index.
                ss[i].actor2(rs[i]);
            }
        }

        public void purge() { ss=null; rs=null; }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3"); this.ss = ss; this.rs = rs; this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        public void purge() { ss=null; rs=null; }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4"); this.ss = ss; this.rs = rs; this.size = size;
        }

        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        public void purge() { ss=null; rs=null; }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;
        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds and runs one batch of size instances, then adds to res: res[0] gets the bytes
         * allocated by the four actor threads plus the allocation seen by this method across the
         * whole batch, and res[1] gets the elapsed nanoseconds. Because both are added with +=,
         * repeated calls keep a running total in the caller's array.
         */
        public void runWith(int size, long[] res) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            S1__S1_L2__S1_S2__S2_Test[] ss = new S1__S1_L2__S1_S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            // Every slot gets a fresh object and holder, so no actor sees state left over from an
            // earlier batch.
            for (int i = 0; i < size; i++) {
                S1__S1_L2__S1_S2__S2_Test s = new S1__S1_L2__S1_S2__S2_Test();
                rs[i] = new III_Result();
                ss[i] = s;
            }

            LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread threadActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread threadActor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            threadActor1.start();
            threadActor2.start();
            threadActor3.start();
            threadActor4.start();
            // An interrupted join skips that thread's allocation figure and its purge, and the
            // method carries on with the next thread.
            try {
                threadActor1.join();
                res[0] += threadActor1.result();
                threadActor1.purge();
            } catch (InterruptedException e) { // ignore
            }
            try {
                threadActor2.join();
                res[0] += threadActor2.result();
                threadActor2.purge();
            } catch (InterruptedException e) { // ignore
            }
            try {
                threadActor3.join();
                res[0] += threadActor3.result();
                threadActor3.purge();
            } catch (InterruptedException e) { // ignore
            }
            try {
                threadActor4.join();
                res[0] += threadActor4.result();
                threadActor4.purge();
            } catch (InterruptedException e) { // ignore
            }

            // Scoring starts only after all joins have returned, so arbiter reads each instance
            // once its actors have finished.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            res[0] += endAlloc - startAlloc;
            res[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // adjustStrideCount receives an estimator that records every outcome it produces into the
        // same counter that the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 5 give 500 instances, walked as five strides
        // of 100.
        final int totalSize = config.strideSize * config.strideCount;
        S1__S1_L2__S1_S2__S2_Test[] ss = new S1__S1_L2__S1_S2__S2_Test[totalSize];
        III_Result[] rs = new III_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            ss[i] = new S1__S1_L2__S1_S2__S2_Test();
            rs[i] = new III_Result();
        }

        // Created before any worker starts, because each worker reads workerSync at the top of its
        // first round; the 4 matches the number of workers added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        if (config.localAffinity) {
            // Failure to bind is swallowed, so the run goes on unbound.
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : threads) t.start();

        // A time of zero or less skips the sleep, so stopping is raised at once and workers finish
        // after their first full pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers do not read this flag directly: it reaches them through the next WorkerSync
        // built in their loops, so each worker completes its current pass first.
        control.stopping = true;
        return threads;
    }

    /**
     * Scores and records one quarter of the arrays without resetting anything, for use on the
     * final pass. Integer division splits the range, so for totalSize 10 the indices 0 to 3 get
     * [0,2), [2,5), [5,7) and [7,10): each entry falls in exactly one slice, with no gaps.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S2__S2_Test s, int totalSize, int index) {
        int from = totalSize * index / 4;
        int to = totalSize * (index + 1) / 4;
        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            S1__S1_L2__S1_S2__S2_Test t = ss[i];
            t.arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Same quarter split as the final variant, but it also clears the test object's fields and the
     * result fields, so the instances can be reused on the next pass.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S2__S2_Test s, int totalSize, int index) {
        int from = totalSize * index / 4;
        int to = totalSize * (index + 1) / 4;
        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            S1__S1_L2__S1_S2__S2_Test t = ss[i];
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            // Recording comes before r1 to r3 are zeroed, so the counter is given the values that
            // arbiter just produced.
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1: it runs passes over all strides until a pass ends under a stopping
     * WorkerSync, then returns its counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S1_S2__S2_Test s;
        public EvbelixThread_actor1(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S2__S2_Test s) { super("EvbelixThread_actor1"); this.ss = ss; this.rs = rs; this.s = s; }

        public Counter<III_Result> internalRun() {
             return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            // Each worker keeps its own counter, so the quarters it scores are never recorded by
            // another thread.
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker k binds to entry k of localAffinityMap, so the map needs at least four
                // entries when local affinity is on.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so the whole pass and its stop decision use the same sync
                // object even if another worker installs a new one.
                WorkerSync sync = workerSync;
                int newspin = 0;
                for (int offset = 0; offset < totalSize; offset += strideSize) {
                    evbelix_stride_actor1(offset, offset + strideSize);
                    // The checkpoint count grows by 4 per stride, one for each worker, so with 5
                    // strides the counts passed are 4, 8, 12, 16 and 20.
                    newspin += 4;
                    sync.awaitCheckpoint(newspin);
                }
                // Scoring happens only after the last checkpoint of the pass, so all four actors
                // have finished with every instance in this quarter.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalSize, 0);
                }
                // The replacement carries the current control.stopping value, so the round after
                // main raises the flag sees sync.stopping as true.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, including the one that installed the new sync, before it
                // loops back to read workerSync again.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on each instance in [from, to); to is offset + strideSize, which stays
         * within totalSize because totalSize is a whole number of strides.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_L2__S1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1_L2__S1_S2__S2_Test s = ss[i];
                s.actor1();
            }
        }

        public void purge() { ss=null; rs=null; s=null; }
    }

    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S1_S2__S2_Test s;
        public EvbelixThread_actor2(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S2__S2_Test s) { super("EvbelixThread_actor2"); this.ss = ss; this.rs = rs; this.s = s; }

        public Counter<III_Result> internalRun() {
             return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            // A fresh counter per worker; only this thread touches it until it is returned to the
            // caller.
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int newspin = 0;
                for (int offset = 0; offset < totalSize; offset += strideSize) {
                    evbelix_stride_actor2(offset, offset + strideSize);
                    newspin += 4;
                    sync.awaitCheckpoint(newspin);
                }
                if (sync.stopping) {
                    // Index 1 gives this worker the second quarter of the arrays, whatever range
                    // of strides it has just run.
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalSize, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_L2__S1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            // Unlike the other workers, this one also fetches the paired result holder, because
            // actor2 writes into it.
            for (int i = from; i < to; i++) {
                S1__S1_L2__S1_S2__S2_Test s = ss[i];
                III_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        public void purge() { ss=null; rs=null; s=null; }
    }

    /**
     * Worker for actor3; identical in structure to the other workers apart from the actor it
     * calls, its affinity slot 2 and its quarter index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S1_S2__S2_Test s;
        public EvbelixThread_actor3(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S2__S2_Test s) { super("EvbelixThread_actor3"); this.ss = ss; this.rs = rs; this.s = s; }

        public Counter<III_Result> internalRun() {
             return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int newspin = 0;
                for (int offset = 0; offset < totalSize; offset += strideSize) {
                    evbelix_stride_actor3(offset, offset + strideSize);
                    newspin += 4;
                    // All four workers must reach the same checkpoint counts in the same order, so
                    // every worker runs the same number of strides.
                    sync.awaitCheckpoint(newspin);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 2);
                    return counter;
                } else {
                    // Resets the third quarter while other workers may still be scoring their own
                    // quarters, which is possible because the slices do not overlap.
                    evbelix_consume_reinit(counter, ss, rs, s, totalSize, 2);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_L2__S1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            // actor3 takes no result holder, so rs is loaded here but never indexed.
            for (int i = from; i < to; i++) {
                S1__S1_L2__S1_S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        public void purge() { ss=null; rs=null; s=null; }
    }

    /**
     * Worker for actor4, using affinity slot 3 and the last quarter, which ends exactly at
     * totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_L2__S1_S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L2__S1_S2__S2_Test s;
        public EvbelixThread_actor4(S1__S1_L2__S1_S2__S2_Test[] ss, III_Result[] rs, S1__S1_L2__S1_S2__S2_Test s) { super("EvbelixThread_actor4"); this.ss = ss; this.rs = rs; this.s = s; }

        public Counter<III_Result> internalRun() {
             return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int newspin = 0;
                for (int offset = 0; offset < totalSize; offset += strideSize) {
                    evbelix_stride_actor4(offset, offset + strideSize);
                    newspin += 4;
                    // Workers block here on each stride until the sync releases them, which keeps
                    // all four in the same stride of the arrays.
                    sync.awaitCheckpoint(newspin);
                }
                if (sync.stopping) {
                    // The last quarter starts at totalSize * 3 / 4 and runs to totalSize itself,
                    // so it picks up any remainder left by the integer division.
                    evbelix_ni_consume_final(counter, ss, rs, s, totalSize, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, totalSize, 3);
                }
                // Any of the four workers may be the one that installs the next sync; the others
                // keep the one they read and go on to postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_L2__S1_S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            // Runs actor4 on each instance of the stride in index order.
            for (int i = from; i < to; i++) {
                S1__S1_L2__S1_S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        /**
         * Clears the array and instance references held by this worker, so they can be collected.
         */
        public void purge() { ss=null; rs=null; s=null; }
    }

}
