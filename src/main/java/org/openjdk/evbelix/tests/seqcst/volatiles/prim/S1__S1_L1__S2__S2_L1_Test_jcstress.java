/*
 * Drives a four-actor concurrency test over S1__S1_L1__S2__S2_L1_Test: each actor method runs on
 * its own thread against shared arrays of test instances and IIII_Result objects, and arbiter
 * followed by Counter.record turns each finished instance into a tallied outcome. sanityCheck
 * first runs every actor once on a single instance, then hands a TestResourceEstimator to
 * config.adjustStrideCount. internalRun allocates strideSize*strideCount instances, starts the
 * four CounterThreads, sleeps for config.time milliseconds and then raises control.stopping.
 * Workers advance in strides separated by checkpoints on the shared volatile workerSync, consume
 * their own quarter of the arrays after each full pass, and install a replacement workerSync
 * between passes.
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

public final class S1__S1_L1__S2__S2_L1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared pass coordinator. It is volatile because a worker may replace it between passes and
     * every worker reads it again at the top of its next pass.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L1__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check, then the resource estimate; a throwable from any actor
     * in the first step propagates, so the second is not reached.
     */
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * API-check thread that calls actor1 once on the shared instance s; evbelix_sanityCheck_API
     * always passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1__S2__S2_L1_Test t;
        S1__S1_L1__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1__S2__S2_L1_Test t, S1__S1_L1__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            this.s.actor1();
        }

        /**
         * Drops the references so the finished thread object no longer keeps the instance and
         * result reachable.
         */
        public void purge() {
            t=null;s=null;r=null;
        }
    }
    /**
     * API-check thread for actor2, which, unlike actor1 and actor3, is handed the shared result r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1__S2__S2_L1_Test t;
        S1__S1_L1__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1__S2__S2_L1_Test t, S1__S1_L1__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            this.s.actor2(r);
        }

        public void purge() {
            t=null;s=null;r=null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1__S2__S2_L1_Test t;
        S1__S1_L1__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1__S2__S2_L1_Test t, S1__S1_L1__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            this.s.actor3();
        }

        public void purge() {
            t=null;s=null;r=null;
        }
    }
    /**
     * API-check thread for actor4, which is also handed the shared result r.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1__S2__S2_L1_Test t;
        S1__S1_L1__S2__S2_L1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1__S2__S2_L1_Test t, S1__S1_L1__S2__S2_L1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            this.s.actor4(r);
        }

        public void purge() {
            t=null;s=null;r=null;
        }
    }

    /**
     * Uses one fresh instance and one result for all four actors; every thread is started before
     * any is joined, so the actors may interleave on s.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {

        S1__S1_L1__S2__S2_L1_Test s = new S1__S1_L1__S2__S2_L1_Test();
        IIII_Result r = new IIII_Result();

        EvbelixThread_APICheck_actor1 t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        EvbelixThread_APICheck_actor2 t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        EvbelixThread_APICheck_actor3 t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        EvbelixThread_APICheck_actor4 t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins in start order; the first thread in that order that holds a throwable has it
        // rethrown, which leaves the later threads unjoined and unpurged.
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

        // arbiter runs only after all four joins, so it sees every actor's effect on s, and the
        // single result is then counted once.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check thread: calls actor1 on each of the first size instances and returns the
     * difference between AllocProfileSupport.getAllocatedBytes readings taken before and after
     * that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor1(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        public void purge() {
            ss=null;rs=null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        /**
         * Pairs ss[i] with rs[i] by index, so both arrays must hold at least size elements.
         */
        private void evbelix_check_actor2(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        public void purge() {
            ss=null;rs=null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor3(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        public void purge() {
            ss=null;rs=null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor4(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4(rs[i]);
            }
        }

        public void purge() {
            ss=null;rs=null;
        }
    }

    /**
     * Runs one trial at a given size for config.adjustStrideCount. runWith adds bytes to longs[0]
     * and nanoseconds to longs[1], so longs needs at least two slots, and its values accumulate
     * across calls.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        public void runWith(int size, long[] longs) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            // Each index gets its own instance and its own result, so no two actor invocations in
            // one thread share state.
            S1__S1_L1__S2__S2_L1_Test[] ss = new S1__S1_L1__S2__S2_L1_Test[size];
            IIII_Result[] rs = new IIII_Result[size];

            for (int i = 0; i < size; i++) {
                S1__S1_L1__S2__S2_L1_Test s = new S1__S1_L1__S2__S2_L1_Test();
                rs[i] = new IIII_Result();

                ss[i] = s;
            }

            EvbelixThread_ResourceCheck_actor1 t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            EvbelixThread_ResourceCheck_actor2 t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            EvbelixThread_ResourceCheck_actor3 t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            EvbelixThread_ResourceCheck_actor4 t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each join is guarded separately. If one join is interrupted, that thread's byte
            // count is not added and it is not purged, but the remaining joins still run.
            try {
                t1.join();
                longs[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ignored) {}
            try {
                t2.join();
                longs[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ignored) {}
            try {
                t3.join();
                longs[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ignored) {}
            try {
                t4.join();
                longs[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ignored) {}

            // Arbitration starts only after the joins, and every result is then recorded once, so
            // each call adds size entries to the counter; for example, size 100 gives 100 records.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                IIII_Result r = rs[i];

                counter.record(r, 1);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();

            // longs[0] receives the actors' bytes plus whatever this method allocated between
            // startMem and endMem. longs[1] receives the elapsed time of the whole trial,
            // including setup, thread start and recording.
            longs[0] += endMem - startMem;
            longs[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // Each runWith call that config.adjustStrideCount makes with this estimator records its
        // outcomes into counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // _len is the total number of instances; for example, strideSize 50 and strideCount 4 give
        // 200 instances, each paired with its own result.
        int _stride_count = config.strideCount;
        int _stride_size = config.strideSize;
        int _len = _stride_size * _stride_count;
        S1__S1_L1__S2__S2_L1_Test[] ss = new S1__S1_L1__S2__S2_L1_Test[_len];
        IIII_Result[] rs = new IIII_Result[_len];

        for (int i = 0; i < _len; i++) {
            ss[i] = new S1__S1_L1__S2__S2_L1_Test();
            rs[i] = new IIII_Result();
        }

        // A fresh WorkerSync constructed with false is installed and control.stopping is cleared
        // before any worker starts, so the first pass cannot pick up a stop request left from
        // earlier.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // We have tried. Bad luck
            }
        }

        // All four workers share ss and rs, and each is given null for myObj.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        threads.add(new S1__S1_L1__S2__S2_L1_Test_jcstress.EvbelixThread_actor1(ss, rs, null));
        threads.add(new S1__S1_L1__S2__S2_L1_Test_jcstress.EvbelixThread_actor2(ss, rs, null));
        threads.add(new S1__S1_L1__S2__S2_L1_Test_jcstress.EvbelixThread_actor3(ss, rs, null));
        threads.add(new S1__S1_L1__S2__S2_L1_Test_jcstress.EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // Workers never read control.stopping directly. It reaches them only as the stopping value
        // given to the next WorkerSync that a worker builds between passes.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // something happened during the sleep
            }
        }

        control.stopping = true;

        // The threads are returned still running; each ends on its own once the WorkerSync of a
        // completed pass reports stopping.
        return threads;
    }

    /**
     * Final consumption for worker _tid: arbitrates and records its quarter of the arrays without
     * resetting anything. The bounds multiply before dividing, so the four ranges tile [0, _len)
     * with no gap or overlap even when _len is not a multiple of 4; for _len 10, tids 0 to 3 get
     * [0,2), [2,5), [5,7) and [7,10).
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L1__S2__S2_L1_Test myobj, int _len, int _tid) {
        int _from = _tid * _len / 4;
        int _to = (_tid + 1) * _len / 4;

        for (int i = _from; i < _to; i++) {
            IIII_Result r = rs[i];
            S1__S1_L1__S2__S2_L1_Test s = ss[i];

            s.arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Uses the same quarter split as evbelix_ni_consume_final, but resets each slot after it is
     * counted so the next pass starts from zeroed fields.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L1__S2__S2_L1_Test myobj, int _len, int _tid) {
        int _from = _tid * _len / 4;
        int _to = (_tid + 1) * _len / 4;

        for (int i = _from; i < _to; i++) {
            IIII_Result r = rs[i];
            S1__S1_L1__S2__S2_L1_Test s = ss[i];

            // arbiter sees the state left by the whole pass, before x1 and x2 are zeroed below.
            s.arbiter(r);

            // Initialize to seeds
            s.x1 = 0;
            s.x2 = 0;

            // Recorded before r1 to r4 are zeroed, so the counter is handed this pass's values.
            counter.record(r, 1);

            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1, bound to affinity slot 0 and consuming quarter 0; the other three workers
     * differ only in their actor, affinity slot and quarter.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1_L1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1__S2__S2_L1_Test myObj;

        public EvbelixThread_actor1(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L1__S2__S2_L1_Test myObj) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.myObj = myObj;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // Recomputed from config rather than passed in, so it has to match the array length
            // that internalRun built.
            int _len = config.strideSize * config.strideCount;
            int _stride_size = config.strideSize;
            int _stride_pos, _stride_limit;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

        outer:

            for (;;) {
                // Reads the shared field once per pass, so every checkpoint in this pass uses the
                // same WorkerSync even if another worker installs a replacement meanwhile.
                WorkerSync sync = workerSync;
                _stride_pos = 0;
                int _checkpoint_phase = 0;

                // Walks the array in strides. With strideSize 3 and strideCount 2, _len is 6, the
                // strides are [0,3) and [3,6), and phases 4 and 8 are awaited. Because _len is an
                // exact multiple of the stride size, the last limit equals _len.
                while (_stride_pos < _len) {
                    _stride_limit = _stride_pos + _stride_size;

                    evbelix_stride_actor1(_stride_pos, _stride_limit);
                    _stride_pos = _stride_limit;
                    _checkpoint_phase += 4;
                    sync.awaitCheckpoint(_checkpoint_phase);
                }

                // stopping is checked only after a complete pass, so that last pass is consumed by
                // evbelix_ni_consume_final without a reset.
                if (sync.stopping) {
                    break outer;
                }

                // Counts and resets quarter 0 only; the other quarters are handled by the other
                // workers.
                evbelix_consume_reinit(counter, ss, rs, myObj, _len, 0);

                // Tier up, if necessary
                if (sync.tryStartUpdate()) {
                    // The replacement takes its stopping flag from control.stopping, which is how
                    // a stop raised by internalRun reaches the workers. Only the worker for which
                    // tryStartUpdate returned true builds it.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, whether or not it built the replacement.
                sync.postUpdate();
            } // for (;;)

            evbelix_ni_consume_final(counter, ss, rs, myObj, _len, 0);
            return counter;
        }

        /**
         * Runs actor1 on each instance in [start, end), reading the arrays through locals copied
         * from the fields.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1_L1__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ss[i].actor1();
            }
        }

        public void purge() {
                ss=null;rs=null;myObj=null;
        }
    }

    /**
     * Worker for actor2, using affinity slot 1 and quarter 1; otherwise it works as
     * EvbelixThread_actor1 does.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1_L1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1__S2__S2_L1_Test myObj;

        public EvbelixThread_actor2(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L1__S2__S2_L1_Test myObj) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.myObj = myObj;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int _len = config.strideSize * config.strideCount;
            int _stride_size = config.strideSize;
            int _stride_pos, _stride_limit;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

        outer:

            for (;;) {
                WorkerSync sync = workerSync;
                _stride_pos = 0;
                int _checkpoint_phase = 0;

                while (_stride_pos < _len) {
                    _stride_limit = _stride_pos + _stride_size;

                    evbelix_stride_actor2(_stride_pos, _stride_limit);
                    _stride_pos = _stride_limit;
                    _checkpoint_phase += 4;
                    sync.awaitCheckpoint(_checkpoint_phase);
                }

                if (sync.stopping) {
                    break outer;
                }

                // Counts and resets quarter 1 only.
                evbelix_consume_reinit(counter, ss, rs, myObj, _len, 1);

                // Tier up, if necessary
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } // for (;;)

            evbelix_ni_consume_final(counter, ss, rs, myObj, _len, 1);
            return counter;
        }

        /**
         * Like actor1's stride, except that actor2 is passed each slot's own result rs[i].
         */
        private void evbelix_stride_actor2(int start, int end) {
            S1__S1_L1__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L1__S2__S2_L1_Test t = ss[i];
                IIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                t.actor2(r);
            }
        }

        public void purge() {
                ss=null;rs=null;myObj=null;
        }
    }

    /**
     * Worker for actor3, using affinity slot 2 and quarter 2; otherwise it works as
     * EvbelixThread_actor1 does.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1_L1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1__S2__S2_L1_Test myObj;

        public EvbelixThread_actor3(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L1__S2__S2_L1_Test myObj) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.myObj = myObj;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int _len = config.strideSize * config.strideCount;
            int _stride_size = config.strideSize;
            int _stride_pos, _stride_limit;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

        outer:

            for (;;) {
                WorkerSync sync = workerSync;
                _stride_pos = 0;
                int _checkpoint_phase = 0;

                while (_stride_pos < _len) {
                    _stride_limit = _stride_pos + _stride_size;

                    evbelix_stride_actor3(_stride_pos, _stride_limit);
                    _stride_pos = _stride_limit;
                    _checkpoint_phase += 4;
                    sync.awaitCheckpoint(_checkpoint_phase);
                }

                if (sync.stopping) {
                    break outer;
                }

                // Counts and resets quarter 2 only.
                evbelix_consume_reinit(counter, ss, rs, myObj, _len, 2);

                // Tier up, if necessary
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } // for (;;)

            evbelix_ni_consume_final(counter, ss, rs, myObj, _len, 2);
            return counter;
        }

        /**
         * Runs actor3 on each instance in [start, end); like actor1, it receives no result object.
         */
        private void evbelix_stride_actor3(int start, int end) {
            S1__S1_L1__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ss[i].actor3();
            }
        }

        public void purge() {
                ss=null;rs=null;myObj=null;
        }
    }

    /**
     * Worker for actor4, using affinity slot 3 and quarter 3; otherwise it works as
     * EvbelixThread_actor1 does.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1_L1__S2__S2_L1_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1__S2__S2_L1_Test myObj;

        public EvbelixThread_actor4(S1__S1_L1__S2__S2_L1_Test[] ss, IIII_Result[] rs, S1__S1_L1__S2__S2_L1_Test myObj) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.myObj = myObj;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int _len = config.strideSize * config.strideCount;
            int _stride_size = config.strideSize;
            int _stride_pos, _stride_limit;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

        outer:

            for (;;) {
                WorkerSync sync = workerSync;
                _stride_pos = 0;
                int _checkpoint_phase = 0;

                while (_stride_pos < _len) {
                    _stride_limit = _stride_pos + _stride_size;

                    evbelix_stride_actor4(_stride_pos, _stride_limit);
                    _stride_pos = _stride_limit;
                    _checkpoint_phase += 4;
                    sync.awaitCheckpoint(_checkpoint_phase);
                }

                if (sync.stopping) {
                    break outer;
                }

                // Counts and resets quarter 3, the last range, which ends exactly at _len.
                evbelix_consume_reinit(counter, ss, rs, myObj, _len, 3);

                // Tier up, if necessary
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } // for (;;)

            // Final consumption of quarter 3 without a reset, before this worker's counter is
            // returned to the caller.
            evbelix_ni_consume_final(counter, ss, rs, myObj, _len, 3);
            return counter;
        }

        /**
         * Like actor2's stride, it passes each slot's own result rs[i], here to actor4.
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1__S1_L1__S2__S2_L1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L1__S2__S2_L1_Test t = ss[i];
                IIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                t.actor4(r);
            }
        }

        /**
         * Drops the array references once the worker is done, so the thread object no longer keeps
         * them reachable.
         */
        public void purge() {
                ss=null;rs=null;myObj=null;
        }
    }

}
