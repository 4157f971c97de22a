/*
 * Runs the three-actor test above in two phases. In the sanity phase, each actor runs once on one
 * instance and the first throwable is rethrown, then a resource estimate runs the actors over
 * arrays of a given size. In the main run, internalRun allocates strideSize*strideCount test and
 * result objects and starts three workers. Each worker runs its actor over every instance stride
 * by stride, calling awaitCheckpoint on a shared WorkerSync after each stride. Then each worker
 * arbitrates and records its own third of the instances. The workers share the ss and rs arrays,
 * the volatile ws, and control.stopping, which internalRun sets after config.time milliseconds.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLLL_Result;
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

public final class S1_L2_L3__S2__S3_L1_Test_jcstress extends Runner<LLLLLL_Result>  {
    public S1_L2_L3__S2__S3_L1_Test_jcstress(ForkedTestConfig config) { super(config); }
    /**
     * Runs the API check first, so an actor that throws fails before any resource estimation is
     * attempted.
     */
    public void sanityCheck(Counter<LLLLLL_Result> c) throws Throwable { evbelix_sanityCheck_API(c); evbelix_sanityCheck_Resource(c); }
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2_L3__S2__S3_L1_Test t, s;
        LLLLLL_Result r;
        public EvbelixThread_APICheck_actor1(S1_L2_L3__S2__S3_L1_Test t, S1_L2_L3__S2__S3_L1_Test s, LLLLLL_Result r) { super("EvbelixThread_APICheck_actor1");this.t = t; this.s = s; this.r = r; }
        public void internalRun() { s.actor1(r); }
        public void purge() {t = null; s = null; r = null; }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2_L3__S2__S3_L1_Test t, s;
        LLLLLL_Result r;
        public EvbelixThread_APICheck_actor2(S1_L2_L3__S2__S3_L1_Test t, S1_L2_L3__S2__S3_L1_Test s, LLLLLL_Result r) { super("EvbelixThread_APICheck_actor2");this.t = t; this.s = s; this.r = r; }
        public void internalRun() { s.actor2(); }
        public void purge() {t = null; s = null; r = null; }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2_L3__S2__S3_L1_Test t, s;
        LLLLLL_Result r;
        public EvbelixThread_APICheck_actor3(S1_L2_L3__S2__S3_L1_Test t, S1_L2_L3__S2__S3_L1_Test s, LLLLLL_Result r) { super("EvbelixThread_APICheck_actor3");this.t = t; this.s = s; this.r = r; }
        public void internalRun() { s.actor3(r); }
        public void purge() {t = null; s = null; r = null; }
    }
    /**
     * All three actors start before any join, so they can overlap on the same instance s. The
     * joins and the throwable checks go in actor order, so if several actors fail, actor1's
     * throwable wins over actor2's, and actor2's over actor3's.
     */
    private void evbelix_sanityCheck_API(Counter counter) throws Throwable {
        S1_L2_L3__S2__S3_L1_Test s = new S1_L2_L3__S2__S3_L1_Test();
        LLLLLL_Result r = new LLLLLL_Result();
        VoidThread t_1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t_2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t_3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t_1.start(); t_2.start(); t_3.start();
        t_1.join(); if (t_1.throwable() != null) throw t_1.throwable(); t_1.purge();
        t_2.join(); if (t_2.throwable() != null) throw t_2.throwable(); t_2.purge();
        t_3.join(); if (t_3.throwable() != null) throw t_3.throwable(); t_3.purge();
        // The arbiter runs only after all three joins, so it reads the final values of x1, x2 and
        // x3; exactly one sample is recorded.
        s.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Returns the bytes this thread allocated while running actor1 over size instances, as the
     * difference of two getAllocatedBytes readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2_L3__S2__S3_L1_Test[] ss; LLLLLL_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor1(S1_L2_L3__S2__S3_L1_Test[] ss, LLLLLL_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor1");this.ss = ss; this.rs = rs; this.size = size; }
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        private void evbelix_check_actor1(S1_L2_L3__S2__S3_L1_Test[] l_ss, LLLLLL_Result[] l_rs, int l_size) {
            // Instance i is always paired with result i, the same pairing the arbiter and
            // recording loops in runWith use.
            for (int l_s_i = 0; l_s_i < l_size; l_s_i++) {
                S1_L2_L3__S2__S3_L1_Test l_s = l_ss[l_s_i];
                LLLLLL_Result l_r = l_rs[l_s_i];
                l_s.actor1(l_r);
            }
        }
        public void purge() { ss = null; rs = null; }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2_L3__S2__S3_L1_Test[] ss; LLLLLL_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor2(S1_L2_L3__S2__S3_L1_Test[] ss, LLLLLL_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor2");this.ss = ss; this.rs = rs; this.size = size; }
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        /**
         * actor2 takes no result, so only the test array is walked, though rs is still held and
         * purged.
         */
        private void evbelix_check_actor2(S1_L2_L3__S2__S3_L1_Test[] l_ss, LLLLLL_Result[] l_rs, int l_size) {
            for (int l_s_i = 0; l_s_i < l_size; l_s_i++) {
                S1_L2_L3__S2__S3_L1_Test l_s = l_ss[l_s_i];
                l_s.actor2();
            }
        }
        public void purge() { ss = null; rs = null; }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2_L3__S2__S3_L1_Test[] ss; LLLLLL_Result[] rs; int size;
        public EvbelixThread_ResourceCheck_actor3(S1_L2_L3__S2__S3_L1_Test[] ss, LLLLLL_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor3");this.ss = ss; this.rs = rs; this.size = size; }
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        private void evbelix_check_actor3(S1_L2_L3__S2__S3_L1_Test[] l_ss, LLLLLL_Result[] l_rs, int l_size) {
            for (int l_s_i = 0; l_s_i < l_size; l_s_i++) {
                S1_L2_L3__S2__S3_L1_Test l_s = l_ss[l_s_i];
                LLLLLL_Result l_r = l_rs[l_s_i];
                l_s.actor3(l_r);
            }
        }
        public void purge() { ss = null; rs = null; }
    }
    /**
     * Each runWith call adds to delta rather than overwriting it, so delta[0] sums allocated bytes
     * and delta[1] sums elapsed nanoseconds over every call made with the same array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter _counter;
        public TestResourceEstimator(Counter c) { this._counter = c; }
        public void runWith (int size, long[] delta) {
            long start = System.nanoTime();
            long start_tlab = AllocProfileSupport.getAllocatedBytes();
            S1_L2_L3__S2__S3_L1_Test[] ss = new S1_L2_L3__S2__S3_L1_Test[size];
            LLLLLL_Result[] rs = new LLLLLL_Result[size];
            for (int i = 0; i < size; i++) {
                S1_L2_L3__S2__S3_L1_Test s = new S1_L2_L3__S2__S3_L1_Test();
                LLLLLL_Result r = new LLLLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread t_1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t_2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t_3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t_1.start(); t_2.start(); t_3.start();
            // If a join is interrupted, that thread's allocation count is not added and its purge
            // is skipped.
            try {
                t_1.join(); delta[0] += t_1.result(); t_1.purge();
            } catch (InterruptedException e) {}
            try {
                t_2.join(); delta[0] += t_2.result(); t_2.purge();
            } catch (InterruptedException e) {}
            try {
                t_3.join(); delta[0] += t_3.result(); t_3.purge();
            } catch (InterruptedException e) {}
            // Arbitration waits for all three joins, as in the API check, so every arbiter sees
            // completed actor writes.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                _counter.record(rs[i], 1);
            }
            long finish = System.nanoTime();
            long finish_tlab = AllocProfileSupport.getAllocatedBytes();
            // This second allocation term spans the whole method on the calling thread: the
            // arrays, the objects, the arbiter calls and the recording. It comes on top of the
            // per-actor counts added above.
            delta[0] += (finish_tlab - start_tlab);
            delta[1] += (finish - start);
        }
    }
    private void evbelix_sanityCheck_Resource(Counter counter) throws Throwable {
        // The estimator records every arbitrated result into the sanity counter, so the samples it
        // produces land in the same counter as the API check's single sample.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    /**
     * This is the checkpoint object for the current round. A worker that wins tryStartUpdate
     * replaces it, and the field is volatile so the other workers read the new object when they
     * next load ws.
     */
    volatile WorkerSync ws;
    public ArrayList<CounterThread<LLLLLL_Result>> internalRun() {
        // The total number of instances; for example, strideSize 50 and strideCount 20 give 1000
        // test and result objects, all reused across rounds.
        final int _stride_pos = config.strideSize * config.strideCount;
        S1_L2_L3__S2__S3_L1_Test[] ss = new S1_L2_L3__S2__S3_L1_Test[_stride_pos];
        LLLLLL_Result[] rs = new LLLLLL_Result[_stride_pos];
        for (int i = 0; i < _stride_pos; i++) {
            ss[i] = new S1_L2_L3__S2__S3_L1_Test();
            rs[i] = new LLLLLL_Result();
        }
        // The 3 matches the three workers, and stopping starts false, so the first round is never
        // the last.
        ws = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // Binding failures are ignored, and the run goes on unbound.
        if (config.localAffinity) { try { AffinitySupport.tryBind(); } catch (Exception e) {} }
        final ArrayList<CounterThread<LLLLLL_Result>> result = new ArrayList<>(3);
        result.add(new EvbelixThread_actor1(ss, rs, null));
        result.add(new EvbelixThread_actor2(ss, rs, null));
        result.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread th : result) {
            th.start();
        }
        // With time zero or negative there is no sleep and stopping is set at once. Workers still
        // finish at least the first round, because they only look at stopping through a WorkerSync
        // created after that round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // A worker that builds the next WorkerSync copies this flag into it. Every worker then
        // reads the flag from that same object, so all three end on the same round.
        control.stopping = true;
        return result;
    }
    /**
     * Each worker handles indices from n*index/3 up to n*(index+1)/3. For example, with n=10,
     * workers 0, 1 and 2 get 0-3, 3-6 and 6-10, so integer division covers every index once with
     * no overlap.
     */
    public static void evbelix_ni_consume_final(final Counter<LLLLLL_Result> counter, S1_L2_L3__S2__S3_L1_Test[] ss, LLLLLL_Result[] rs, S1_L2_L3__S2__S3_L1_Test test, final int _stride_pos, final int _index) {
        final int real_stride_pos = _stride_pos * _index / 3;
        final int real_stride_limit = _stride_pos * (_index + 1) / 3;
        for (int l_s_i = real_stride_pos; l_s_i < real_stride_limit; l_s_i++) {
            LLLLLL_Result l_r = rs[l_s_i];
            // This is the last round, so no reset is done; the objects are left as they are.
            ss[l_s_i].arbiter(l_r); 
            counter.record(l_r, 1l); 
        }
    }
    /**
     * Same split as evbelix_ni_consume_final, but this also resets state for the next round.
     */
    public static void evbelix_consume_reinit(final Counter<LLLLLL_Result> counter, S1_L2_L3__S2__S3_L1_Test[] ss, LLLLLL_Result[] rs, S1_L2_L3__S2__S3_L1_Test test, final int _stride_pos, final int _index) {
        final int real_stride_pos = _stride_pos * _index / 3;
        final int real_stride_limit = _stride_pos * (_index + 1) / 3;
        for (int l_s_i = real_stride_pos; l_s_i < real_stride_limit; l_s_i++) {
            LLLLLL_Result l_r = rs[l_s_i];
            S1_L2_L3__S2__S3_L1_Test l_s = ss[l_s_i];
            // The arbiter reads x1, x2 and x3 before they are cleared; resetting them to null
            // gives the next round the same starting state as a freshly constructed instance.
            l_s.arbiter(l_r); 
            l_s.x1 = null; 
            l_s.x2 = null; 
            l_s.x3 = null; 
            // The sample is recorded before r1 through r6 are nulled, and nulling them means a
            // result field the next round does not write stays null.
            counter.record(l_r, 1l);
            l_r.r1 = null; 
            l_r.r2 = null; 
            l_r.r3 = null; 
            l_r.r4 = null; 
            l_r.r5 = null; 
            l_r.r6 = null; 
        }
    }
    /**
     * The worker for actor1. It owns no state of its own apart from the shared arrays, and its
     * counter holds the results only for indices in the first third.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLLL_Result> {
        S1_L2_L3__S2__S3_L1_Test[] ss; LLLLLL_Result[] rs; S1_L2_L3__S2__S3_L1_Test test;
        public EvbelixThread_actor1(S1_L2_L3__S2__S3_L1_Test[] ss, LLLLLL_Result[] rs, S1_L2_L3__S2__S3_L1_Test test) { super("EvbelixThread_actor1"); this.ss = ss; this.rs = rs; this.test = test; }
        public Counter<LLLLLL_Result> internalRun() { return evbelix_iteration_actor1(); }
        private Counter<LLLLLL_Result> evbelix_iteration_actor1() {
            final int _stride_pos = config.strideSize * config.strideCount;
            final int _stride_size = config.strideSize;
            final Counter<LLLLLL_Result> counter = new Counter<LLLLLL_Result>();
            if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // ws is read once per round, so every checkpoint, the stopping check and the
                // update in this round use the same WorkerSync even if another worker has already
                // installed the next one.
                final WorkerSync sync = ws;
                int check = 0;
                for (int _stride_start = 0; _stride_start < _stride_pos; _stride_start += _stride_size) {
                    final int _stride_end = _stride_start + _stride_size;
                    evbelix_stride_actor1(_stride_start, _stride_end);
                    // check takes the values 3, 6, 9, and so on, one step per stride. All three
                    // workers run the same number of strides, so they pass the same sequence to
                    // awaitCheckpoint.
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                // Consumption starts only after the last checkpoint of the round, so arbitration
                // never overlaps with another worker still running an actor on the same instance.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter ,ss, rs, test, _stride_pos, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter ,ss, rs, test, _stride_pos, 0);
                }
                // Only a worker for which tryStartUpdate returns true creates the next WorkerSync;
                // every worker then calls postUpdate on the old one before it loops back and reads
                // ws again.
                if (sync.tryStartUpdate()) {
                    ws = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor1(int start, int end) {
            final S1_L2_L3__S2__S3_L1_Test[] l_ss = ss;
            final LLLLLL_Result[] l_rs = rs;
            // The loop covers one stride, indices start to end-1; the array references are copied
            // into locals before it.
            for (int l_s_i = start; l_s_i < end; l_s_i++) {
                S1_L2_L3__S2__S3_L1_Test l_s = l_ss[l_s_i];
                LLLLLL_Result l_r = l_rs[l_s_i];
                // touch the result before the actor runs
                final int l_trap = l_r.evbelix_trap;
                l_s.actor1(l_r);
            }
        }
        public void purge() { ss = null; rs = null; test = null; }
    }
    /**
     * The worker for actor2. It uses affinity slot 1 and consumes the middle third, index 1, even
     * though its actor writes no result fields.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLLL_Result> {
        S1_L2_L3__S2__S3_L1_Test[] ss; LLLLLL_Result[] rs; S1_L2_L3__S2__S3_L1_Test test;
        public EvbelixThread_actor2(S1_L2_L3__S2__S3_L1_Test[] ss, LLLLLL_Result[] rs, S1_L2_L3__S2__S3_L1_Test test) { super("EvbelixThread_actor2"); this.ss = ss; this.rs = rs; this.test = test; }
        public Counter<LLLLLL_Result> internalRun() { return evbelix_iteration_actor2(); }
        private Counter<LLLLLL_Result> evbelix_iteration_actor2() {
            final int _stride_pos = config.strideSize * config.strideCount;
            final int _stride_size = config.strideSize;
            final Counter<LLLLLL_Result> counter = new Counter<LLLLLL_Result>();
            if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync sync = ws;
                int check = 0;
                for (int _stride_start = 0; _stride_start < _stride_pos; _stride_start += _stride_size) {
                    final int _stride_end = _stride_start + _stride_size;
                    evbelix_stride_actor2(_stride_start, _stride_end);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Although actor2 fills no result, this worker still arbitrates and records
                    // its third of the results, which the other actors wrote.
                    evbelix_ni_consume_final(counter ,ss, rs, test, _stride_pos, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter ,ss, rs, test, _stride_pos, 1);
                }
                if (sync.tryStartUpdate()) {
                    ws = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int start, int end) {
            final S1_L2_L3__S2__S3_L1_Test[] l_ss = ss;
            final LLLLLL_Result[] l_rs = rs;
            for (int l_s_i = start; l_s_i < end; l_s_i++) {
                S1_L2_L3__S2__S3_L1_Test l_s = l_ss[l_s_i];
                l_s.actor2();
            }
        }
        public void purge() { ss = null; rs = null; test = null; }
    }
    /**
     * The worker for actor3. It uses affinity slot 2 and consumes the last third, which includes
     * any remainder left by the integer division.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLLL_Result> {
        S1_L2_L3__S2__S3_L1_Test[] ss; LLLLLL_Result[] rs; S1_L2_L3__S2__S3_L1_Test test;
        public EvbelixThread_actor3(S1_L2_L3__S2__S3_L1_Test[] ss, LLLLLL_Result[] rs, S1_L2_L3__S2__S3_L1_Test test) { super("EvbelixThread_actor3"); this.ss = ss; this.rs = rs; this.test = test; }
        public Counter<LLLLLL_Result> internalRun() { return evbelix_iteration_actor3(); }
        private Counter<LLLLLL_Result> evbelix_iteration_actor3() {
            final int _stride_pos = config.strideSize * config.strideCount;
            final int _stride_size = config.strideSize;
            final Counter<LLLLLL_Result> counter = new Counter<LLLLLL_Result>();
            if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync sync = ws;
                int check = 0;
                for (int _stride_start = 0; _stride_start < _stride_pos; _stride_start += _stride_size) {
                    final int _stride_end = _stride_start + _stride_size;
                    evbelix_stride_actor3(_stride_start, _stride_end);
                    check += 3;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter ,ss, rs, test, _stride_pos, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter ,ss, rs, test, _stride_pos, 2);
                }
                // The new WorkerSync captures control.stopping at this moment, so a stop requested
                // afterward takes effect only one round later.
                if (sync.tryStartUpdate()) {
                    ws = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor3(int start, int end) {
            final S1_L2_L3__S2__S3_L1_Test[] l_ss = ss;
            final LLLLLL_Result[] l_rs = rs;
            for (int l_s_i = start; l_s_i < end; l_s_i++) {
                S1_L2_L3__S2__S3_L1_Test l_s = l_ss[l_s_i];
                LLLLLL_Result l_r = l_rs[l_s_i];
                // touch the result before the actor runs
                final int l_trap = l_r.evbelix_trap;
                l_s.actor3(l_r);
            }
        }
        public void purge() { ss = null; rs = null; test = null; }
    }
}
