/*
 * Drives a four-actor concurrency test over arrays of test instances and tallies the outcomes as
 * three-int results. Before the main run, sanityCheck runs each actor once on its own thread and
 * then gives the config an estimator that times a batch of instances and measures how much it
 * allocates. The main run builds stride instances and starts four workers that share them. It then
 * sleeps for the configured time and raises the stop flag. Workers walk the arrays in chunks and
 * wait on a shared WorkerSync after each chunk. After each full pass, each worker judges and
 * records its own quarter, then either resets it for another pass or stops.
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

/**
 * Four actors touch every instance; only actor3 receives the result object, and arbiter fills in
 * the rest once all actors on that instance are done.
 */
public final class S1__S1__S1_S2_L2__S2_Test_jcstress extends Runner<III_Result> {
    public S1__S1__S1_S2_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-shot API check runs first, so a throwable from any actor is rethrown before any
     * resource sizing is attempted.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on a dedicated thread for the API check; the result is not passed because
     * actor1 takes none.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * Always null from the API check caller; kept only so purge has something to clear.
         */
        S1__S1__S1_S2_L2__S2_Test t;
        S1__S1__S1_S2_L2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_S2_L2__S2_Test t, S1__S1__S1_S2_L2__S2_Test s, III_Result r) {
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
         * Called after a successful join to drop references so the instance and result can be
         * collected.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread but calls actor2, which also takes no result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_S2_L2__S2_Test t;
        S1__S1__S1_S2_L2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_S2_L2__S2_Test t, S1__S1__S1_S2_L2__S2_Test s, III_Result r) {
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
     * Same shape as the other check threads, but actor3 writes into the shared result r, which
     * arbiter later completes.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_S2_L2__S2_Test t;
        S1__S1__S1_S2_L2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_S2_L2__S2_Test t, S1__S1__S1_S2_L2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Check thread for actor4, which like actor1 and actor2 takes no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_S2_L2__S2_Test t;
        S1__S1__S1_S2_L2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_S2_L2__S2_Test t, S1__S1__S1_S2_L2__S2_Test s, III_Result r) {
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
     * Runs all four actors concurrently on one fresh instance, waits for each and records one
     * judged result, so a broken actor fails fast before the long run.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1__S1_S2_L2__S2_Test s = new S1__S1__S1_S2_L2__S2_Test();
        III_Result r = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins in actor order; the first stored throwable met is rethrown, and threads after it
        // are then left unjoined and unpurged.
        t1.join();
        if (t1.throwable() != null) { throw t1.throwable(); } else { t1.purge();}
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); } else { t2.purge();}
        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); } else { t3.purge();}
        t4.join();
        if (t4.throwable() != null) { throw t4.throwable(); } else { t4.purge();}
        // arbiter must run only after all four joins, since it reads state the actors wrote.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check worker for actor1: runs it over the first stride instances and reports the
     * bytes allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_S2_L2__S2_Test[] ss;
        III_Result[] rs;
        int stride;
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, int stride) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.stride = stride;
        }

        @Override
        public long internalRun() {
            // The difference of two AllocProfileSupport readings around the loop is what this
            // thread returns as its result.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, stride);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * rs is passed but unused here; stride must not exceed ss.length.
         */
        private void evbelix_check_actor1(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, int stride) {
            for (int c = 0; c < stride; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check worker for actor2, same structure as the actor1 one.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_S2_L2__S2_Test[] ss;
        III_Result[] rs;
        int stride;
        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, int stride) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.stride = stride;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, stride);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, int stride) {
            for (int c = 0; c < stride; c++) {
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
     * Resource-check worker for actor3; unlike the others it pairs each instance with the result
     * at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_S2_L2__S2_Test[] ss;
        III_Result[] rs;
        int stride;
        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, int stride) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.stride = stride;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, stride);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, int stride) {
            for (int c = 0; c < stride; c++) {
                // Index c in ss and rs must refer to the same trial, so arbiter later reads the
                // matching result.
                ss[c].actor3(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check worker for actor4, same structure as the actor1 one.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_S2_L2__S2_Test[] ss;
        III_Result[] rs;
        int stride;
        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, int stride) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.stride = stride;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, stride);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, int stride) {
            for (int c = 0; c < stride; c++) {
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
     * Lets the config try a stride size by actually running it, reporting allocation and time back
     * through the ops array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * ops[0] collects bytes allocated and ops[1] collects nanoseconds elapsed; both are added
         * to, not overwritten, so repeated calls accumulate.
         */
        @Override
        public void runWith(int stride, long[] ops) {
            long beforeTime = System.nanoTime();
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();

            // One fresh instance and one fresh result per slot, so a stride of 50 builds 50 of
            // each.
            S1__S1__S1_S2_L2__S2_Test[] ss = new S1__S1__S1_S2_L2__S2_Test[stride];
            III_Result[] rs = new III_Result[stride];
            for (int c = 0; c < stride; c++) {
                S1__S1__S1_S2_L2__S2_Test s = new S1__S1__S1_S2_L2__S2_Test();
                rs[c] = new III_Result();
                ss[c] = s;
            }
            // All four threads share the same arrays and each covers the full stride, unlike the
            // main run where judging is split into quarters.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's result and purge, leaving ops[0] without its
            // share.
            try {
                t1.join();
                ops[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                ops[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                ops[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                ops[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Judging waits until every actor thread has been joined, since each instance needs
            // all four actors finished.
            for (int c = 0; c < stride; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Every slot is recorded once into the counter supplied to sanityCheck.
            for (int c = 0; c < stride; c++) {
                counter.record(rs[c], 1);
            }

            long afterTime = System.nanoTime();
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            // The overall allocation delta is added on top of the per-thread deltas, so ops[0]
            // counts the threads' allocation twice plus the setup arrays.
            ops[0] += (afterAlloc - beforeAlloc);
            ops[1] += (afterTime - beforeTime);
        }
    }

    /**
     * Sizing is delegated to the config, which calls the estimator's runWith with strides of its
     * choosing.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Shared by all workers and swapped by one of them between passes; volatile so a worker
     * starting a pass sees the newest object.
     */
    volatile WorkerSync workerSync;

    /**
     * Sets up the shared arrays and workers, lets them run for config.time milliseconds, then
     * signals stop and hands the still-running threads back.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total slots across all chunks, e.g. strideSize 100 and strideCount 3 give 300 instances.
        int stride = config.strideSize * config.strideCount;
        S1__S1__S1_S2_L2__S2_Test[] ss = new S1__S1__S1_S2_L2__S2_Test[stride];
        III_Result[] rs = new III_Result[stride];
        for (int c = 0; c < stride; c++) {
            ss[c] = new S1__S1__S1_S2_L2__S2_Test();
            rs[c] = new III_Result();
        }
        // The first sync is built with stopping false and four parties, one per worker thread.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts so a replacement sync built after the first pass does
        // not carry a stale stop.
        control.stopping = false;
        // Binding failures are ignored; the run proceeds without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);

        // The t argument is null for every worker; each thread works only on ss and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // With time zero or less there is no sleep, so the stop flag is raised immediately after
        // the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers do not see this flag directly; it reaches them through the next WorkerSync built
        // between passes.
        control.stopping = true;

        return threads;
    }

    /**
     * Judges and records one quarter of the slots chosen by shift without resetting them, used on
     * the last pass.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L2__S2_Test t, int stride, int shift) {
        // Bounds split stride into four ranges that meet exactly, e.g. stride 10 gives 0-2, 2-5,
        // 5-7 and 7-10 for shifts 0 to 3.
        int cs = shift * stride / 4;
        int ce = (shift + 1) * stride / 4;
        for (int c = cs; c < ce; c++) {
            III_Result r = rs[c];
            S1__S1__S1_S2_L2__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Judges and records one quarter of the slots, then zeroes the instance fields and the result
     * so the slot can be reused next pass.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L2__S2_Test t, int stride, int shift) {
        int cs = shift * stride / 4;
        int ce = (shift + 1) * stride / 4;
        for (int c = cs; c < ce; c++) {
            III_Result r = rs[c];
            S1__S1__S1_S2_L2__S2_Test s = ss[c];
            s.arbiter(r);
            // Instance state goes back to zero, the value a freshly built instance would have,
            // before actors touch it again.
            s.x1 = 0;
            s.x2 = 0;
            // Recording happens before r1 to r3 are cleared, otherwise the counter would only ever
            // see zeros.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Main-run worker bound to slot 0 of the affinity map; runs actor1 over every instance and
     * judges the first quarter.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1__S1_S2_L2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S2_L2__S2_Test t;
        public EvbelixThread_actor1(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Loops over full passes of the arrays until a pass ends on a sync whose stopping flag is
         * set, returning the outcomes this worker judged.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int checkpoint;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Re-read at the start of each pass so the sync swapped in after the previous pass
                // is used.
                WorkerSync workerSync = S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync;
                checkpoint = 0;
                // With stride 300 and strideSize 100 the checkpoints reached are 4, 8 and 12,
                // growing by the worker count for each chunk.
                for (int c1 = 0; c1 < stride; c1 += strideSize) {
                    evbelix_stride_actor1(c1, c1 + strideSize);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                // Stop is only acted on at a pass boundary, so the pass in progress always
                // completes.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
                    break;
                } else {
                    // Each worker resets only its own quarter, so the four workers together cover
                    // every slot once per pass.
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 0);
                    // Only one worker wins the update and installs the next sync, which takes the
                    // current control.stopping value.
                    if (workerSync.tryStartUpdate()) {
                        S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Each worker reports through the old sync it already holds, not the newly
                    // installed one.
                    workerSync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor1 on slots c up to ce, exclusive.
         */
        private void evbelix_stride_actor1(int c, int ce) {
            S1__S1__S1_S2_L2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c3 = c; c3 < ce; c3++) {
                ss[c3].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Main-run worker for actor2, bound to affinity slot 1 and judging the second quarter.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1__S1_S2_L2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S2_L2__S2_Test t;
        public EvbelixThread_actor2(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        /**
         * Same pass loop as actor1, with shift 1 choosing the range this worker judges.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int checkpoint;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync workerSync = S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync;
                checkpoint = 0;
                for (int c1 = 0; c1 < stride; c1 += strideSize) {
                    evbelix_stride_actor2(c1, c1 + strideSize);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 1);
                    if (workerSync.tryStartUpdate()) {
                        S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor2(int c, int ce) {
            S1__S1__S1_S2_L2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c3 = c; c3 < ce; c3++) {
                ss[c3].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Main-run worker for actor3, bound to affinity slot 2 and judging the third quarter.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1__S1_S2_L2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S2_L2__S2_Test t;
        public EvbelixThread_actor3(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        /**
         * Same pass loop as actor1, with shift 2 choosing the range this worker judges.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int checkpoint;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync workerSync = S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync;
                checkpoint = 0;
                for (int c1 = 0; c1 < stride; c1 += strideSize) {
                    evbelix_stride_actor3(c1, c1 + strideSize);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 2);
                    if (workerSync.tryStartUpdate()) {
                        S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Passes each instance the result at the same index, since actor3 writes part of the
         * outcome directly.
         */
        private void evbelix_stride_actor3(int c, int ce) {
            S1__S1__S1_S2_L2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c3 = c; c3 < ce; c3++) {
                S1__S1__S1_S2_L2__S2_Test s = ss[c3];
                III_Result r = rs[c3];
                int trap = r.evbelix_trap;
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Main-run worker for actor4, bound to affinity slot 3 and judging the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1__S1_S2_L2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S2_L2__S2_Test t;
        public EvbelixThread_actor4(S1__S1__S1_S2_L2__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        /**
         * Same pass loop as actor1; shift 3 makes this worker's range end at stride, so it takes
         * any remainder, e.g. slots 7-10 of 10.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            int checkpoint;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync workerSync = S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync;
                checkpoint = 0;
                for (int c1 = 0; c1 < stride; c1 += strideSize) {
                    evbelix_stride_actor4(c1, c1 + strideSize);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 3);
                    if (workerSync.tryStartUpdate()) {
                        S1__S1__S1_S2_L2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor4 on slots c up to ce, exclusive.
         */
        private void evbelix_stride_actor4(int c, int ce) {
            S1__S1__S1_S2_L2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c3 = c; c3 < ce; c3++) {
                ss[c3].actor4();
            }
        }

        /**
         * Clears the shared array references once the runner is done with this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
