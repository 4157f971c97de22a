/*
 * Runs the test across three threads, one per actor, over a large array of test objects paired
 * with result objects. sanityCheck first runs each actor once on a single shared object and then
 * hands a resource estimator to the config. internalRun fills the arrays and starts three workers.
 * Each worker walks every index stride by stride, meeting the others at WorkerSync checkpoints,
 * then arbitrates and records its own third of the slots and resets them for the next round. It
 * sets control.stopping after config.time milliseconds and returns the threads, which still hold
 * their Counters.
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

public final class L1_L1__L1_S1__S1_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Barrier for the current round: each worker reads it once per round and one worker replaces
     * it between rounds, so it is volatile.
     */
    volatile WorkerSync workerSync;
    public L1_L1__L1_S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    /**
     * The API check runs first, so an exception from any actor shows up before the heavier
     * resource run.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> r) throws Throwable {
        evbelix_sanityCheck_API(r);
        evbelix_sanityCheck_Resource(r);
    }
    /**
     * Runs actor1 once on the shared test object s with result r; t is passed as null by the only
     * caller shown.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__L1_S1__S1_Test t;
        L1_L1__L1_S1__S1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L1__L1_S1__S1_Test t, L1_L1__L1_S1__S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor1(r);
        }
        /**
         * Drops every reference the thread holds once it has been joined.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but it calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__L1_S1__S1_Test t;
        L1_L1__L1_S1__S1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L1__L1_S1__S1_Test t, L1_L1__L1_S1__S1_Test s, IIII_Result r) {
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
    /**
     * Same shape again; r is kept but never passed, because actor3 takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L1_S1__S1_Test t;
        L1_L1__L1_S1__S1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L1__L1_S1__S1_Test t, L1_L1__L1_S1__S1_Test s, IIII_Result r) {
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
     * All three threads share one test object and one result. Each join is followed by rethrowing
     * that thread's throwable, so the check stops at the first failing actor in join order, 1 then
     * 2 then 3. The arbiter runs only after all three joins, and the single result is recorded
     * with count 1.
     */
    private void evbelix_sanityCheck_API(Counter r) throws Throwable {
        L1_L1__L1_S1__S1_Test t = new L1_L1__L1_S1__S1_Test();
        IIII_Result s = new IIII_Result();
        VoidThread a1  = new EvbelixThread_APICheck_actor1(null, t, s);
        VoidThread a2  = new EvbelixThread_APICheck_actor2(null, t, s);
        VoidThread a3  = new EvbelixThread_APICheck_actor3(null, t, s);
        a1.start();
        a2.start();
        a3.start();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
        t.arbiter(s);
        r.record(s, 1);
    }
    /**
     * Runs actor1 on every one of size objects and returns the change in
     * AllocProfileSupport.getAllocatedBytes() measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L1_S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L1__L1_S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_L1__L1_S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            int size = this.size;
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }
        /**
         * Each actor thread walks the full range 0 to size, so every object gets exactly one call
         * from each actor.
         */
        private void evbelix_check_actor1(L1_L1__L1_S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1__L1_S1__S1_Test s = ss[i];
                s.actor1(rs[i]);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread, but it calls actor2 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__L1_S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L1__L1_S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_L1__L1_S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            int size = this.size;
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }
        private void evbelix_check_actor2(L1_L1__L1_S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1__L1_S1__S1_Test s = ss[i];
                s.actor2(rs[i]);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Same again for actor3, which ignores rs because actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__L1_S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L1__L1_S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_L1__L1_S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            int size = this.size;
            evbelix_check_actor3(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return (endAlloc - startAlloc);
        }
        private void evbelix_check_actor3(L1_L1__L1_S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1__L1_S1__S1_Test s = ss[i];
                s.actor3();
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * runWith builds size fresh object/result pairs, runs the three actors to completion on their
     * own threads, then arbitrates and records every pair. It adds bytes to acc[0] and nanoseconds
     * to acc[1] instead of overwriting them, so repeated calls sum.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter r;
        public TestResourceEstimator(Counter r) {
            this.r = r;
        }
        @Override
        public void runWith(int size, long[] acc) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_L1__L1_S1__S1_Test[] ss = new L1_L1__L1_S1__S1_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L1__L1_S1__S1_Test s = new L1_L1__L1_S1__S1_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread a1  = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2  = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3  = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            a1.start();
            a2.start();
            a3.start();
            // If the join is interrupted, the exception is swallowed, and that thread's bytes are
            // neither added nor is purge called.
            try {
                a1.join();
                acc[0] += a1.result();
                a1.purge();
            } catch (InterruptedException ex) {
            }
            try {
                a2.join();
                acc[0] += a2.result();
                a2.purge();
            } catch (InterruptedException ex) {
            }
            try {
                a3.join();
                acc[0] += a3.result();
                a3.purge();
            } catch (InterruptedException ex) {
            }
            // The arbiter pass waits for all three joins, so each r4 reflects every write. The
            // following loop records into the same Counter that sanityCheck was given.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                r.record(rs[i], 1);
            }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // acc[0] gets the three thread deltas plus this method's own delta; e.g. threads of
            // 100 bytes each and a method delta of 900 add 1200.
            acc[0] += endAlloc - startAlloc;
            acc[1] += endTime - startTime;
        }
    }
    /**
     * Only hands the estimator to config.adjustStrideCount; any use of runWith happens there.
     */
    private void evbelix_sanityCheck_Resource(Counter r) throws Throwable {
        ResourceEstimator est = new TestResourceEstimator(r);
        config.adjustStrideCount(est);
    }
    /**
     * size = strideSize * strideCount, e.g. 256 * 10 = 2560 pairs, all shared by the three
     * workers. Because size is a whole number of strides, each worker's stride loop ends exactly
     * at size. The threads are returned still running after stopping is set, so the caller must
     * join them to collect their Counters.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        int size = (config.strideSize * config.strideCount);
        L1_L1__L1_S1__S1_Test[] ss = new L1_L1__L1_S1__S1_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int i = 0; i < size; i++) {
            L1_L1__L1_S1__S1_Test l = new L1_L1__L1_S1__S1_Test();
            IIII_Result r = new IIII_Result();
            ss[i] = l;
            rs[i] = r;
        }
        L1_L1__L1_S1__S1_Test s = null;
        // The first round's barrier starts with stopping false. Later barriers copy
        // control.stopping when they are built, so a stop request reaches the workers only at a
        // round boundary.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored, so the run goes ahead without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, s));
        threads.add(new EvbelixThread_actor2(ss, rs, s));
        threads.add(new EvbelixThread_actor3(ss, rs, s));
        for (CounterThread t : threads) t.start();
        // If time is 0 or less there is no sleep: stopping is set at once, and the workers stop at
        // the first round whose barrier carries it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        control.stopping = true;
        return threads;
    }
    /**
     * Splits the slots into thirds by tid using integer division. For size 10, tid 0 gets [0,3),
     * tid 1 gets [3,6) and tid 2 gets [6,10). The last slice takes the remainder, and the slices
     * cover 0 to size with no overlap. Slots are arbitrated and recorded without any reset, since
     * no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> r, L1_L1__L1_S1__S1_Test[] ss, IIII_Result[] rs, L1_L1__L1_S1__S1_Test s, int size, int tid) {
        int strStart = tid * size / 3;
        int strEnd = (tid + 1) * size / 3;
        for (int i = strStart; i < strEnd;	i++) {
            IIII_Result curRes = rs[i];
            ss[i].arbiter(curRes);
            r.record(curRes, 1);
        }
    }
    /**
     * Same slicing as the final consume, but after each slot is arbitrated and recorded, x1 and
     * all four result fields return to 0, so the next round starts from the initial state. The
     * fields are zeroed only after record, because this same result object holds the next round's
     * values.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> r, L1_L1__L1_S1__S1_Test[] ss, IIII_Result[] rs, L1_L1__L1_S1__S1_Test s, int size, int tid) {
        int strStart = tid * size / 3;
        int strEnd = (tid + 1) * size / 3;
        for (int i = strStart; i < strEnd; i++) {
            IIII_Result curRes = rs[i];
            L1_L1__L1_S1__S1_Test test = ss[i];
            test.arbiter(curRes);
            test.x1 = 0;
            r.record(curRes, 1);
            curRes.r1 = 0;
            curRes.r2 = 0;
            curRes.r3 = 0;
            curRes.r4 = 0;
        }
    }
    /**
     * Worker for actor1 with tid 0. It is an inner class so that it can read the runner's config,
     * control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L1__L1_S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__L1_S1__S1_Test test;
        public EvbelixThread_actor1(L1_L1__L1_S1__S1_Test[] ss, IIII_Result[] rs, L1_L1__L1_S1__S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * sync is read once per round, so every stride in the round waits on the same barrier even
         * after another worker publishes a new one. check grows by 3 per stride, one for each
         * worker, so after the k-th stride the target is 3k. When the barrier carries stopping,
         * the worker leaves the loop without resetting its slice and does the final consume.
         * Otherwise it resets its third, and only the worker that wins tryStartUpdate installs the
         * next barrier before postUpdate.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            L1_L1__L1_S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            int size = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            int tid = 0;
            Counter<IIII_Result> r = new Counter<IIII_Result>();
            if (config.localAffinity) {
                // Entry 0 of the affinity map belongs to tid 0; actor2 and actor3 use entries 1
                // and 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            WorkerSync sync;
            while (true) {
                sync = workerSync;
                int check = 0;
                for (int index = 0; index < size; index = index + stride) {
                    evbelix_stride_actor1(index, index + stride);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) break;
                evbelix_consume_reinit(r, ss, rs, null, size, tid);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(r, ss, rs, null, size, tid);
            return r;
        }
        /**
         * Calls actor1 on each slot in [strideStart, strideEnd), reading that result's
         * evbelix_trap first.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            L1_L1__L1_S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd;	i++) {
                L1_L1__L1_S1__S1_Test s = ss[i];
                IIII_Result curRes = rs[i];
                int trapped = curRes.evbelix_trap;
                s.actor1(curRes);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Worker for actor2 with tid 1; its round loop matches actor1's.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L1__L1_S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__L1_S1__S1_Test test;
        public EvbelixThread_actor2(L1_L1__L1_S1__S1_Test[] ss, IIII_Result[] rs, L1_L1__L1_S1__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        /**
         * Same round structure as actor1, with tid 1 picking the middle third of the slots for
         * consume and reset.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            L1_L1__L1_S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            int size = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            int tid = 1;
            Counter<IIII_Result> r = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            WorkerSync sync;
            while (true) {
                sync = workerSync;
                int check = 0;
                for (int index = 0; index < size; index = index + stride) {
                    evbelix_stride_actor2(index, index + stride);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) break;
                evbelix_consume_reinit(r, ss, rs, null, size, tid);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(r, ss, rs, null, size, tid);
            return r;
        }
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            L1_L1__L1_S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd;	i++) {
                L1_L1__L1_S1__S1_Test s = ss[i];
                IIII_Result curRes = rs[i];
                int trapped = curRes.evbelix_trap;
                s.actor2(curRes);
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Worker for actor3 with tid 2. It still consumes and resets its slice of rs, even though
     * actor3 writes no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L1__L1_S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__L1_S1__S1_Test test;
        public EvbelixThread_actor3(L1_L1__L1_S1__S1_Test[] ss, IIII_Result[] rs, L1_L1__L1_S1__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        /**
         * Same round structure, with tid 2 taking the last third of the slots, including any
         * remainder from the division.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            L1_L1__L1_S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            int size = (config.strideSize * config.strideCount);
            int stride = config.strideSize;
            int tid = 2;
            Counter<IIII_Result> r = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            WorkerSync sync;
            while (true) {
                sync = workerSync;
                int check = 0;
                for (int index = 0; index < size; index = index + stride) {
                    evbelix_stride_actor3(index, index + stride);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) break;
                evbelix_consume_reinit(r, ss, rs, null, size, tid);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            evbelix_ni_consume_final(r, ss, rs, null, size, tid);
            return r;
        }
        /**
         * Each call only writes 2 into that slot's x1; no result object is touched.
         */
        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            L1_L1__L1_S1__S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd;	i++) {
                L1_L1__L1_S1__S1_Test s = ss[i];
                s.actor3();
            }
        }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
