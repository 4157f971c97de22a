/*
 * Runs three worker threads over shared arrays of L3_S1__S1_S2_S3__S2_Test instances, each paired
 * with an IIII_Result. One thread calls actor1 with the matching result on every element, and the
 * other two call actor2 and actor3. After each full pass, each thread runs arbiter on its own
 * third of the elements and records the outcomes in its own Counter. sanityCheck first runs one
 * instance through all three actors, then hands an estimator to config. internalRun allocates the
 * arrays, starts the threads, sleeps for config.time and raises control.stopping. The volatile
 * workerSync is the per-round sync object, and the threads swap it for a fresh one between passes.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

/**
 * config and control are inherited from Runner. The fields config.strideSize, strideCount, time,
 * spinLoopStyle and the affinity settings steer every run below.
 */
public final class L3_S1__S1_S2_S3__S2_Test_jcstress extends Runner<IIII_Result> {


    /**
     * Each worker reads this at the top of every round, and whichever worker wins tryStartUpdate
     * replaces it between rounds. It is volatile so that one thread's replacement is seen by the
     * other threads' next read.
     */
    volatile WorkerSync workerSync;

    public L3_S1__S1_S2_S3__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check first, so any throwable from an actor surfaces before the
     * estimator runs.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the shared instance and result. purge drops the references after
     * the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L3_S1__S1_S2_S3__S2_Test t;
        L3_S1__S1_S2_S3__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L3_S1__S1_S2_S3__S2_Test t, L3_S1__S1_S2_S3__S2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L3_S1__S1_S2_S3__S2_Test t;
        L3_S1__S1_S2_S3__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L3_S1__S1_S2_S3__S2_Test t, L3_S1__S1_S2_S3__S2_Test s, IIII_Result r) {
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
        L3_S1__S1_S2_S3__S2_Test t;
        L3_S1__S1_S2_S3__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L3_S1__S1_S2_S3__S2_Test t, L3_S1__S1_S2_S3__S2_Test s, IIII_Result r) {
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
     * Runs one instance through actor1, actor2 and actor3 on three concurrent threads, then calls
     * arbiter and records that single outcome with count 1. Threads are joined in the order 1, 2,
     * 3, and the first non-null throwable is rethrown. A failure in t1 therefore leaves t2 and t3
     * unjoined and unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {

        L3_S1__S1_S2_S3__S2_Test s = new L3_S1__S1_S2_S3__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t1.join();
        if (t1.throwable() != null) { throw t1.throwable(); }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); }
        t3.purge();
        // arbiter runs only after all three joins, so the join guarantees it sees every actor's
        // writes.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 on every element in index order and returns the bytes AllocProfileSupport
     * reports as allocated around that loop. runWith adds this return value into
     * consumedResources[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L3_S1__S1_S2_S3__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L3_S1__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor1(L3_S1__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
        
    }

    /**
     * Works like the actor1 resource thread but calls actor2, which takes no result, so rs is held
     * here only to be cleared by purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L3_S1__S1_S2_S3__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L3_S1__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L3_S1__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Works like the actor2 resource thread, calling actor3 on each element instead.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L3_S1__S1_S2_S3__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L3_S1__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L3_S1__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Measures a run of a given size on behalf of config.adjustStrideCount. It records every
     * outcome it produces into the counter passed to sanityCheck, so estimation runs count as
     * results too.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * consumedResources[0] accumulates allocated bytes: each worker's own measurement plus the
         * delta over the whole method. consumedResources[1] accumulates elapsed nanoseconds. Both
         * are added to rather than overwritten, so repeated calls sum. With size 0 the arrays are
         * empty and only thread setup is measured.
         */
        @Override
        public void runWith(int size, long[] consumedResources) {
            long startTime = System.nanoTime();
            long startMem  = AllocProfileSupport.getAllocatedBytes();

            L3_S1__S1_S2_S3__S2_Test[] ss = new L3_S1__S1_S2_S3__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L3_S1__S1_S2_S3__S2_Test s = new L3_S1__S1_S2_S3__S2_Test();
                ss[c] = s;
                rs[c] = new IIII_Result();
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            // An interrupted join is swallowed. It skips adding that thread's result and skips its
            // purge, but the later joins still run.
            try {
                t1.join();
                consumedResources[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                consumedResources[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                consumedResources[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }

            // Every arbiter runs after the joins, and all arbiters finish before the first record.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            consumedResources[0] += (endMem - startMem);
            consumedResources[1] += (endTime - startTime);
        }
    }

    /**
     * Outcomes recorded during estimation go into the same counter as the one from the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates size = strideSize * strideCount fresh instances and results; for example, stride 4
     * and count 5 give 20 elements. All three workers share the whole arrays and split them only
     * when consuming. The method returns right after setting control.stopping, while the workers
     * may still be finishing their current round.
     */
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        final int size = config.strideSize * config.strideCount;
        L3_S1__S1_S2_S3__S2_Test[] ss = new L3_S1__S1_S2_S3__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L3_S1__S1_S2_S3__S2_Test();
            rs[c] = new IIII_Result();
        }

        // Creates a WorkerSync for 3 parties with stopping false before any worker starts, so
        // every worker's first read of workerSync sees it. control.stopping is reset so that syncs
        // built between rounds keep the run going until the sleep ends.
        this.workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored and the run proceeds unbound.
        if (config.localAffinity)
            try { AffinitySupport.tryBind(); } catch (Exception e) {}

    // List order fixes each thread's tid. The actor1 thread consumes third 0, actor2 third 1 and
    // actor3 third 2, matching localAffinityMap slots 0 to 2.
    ArrayList<CounterThread<IIII_Result>> list = new ArrayList(3);
    list.add(new EvbelixThread_actor1(ss, rs, null));
    list.add(new EvbelixThread_actor2(ss, rs, null));
    list.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIII_Result> t : list) {
            t.start();
        }

        // With time 0 or less, stopping is raised at once. Because the first sync was built with
        // stopping false, every worker still completes one reinit round and one final round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Takes effect only at a round boundary, when the winning worker builds the next
        // WorkerSync from this flag.
        control.stopping = true;

        return list;
    }

    /**
     * Final-round consume: thread tid arbitrates and records elements from tid*size/3 up to
     * (tid+1)*size/3, without resetting them. With size 10, tids 0, 1 and 2 get [0,3), [3,6) and
     * [6,10), so the three slices cover every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L3_S1__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, L3_S1__S1_S2_S3__S2_Test s, int size, int tid) {
        int midStart = tid * size / 3;
        int midEnd = (tid + 1) * size / 3;

        for (int c = midStart; c < midEnd; c++) {
            IIII_Result r = rs[c];

            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between-round consume over the same slice as the final version. It then zeroes the state's
     * x1, x2 and x3 and the result's r1 to r4, so the next pass starts every element from zero.
     * record runs before r is cleared because it takes the outcome from r.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L3_S1__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, L3_S1__S1_S2_S3__S2_Test s, int size, int tid) {
        int midStart = tid * size / 3;
        int midEnd = (tid + 1) * size / 3;

        for (int c = midStart; c < midEnd; c++) {
            IIII_Result r = rs[c];
            L3_S1__S1_S2_S3__S2_Test s0 = ss[c];
            s0.arbiter(r);
            s0.x3 = 0;
            s0.x1 = 0;
            s0.x2 = 0;

            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L3_S1__S1_S2_S3__S2_Test[] ss;
        IIII_Result[] rs;
        L3_S1__S1_S2_S3__S2_Test s;

        public EvbelixThread_actor1(L3_S1__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, L3_S1__S1_S2_S3__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks the whole array in strides of config.strideSize and calls
         * awaitCheckpoint after every stride with a ticket that rises by 3, the party count given
         * to WorkerSync. With size 6 and stride 2, the tickets are 3, 6 and 9. The round then
         * consumes this thread's third: reinit while the sync is not stopping, or final plus exit
         * once it is. The counter is private to this thread and returned when the loop ends.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[0]);

            while (true) {
                // Read once per round, so the checkpoints and the stopping check all use the same
                // sync even after another thread replaces workerSync.
                WorkerSync sync = workerSync;
                int ticket = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    ticket += 3;
                    sync.awaitCheckpoint(ticket);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                }

                // Only the thread for which tryStartUpdate returns true builds the next sync,
                // carrying the current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Every thread calls this, whether or not it built the replacement.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Visits startIndex to endIndex - 1. endIndex never exceeds size, because size is a whole
         * multiple of stride and c advances by stride.
         */
        private void evbelix_stride_actor1(int startIndex, int endIndex) {
            L3_S1__S1_S2_S3__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = startIndex; c < endIndex; c++) {
                L3_S1__S1_S2_S3__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L3_S1__S1_S2_S3__S2_Test[] ss;
        IIII_Result[] rs;
        L3_S1__S1_S2_S3__S2_Test s;

        public EvbelixThread_actor2(L3_S1__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, L3_S1__S1_S2_S3__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Follows the same round protocol as actor1, using tid 1 and affinity slot 1.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[1]);

            while (true) {
                WorkerSync sync = workerSync;
                int ticket = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    ticket += 3;
                    sync.awaitCheckpoint(ticket);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int startIndex, int endIndex) {
            L3_S1__S1_S2_S3__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = startIndex; c < endIndex; c++) {
                L3_S1__S1_S2_S3__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

    }

    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L3_S1__S1_S2_S3__S2_Test[] ss;
        IIII_Result[] rs;
        L3_S1__S1_S2_S3__S2_Test s;

        public EvbelixThread_actor3(L3_S1__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, L3_S1__S1_S2_S3__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Follows the same round protocol as actor1, using tid 2 and affinity slot 2.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity)
                AffinitySupport.bind(config.localAffinityMap[2]);

            while (true) {
                WorkerSync sync = workerSync;
                int ticket = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    ticket += 3;
                    sync.awaitCheckpoint(ticket);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int startIndex, int endIndex) {
            L3_S1__S1_S2_S3__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = startIndex; c < endIndex; c++) {
                L3_S1__S1_S2_S3__S2_Test s = ss[c];
                s.actor3();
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
