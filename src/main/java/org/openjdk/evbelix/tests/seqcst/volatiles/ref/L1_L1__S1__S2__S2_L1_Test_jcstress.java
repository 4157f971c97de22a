/*
 * Runs a four-thread stress test over L1_L1__S1__S2__S2_L1_Test instances and tallies each
 * LLLLL_Result outcome in a Counter. sanityCheck first runs each actor once on a shared instance
 * and rethrows any actor failure. It then hands a resource estimator to config.adjustStrideCount;
 * the estimator runs the actors over arrays of a requested size and measures allocation and time.
 * internalRun allocates strideSize*strideCount instance/result pairs, starts four CounterThreads
 * that each run one actor over every pair stride by stride, sleeps config.time milliseconds and
 * then raises control.stopping. After a full pass each worker arbitrates and counts one quarter of
 * the pairs, and one worker installs a fresh shared WorkerSync that carries the stop flag which
 * ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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

public final class L1_L1__S1__S2__S2_L1_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Volatile because every worker rereads this at the start of each round and one worker
     * replaces it. The new instance must be visible to the other three before they start their
     * next round.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the single shared test instance. The constructor also takes
     * owner, but the only caller shown passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1__S2__S2_L1_Test owner;
        L1_L1__S1__S2__S2_L1_Test test;
        LLLLL_Result result;
        public EvbelixThread_APICheck_actor1(L1_L1__S1__S2__S2_L1_Test owner, L1_L1__S1__S2__S2_L1_Test test, LLLLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
        @Override
        public void internalRun() {
            // actor1 and actor4 are given the shared result to write into; actor2 and actor3 act
            // only on the test instance.
            test.actor1(result);
        }
        @Override
        public void purge() {
            // Dropping the references lets the test instance and result become unreachable once
            // the caller is done with them.
            owner = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1__S2__S2_L1_Test owner;
        L1_L1__S1__S2__S2_L1_Test test;
        LLLLL_Result result;
        public EvbelixThread_APICheck_actor2(L1_L1__S1__S2__S2_L1_Test owner, L1_L1__S1__S2__S2_L1_Test test, LLLLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
        @Override
        public void internalRun() {
            test.actor2();
        }
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1__S2__S2_L1_Test owner;
        L1_L1__S1__S2__S2_L1_Test test;
        LLLLL_Result result;
        public EvbelixThread_APICheck_actor3(L1_L1__S1__S2__S2_L1_Test owner, L1_L1__S1__S2__S2_L1_Test test, LLLLL_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
        @Override
        public void internalRun() {
            test.actor3();
        }
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1__S2__S2_L1_Test owner;
        L1_L1__S1__S2__S2_L1_Test test;
        LLLLL_Result result;
        public EvbelixThread_APICheck_actor4(L1_L1__S1__S2__S2_L1_Test owner, L1_L1__S1__S2__S2_L1_Test test, LLLLL_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
        @Override
        public void internalRun() {
            test.actor4(result);
        }
        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * Smoke-runs the four actors once, concurrently, on one fresh instance, then arbitrates and
     * records the single outcome.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L1__S1__S2__S2_L1_Test _jc_test = new L1_L1__S1__S2__S2_L1_Test();
        LLLLL_Result _jc_result = new LLLLL_Result();
        VoidThread _jc_t1 = new EvbelixThread_APICheck_actor1(null, _jc_test, _jc_result);
        VoidThread _jc_t2 = new EvbelixThread_APICheck_actor2(null, _jc_test, _jc_result);
        VoidThread _jc_t3 = new EvbelixThread_APICheck_actor3(null, _jc_test, _jc_result);
        VoidThread _jc_t4 = new EvbelixThread_APICheck_actor4(null, _jc_test, _jc_result);
        // All four threads are started before any join, so the actors really overlap rather than
        // running one after another.
        _jc_t1.start();
        _jc_t2.start();
        _jc_t3.start();
        _jc_t4.start();
        // Threads are joined in order 1 to 4, and the first non-null throwable is rethrown at
        // once; any threads after it are left unjoined and unpurged.
        _jc_t1.join();
        if (_jc_t1.throwable() != null) {
            throw _jc_t1.throwable();
        } else {
            _jc_t1.purge();
        }
        _jc_t2.join();
        if (_jc_t2.throwable() != null) {
            throw _jc_t2.throwable();
        } else {
            _jc_t2.purge();
        }
        _jc_t3.join();
        if (_jc_t3.throwable() != null) {
            throw _jc_t3.throwable();
        } else {
            _jc_t3.purge();
        }
        _jc_t4.join();
        if (_jc_t4.throwable() != null) {
            throw _jc_t4.throwable();
        } else {
            _jc_t4.purge();
        }
        // The arbiter runs only after all four joins, so it sees every actor's final writes; the
        // outcome is recorded with a count of 1.
        _jc_test.arbiter(_jc_result);
        counter.record(_jc_result, 1);
    }

    /**
     * Runs actor1 over count prepared pairs and returns the byte delta that AllocProfileSupport
     * reports around that loop, which runWith reads through result().
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1__S2__S2_L1_Test[] test;
        LLLLL_Result[] result;
        int count;
        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S2__S2_L1_Test[] test, LLLLL_Result[] result, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.test = test;
            this.result = result;
            this.count = count;
        }
        @Override
        public long internalRun() {
            long allocSize = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(test, result, count);
            // Subtracting the starting reading leaves only what the loop itself allocated; for
            // count 0 this is the cost of an empty loop.
            return AllocProfileSupport.getAllocatedBytes() - allocSize;
        }
        private void evbelix_check_actor1(L1_L1__S1__S2__S2_L1_Test[] test, LLLLL_Result[] result, int count) {
            // count must not exceed either array's length; runWith passes the exact length it
            // allocated.
            for (int i = 0; i < count; i++) {
                test[i].actor1(result[i]);
            }
        }
        @Override
        public void purge() {
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 checker, but actor2 takes no result, so the result array is held
     * only so purge can clear it.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1__S2__S2_L1_Test[] test;
        LLLLL_Result[] result;
        int count;
        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S2__S2_L1_Test[] test, LLLLL_Result[] result, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.test = test;
            this.result = result;
            this.count = count;
        }
        @Override
        public long internalRun() {
            long allocSize = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(test, result, count);
            return AllocProfileSupport.getAllocatedBytes() - allocSize;
        }
        private void evbelix_check_actor2(L1_L1__S1__S2__S2_L1_Test[] test, LLLLL_Result[] result, int count) {
            for (int i = 0; i < count; i++) {
                test[i].actor2();
            }
        }
        @Override
        public void purge() {
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor2 checker, invoking actor3, which also takes no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1__S2__S2_L1_Test[] test;
        LLLLL_Result[] result;
        int count;
        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S2__S2_L1_Test[] test, LLLLL_Result[] result, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.test = test;
            this.result = result;
            this.count = count;
        }
        @Override
        public long internalRun() {
            long allocSize = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(test, result, count);
            return AllocProfileSupport.getAllocatedBytes() - allocSize;
        }
        private void evbelix_check_actor3(L1_L1__S1__S2__S2_L1_Test[] test, LLLLL_Result[] result, int count) {
            for (int i = 0; i < count; i++) {
                test[i].actor3();
            }
        }
        @Override
        public void purge() {
            test = null;
            result = null;
        }
    }

    /**
     * Same shape as the actor1 checker, invoking actor4 with the matching result slot at each
     * index.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1__S2__S2_L1_Test[] test;
        LLLLL_Result[] result;
        int count;
        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S2__S2_L1_Test[] test, LLLLL_Result[] result, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.test = test;
            this.result = result;
            this.count = count;
        }
        @Override
        public long internalRun() {
            long allocSize = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(test, result, count);
            return AllocProfileSupport.getAllocatedBytes() - allocSize;
        }
        private void evbelix_check_actor4(L1_L1__S1__S2__S2_L1_Test[] test, LLLLL_Result[] result, int count) {
            for (int i = 0; i < count; i++) {
                test[i].actor4(result[i]);
            }
        }
        @Override
        public void purge() {
            test = null;
            result = null;
        }
    }

    /**
     * Lets the stride sizing step time a trial run of a given size; every outcome produced during
     * sizing is recorded into the counter given here.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;
        
        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }
        
        @Override
        public void runWith(int count, long[] sink) {
            long timeStart = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            L1_L1__S1__S2__S2_L1_Test[] _jc_test = new L1_L1__S1__S2__S2_L1_Test[count];
            LLLLL_Result[] _jc_result = new LLLLL_Result[count];
            // Each call builds count fresh pairs, so no state carries over from an earlier trial.
            for (int i = 0; i < count; i++) {
                L1_L1__S1__S2__S2_L1_Test _jc_test_l = new L1_L1__S1__S2__S2_L1_Test();
                LLLLL_Result _jc_result_l = new LLLLL_Result();
                _jc_result[i] = _jc_result_l;
                _jc_test[i] = _jc_test_l;
            }
            LongThread _jc_t1 = new EvbelixThread_ResourceCheck_actor1(_jc_test, _jc_result, count);
            LongThread _jc_t2 = new EvbelixThread_ResourceCheck_actor2(_jc_test, _jc_result, count);
            LongThread _jc_t3 = new EvbelixThread_ResourceCheck_actor3(_jc_test, _jc_result, count);
            LongThread _jc_t4 = new EvbelixThread_ResourceCheck_actor4(_jc_test, _jc_result, count);
            _jc_t1.start();
            _jc_t2.start();
            _jc_t3.start();
            _jc_t4.start();
            // An interrupted join skips that thread's byte count and purge but still moves on to
            // join the next thread.
            try {
                _jc_t1.join();
                sink[0] += _jc_t1.result();
                _jc_t1.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                _jc_t2.join();
                sink[0] += _jc_t2.result();
                _jc_t2.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                _jc_t3.join();
                sink[0] += _jc_t3.result();
                _jc_t3.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                _jc_t4.join();
                sink[0] += _jc_t4.result();
                _jc_t4.purge();
            } catch (InterruptedException e) { /* ignore */ }
            // Arbitration must wait until all four threads have joined. Only after that are the
            // results handed to the counter.
            for (int i = 0; i < count; i++) {
                _jc_test[i].arbiter(_jc_result[i]);
            }
            for (int i = 0; i < count; i++) {
                counter.record(_jc_result[i], 1);
            }
            long timeEnd = System.nanoTime();
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            // The whole-run delta is added on top of the per-thread sums. For example, thread
            // deltas of 100, 0, 0 and 100 plus an outer delta of 500 raise sink[0] by 700.
            sink[0] += (allocEnd - allocStart);
            sink[1] += (timeEnd - timeStart);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        // The estimator is the only thing this passes to the config, and it records outcomes into
        // the same counter that sanityCheck received.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {

        // Total pairs per round. For example, strideSize 8 and strideCount 5 give 40 pairs, which
        // every worker walks in five strides of eight.
        int _jc_stride_count = config.strideSize * config.strideCount;
        L1_L1__S1__S2__S2_L1_Test[] _jc_test = new L1_L1__S1__S2__S2_L1_Test[_jc_stride_count];
        LLLLL_Result[] _jc_result = new LLLLL_Result[_jc_stride_count];

        for (int i = 0; i < _jc_stride_count; i++) {
            _jc_test[i] = new L1_L1__S1__S2__S2_L1_Test();
            _jc_result[i] = new LLLLL_Result();
        }

        // 4 is the number of worker threads. The first sync always starts with stopping false, so
        // workers never stop after their first round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // If binding fails the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Deliberately does nothing
            }
        }

        ArrayList<CounterThread<LLLLL_Result>> _jc_threads =
                new ArrayList<CounterThread<LLLLL_Result>>(4);
        // test2 is null for every worker; it is only forwarded to the consume methods and cleared
        // by purge.
        _jc_threads.add(new EvbelixThread_actor1(_jc_test, _jc_result, null));
        _jc_threads.add(new EvbelixThread_actor2(_jc_test, _jc_result, null));
        _jc_threads.add(new EvbelixThread_actor3(_jc_test, _jc_result, null));
        _jc_threads.add(new EvbelixThread_actor4(_jc_test, _jc_result, null));

        for (CounterThread<LLLLL_Result> t : _jc_threads) {
            t.start();
        }

        // With config.time at zero or below there is no sleep, and the stop flag is raised
        // straight after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Sleep interrupted, bailing out.
            }
        }

        // Workers never read this flag directly; the winner of tryStartUpdate copies it into the
        // next WorkerSync. With time 0, round one ends on the initial sync, whose stopping is
        // false, so round two always runs and ends the loop.
        control.stopping = true;

        // The threads are still running when returned; each one's Counter comes back from its own
        // internalRun.
        return _jc_threads;
    }

    /**
     * Final-round consumer: arbitrates and records quarter iter of the pairs without resetting
     * them, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L1__S1__S2__S2_L1_Test[] _jc_test, LLLLL_Result[] _jc_result, L1_L1__S1__S2__S2_L1_Test _jc_test_l, int _jc_stride_count, int iter) {
        // Multiplying before dividing splits the pairs without losing any. With 10 pairs, iter 0
        // to 3 get [0,2), [2,5), [5,7) and [7,10); 4 times the pair count must fit in an int.
        int _jcs_consume_start = iter * _jc_stride_count / 4;
        int _jcs_consume_end = (iter + 1) * _jc_stride_count / 4;
        for (int i = _jcs_consume_start; i < _jcs_consume_end; i++) {
            LLLLL_Result r = _jc_result[i];
            _jc_test[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L1__S1__S2__S2_L1_Test[] _jc_test, LLLLL_Result[] _jc_result, L1_L1__S1__S2__S2_L1_Test _jc_test_l, int _jc_stride_count, int iter) {
        // Same quarter split as evbelix_ni_consume_final, so the four actors together cover every
        // index once per round.
        int _jcs_consume_start = iter * _jc_stride_count / 4;
        int _jcs_consume_end = (iter + 1) * _jc_stride_count / 4;
        for (int i = _jcs_consume_start; i < _jcs_consume_end; i++) {
            LLLLL_Result r = _jc_result[i];
            L1_L1__S1__S2__S2_L1_Test t = _jc_test[i];
            t.arbiter(r);
            // The test's fields are reset after the arbiter reads them, so the next round's actors
            // start from null state.
            t.x1 = null;
            t.x2 = null;
            // Recording happens before the result fields are cleared, so the counted outcome holds
            // this round's values.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Inner rather than static so it can read the enclosing runner's config, control and current
     * workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {

        L1_L1__S1__S2__S2_L1_Test[] test;
        LLLLL_Result[] result;
        L1_L1__S1__S2__S2_L1_Test test2;

        public EvbelixThread_actor1(L1_L1__S1__S2__S2_L1_Test[] test, LLLLL_Result[] result, L1_L1__S1__S2__S2_L1_Test test2) {
            super("EvbelixThread_actor1");
            this.test = test;
            this.result = result;
            this.test2 = test2;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            // Recomputed from config, and it must match the array length that internalRun
            // allocated, or the stride loop overruns.
            int _jc_stride_count = L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.strideSize * L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.strideCount;
            int _jc_stride_size = L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            if (L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                // Each actor binds to its own slot of localAffinityMap, 0 to 3 by actor number.
                AffinitySupport.bind(L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per round, so every checkpoint and the stop check in this
                // round use the same object even after another worker swaps it.
                WorkerSync s = L1_L1__S1__S2__S2_L1_Test_jcstress.this.workerSync;
                int v = 0;
                // v rises by 4 per stride, matching the 4 parties the WorkerSync was built with.
                // With strideCount 3 the checkpoints are 4, 8 and 12.
                for (int c = 0; c < _jc_stride_count; c = c + _jc_stride_size) {
                    evbelix_stride_actor1(c, c + _jc_stride_size);
                    v += 4;
                    s.awaitCheckpoint(v);
                }
                // This stopping value is fixed when the sync is created, so all four workers see
                // the same answer for the round.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, test, result, test2, _jc_stride_count, 0);
                    return counter;
                }
                // Actor1 consumes quarter 0, and the other actors consume quarters 1, 2 and 3.
                // Together the four calls cover all pairs exactly once.
                evbelix_consume_reinit(counter, test, result, test2, _jc_stride_count, 0);
                // Only the worker for which tryStartUpdate succeeds installs the next sync; all
                // four then call postUpdate on the old one.
                if (s.tryStartUpdate()) {
                    L1_L1__S1__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S2__S2_L1_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        /**
         * Runs actor1 on pairs in [w, e); the caller's strides tile the whole array because its
         * length is strideSize times strideCount.
         */
        private void evbelix_stride_actor1(int w, int e) {
            L1_L1__S1__S2__S2_L1_Test[] _jc_test = test;
            LLLLL_Result[] _jc_result = result;
            for (int i = w; i < e; i++) {
                L1_L1__S1__S2__S2_L1_Test _jc_test_l = _jc_test[i];
                LLLLL_Result _jc_result_l = _jc_result[i];
                int trap = _jc_result_l.evbelix_trap;
                _jc_test_l.actor1(_jc_result_l);
            }
        }
        @Override
        public void purge() {
            test = null;
            result = null;
            test2 = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {

        L1_L1__S1__S2__S2_L1_Test[] test;
        LLLLL_Result[] result;
        L1_L1__S1__S2__S2_L1_Test test2;

        public EvbelixThread_actor2(L1_L1__S1__S2__S2_L1_Test[] test, LLLLL_Result[] result, L1_L1__S1__S2__S2_L1_Test test2) {
            super("EvbelixThread_actor2");
            this.test = test;
            this.result = result;
            this.test2 = test2;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            // Must equal the array length from internalRun, as with actor1.
            int _jc_stride_count = L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.strideSize * L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.strideCount;
            int _jc_stride_size = L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            if (L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                // Actor2 binds to slot 1 of the affinity map.
                AffinitySupport.bind(L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                // One snapshot per round, as in actor1; the checkpoints below use it throughout.
                WorkerSync s = L1_L1__S1__S2__S2_L1_Test_jcstress.this.workerSync;
                int v = 0;
                for (int c = 0; c < _jc_stride_count; c = c + _jc_stride_size) {
                    evbelix_stride_actor2(c, c + _jc_stride_size);
                    v += 4;
                    s.awaitCheckpoint(v);
                }
                if (s.stopping) {
                    // Actor2 takes the second quarter, iter 1, in both the final and the resetting
                    // consume.
                    evbelix_ni_consume_final(counter, test, result, test2, _jc_stride_count, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, test, result, test2, _jc_stride_count, 1);
                // Same single-winner replacement as actor1; whichever worker wins copies the
                // current control.stopping.
                if (s.tryStartUpdate()) {
                    L1_L1__S1__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S2__S2_L1_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        /**
         * actor2 takes no result, so only the test instance at each index is touched.
         */
        private void evbelix_stride_actor2(int w, int e) {
            L1_L1__S1__S2__S2_L1_Test[] _jc_test = test;
            LLLLL_Result[] _jc_result = result;
            for (int i = w; i < e; i++) {
                L1_L1__S1__S2__S2_L1_Test _jc_test_l = _jc_test[i];
                _jc_test_l.actor2();
            }
        }
        @Override
        public void purge() {
            test = null;
            result = null;
            test2 = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {

        L1_L1__S1__S2__S2_L1_Test[] test;
        LLLLL_Result[] result;
        L1_L1__S1__S2__S2_L1_Test test2;

        public EvbelixThread_actor3(L1_L1__S1__S2__S2_L1_Test[] test, LLLLL_Result[] result, L1_L1__S1__S2__S2_L1_Test test2) {
            super("EvbelixThread_actor3");
            this.test = test;
            this.result = result;
            this.test2 = test2;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            // Must equal the array length from internalRun, as with actor1.
            int _jc_stride_count = L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.strideSize * L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.strideCount;
            int _jc_stride_size = L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            if (L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                // Actor3 binds to slot 2 of the affinity map.
                AffinitySupport.bind(L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync s = L1_L1__S1__S2__S2_L1_Test_jcstress.this.workerSync;
                int v = 0;
                for (int c = 0; c < _jc_stride_count; c = c + _jc_stride_size) {
                    evbelix_stride_actor3(c, c + _jc_stride_size);
                    v += 4;
                    s.awaitCheckpoint(v);
                }
                if (s.stopping) {
                    // Actor3 takes the third quarter, iter 2, in both consume paths.
                    evbelix_ni_consume_final(counter, test, result, test2, _jc_stride_count, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, test, result, test2, _jc_stride_count, 2);
                if (s.tryStartUpdate()) {
                    L1_L1__S1__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S2__S2_L1_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        /**
         * actor3 also takes no result, so only the test array is walked.
         */
        private void evbelix_stride_actor3(int w, int e) {
            L1_L1__S1__S2__S2_L1_Test[] _jc_test = test;
            LLLLL_Result[] _jc_result = result;
            for (int i = w; i < e; i++) {
                L1_L1__S1__S2__S2_L1_Test _jc_test_l = _jc_test[i];
                _jc_test_l.actor3();
            }
        }
        @Override
        public void purge() {
            test = null;
            result = null;
            test2 = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {

        L1_L1__S1__S2__S2_L1_Test[] test;
        LLLLL_Result[] result;
        L1_L1__S1__S2__S2_L1_Test test2;

        public EvbelixThread_actor4(L1_L1__S1__S2__S2_L1_Test[] test, LLLLL_Result[] result, L1_L1__S1__S2__S2_L1_Test test2) {
            super("EvbelixThread_actor4");
            this.test = test;
            this.result = result;
            this.test2 = test2;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            // Must equal the array length from internalRun, as with actor1.
            int _jc_stride_count = L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.strideSize * L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.strideCount;
            int _jc_stride_size = L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            if (L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                // Actor4 binds to slot 3 of the affinity map.
                AffinitySupport.bind(L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync s = L1_L1__S1__S2__S2_L1_Test_jcstress.this.workerSync;
                int v = 0;
                for (int c = 0; c < _jc_stride_count; c = c + _jc_stride_size) {
                    evbelix_stride_actor4(c, c + _jc_stride_size);
                    v += 4;
                    s.awaitCheckpoint(v);
                }
                if (s.stopping) {
                    // Actor4 takes the last quarter, iter 3, whose end is exactly the pair count,
                    // so no index is left out.
                    evbelix_ni_consume_final(counter, test, result, test2, _jc_stride_count, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, test, result, test2, _jc_stride_count, 3);
                if (s.tryStartUpdate()) {
                    L1_L1__S1__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(L1_L1__S1__S2__S2_L1_Test_jcstress.this.control.stopping, 4, L1_L1__S1__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        /**
         * Like actor1's stride, each call gets the result at the same index as its test instance.
         */
        private void evbelix_stride_actor4(int w, int e) {
            L1_L1__S1__S2__S2_L1_Test[] _jc_test = test;
            LLLLL_Result[] _jc_result = result;
            for (int i = w; i < e; i++) {
                L1_L1__S1__S2__S2_L1_Test _jc_test_l = _jc_test[i];
                LLLLL_Result _jc_result_l = _jc_result[i];
                int trap = _jc_result_l.evbelix_trap;
                _jc_test_l.actor4(_jc_result_l);
            }
        }
        @Override
        public void purge() {
            // Clearing the array references lets the pairs be collected once every worker has
            // purged.
            test = null;
            result = null;
            test2 = null;
        }
    }
}
