/*
 * Runs four actor methods of S1__S1__S1__S1_S1_S1_Test at the same time over many instances and
 * counts the I_Result that each instance's arbiter fills in. sanityCheck first runs one instance
 * on four plain threads, then hands a ResourceEstimator to config.adjustStrideCount. internalRun
 * allocates strideSize × strideCount instances and starts four CounterThreads that sweep them
 * stride by stride. The workers share the instance and result arrays and a volatile WorkerSync,
 * which is replaced between rounds; a stop set after config.time milliseconds reaches them through
 * that replacement. Each worker judges, counts and resets only its own quarter of the instances.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.I_Result;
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
 * Uses the inherited config and control; the worker classes below are inner classes so that they
 * can reach config, control and workerSync directly.
 */
public final class S1__S1__S1__S1_S1_S1_Test_jcstress extends Runner<I_Result> {
    /**
     * Volatile because any worker may swap in a new WorkerSync between rounds, and every worker
     * re-reads this field at the top of each round.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1__S1_S1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API run comes first, so a throwing actor fails before any workload sizing is done.
     */
    @Override
    public void sanityCheck(Counter<I_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * The four APICheck classes each run one actor method once on the shared instance; first and
     * result are stored and later cleared in purge, but internalRun reads only test.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1__S1_S1_S1_Test first;
        S1__S1__S1__S1_S1_S1_Test test;
        I_Result result;
        public EvbelixThread_APICheck_actor1(S1__S1__S1__S1_S1_S1_Test first, S1__S1__S1__S1_S1_S1_Test test, I_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.first = first;
            this.test = test;
            this.result = result;
        }
        public void internalRun() {
            test.actor1();
        }
        /**
         * Drops the references so that a thread object that is still held no longer keeps the test
         * instance reachable.
         */
        public void purge() {
            first = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 check, calling actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1__S1_S1_S1_Test first;
        S1__S1__S1__S1_S1_S1_Test test;
        I_Result result;
        public EvbelixThread_APICheck_actor2(S1__S1__S1__S1_S1_S1_Test first, S1__S1__S1__S1_S1_S1_Test test, I_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.first = first;
            this.test = test;
            this.result = result;
        }
        public void internalRun() {
            test.actor2();
        }
        public void purge() {
            first = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 check, calling actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1__S1_S1_S1_Test first;
        S1__S1__S1__S1_S1_S1_Test test;
        I_Result result;
        public EvbelixThread_APICheck_actor3(S1__S1__S1__S1_S1_S1_Test first, S1__S1__S1__S1_S1_S1_Test test, I_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.first = first;
            this.test = test;
            this.result = result;
        }
        public void internalRun() {
            test.actor3();
        }
        public void purge() {
            first = null;
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 check, calling actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1__S1_S1_S1_Test first;
        S1__S1__S1__S1_S1_S1_Test test;
        I_Result result;
        public EvbelixThread_APICheck_actor4(S1__S1__S1__S1_S1_S1_Test first, S1__S1__S1__S1_S1_S1_Test test, I_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.first = first;
            this.test = test;
            this.result = result;
        }
        public void internalRun() {
            test.actor4();
        }
        public void purge() {
            first = null;
            test = null;
            result = null;
        }
    }

    /**
     * Runs all four actors once on a single fresh instance, lets the arbiter fill res0, and
     * records that one outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<I_Result> counter) throws Throwable {
        S1__S1__S1__S1_S1_S1_Test ss = new S1__S1__S1__S1_S1_S1_Test();
        I_Result res0 = new I_Result();
        VoidThread r0 = new EvbelixThread_APICheck_actor1(null, ss, res0);
        VoidThread r1 = new EvbelixThread_APICheck_actor2(null, ss, res0);
        VoidThread r2 = new EvbelixThread_APICheck_actor3(null, ss, res0);
        VoidThread r3 = new EvbelixThread_APICheck_actor4(null, ss, res0);
        // All four threads start before any join, so the actors can overlap on the same instance.
        r0.start(); r1.start(); r2.start(); r3.start();
        // Joins go in actor order and rethrow the first stored throwable they find; if r0 failed,
        // r1 to r3 are not joined or purged here.
        r0.join(); if (r0.throwable() != null) { throw r0.throwable(); } r0.purge();
        r1.join(); if (r1.throwable() != null) { throw r1.throwable(); } r1.purge();
        r2.join(); if (r2.throwable() != null) { throw r2.throwable(); } r2.purge();
        r3.join(); if (r3.throwable() != null) { throw r3.throwable(); } r3.purge();
        // arbiter runs only after every join has returned, so it sees each actor's finished
        // writes.
        ss.arbiter(res0);
        counter.record(res0, 1);
    }

    /**
     * The four ResourceCheck classes each loop one actor over the first size instances and return
     * the change in AllocProfileSupport.getAllocatedBytes measured inside that thread.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        /**
         * Allocation is read on either side of the loop, so the returned value covers only this
         * actor's pass, e.g. 1,000 before and 1,480 after gives 480.
         */
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        /**
         * The results array is passed in but not touched; only tests[0..size) are used, so size
         * must not exceed either array's length.
         */
        private void evbelix_check_actor1(S1__S1__S1__S1_S1_S1_Test[] tests, I_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor1();
            }
        }
        /**
         * size is a primitive and stays; only the array references are cleared.
         */
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource check, calling actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor2(S1__S1__S1__S1_S1_S1_Test[] tests, I_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor2();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource check, calling actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor3(S1__S1__S1__S1_S1_S1_Test[] tests, I_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor3();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource check, calling actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor4(S1__S1__S1__S1_S1_S1_Test[] tests, I_Result[] results, int size) {
            for (int c = 0; c < size; c++) {
                tests[c].actor4();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator whose trial runs also feed real outcomes into the counter supplied by sanityCheck.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<I_Result> counter;
        public TestResourceEstimator(Counter<I_Result> counter) {
            this.counter = counter;
        }

        /**
         * Runs node fresh instances through all four actors, judges and records each, and adds
         * bytes into elems[0] and nanoseconds into elems[1]; both slots are accumulated, not
         * overwritten.
         */
        public void runWith(int node, long[] elems) {
             long startTime = System.nanoTime();
             long startBytes = AllocProfileSupport.getAllocatedBytes();
             S1__S1__S1__S1_S1_S1_Test[] ss = new S1__S1__S1__S1_S1_S1_Test[node];
             I_Result[] ress = new I_Result[node];
             // Every slot is filled before any thread starts; a node of zero gives empty arrays
             // and records nothing.
             for (int c = 0; c < node; c++) {
                 S1__S1__S1__S1_S1_S1_Test s = new S1__S1__S1__S1_S1_S1_Test();
                 ress[c] = new I_Result();
                 ss[c] = s;
             }
             LongThread r0 = new EvbelixThread_ResourceCheck_actor1(ss, ress, node);
             LongThread r1 = new EvbelixThread_ResourceCheck_actor2(ss, ress, node);
             LongThread r2 = new EvbelixThread_ResourceCheck_actor3(ss, ress, node);
             LongThread r3 = new EvbelixThread_ResourceCheck_actor4(ss, ress, node);
             // All four threads share the same arrays and each walks all node instances.
             r0.start(); r1.start(); r2.start(); r3.start();
             // Each actor's own allocation delta is added to elems[0]; if the join is interrupted,
             // the add and the purge are skipped for that thread.
             try { r0.join(); elems[0] += r0.result(); r0.purge(); } catch (InterruptedException e) { }
             try { r1.join(); elems[0] += r1.result(); r1.purge(); } catch (InterruptedException e) { }
             try { r2.join(); elems[0] += r2.result(); r2.purge(); } catch (InterruptedException e) { }
             try { r3.join(); elems[0] += r3.result(); r3.purge(); } catch (InterruptedException e) { }
             // Judging waits until all joins have been attempted, then pairs ss[c] with ress[c] by
             // index.
             for (int c = 0; c < node; c++) {
                 ss[c].arbiter(ress[c]);
             }
             // Each instance adds one count for its outcome, so node instances add node counts in
             // total.
             for (int c = 0; c < node; c++) {
                 counter.record(ress[c], 1);
             }
             long stopTime = System.nanoTime();
             long stopBytes = AllocProfileSupport.getAllocatedBytes();
             // elems[0] also gets the calling thread's allocation across the whole run, on top of
             // the per-actor deltas added above.
             elems[0] += stopBytes - startBytes;
             // Wall time spans allocation, thread runs, judging and recording.
             elems[1] += stopTime - startTime;
        }
    }

    /**
     * Any result produced through the estimator's runWith is recorded into the same counter as the
     * API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<I_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up one run and returns the four started worker threads without joining them.
     */
    public ArrayList<CounterThread<I_Result>> internalRun() {
        // For example, strideSize 256 and strideCount 4 give 1,024 instances, so each worker later
        // owns 256 of them.
        int totalSize = config.strideSize * config.strideCount;
        S1__S1__S1__S1_S1_S1_Test[] ss = new S1__S1__S1__S1_S1_S1_Test[totalSize];
        I_Result[] rs = new I_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new S1__S1__S1__S1_S1_S1_Test();
            rs[c] = new I_Result();
        }
        // The first WorkerSync is built with stopping false and four parties; later ones are made
        // by the workers and copy control.stopping.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so a stop left over from an earlier run cannot end
        // this one at once.
        control.stopping = false;
        // A failed bind on this thread is ignored, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow
            }
        }
        // The threads are added in actor order, so index i holds the worker that binds to
        // localAffinityMap[i] and owns quarter i.
        ArrayList<CounterThread<I_Result>> r = new ArrayList<>(4);
        r.add(new EvbelixThread_actor1(ss, rs, null));
        r.add(new EvbelixThread_actor2(ss, rs, null));
        r.add(new EvbelixThread_actor3(ss, rs, null));
        r.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<I_Result> t : r) {
            t.start();
        }
        // With a time of zero or less, no sleep happens and stopping is set right away, so the
        // workers do no more than their current round and the next.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // swallow
            }
        }
        // Workers do not read this field in their loop; it takes effect only when one of them next
        // builds a WorkerSync from it.
        control.stopping = true;
        return r;
    }

    /**
     * Final pass for one worker: judges and counts its quarter without resetting anything; next is
     * accepted but unused.
     */
    public static void evbelix_ni_consume_final(Counter<I_Result> counter, S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1__S1_S1_S1_Test next, int totalSize, int actorIndex) {
        // Quarter bounds use floor division, so neighbouring workers share boundaries and the four
        // quarters cover 0..totalSize exactly once; with 10 instances they are 0–2, 2–5, 5–7 and
        // 7–10.
        int nodeSize = totalSize * actorIndex / 4;
        int nodeEnd = totalSize * (actorIndex + 1) / 4;
        for (int c = nodeSize; c < nodeEnd; c++) {
            I_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as the final pass, but each instance and its result are reset after use
     * so the next round starts from zero.
     */
    public static void evbelix_consume_reinit(Counter<I_Result> counter, S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1__S1_S1_S1_Test next, int totalSize, int actorIndex) {
        int nodeSize = totalSize * actorIndex / 4;
        int nodeEnd = totalSize * (actorIndex + 1) / 4;
        for (int c = nodeSize; c < nodeEnd; c++) {
            I_Result r = rs[c];
            S1__S1__S1__S1_S1_S1_Test s = ss[c];
            s.arbiter(r);
            // Only x1 and r1 are reset here.
            s.x1 = 0;
            counter.record(r, 1);
            r.r1 = 0;
        }
    }

    /**
     * Worker for actor1: sweeps every instance with actor1 round after round, and after each round
     * judges and resets quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<I_Result> {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        S1__S1__S1__S1_S1_S1_Test test;
        public EvbelixThread_actor1(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1__S1_S1_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Returns a counter private to this thread, so recording needs no sharing with the other
         * workers.
         */
        private Counter<I_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<I_Result> counter = new Counter<>();
            // Each worker binds to its own slot in localAffinityMap, index 0 here.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so a replacement made by another worker mid-round does not
                // affect the checkpoints of this round.
                WorkerSync sync = workerSync;
                int pos = 0;
                // totalSize is an exact multiple of strideSize, so the last stride ends at
                // totalSize; with 1,024 and 256 there are four strides.
                for (int c = 0; c < totalSize; c += strideSize) {
                    int stride_start = c;
                    int stride_end = c + strideSize;
                    evbelix_stride_actor1(stride_start, stride_end);
                    // pos grows by the worker count passed to WorkerSync per stride, giving
                    // checkpoints 4, 8, 12 and 16 for four strides.
                    pos += 4;
                    sync.awaitCheckpoint(pos);
                }
                // A round that started with a stopping WorkerSync ends the loop; the last quarter
                // is counted but not reset.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    return counter;
                }
                // Otherwise this quarter is counted and reset before the next round's actors run
                // again.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                // Only a caller for which tryStartUpdate returns true installs the new WorkerSync,
                // which copies the current control.stopping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, winner or not, after the possible swap.
                sync.postUpdate();
            }
        }
        /**
         * Locals copy the fields once so the loop reads them only at entry.
         */
        private void evbelix_stride_actor1(int stride_start, int stride_end) {
            S1__S1__S1__S1_S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;
            for (int e = stride_start; e < stride_end; e++) {
                ss[e].actor1();
            }
        }
        /**
         * Clears the arrays and the test reference so a retained thread object no longer holds
         * them.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor2, the same as actor1 except that it binds to map slot 1 and owns quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<I_Result> {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        S1__S1__S1__S1_S1_S1_Test test;
        public EvbelixThread_actor2(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1__S1_S1_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<I_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<I_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int pos = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    int stride_start = c;
                    int stride_end = c + strideSize;
                    evbelix_stride_actor2(stride_start, stride_end);
                    pos += 4;
                    sync.awaitCheckpoint(pos);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int stride_start, int stride_end) {
            S1__S1__S1__S1_S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;
            for (int e = stride_start; e < stride_end; e++) {
                ss[e].actor2();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor3, the same as actor1 except that it binds to map slot 2 and owns quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<I_Result> {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        S1__S1__S1__S1_S1_S1_Test test;
        public EvbelixThread_actor3(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1__S1_S1_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<I_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<I_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int pos = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    int stride_start = c;
                    int stride_end = c + strideSize;
                    evbelix_stride_actor3(stride_start, stride_end);
                    pos += 4;
                    sync.awaitCheckpoint(pos);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor3(int stride_start, int stride_end) {
            S1__S1__S1__S1_S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;
            for (int e = stride_start; e < stride_end; e++) {
                ss[e].actor3();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Worker for actor4, the same as actor1 except that it binds to map slot 3 and owns the last
     * quarter, ending at totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<I_Result> {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        S1__S1__S1__S1_S1_S1_Test test;
        public EvbelixThread_actor4(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1__S1_S1_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private Counter<I_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<I_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int pos = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    int stride_start = c;
                    int stride_end = c + strideSize;
                    evbelix_stride_actor4(stride_start, stride_end);
                    pos += 4;
                    sync.awaitCheckpoint(pos);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor4(int stride_start, int stride_end) {
            S1__S1__S1__S1_S1_S1_Test[] ss = this.ss;
            I_Result[] rs = this.rs;
            for (int e = stride_start; e < stride_end; e++) {
                ss[e].actor4();
            }
        }
        /**
         * Same clearing as the other workers.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
