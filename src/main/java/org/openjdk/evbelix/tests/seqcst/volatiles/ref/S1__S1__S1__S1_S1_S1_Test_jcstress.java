/*
 * Drives a four-thread concurrency test over S1__S1__S1__S1_S1_S1_Test objects. Each worker thread
 * calls one of actor1 to actor4 on every element of a shared array, and after a round arbiter
 * fills each L_Result, which is tallied in a Counter. sanityCheck first runs the four actors once
 * on a single instance so exceptions surface early. It then lets config.adjustStrideCount size the
 * run through an estimator that measures allocated bytes and elapsed time. internalRun builds the
 * arrays, starts the workers, sleeps for config.time milliseconds and raises control.stopping,
 * while the workers move stride by stride through the shared workerSync, which is replaced between
 * rounds.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.L_Result;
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

public final class S1__S1__S1__S1_S1_S1_Test_jcstress extends Runner<L_Result> {
    /**
     * Synchronisation object for the current round. Workers read it at the top of each round, and
     * one of them assigns a fresh one between rounds, so it is volatile to make the new reference
     * visible to the other workers.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1__S1_S1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<L_Result> counter) throws Throwable {
        // Runs before the resource pass, so an actor exception surfaces from one instance before
        // any stride-sized batch is built and measured.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * API-check thread that calls actor1 once on the shared instance s; any exception is read by
     * the caller through throwable() after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1__S1_S1_S1_Test t;
        S1__S1__S1__S1_S1_S1_Test s;
        L_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1__S1_S1_S1_Test t, S1__S1__S1__S1_S1_S1_Test s, L_Result r) {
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
         * Dropping the references lets the test object and result become unreachable even while
         * this thread object is still referenced.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 API-check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1__S1_S1_S1_Test t;
        S1__S1__S1__S1_S1_S1_Test s;
        L_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1__S1_S1_S1_Test t, S1__S1__S1__S1_S1_S1_Test s, L_Result r) {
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

    /**
     * Same as the actor1 API-check thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1__S1_S1_S1_Test t;
        S1__S1__S1__S1_S1_S1_Test s;
        L_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1__S1_S1_S1_Test t, S1__S1__S1__S1_S1_S1_Test s, L_Result r) {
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

    /**
     * Same as the actor1 API-check thread, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1__S1_S1_S1_Test t;
        S1__S1__S1__S1_S1_S1_Test s;
        L_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1__S1_S1_S1_Test t, S1__S1__S1__S1_S1_S1_Test s, L_Result r) {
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
     * Runs the four actors concurrently exactly once on one fresh instance and one shared
     * L_Result, then calls arbiter and records a single sample. Joins go in thread order and the
     * first non-null throwable is rethrown, so a failure in actor3 is reported only after actor1
     * and actor2 have joined cleanly, and actor4 is then neither joined nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<L_Result> counter) throws Throwable {
        S1__S1__S1__S1_S1_S1_Test t = new S1__S1__S1__S1_S1_S1_Test();
        L_Result r = new L_Result();
        VoidThread jt1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread jt2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread jt3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread jt4 = new EvbelixThread_APICheck_actor4(null, t, r);
        // All four start before any join, so the actor calls can overlap in time on the shared
        // instance.
        jt1.start();
        jt2.start();
        jt3.start();
        jt4.start();
        jt1.join();
        if (jt1.throwable() != null) {
            throw jt1.throwable();
        }
        jt1.purge();
        jt2.join();
        if (jt2.throwable() != null) {
            throw jt2.throwable();
        }
        jt2.purge();
        jt3.join();
        if (jt3.throwable() != null) {
            throw jt3.throwable();
        }
        jt3.purge();
        jt4.join();
        if (jt4.throwable() != null) {
            throw jt4.throwable();
        }
        jt4.purge();
        // arbiter runs only after every join has returned, so the join gives it visibility of all
        // four actors' writes.
        t.arbiter(r);
        // A successful API check adds exactly one sample to the counter.
        counter.record(r, 1);
    }

    /**
     * Resource-check thread that calls actor1 on each of the size instances and returns the change
     * in allocated bytes across that loop. For example, readings of 4096 before and 6144 after
     * yield 2048.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        L_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1__S1_S1_S1_Test[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        /**
         * Visits indices 0 to size-1 in order; size is the full array length chosen by runWith.
         */
        private void evbelix_check_actor1(S1__S1__S1__S1_S1_S1_Test[] ss, L_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Clears the array references once the result has been taken; size is a primitive and is
         * left as is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check thread, but calls actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        L_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1__S1_S1_S1_Test[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2(S1__S1__S1__S1_S1_S1_Test[] ss, L_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check thread, but calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        L_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1__S1_S1_S1_Test[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor3(S1__S1__S1__S1_S1_S1_Test[] ss, L_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource-check thread, but calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        L_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1__S1_S1_S1_Test[] ss, L_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor4(S1__S1__S1__S1_S1_S1_Test[] ss, L_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator passed to config.adjustStrideCount. Each runWith call executes one complete batch
     * of strideCount instances on the four resource-check threads and adds its cost to
     * measurements: index 0 collects bytes and index 1 collects nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<L_Result> counter;

        public TestResourceEstimator(Counter<L_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strideCount, long[] measurements) {
            // Timing and the outer allocation reading start before the arrays are built, so
            // creating the batch counts toward both figures.
            long startTime = System.nanoTime();
            long allocBefore = AllocProfileSupport.getAllocatedBytes();

                // One test instance and one result per index; index c of ss always pairs with
                // index c of rs.
                S1__S1__S1__S1_S1_S1_Test[] ss = new S1__S1__S1__S1_S1_S1_Test[strideCount];
                L_Result[] rs = new L_Result[strideCount];
                for (int c = 0; c < strideCount; c++) {
                    S1__S1__S1__S1_S1_S1_Test s = new S1__S1__S1__S1_S1_S1_Test();
                    L_Result r = new L_Result();
                    rs[c] = r;
                    ss[c] = s;
                }
                        LongThread jt1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideCount);
                        LongThread jt2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideCount);
                        LongThread jt3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strideCount);
                        LongThread jt4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, strideCount);
                // The threads start together and are joined in order 1 to 4. Each thread's own
                // allocation delta is added to measurements[0] as it is joined.
                jt1.start();
                jt2.start();
                jt3.start();
                jt4.start();
                // An interrupt during this join skips both the add and the purge for this thread
                // only; the joins that follow still run.
                try {
                    jt1.join();
                    measurements[0] += jt1.result();
                    jt1.purge();
                } catch (InterruptedException e) {
                    // do nothing
                }

                try {
                    jt2.join();
                    measurements[0] += jt2.result();
                    jt2.purge();
                } catch (InterruptedException e) {
                    // do nothing
                }

                try {
                    jt3.join();
                    measurements[0] += jt3.result();
                    jt3.purge();
                } catch (InterruptedException e) {
                    // do nothing
                }

                try {
                    jt4.join();
                    measurements[0] += jt4.result();
                    jt4.purge();
                } catch (InterruptedException e) {
                    // do nothing
                }
                // arbiter runs only after all the joins, and then each result is recorded once. A
                // runWith with strideCount 100 therefore adds 100 samples to the counter.
                for (int c = 0; c < strideCount; c++) {
                    ss[c].arbiter(rs[c]);
                }
                for (int c = 0; c < strideCount; c++) {
                    counter.record(rs[c], 1);
                }

            // The whole-batch cost is added after the per-thread figures. measurements[1] gets the
            // elapsed nanoseconds, and measurements[0] also gets the calling thread's allocation
            // delta over the whole method.
            long endTime = System.nanoTime();
            long estTime = endTime - startTime;
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            long estBytes = (allocAfter - allocBefore);
            measurements[0] += estBytes;
            measurements[1] += estTime;
        }
    }

    /**
     * Stride sizing is delegated to the config, which calls TestResourceEstimator.runWith. The
     * counter given here also receives the samples those runs record.
     */
    private void evbelix_sanityCheck_Resource(Counter<L_Result> counter) throws Throwable {

        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up the instances, starts the four CounterThreads and returns them while they are still
     * running; the caller then collects their counters. The stop flag is raised before returning,
     * and workers see it only through a WorkerSync built after the flag was set.
     */
    @Override
    public ArrayList<CounterThread<L_Result>> internalRun() {
        // Total number of instances. For example, strideCount 50 and strideSize 20 give 1000,
        // which each worker walks as 50 strides of 20. Workers recompute this same product, so it
        // must match the array length.
        int strideCount = config.strideCount * config.strideSize;
        S1__S1__S1__S1_S1_S1_Test[] ss = new S1__S1__S1__S1_S1_S1_Test[strideCount];
        L_Result[] rs = new L_Result[strideCount];
        for (int c = 0; c < strideCount; c++) {
            S1__S1__S1__S1_S1_S1_Test s = new S1__S1__S1__S1_S1_S1_Test();
            L_Result r = new L_Result();
            rs[c] = r;
            ss[c] = s;
        }

        // The first WorkerSync is built with stopping false, so no worker exits at the end of the
        // first round, even when config.time is zero.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the threads start, because each replacement WorkerSync copies
        // control.stopping.
        control.stopping = false;

        // A failed process-wide bind is ignored; each worker may still bind itself to its own
        // entry in localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing, leave affinities intact.
            }
        }

        // Capacity 4 matches the four workers and the worker count given to WorkerSync.
        ArrayList<CounterThread<L_Result>> plist = new ArrayList<CounterThread<L_Result>>(4);
        // List order fixes each worker's index: the actorN thread uses localAffinityMap[N-1] and
        // consumes slice N-1 of the arrays.
        plist.add(new EvbelixThread_actor1(ss, rs, null));
        plist.add(new EvbelixThread_actor2(ss, rs, null));
        plist.add(new EvbelixThread_actor3(ss, rs, null));
        plist.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<L_Result> jt : plist) {
            jt.start();
        }

        // With a non-positive time there is no sleep, and the stop flag is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing, interrupt is a legitimate reason to prematurely exit.
            }
        }
        // Only rounds whose WorkerSync is created after this write carry stopping true. The round
        // in progress still finishes and resets before the workers exit.
        control.stopping = true;
        return plist;
    }

    /**
     * Final consume for one worker: it judges and records its quarter of the instances without
     * clearing them. Slices are threadId*n/4 up to (threadId+1)*n/4, exclusive, using integer
     * division. For n = 10 the four threads get 0-2, 2-5, 5-7 and 7-10, so together they cover
     * every index exactly once, even when n is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<L_Result> cr, S1__S1__S1__S1_S1_S1_Test[] ss, L_Result[] rs, S1__S1__S1__S1_S1_S1_Test s, int strideCount, int threadId) {
        int low = (threadId + 0) * strideCount / 4;
        int high = (threadId + 1) * strideCount / 4;
        for (int c = low; c < high; c++) {
            L_Result r = rs[c];
            ss[c].arbiter(r);
            cr.record(r, 1);
        }
    }

    /**
     * Between rounds each worker judges and records its own slice, using the same split as
     * evbelix_ni_consume_final. It then sets the instance's x1 and the result's r1 back to null
     * before the next round reuses both objects.
     */
    public static void evbelix_consume_reinit(Counter<L_Result> cr, S1__S1__S1__S1_S1_S1_Test[] ss, L_Result[] rs, S1__S1__S1__S1_S1_S1_Test s, int strideCount, int threadId) {
        int low = (threadId + 0) * strideCount / 4;
        int high = (threadId + 1) * strideCount / 4;
        for (int c = low; c < high; c++) {
            L_Result r = rs[c];
            S1__S1__S1__S1_S1_S1_Test s0 = ss[c];
            // arbiter must run before x1 is cleared, because it reads the state the actors left
            // behind.
            s0.arbiter(r);
            s0.x1 = null;
            cr.record(r, 1);
            // Cleared only after record, so the sample being recorded still holds the value
            // arbiter set.
            r.r1 = null;
        }
    }

    /**
     * Timed-run worker 0. It repeatedly runs actor1 over every instance in step with the other
     * three workers and accumulates results for its own quarter of the arrays into a private
     * Counter. It returns that Counter when a round ends with stopping set. As an inner class, it
     * reads config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<L_Result> {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        L_Result[] rs;
        S1__S1__S1__S1_S1_S1_Test s;

        public EvbelixThread_actor1(S1__S1__S1__S1_S1_S1_Test[] ss, L_Result[] rs, S1__S1__S1__S1_S1_S1_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<L_Result> evbelix_iteration_actor1() {
            // Re-derived from config rather than from ss.length. It must equal the array size
            // built in internalRun, or a stride would index past the end.
            int strideCount = S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.strideCount * S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.strideSize;
            int strideSize = S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.strideSize;
            Counter<L_Result> cr = new Counter<L_Result>();

            if (S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.localAffinity) {
                // Index 0 of the affinity map belongs to this worker; the actor2 to actor4 workers
                // use indices 1 to 3.
                AffinitySupport.bind(S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.localAffinityMap[0]);
            }
            // Each pass of this loop is one round: read workerSync once, run every stride with a
            // checkpoint after each, then either finish or reset and start again.
            while (true) {
                // Lock all strides
                WorkerSync s = S1__S1__S1__S1_S1_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                // The awaited checkpoint grows by 4 per stride, the worker count given to
                // WorkerSync, so after stride k (counting from 1) it is 4k. This worker does not
                // begin stride k+1 until awaitCheckpoint(4k) returns.
                for (int i = 0; i < strideCount; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // Exact stopping condition
                if (s.stopping) {
                    // On the stopping round the worker records only slice 0 and leaves it
                    // uncleared, since no later round will reuse the objects.
                    S1__S1__S1__S1_S1_S1_Test_jcstress.evbelix_ni_consume_final(cr, ss, rs, null, strideCount, 0);
                    return cr;
               }

                // Not stopping: slice 0 is consumed and reset so the next round can reuse the same
                // objects.
                S1__S1__S1__S1_S1_S1_Test_jcstress.evbelix_consume_reinit(cr, ss, rs, null, strideCount, 0);
                // Only the worker for which tryStartUpdate returns true assigns the next
                // WorkerSync. It copies the current control.stopping, and this is the path by
                // which the stop request from internalRun reaches the workers.
                if (s.tryStartUpdate()) {
                    S1__S1__S1__S1_S1_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1__S1_S1_S1_Test_jcstress.this.control.stopping, 4, S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                // Every worker calls this on the round's old WorkerSync, whether or not it made
                // the replacement, before the loop reads workerSync again.
                s.postUpdate();
            }
        }

        /**
         * Runs actor1 on indices from through to-1, which is exactly one stride of the shared
         * array.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1__S1__S1_S1_S1_Test[] ss = S1__S1__S1__S1_S1_S1_Test_jcstress.EvbelixThread_actor1.this.ss;
            L_Result[] rs = S1__S1__S1__S1_S1_S1_Test_jcstress.EvbelixThread_actor1.this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Drops the array references so they are not kept alive by this thread object after its
         * Counter has been returned.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Timed-run worker 1; same round structure as the actor1 worker, but it calls actor2 and owns
     * slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<L_Result> {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        L_Result[] rs;
        S1__S1__S1__S1_S1_S1_Test s;

        public EvbelixThread_actor2(S1__S1__S1__S1_S1_S1_Test[] ss, L_Result[] rs, S1__S1__S1__S1_S1_S1_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<L_Result> evbelix_iteration_actor2() {
            int strideCount = S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.strideCount * S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.strideSize;
            int strideSize = S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.strideSize;
            Counter<L_Result> cr = new Counter<L_Result>();

            if (S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.localAffinity) {
                // Index 1 of the affinity map belongs to this worker.
                AffinitySupport.bind(S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                // Lock all strides
                WorkerSync s = S1__S1__S1__S1_S1_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int i = 0; i < strideCount; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    checkpoint += 4;
                    // Same checkpoint sequence 4, 8, 12 and so on as the other workers, so all
                    // four wait on matching values.
                    s.awaitCheckpoint(checkpoint);
                }

                // Exact stopping condition
                if (s.stopping) {
                    // Stopping round: records slice 1 without clearing it and returns the
                    // accumulated Counter.
                    S1__S1__S1__S1_S1_S1_Test_jcstress.evbelix_ni_consume_final(cr, ss, rs, null, strideCount, 1);
                    return cr;
               }

                S1__S1__S1__S1_S1_S1_Test_jcstress.evbelix_consume_reinit(cr, ss, rs, null, strideCount, 1);
                // Any of the four workers may win this update; exactly which one does not matter,
                // because they all build an identical WorkerSync.
                if (s.tryStartUpdate()) {
                    S1__S1__S1__S1_S1_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1__S1_S1_S1_Test_jcstress.this.control.stopping, 4, S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor2 on indices from through to-1, one stride.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1__S1__S1_S1_S1_Test[] ss = S1__S1__S1__S1_S1_S1_Test_jcstress.EvbelixThread_actor2.this.ss;
            L_Result[] rs = S1__S1__S1__S1_S1_S1_Test_jcstress.EvbelixThread_actor2.this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor2();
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
     * Timed-run worker 2; same round structure as the actor1 worker, but it calls actor3 and owns
     * slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<L_Result> {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        L_Result[] rs;
        S1__S1__S1__S1_S1_S1_Test s;

        public EvbelixThread_actor3(S1__S1__S1__S1_S1_S1_Test[] ss, L_Result[] rs, S1__S1__S1__S1_S1_S1_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<L_Result> evbelix_iteration_actor3() {
            int strideCount = S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.strideCount * S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.strideSize;
            int strideSize = S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.strideSize;
            Counter<L_Result> cr = new Counter<L_Result>();

            if (S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.localAffinity) {
                // Index 2 of the affinity map belongs to this worker.
                AffinitySupport.bind(S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                // Lock all strides
                WorkerSync s = S1__S1__S1__S1_S1_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int i = 0; i < strideCount; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // Exact stopping condition
                if (s.stopping) {
                    // Stopping round: records slice 2 without clearing it and returns the
                    // accumulated Counter.
                    S1__S1__S1__S1_S1_S1_Test_jcstress.evbelix_ni_consume_final(cr, ss, rs, null, strideCount, 2);
                    return cr;
               }

                // Resets slice 2 only. The other workers reset their own slices, so together the
                // whole array is reset once per round.
                S1__S1__S1__S1_S1_S1_Test_jcstress.evbelix_consume_reinit(cr, ss, rs, null, strideCount, 2);
                if (s.tryStartUpdate()) {
                    S1__S1__S1__S1_S1_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1__S1_S1_S1_Test_jcstress.this.control.stopping, 4, S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor3 on indices from through to-1, one stride.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1__S1__S1__S1_S1_S1_Test[] ss = S1__S1__S1__S1_S1_S1_Test_jcstress.EvbelixThread_actor3.this.ss;
            L_Result[] rs = S1__S1__S1__S1_S1_S1_Test_jcstress.EvbelixThread_actor3.this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor3();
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
     * Timed-run worker 3; same round structure as the actor1 worker, but it calls actor4 and owns
     * the last slice, which ends at strideCount.
     */
    public class EvbelixThread_actor4 extends CounterThread<L_Result> {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        L_Result[] rs;
        S1__S1__S1__S1_S1_S1_Test s;

        public EvbelixThread_actor4(S1__S1__S1__S1_S1_S1_Test[] ss, L_Result[] rs, S1__S1__S1__S1_S1_S1_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<L_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<L_Result> evbelix_iteration_actor4() {
            int strideCount = S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.strideCount * S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.strideSize;
            int strideSize = S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.strideSize;
            Counter<L_Result> cr = new Counter<L_Result>();

            if (S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.localAffinity) {
                // Index 3 of the affinity map belongs to this worker, so the map needs at least
                // four entries when localAffinity is set.
                AffinitySupport.bind(S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.localAffinityMap[3]);
            }
            while (true) {
                // Lock all strides
                WorkerSync s = S1__S1__S1__S1_S1_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int i = 0; i < strideCount; i += strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // Exact stopping condition
                if (s.stopping) {
                    // Stopping round: records slice 3 without clearing it and returns the
                    // accumulated Counter.
                    S1__S1__S1__S1_S1_S1_Test_jcstress.evbelix_ni_consume_final(cr, ss, rs, null, strideCount, 3);
                    return cr;
               }

                S1__S1__S1__S1_S1_S1_Test_jcstress.evbelix_consume_reinit(cr, ss, rs, null, strideCount, 3);
                if (s.tryStartUpdate()) {
                    S1__S1__S1__S1_S1_S1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1__S1__S1_S1_S1_Test_jcstress.this.control.stopping, 4, S1__S1__S1__S1_S1_S1_Test_jcstress.this.config.spinLoopStyle);
                }
                // Called on the old WorkerSync after the possible replacement, as in the other
                // workers.
                s.postUpdate();
            }
        }

        /**
         * Runs actor4 on indices from through to-1, one stride.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1__S1__S1_S1_S1_Test[] ss = S1__S1__S1__S1_S1_S1_Test_jcstress.EvbelixThread_actor4.this.ss;
            L_Result[] rs = S1__S1__S1__S1_S1_S1_Test_jcstress.EvbelixThread_actor4.this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor4();
            }
        }

        /**
         * Drops the array references once this worker has finished, as the other workers do.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
