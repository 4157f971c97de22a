/*
 * Runs a four-thread stress test over arrays of L1_S2__S1__S1_S1__S2_Test instances and III_Result
 * objects, and counts how often each result value occurs. sanityCheck first runs every actor once
 * on one instance in fresh threads so that exceptions surface early. It then gives the config an
 * estimator that times a batch of a given size and adds up its allocation. internalRun allocates
 * strideSize*strideCount instances and starts four workers, each calling its own actor stride by
 * stride and meeting at a shared WorkerSync checkpoint after each stride. After each full pass,
 * every worker scores its quarter of the instances and either resets it or, once stopping is seen,
 * returns its Counter.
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

public final class L1_S2__S1__S1_S1__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Replaced mid-run by whichever worker wins tryStartUpdate and read by all four workers at the
     * start of each pass; volatile makes the new instance visible to the other workers.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S1_S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource estimate, so an exception from any actor or from
     * arbiter is rethrown before any sizing work starts.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared instance s, writing into r; t is never read here and is only
     * cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_S2__S1__S1_S1__S2_Test t;
        L1_S2__S1__S1_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1_S1__S2_Test t, L1_S2__S1__S1_S1__S2_Test s, III_Result r) {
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
            t = null;
            s = null;
            r = null;
        }

    }
    /**
     * Same shape as the actor1 check thread, but actor2 takes no result object, so r is held only
     * to be dropped by purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_S2__S1__S1_S1__S2_Test t;
        L1_S2__S1__S1_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1_S1__S2_Test t, L1_S2__S1__S1_S1__S2_Test s, III_Result r) {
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
     * Same shape as the actor2 check thread, calling actor3 with no result object.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_S2__S1__S1_S1__S2_Test t;
        L1_S2__S1__S1_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1_S1__S2_Test t, L1_S2__S1__S1_S1__S2_Test s, III_Result r) {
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
     * Same shape as the actor2 check thread, calling actor4 with no result object.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_S2__S1__S1_S1__S2_Test t;
        L1_S2__S1__S1_S1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1_S1__S2_Test t, L1_S2__S1__S1_S1__S2_Test s, III_Result r) {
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
     * Builds one state object and one result shared by all four check threads, so the actors act
     * on the same instance as they would in the real run.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S2__S1__S1_S1__S2_Test s = new L1_S2__S1__S1_S1__S2_Test();
        III_Result r = new III_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads are started before any join, so the actors can overlap instead of
        // running one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins in actor order and rethrows the first stored throwable it finds, so a failure in
        // t1 stops the method before t2 to t4 are joined or purged.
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
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after all four joins, so it sees every actor's writes; the single
        // outcome is then recorded with a count of 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size slots of the shared arrays and reports, as its long result,
     * how many bytes AllocProfileSupport counted during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_S2__S1__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation delta covers only the actor loop, not thread start-up or
            // construction.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(L1_S2__S1__S1_S1__S2_Test[] ss, III_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                L1_S2__S1__S1_S1__S2_Test s = ss[i];
                III_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Same as the actor1 resource thread, but actor2 takes no result, so rs is kept only so that
     * purge can release it.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_S2__S1__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_S2__S1__S1_S1__S2_Test[] ss, III_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                L1_S2__S1__S1_S1__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Same as the actor2 resource thread, calling actor3 on each of the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_S2__S1__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_S2__S1__S1_S1__S2_Test[] ss, III_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                L1_S2__S1__S1_S1__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Same as the actor2 resource thread, calling actor4 on each of the first size instances.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_S2__S1__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1_S1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_S2__S1__S1_S1__S2_Test[] ss, III_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                L1_S2__S1__S1_S1__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Lets the config try a batch size: it runs all four actors over size fresh instances, records
     * every outcome into the given counter and adds the measured cost into the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * results[0] collects bytes and results[1] collects nanoseconds; both are added to, never
         * reset, so the caller must zero them if it wants a fresh measurement.
         */
        @Override
        public void runWith(int size, long[] results) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            // The arrays and instances are built inside the measured window, so their allocation
            // and construction time count toward the cost of this size.
            L1_S2__S1__S1_S1__S2_Test[] ss = new L1_S2__S1__S1_S1__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S1_S1__S2_Test s = new L1_S2__S1__S1_S1__S2_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each join is guarded on its own; if a join is interrupted, that thread's byte count
            // is not added and it is not purged, but the later joins still run.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}


            // Every arbiter call waits until all four threads have been joined, so each slot holds
            // the finished effect of all actors before it is judged.
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S1_S1__S2_Test s = ss[c];
                III_Result r = rs[c];
                s.arbiter(r);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // results[0] gets the caller's own start-to-stop delta on top of the per-worker deltas
            // added above; results[1] gets wall time. For example, a 120 ms run adds 120000000.
            long stopTime = System.nanoTime();
            long stopMem = AllocProfileSupport.getAllocatedBytes();
            results[0] += (stopMem - startMem);
            results[1] += (stopTime - startTime);
        }
    }

    /**
     * The estimator records into the same counter as the API check, so outcomes seen while sizing
     * are counted with it; internalRun reads whatever strideCount adjustStrideCount leaves in
     * config.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Allocates every instance up front, resets the stop flag and starts the four workers. It then
     * sleeps for config.time milliseconds, sets control.stopping and returns the still-running
     * threads.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Each worker walks this whole array in stride-sized steps; for example, strideSize 100
        // and strideCount 50 give 5000 instances per pass.
        int totalSize = config.strideSize * config.strideCount;
        L1_S2__S1__S1_S1__S2_Test[] ss = new L1_S2__S1__S1_S1__S2_Test[totalSize];
        III_Result[] rs = new III_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            L1_S2__S1__S1_S1__S2_Test s = new L1_S2__S1__S1_S1__S2_Test();
            III_Result r = new III_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The first sync is built with stopping false, so every worker finishes at least one reset
        // pass before a stop flag can reach it through a replacement WorkerSync.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored, so the run goes on unbound rather than failing.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<III_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : list) {
            t.start();
        }
        // When time is zero or negative there is no sleep, and the stop flag is set right after
        // the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Workers never read this flag directly; it only reaches them through the stopping value
        // passed to the next WorkerSync a worker creates.
        control.stopping = true;
        return list;
    }

    /**
     * Scores the index-th quarter of the arrays without resetting them: it calls arbiter on each
     * slot, then records the result once. Bounds come from integer division; for length 10, the
     * slices for indexes 0 to 3 are [0,2), [2,5), [5,7) and [7,10), so the four slices cover every
     * slot exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, L1_S2__S1__S1_S1__S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1_S1__S2_Test t, int length, int index) {
        int start   = (length * index)     / 4;
        int end     = (length * (index+1)) / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            L1_S2__S1__S1_S1__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Same slicing as the final consume, but after each slot is scored, its state and result are
     * zeroed so the next pass starts from the same values.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, L1_S2__S1__S1_S1__S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1_S1__S2_Test t, int length, int index) {
        int start   = (length * index)     / 4;
        int end     = (length * (index+1)) / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            L1_S2__S1__S1_S1__S2_Test s = ss[c];
            s.arbiter(r);
            // The reset follows arbiter and record, because zeroing r1 to r3 first would make
            // every recorded outcome all zeros.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * This is an inner class, not a static one, because it reads config, control and the enclosing
     * workerSync field while it runs.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        L1_S2__S1__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1_S1__S2_Test t;

        public EvbelixThread_actor1(L1_S2__S1__S1_S1__S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1_S1__S2_Test t) {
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
         * Each worker keeps its own Counter and runs passes over the whole array until a pass ends
         * under a WorkerSync whose stopping is true. It then scores its slice one last time and
         * returns the counter.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int size = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Taken once per pass, so every stride in the pass waits on the same sync even if
                // another worker replaces the shared field in the meantime.
                WorkerSync workerSync = L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                // The checkpoint rises by 4, the worker count given to WorkerSync, after each
                // stride; with strideCount 3 the targets are 4, 8 and 12.
                for (int start = 0; start < totalSize; start += size) {
                    evbelix_stride_actor1(start, start+size);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                // Slice 0 is read here; actors 2 to 4 use slices 1 to 3, so each slot is scored by
                // exactly one worker.
                if (workerSync.stopping) {
                    L1_S2__S1__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    return counter;
                }
                L1_S2__S1__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                // Only a worker for which tryStartUpdate returns true installs the new sync. It
                // copies the current control.stopping into that sync, which is how a stop request
                // enters the loop.
                if (workerSync.tryStartUpdate()) {
                    L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1_S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker on the sync it used this pass, whether or not it built
                // the replacement.
                workerSync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots from (inclusive) to to (exclusive), writing each outcome into the
         * matching result object.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2__S1__S1_S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S1_S1__S2_Test s = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references after the run so the thread object no longer keeps the
         * instances reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }
    /**
     * Same loop as actor1's worker, but it binds to localAffinityMap[1] and scores slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        L1_S2__S1__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1_S1__S2_Test t;

        public EvbelixThread_actor2(L1_S2__S1__S1_S1__S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1_S1__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int size = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync workerSync = L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int start = 0; start < totalSize; start += size) {
                    evbelix_stride_actor2(start, start+size);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    L1_S2__S1__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    return counter;
                }
                L1_S2__S1__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                if (workerSync.tryStartUpdate()) {
                    L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1_S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * actor2 takes no result object, so only the state array is walked here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S2__S1__S1_S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S1_S1__S2_Test s = ss[c];
                s.actor2();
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
     * Same loop as actor1's worker, but it binds to localAffinityMap[2], calls actor3 and scores
     * slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        L1_S2__S1__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1_S1__S2_Test t;

        public EvbelixThread_actor3(L1_S2__S1__S1_S1__S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1_S1__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int size = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync workerSync = L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int start = 0; start < totalSize; start += size) {
                    evbelix_stride_actor3(start, start+size);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    L1_S2__S1__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    return counter;
                }
                L1_S2__S1__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                if (workerSync.tryStartUpdate()) {
                    L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1_S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_S2__S1__S1_S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S1_S1__S2_Test s = ss[c];
                s.actor3();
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
     * Same loop as actor1's worker, but it binds to localAffinityMap[3], calls actor4 and scores
     * slice 3, which ends at totalSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        L1_S2__S1__S1_S1__S2_Test[] ss;
        III_Result[] rs;
        L1_S2__S1__S1_S1__S2_Test t;

        public EvbelixThread_actor4(L1_S2__S1__S1_S1__S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1_S1__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int size = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync workerSync = L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int start = 0; start < totalSize; start += size) {
                    evbelix_stride_actor4(start, start+size);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    L1_S2__S1__S1_S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    return counter;
                }
                L1_S2__S1__S1_S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                if (workerSync.tryStartUpdate()) {
                    L1_S2__S1__S1_S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1_S1__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * Like the other stride loops, this one visits the same slots as its peers, so all four
         * actors run on each instance within a stride.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S2__S1__S1_S1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1__S1_S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }
}
