/*
 * Runs a four-actor concurrency test for L1_L1__S2__S2__S2_S1_Test and collects IIII_Result
 * outcomes into Counter histograms. sanityCheck first runs one instance on four fresh threads and
 * then a batch run through TestResourceEstimator, whose allocation and time totals feed
 * config.adjustStrideCount. internalRun builds strideCount * strideSize test instances with one
 * result each, starts one CounterThread per actor and raises control.stopping once config.time has
 * passed. Workers walk the shared arrays stride by stride, meeting at WorkerSync checkpoints.
 * After each full pass, each worker runs arbiter on its own quarter of the slots and records the
 * results.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class L1_L1__S2__S2__S2_S1_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Volatile because one worker swaps in a new WorkerSync between passes and the other three
     * must see it when they re-read the field at the top of their loop.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first and the resource check second, so any exception from a single actor
     * surfaces before the batch runs. Both checks record their outcomes into ref.
     */
    public void sanityCheck(Counter<IIII_Result> ref) throws Throwable {
        evbelix_sanityCheck_API(ref);
        evbelix_sanityCheck_Resource(ref);
    }

    /**
     * Single-shot thread for the API check. Only actor1 is handed the result object; actor2 to
     * actor4 take no arguments.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S2__S2__S2_S1_Test t;
        L1_L1__S2__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S2__S2__S2_S1_Test t, L1_L1__S2__S2__S2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the held references so the test and result objects can be collected even while the
         * thread object stays reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but it calls actor2 and never reads r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S2__S2__S2_S1_Test t;
        L1_L1__S2__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S2__S2__S2_S1_Test t, L1_L1__S2__S2__S2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread; calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S2__S2__S2_S1_Test t;
        L1_L1__S2__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S2__S2__S2_S1_Test t, L1_L1__S2__S2__S2_S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread; calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S2__S2__S2_S1_Test t;
        L1_L1__S2__S2__S2_S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S2__S2__S2_S1_Test t, L1_L1__S2__S2__S2_S1_Test s, IIII_Result r) {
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
     * Runs all four actors once against one shared instance. All four threads start before any
     * join, so the actors can overlap. The t slot is passed as null because internalRun only uses
     * s and r.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> ref) throws Throwable {
        L1_L1__S2__S2__S2_S1_Test s = new L1_L1__S2__S2__S2_S1_Test();
        IIII_Result r = new IIII_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        // Threads are joined in fixed order, so if several actors fail, the exception from the
        // lowest-numbered actor is the one thrown. Later threads are then left unjoined.
        actor1.join();
        if (actor1.throwable() != null) { throw actor1.throwable(); }
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) { throw actor2.throwable(); }
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) { throw actor3.throwable(); }
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) { throw actor4.throwable(); }
        actor4.purge();
        // arbiter runs only after all four joins. Thread.join gives it a happens-before edge to
        // every actor's writes.
        s.arbiter(r);
        ref.record(r, 1);
    }


    /**
     * Runs actor1 over every slot of a batch and returns the bytes this thread allocated while
     * doing so, measured as the difference between two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * size is kept; only the array references are cleared.
         */
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread but calls actor2, leaving rs untouched.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread; calls actor3 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread; calls actor4 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S2__S2__S2_S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one batch run of the given stride size and also records its outcomes into ref, so
     * the estimate runs double as extra samples.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> ref;

        public TestResourceEstimator(Counter<IIII_Result> ref) {
            this.ref = ref;
        }

        /**
         * totals[0] collects allocated bytes and totals[1] elapsed nanoseconds, both added to
         * rather than overwritten, so repeated calls accumulate. For example, with stride 1000 it
         * builds 1000 instance/result pairs, runs the four actors over them in parallel, then
         * arbitrates and records all 1000.
         */
        public void runWith(int stride, long[] totals) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_L1__S2__S2__S2_S1_Test[] ss = new L1_L1__S2__S2__S2_S1_Test[stride];
            IIII_Result[] rs = new IIII_Result[stride];
            for (int c = 0; c < stride; c++) {
                L1_L1__S2__S2__S2_S1_Test s = new L1_L1__S2__S2__S2_S1_Test();
                IIII_Result r = new IIII_Result();
                rs[c] = r;
                ss[c] = s;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // An interrupted join is swallowed. That actor's allocation count is then not added
            // and its purge is skipped, but the remaining actors are still joined.
            try {
                actor1.join();
                totals[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) { /*ignore*/}
            try {
                actor2.join();
                totals[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) { /*ignore*/}
            try {
                actor3.join();
                totals[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) { /*ignore*/}
            try {
                actor4.join();
                totals[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) { /*ignore*/}
            // Arbitration waits until every actor thread has been joined. All arbiter calls finish
            // before any result is recorded.
            for (int c = 0; c < stride; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < stride; c++) {
                ref.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // This adds the caller thread's own allocation over the whole method on top of the
            // per-actor counts added above.
            totals[0] += (endAlloc - startAlloc);
            totals[1] += (endTime - startTime);
        }
    }

    /**
     * The estimator is handed to config.adjustStrideCount, which is what drives runWith. This
     * method adds no checks of its own.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> ref) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(ref);
        config.adjustStrideCount(est);
    }

    /**
     * Sets up the shared arrays and worker threads, lets them run for config.time milliseconds,
     * then raises the stop flag. The threads are returned still running, holding the Counter each
     * one will produce.
     */
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        int locStrideSize = config.strideSize;
        int locStrideCount = config.strideCount;
        // For example, strideSize 100 and strideCount 3 give 300 slots. Each worker then makes
        // three stride steps per pass.
        int totalSize = locStrideCount * locStrideSize;

        final L1_L1__S2__S2__S2_S1_Test[] ss = new L1_L1__S2__S2__S2_S1_Test[totalSize];
        final IIII_Result[] rs = new IIII_Result[totalSize];

        for (int c = 0; c < totalSize; c++) {
            L1_L1__S2__S2__S2_S1_Test s = new L1_L1__S2__S2__S2_S1_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first WorkerSync is built with stopping false and four parties, one per actor
        // thread. The stop flag reaches workers only through a WorkerSync that a worker rebuilds
        // from control.stopping between passes.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before any worker starts, since workers copy control.stopping into each new
        // WorkerSync.
        control.stopping = false;

        // Binding failures are swallowed so a machine without affinity support can still run the
        // test.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { // do not fail the run
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);

        // Each worker gets the same ss and rs arrays. The test slot is null; workers only touch ss
        // and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep, and the stop flag is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records the quarter of slots owned by worker start (0 to 3) on the last pass,
     * leaving the state as is. Each worker calls it with its own index, so the four calls share no
     * slots.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> c, L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs,  L1_L1__S2__S2__S2_S1_Test s, int totalSize, int start) {
        // Integer division splits the range so the four quarters meet end to end and cover every
        // index. With totalSize 10 the quarters are 0-2, 2-5, 5-7 and 7-10; with 300 they are
        // 0-75, 75-150, 150-225 and 225-300.
        int totalStart = start * totalSize / 4;
        int totalEnd   = (start + 1) * totalSize / 4;
        for (int c1 = totalStart; c1 < totalEnd; c1++) {
            IIII_Result r = rs[c1];
            ss[c1].arbiter(r);
            c.record(r, 1);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final. After recording, each slot is zeroed so the next
     * pass starts every test instance and result from the initial state.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> c, L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L1__S2__S2__S2_S1_Test s, int totalSize, int start) {
        // Same bounds formula, so each worker resets exactly the slots it just consumed.
        int totalStart = start * totalSize / 4;
        int totalEnd   = (start + 1) * totalSize / 4;
        for (int c1 = totalStart; c1 < totalEnd; c1++) {
            IIII_Result r = rs[c1];
            L1_L1__S2__S2__S2_S1_Test s1 = ss[c1];
            s1.arbiter(r);
            s1.x1 = 0;
            s1.x2 = 0;
            // The result is recorded before its fields are cleared; reordering these steps would
            // count zeros instead of the observed values.
            c.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }

    }

    /**
     * Worker for actor1, bound to localAffinityMap[0] and owning quarter 0 when consuming. It is
     * an inner class because it reads config, control and workerSync from the runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
                L1_L1__S2__S2__S2_S1_Test[] ss;
                IIII_Result[] rs;
                L1_L1__S2__S2__S2_S1_Test test;

                public EvbelixThread_actor1(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L1__S2__S2__S2_S1_Test test) {
                    super("EvbelixThread_actor1");
                    this.ss = ss;
                    this.rs = rs;
                    this.test = test;
                }

                public Counter<IIII_Result> internalRun() {
                    return evbelix_iteration_actor1();
                }

                private Counter<IIII_Result> evbelix_iteration_actor1() {
                    // Recomputed from config rather than taken from ss.length; both equal
                    // strideCount * strideSize as built in internalRun.
                    int totalSize = config.strideSize * config.strideCount;
                    int strideSize = config.strideSize;
                    Counter<IIII_Result> c = new Counter<>();
                    if (config.localAffinity) {
                        AffinitySupport.bind(config.localAffinityMap[0]);
                    }
                    // Each loop turn is one full pass over all slots. The loop exits only from a
                    // pass whose WorkerSync reports stopping.
                    while (true) {
                        // The volatile field is read once per pass into a local variable, so the
                        // whole pass, including the stopping check, uses the same sync even if
                        // another worker replaces the field meanwhile.
                        WorkerSync sync = workerSync;
                        int checkpoint = 0;
                        // For 300 slots with stride 100, the loop runs strides 0-100, 100-200 and
                        // 200-300, awaiting checkpoints 4, 8 and 12. The target rises by 4 each
                        // stride, matching the four parties the sync was built for.
                        for (int s = 0; s < totalSize; s += strideSize) {
                            evbelix_stride_actor1(s, s + strideSize);
                            checkpoint += 4;
                            sync.awaitCheckpoint(checkpoint);
                        }
                        // Checked only after the last checkpoint of the pass, so every actor has
                        // finished every slot before any arbiter call reads them.
                        if (sync.stopping) {
                            evbelix_ni_consume_final(c, ss, rs, null, totalSize, 0);
                            return c;
                        }
                        // Consumes this worker's quarter and zeroes it for the next pass, while
                        // the Counter c keeps accumulating across passes.
                        evbelix_consume_reinit(c, ss, rs, null, totalSize, 0);
                        // Only the worker that wins tryStartUpdate builds the next WorkerSync,
                        // copying the current control.stopping into it. Every worker, winner or
                        // not, then calls postUpdate.
                        if (sync.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                        sync.postUpdate();
                    }
                }

                /**
                 * Runs actor1 on slots s (inclusive) to e (exclusive). Array fields are copied to
                 * locals first.
                 */
                private void evbelix_stride_actor1(int s, int e) {
                    L1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
                    IIII_Result[] rs = this.rs;
                    for (int c = s; c < e; c++) {
                        L1_L1__S2__S2__S2_S1_Test s1 = ss[c];
                        IIII_Result r = rs[c];
                        int lt = r.evbelix_trap;
                        // actor1 is the only actor given the slot's result object.
                        s1.actor1(r);
                    }
                }

                /**
                 * Clears the arrays and test references after the run so the thread object no
                 * longer holds them.
                 */
                public void purge() {
                    ss = null;
                    rs = null;
                    test = null;
                }
            }
    /**
     * Worker for actor2: same pass loop as actor1, bound to localAffinityMap[1] and consuming
     * quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
                L1_L1__S2__S2__S2_S1_Test[] ss;
                IIII_Result[] rs;
                L1_L1__S2__S2__S2_S1_Test test;

                public EvbelixThread_actor2(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L1__S2__S2__S2_S1_Test test) {
                    super("EvbelixThread_actor2");
                    this.ss = ss;
                    this.rs = rs;
                    this.test = test;
                }

                public Counter<IIII_Result> internalRun() {
                    return evbelix_iteration_actor2();
                }

                private Counter<IIII_Result> evbelix_iteration_actor2() {
                    int totalSize = config.strideSize * config.strideCount;
                    int strideSize = config.strideSize;
                    Counter<IIII_Result> c = new Counter<>();
                    if (config.localAffinity) {
                        AffinitySupport.bind(config.localAffinityMap[1]);
                    }
                    while (true) {
                        WorkerSync sync = workerSync;
                        int checkpoint = 0;
                        for (int s = 0; s < totalSize; s += strideSize) {
                            evbelix_stride_actor2(s, s + strideSize);
                            checkpoint += 4;
                            sync.awaitCheckpoint(checkpoint);
                        }
                        if (sync.stopping) {
                            evbelix_ni_consume_final(c, ss, rs, null, totalSize, 1);
                            return c;
                        }
                        evbelix_consume_reinit(c, ss, rs, null, totalSize, 1);
                        if (sync.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                        sync.postUpdate();
                    }
                }

                /**
                 * Calls actor2 on each slot in [s, e). rs is loaded but this actor does not use
                 * it.
                 */
                private void evbelix_stride_actor2(int s, int e) {
                    L1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
                    IIII_Result[] rs = this.rs;
                    for (int c = s; c < e; c++) {
                        L1_L1__S2__S2__S2_S1_Test s1 = ss[c];
                        s1.actor2();
                    }
                }

                public void purge() {
                    ss = null;
                    rs = null;
                    test = null;
                }
            }
    /**
     * Worker for actor3: same pass loop, bound to localAffinityMap[2] and consuming quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
                L1_L1__S2__S2__S2_S1_Test[] ss;
                IIII_Result[] rs;
                L1_L1__S2__S2__S2_S1_Test test;

                public EvbelixThread_actor3(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L1__S2__S2__S2_S1_Test test) {
                    super("EvbelixThread_actor3");
                    this.ss = ss;
                    this.rs = rs;
                    this.test = test;
                }

                public Counter<IIII_Result> internalRun() {
                    return evbelix_iteration_actor3();
                }

                private Counter<IIII_Result> evbelix_iteration_actor3() {
                    int totalSize = config.strideSize * config.strideCount;
                    int strideSize = config.strideSize;
                    Counter<IIII_Result> c = new Counter<>();
                    if (config.localAffinity) {
                        AffinitySupport.bind(config.localAffinityMap[2]);
                    }
                    while (true) {
                        WorkerSync sync = workerSync;
                        int checkpoint = 0;
                        for (int s = 0; s < totalSize; s += strideSize) {
                            evbelix_stride_actor3(s, s + strideSize);
                            checkpoint += 4;
                            sync.awaitCheckpoint(checkpoint);
                        }
                        if (sync.stopping) {
                            evbelix_ni_consume_final(c, ss, rs, null, totalSize, 2);
                            return c;
                        }
                        evbelix_consume_reinit(c, ss, rs, null, totalSize, 2);
                        if (sync.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                        sync.postUpdate();
                    }
                }

                /**
                 * Calls actor3 on each slot in [s, e), without touching the result array.
                 */
                private void evbelix_stride_actor3(int s, int e) {
                    L1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
                    IIII_Result[] rs = this.rs;
                    for (int c = s; c < e; c++) {
                        L1_L1__S2__S2__S2_S1_Test s1 = ss[c];
                        s1.actor3();
                    }
                }

                public void purge() {
                    ss = null;
                    rs = null;
                    test = null;
                }
            }
    /**
     * Worker for actor4: same pass loop, bound to localAffinityMap[3] and consuming the last
     * quarter, which ends exactly at totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
                L1_L1__S2__S2__S2_S1_Test[] ss;
                IIII_Result[] rs;
                L1_L1__S2__S2__S2_S1_Test test;

                public EvbelixThread_actor4(L1_L1__S2__S2__S2_S1_Test[] ss, IIII_Result[] rs, L1_L1__S2__S2__S2_S1_Test test) {
                    super("EvbelixThread_actor4");
                    this.ss = ss;
                    this.rs = rs;
                    this.test = test;
                }

                public Counter<IIII_Result> internalRun() {
                    return evbelix_iteration_actor4();
                }

                private Counter<IIII_Result> evbelix_iteration_actor4() {
                    int totalSize = config.strideSize * config.strideCount;
                    int strideSize = config.strideSize;
                    Counter<IIII_Result> c = new Counter<>();
                    if (config.localAffinity) {
                        AffinitySupport.bind(config.localAffinityMap[3]);
                    }
                    while (true) {
                        WorkerSync sync = workerSync;
                        int checkpoint = 0;
                        for (int s = 0; s < totalSize; s += strideSize) {
                            evbelix_stride_actor4(s, s + strideSize);
                            checkpoint += 4;
                            sync.awaitCheckpoint(checkpoint);
                        }
                        if (sync.stopping) {
                            // Index 3 gives bounds 3 * totalSize / 4 up to totalSize, so this call
                            // covers whatever slots the integer split leaves at the end.
                            evbelix_ni_consume_final(c, ss, rs, null, totalSize, 3);
                            return c;
                        }
                        evbelix_consume_reinit(c, ss, rs, null, totalSize, 3);
                        if (sync.tryStartUpdate()) {
                            workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                        }
                        sync.postUpdate();
                    }
                }

                /**
                 * Calls actor4 on each slot in [s, e), without touching the result array.
                 */
                private void evbelix_stride_actor4(int s, int e) {
                    L1_L1__S2__S2__S2_S1_Test[] ss = this.ss;
                    IIII_Result[] rs = this.rs;
                    for (int c = s; c < e; c++) {
                        L1_L1__S2__S2__S2_S1_Test s1 = ss[c];
                        s1.actor4();
                    }
                }

                public void purge() {
                    ss = null;
                    rs = null;
                    test = null;
                }
            }

}
