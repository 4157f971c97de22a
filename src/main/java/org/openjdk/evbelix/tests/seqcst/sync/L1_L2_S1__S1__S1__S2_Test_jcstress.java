/*
 * Runs four actor methods concurrently over a shared array of test state objects and tallies each
 * object's four-int outcome. sanityCheck first runs a single instance on four plain threads, then
 * hands config.adjustStrideCount an estimator that times and measures allocation for batches of a
 * given size. internalRun allocates stride = strideSize * strideCount state/result pairs, starts
 * four worker threads, sleeps config.time milliseconds and then sets control.stopping. Each worker
 * walks the whole array in blocks of strideSize, meeting the others at WorkerSync checkpoints, and
 * after each pass scores its own quarter of the array. The volatile workerSync is replaced once
 * per round by whichever worker wins tryStartUpdate.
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

public final class L1_L2_S1__S1__S1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Read by every worker at the start of each round and replaced between rounds by one worker,
     * so the volatile write makes the new instance visible to the other three. Its stopping flag
     * is a snapshot of control.stopping taken when it is built.
     */
    volatile WorkerSync workerSync;

    public L1_L2_S1__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the shared state s, writing into the shared result r; purge drops
     * the references after the join so the objects can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_S1__S1__S1__S2_Test t;
        L1_L2_S1__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2_S1__S1__S1__S2_Test t, L1_L2_S1__S1__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() { s.actor1(r); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_S1__S1__S1__S2_Test t;
        L1_L2_S1__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2_S1__S1__S1__S2_Test t, L1_L2_S1__S1__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() { s.actor2(); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_S1__S1__S1__S2_Test t;
        L1_L2_S1__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2_S1__S1__S1__S2_Test t, L1_L2_S1__S1__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() { s.actor3(); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2_S1__S1__S1__S2_Test t;
        L1_L2_S1__S1__S1__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L2_S1__S1__S1__S2_Test t, L1_L2_S1__S1__S1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override public void internalRun() { s.actor4(); }
        @Override public void purge() { t = null; s = null; r = null; }
    }

    /**
     * All four threads are started before any join, so the actors can overlap on the single state
     * s0. Joins go in order and rethrow the first stored throwable found in that order; if t0
     * failed, t1 to t3 are left unjoined. The arbiter runs only after every join so it sees all
     * actors' writes, and the one result is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L2_S1__S1__S1__S2_Test s0 = new L1_L2_S1__S1__S1__S2_Test();
        IIII_Result r0 = new IIII_Result();
        VoidThread t0 = new EvbelixThread_APICheck_actor1(null, s0, r0);
        VoidThread t1 = new EvbelixThread_APICheck_actor2(null, s0, r0);
        VoidThread t2 = new EvbelixThread_APICheck_actor3(null, s0, r0);
        VoidThread t3 = new EvbelixThread_APICheck_actor4(null, s0, r0);
        t0.start();
        t1.start();
        t2.start();
        t3.start();
        t0.join();
        if (t0.throwable() != null) throw t0.throwable();
        t0.purge();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        s0.arbiter(r0);
        counter.record(r0, 1L);
    }

    /**
     * Runs actor1 over the first s entries and returns the difference between
     * AllocProfileSupport.getAllocatedBytes() readings taken before and after that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int s;
        public EvbelixThread_ResourceCheck_actor1(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor1(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int s) {
            for (int sI = 0; sI < s; sI++) {
                ss[sI].actor1(rs[sI]);
            }
        }
        /**
         * Only the array references are cleared; the int count s is kept.
         */
        @Override public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int s;
        public EvbelixThread_ResourceCheck_actor2(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor2(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int s) {
            for (int sI = 0; sI < s; sI++) {
                ss[sI].actor2();
            }
        }
        @Override public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int s;
        public EvbelixThread_ResourceCheck_actor3(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor3(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int s) {
            for (int sI = 0; sI < s; sI++) {
                ss[sI].actor3();
            }
        }
        @Override public void purge() { ss = null; rs = null; }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int s;
        public EvbelixThread_ResourceCheck_actor4(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, s);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor4(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, int s) {
            for (int sI = 0; sI < s; sI++) {
                ss[sI].actor4();
            }
        }
        @Override public void purge() { ss = null; rs = null; }
    }

    /**
     * Measures one batch of s instances for stride sizing. runWith adds bytes to r[0] and elapsed
     * nanoseconds to r[1], so repeated calls accumulate into the same array. Results are also
     * recorded in the counter, so estimation runs contribute to the tallies.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;
        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int s, long[] r) {
            long startNanos = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            // For s = 2 this builds two states and two results, and each of the four threads then
            // runs its actor over indices 0 and 1.
            L1_L2_S1__S1__S1__S2_Test[] ss = new L1_L2_S1__S1__S1__S2_Test[s];
            IIII_Result[] rs = new IIII_Result[s];
            for (int c = 0; c < s; c++) {
                L1_L2_S1__S1__S1__S2_Test s0 = new L1_L2_S1__S1__S1__S2_Test();
                IIII_Result r0 = new IIII_Result();
                ss[c] = s0;
                rs[c] = r0;
            }
            LongThread t0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, s);
            LongThread t1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, s);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, s);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, s);
            t0.start();
            t1.start();
            t2.start();
            t3.start();
            // If a join is interrupted, that thread's byte count is not added to r[0] and the
            // thread is not purged; the run carries on with the next thread.
            try {
                t0.join();
                r[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) { }
            try {
                t1.join();
                r[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                r[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                r[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }
            // Arbitration waits until every actor thread has been joined, so each arbiter call
            // sees the writes of all four actors on its state.
            for (int sI = 0; sI < s; sI++) {
                ss[sI].arbiter(rs[sI]);
            }
            for (int sI = 0; sI < s; sI++) {
                counter.record(rs[sI], 1L);
            }
            // The end readings are taken after recording, so the counter's cost is included in
            // both the byte total and the elapsed time.
            long endNanos = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // r[0] therefore gets both the per-thread deltas added above and this overall delta
            // seen from the calling thread.
            r[0] += endBytes - startBytes;
            r[1] += endNanos - startNanos;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The stride count settled here is what internalRun later multiplies by strideSize to size
        // its arrays.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // With strideSize 256 and strideCount 4 this allocates 1024 state/result pairs, shared by
        // all four workers.
        int stride = config.strideSize * config.strideCount;
        L1_L2_S1__S1__S1__S2_Test[] ss = new L1_L2_S1__S1__S1__S2_Test[stride];
        IIII_Result[] rs = new IIII_Result[stride];
        for (int c = 0; c < stride; c++) {
            ss[c] = new L1_L2_S1__S1__S1__S2_Test();
            rs[c] = new IIII_Result();
        }
        // The first round's sync is built with stopping false, so every run completes at least one
        // full pass with reinitialisation. The value 4 matches the number of workers added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before any worker starts, so the first replacement WorkerSync does not pick up a
        // true left over from an earlier run.
        control.stopping = false;
        // Any exception from binding is ignored and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // The single-state argument is null because workers index into ss and rs instead.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : threads) t.start();
        // When config.time is zero or negative, stopping is set at once. Round one still uses the
        // false sync; its winner then builds a sync carrying true, so round two is the last and
        // two passes are made.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }
        // Returns while the workers still run; each finishes at the end of the first round whose
        // WorkerSync was built after this flag became true.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records worker tid's quarter of the array without resetting it, since no
     * further round follows. The bounds split stride into four adjoining ranges: for stride 10,
     * tid 0 gets 0..2, tid 1 gets 2..5, tid 2 gets 5..7 and tid 3 gets 7..10, so every index is
     * handled exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S1__S2_Test s, int stride, int tid) {
        int sI_Min = stride * tid / 4;
        int sI_Lim = stride * (tid + 1) / 4;
        for (int c = sI_Min; c < sI_Lim; c++) {
            IIII_Result r0 = rs[c];
            L1_L2_S1__S1__S1__S2_Test s0 = ss[c];
            s0.arbiter(r0);
            counter.record(r0, 1L);
        }
    }

    /**
     * Same as evbelix_ni_consume_final, but it also resets the state and result fields so the
     * arrays can be reused for the next round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S1__S2_Test s, int stride, int tid) {
        // The bounds are computed the same way as in evbelix_ni_consume_final, so each worker
        // resets only its own quarter and no two workers touch the same entry.
        int sI_Min = stride * tid / 4;
        int sI_Lim = stride * (tid + 1) / 4;
        for (int c = sI_Min; c < sI_Lim; c++) {
            IIII_Result r0 = rs[c];
            L1_L2_S1__S1__S1__S2_Test s0 = ss[c];
            // Arbitration comes before x1 and x2 are set back to 0, so the arbiter sees this
            // round's final state.
            s0.arbiter(r0);
            s0.x1 = 0;
            s0.x2 = 0;
            // The result is recorded before its four fields are zeroed, so the counter is given
            // this round's values rather than the cleared ones.
            counter.record(r0, 1L);
            r0.r1 = 0;
            r0.r2 = 0;
            r0.r3 = 0;
            r0.r4 = 0;
        }
    }

    /**
     * An inner class rather than static, so it reads config, control and workerSync from the
     * enclosing runner; s is always passed as null here.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S1__S2_Test s;
        public EvbelixThread_actor1(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S1__S2_Test s) {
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
         * Each round walks the array in blocks of strideSize and waits after each block.
         * checkpoint grows by 4, the number of workers, per block: with stride 1024 and strideSize
         * 256 there are four blocks and awaitCheckpoint gets 4, 8, 12 and 16. The loop exits only
         * after scoring a round whose sync had stopping set.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int loops = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Map index 0 matches this worker's tid of 0 used when consuming.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Copied once per round so the whole round, including the stopping check and
                // postUpdate, uses one instance even after another worker replaces workerSync.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int sI = 0; sI < stride; sI += loops) {
                    evbelix_stride_actor1(sI, sI + loops);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // Stopping is taken from this round's sync, not from control, so all four workers
                // agree on whether this is the last round.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 0);
                }
                // Only the worker that wins tryStartUpdate builds the next sync, capturing
                // control.stopping as it is now; every worker then calls postUpdate on the old
                // sync before looping back.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2_S1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int sI = from; sI < to; sI++) {
                L1_L2_S1__S1__S1__S2_Test s = ss[sI];
                IIII_Result r = rs[sI];
                // Reads the result's evbelix_trap field into a local before calling actor1 on that
                // entry.
                int forceLoadEvbeLixTrap = r.evbelix_trap;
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

    /**
     * Same round structure as the first worker, with tid 1 and localAffinityMap[1].
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S1__S2_Test s;
        public EvbelixThread_actor2(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S1__S2_Test s) {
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
         * Scores indices stride * 1 / 4 up to stride * 2 / 4 at the end of each round.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int loops = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int sI = 0; sI < stride; sI += loops) {
                    evbelix_stride_actor2(sI, sI + loops);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 1);
                }
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        /**
         * actor2 takes no result argument; its effect reaches the outcome only through the state,
         * which the arbiter reads after the round.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2_S1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int sI = from; sI < to; sI++) {
                ss[sI].actor2();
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
     * Same round structure as the first worker, with tid 2 and localAffinityMap[2].
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S1__S2_Test s;
        public EvbelixThread_actor3(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S1__S2_Test s) {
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
         * Scores indices stride * 2 / 4 up to stride * 3 / 4 at the end of each round.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int loops = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int sI = 0; sI < stride; sI += loops) {
                    evbelix_stride_actor3(sI, sI + loops);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 2);
                }
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        /**
         * actor3 is called without a result, so any outcome it affects is written by the arbiter
         * from the state.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2_S1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int sI = from; sI < to; sI++) {
                ss[sI].actor3();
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
     * Same round structure as the first worker, with tid 3 and localAffinityMap[3].
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L2_S1__S1__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L2_S1__S1__S1__S2_Test s;
        public EvbelixThread_actor4(L1_L2_S1__S1__S1__S2_Test[] ss, IIII_Result[] rs, L1_L2_S1__S1__S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        /**
         * Scores indices stride * 3 / 4 up to stride, so it also takes any remainder when stride
         * is not a multiple of 4.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int stride = config.strideSize * config.strideCount;
            int loops = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            for (;;) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int sI = 0; sI < stride; sI += loops) {
                    evbelix_stride_actor4(sI, sI + loops);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, stride, 3);
                }
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        /**
         * actor4 takes no result argument; the arbiter derives the outcome from the state after
         * all four workers pass the round's checkpoints.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2_S1__S1__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int sI = from; sI < to; sI++) {
                ss[sI].actor4();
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
