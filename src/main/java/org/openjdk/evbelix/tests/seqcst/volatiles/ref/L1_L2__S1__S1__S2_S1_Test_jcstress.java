/*
 * Runs a four-actor concurrency test over instances of L1_L2__S1__S1__S2_S1_Test and tallies the
 * LLLL_Result outcomes that their arbiter produces. sanityCheck first runs a single trial on plain
 * threads so any exception from the actors or the arbiter surfaces, then hands a resource
 * estimator to the config. internalRun allocates strideSize * strideCount test/result pairs that
 * all four worker threads share, starts the workers, sleeps for config.time milliseconds, and then
 * raises control.stopping. Each worker runs its own actor over the whole batch stride by stride,
 * meeting the others at WorkerSync checkpoints. After each round a worker arbitrates, records and
 * resets only its own quarter of the trials, and the volatile workerSync field is replaced each
 * round until a WorkerSync that carries the stopping flag ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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

public final class L1_L2__S1__S1__S2_S1_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Shared by all four workers and replaced once per round by whichever worker wins
     * tryStartUpdate; it is volatile so that the other workers see the replacement when they
     * reread the field at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1__S1__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> __evbelix_counter) throws Throwable {
        evbelix_sanityCheck_API(__evbelix_counter);
        evbelix_sanityCheck_Resource(__evbelix_counter);
    }

    /**
     * Runs actor1 once on the shared test instance and passes it the shared result, so actor1 can
     * write its observations into r; purge drops the references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S1__S2_S1_Test t;
        L1_L2__S1__S1__S2_S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1__S2_S1_Test t, L1_L2__S1__S1__S2_S1_Test s, LLLL_Result r) {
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
     * Runs actor2 once on the shared instance; only actor1 is handed the result object, so r is
     * kept here only for purge to clear.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S1__S2_S1_Test t;
        L1_L2__S1__S1__S2_S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1__S2_S1_Test t, L1_L2__S1__S1__S2_S1_Test s, LLLL_Result r) {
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
     * Runs actor3 once on the shared instance, with the same field handling as the actor2 thread.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S1__S2_S1_Test t;
        L1_L2__S1__S1__S2_S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1__S2_S1_Test t, L1_L2__S1__S1__S2_S1_Test s, LLLL_Result r) {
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
     * Runs actor4 once on the shared instance, with the same field handling as the actor2 thread.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S1__S2_S1_Test t;
        L1_L2__S1__S1__S2_S1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1__S2_S1_Test t, L1_L2__S1__S1__S2_S1_Test s, LLLL_Result r) {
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
     * Runs one trial: all four threads start before any join, so the actors can overlap. The
     * threads are then joined in order t1 to t4, and the first stored throwable found in that
     * order is rethrown, which skips the arbiter and the record.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> __evbelix_counter) throws Throwable {
        L1_L2__S1__S1__S2_S1_Test __evbelix_s = new L1_L2__S1__S1__S2_S1_Test();
        LLLL_Result __evbelix_r = new LLLL_Result();
        VoidThread __evbelix_t1 = new EvbelixThread_APICheck_actor1(null, __evbelix_s, __evbelix_r);
        VoidThread __evbelix_t2 = new EvbelixThread_APICheck_actor2(null, __evbelix_s, __evbelix_r);
        VoidThread __evbelix_t3 = new EvbelixThread_APICheck_actor3(null, __evbelix_s, __evbelix_r);
        VoidThread __evbelix_t4 = new EvbelixThread_APICheck_actor4(null, __evbelix_s, __evbelix_r);
        __evbelix_t1.start();
        __evbelix_t2.start();
        __evbelix_t3.start();
        __evbelix_t4.start();
        // The join must come before reading throwable(), because the thread may still be running
        // and so not yet have stored its exception.
        __evbelix_t1.join();
        if (__evbelix_t1.throwable() != null) throw __evbelix_t1.throwable();
        __evbelix_t1.purge();
        __evbelix_t2.join();
        if (__evbelix_t2.throwable() != null) throw __evbelix_t2.throwable();
        __evbelix_t2.purge();
        __evbelix_t3.join();
        if (__evbelix_t3.throwable() != null) throw __evbelix_t3.throwable();
        __evbelix_t3.purge();
        __evbelix_t4.join();
        if (__evbelix_t4.throwable() != null) throw __evbelix_t4.throwable();
        __evbelix_t4.purge();
        // The arbiter runs only after all four joins, so Thread.join's happens-before edge makes
        // every actor write visible to it.
        __evbelix_s.arbiter(__evbelix_r);
        __evbelix_counter.record(__evbelix_r, 1);
    }

    /**
     * Returns the number of bytes that its own loop allocated, measured as the difference in
     * AllocProfileSupport.getAllocatedBytes across the loop; it runs actor1 on every one of the
     * size trials in index order.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S1__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Because the base is read inside internalRun, the difference covers only the work
            // done on this worker thread.
            long base = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - base;
        }

        private void evbelix_check_actor1(L1_L2__S1__S1__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, but it calls actor2, which takes no result
     * argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S1__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long base = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - base;
        }

        private void evbelix_check_actor2(L1_L2__S1__S1__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, but it calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S1__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long base = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - base;
        }

        private void evbelix_check_actor3(L1_L2__S1__S1__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, but it calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S1__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long base = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - base;
        }

        private void evbelix_check_actor4(L1_L2__S1__S1__S2_S1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs one batch of the given size and adds its cost to units, putting bytes into units[0] and
     * elapsed nanoseconds into units[1]. Since it adds with += rather than assigning, repeated
     * calls keep summing into the same array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] units) {
            // The start marks are taken before allocation, so the measured time and bytes include
            // building the arrays, the four threads, arbitration and recording.
            long timeStart = System.nanoTime();
            long memStart = AllocProfileSupport.getAllocatedBytes();

            L1_L2__S1__S1__S2_S1_Test[] ss = new L1_L2__S1__S1__S2_S1_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2__S1__S1__S2_S1_Test s = new L1_L2__S1__S1__S2_S1_Test();
                LLLL_Result r = new LLLL_Result();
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
            // If a join is interrupted, the result() and purge() for that thread are skipped and
            // runWith goes on to the next thread without that thread's bytes.
            try { t1.join(); units[0] += t1.result(); t1.purge(); } catch (InterruptedException ie) { /* ignore */ }
            try { t2.join(); units[0] += t2.result(); t2.purge(); } catch (InterruptedException ie) { /* ignore */ }
            try { t3.join(); units[0] += t3.result(); t3.purge(); } catch (InterruptedException ie) { /* ignore */ }
            try { t4.join(); units[0] += t4.result(); t4.purge(); } catch (InterruptedException ie) { /* ignore */ }
            // Arbitration follows all four joins, so every actor has finished with trial c before
            // its outcome is judged.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long timeEnd = System.nanoTime();
            long memEnd = AllocProfileSupport.getAllocatedBytes();
            // This total delta covers the bytes allocated on the calling thread, and it is added
            // on top of the per-thread byte counts already summed into units[0] above.
            units[0] += (memEnd - memStart);
            units[1] += (timeEnd - timeStart);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> __evbelix_counter) throws Throwable {
        // Passing the counter into the estimator means any trials it runs are tallied alongside
        // the single API-check trial.
        config.adjustStrideCount(new TestResourceEstimator(__evbelix_counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // The whole batch is allocated once and reused every round; for example, strideSize 256
        // and strideCount 40 give 10240 trials, and each worker later consumes a quarter of them,
        // 2560 trials.
        int totalBatchSize = config.strideSize * config.strideCount;
        L1_L2__S1__S1__S2_S1_Test[] ss = new L1_L2__S1__S1__S2_S1_Test[totalBatchSize];
        LLLL_Result[] rs = new LLLL_Result[totalBatchSize];
        for (int c = 0; c < totalBatchSize; c++) {
            ss[c] = new L1_L2__S1__S1__S2_S1_Test();
            rs[c] = new LLLL_Result();
        }

        // The first WorkerSync is created with stopping false and four parties, and
        // control.stopping is cleared before any worker starts. The replacement built at the end
        // of the first round therefore copies false unless the timer has already expired.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Binding failures are ignored here, whereas the workers call bind directly without
        // catching its exceptions.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignored) {
                // ignore binding failures
            }
        }

        ArrayList<CounterThread<LLLL_Result>> list = new ArrayList<>(4);
        // Every worker receives the same ss and rs arrays; the test argument is null for all four.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLL_Result> t : list) {
            t.start();
        }
        // With time 0 or below there is no sleep, so stopping becomes true at once. The first
        // round still runs, because its WorkerSync was created with false, and the replacement
        // that copies true ends the loop after the second round, so at least two full batches
        // always run.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }
        // The threads are returned while still running; each one's tally is the Counter that its
        // internalRun returns.
        control.stopping = true;
        return list;
    }

    /**
     * Arbitrates and records the quarter of trials that belongs to threadIndex, leaving them
     * unreset. The bounds i*N/4 and (i+1)*N/4 use integer division, so for N = 10 the quarters are
     * 0..2, 2..5, 5..7 and 7..10, which cover every index exactly once even when N is not a
     * multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> __evbelix_counter, L1_L2__S1__S1__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S2_S1_Test test, int totalBatchSize, int threadIndex) {
        int start = (threadIndex + 0) * totalBatchSize / 4;
        int end = (threadIndex + 1) * totalBatchSize / 4;
        for (int c = start; c < end; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            __evbelix_counter.record(r, 1);
        }
    }

    /**
     * Like evbelix_ni_consume_final, but it also resets each trial for the next round. The
     * arbiter must run before x1 and x2 are cleared, and record must run before r1 to r4 are
     * cleared.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> __evbelix_counter, L1_L2__S1__S1__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S2_S1_Test test, int totalBatchSize, int threadIndex) {
        int start = (threadIndex + 0) * totalBatchSize / 4;
        int end = (threadIndex + 1) * totalBatchSize / 4;
        // The four threadIndex values give disjoint ranges, so no two workers arbitrate, record or
        // clear the same trial in the same round.
        for (int c = start; c < end; c++) {
            LLLL_Result r = rs[c];
            L1_L2__S1__S1__S2_S1_Test s = ss[c];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            __evbelix_counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * The class is an inner class, so it can read the runner's config, control and workerSync
     * directly. It runs actor1 over every trial of the batch, not only over its own quarter.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor1(L1_L2__S1__S1__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // The counter is local to the thread, so recording needs no sharing with the other
            // workers; the per-thread tallies are handed back as this method's return value.
            int totalBatchSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            // Allocate local localCounter
            Counter<LLLL_Result> localCounter = new Counter<>();

            if (config.localAffinity) {
                // Affinity slot 0 matches threadIndex 0, which this worker passes to the consume
                // methods.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            WorkerSync sync;
            while (true) {
                // The field is read once per round, so the whole batch uses one WorkerSync even
                // after another worker has installed the next one.
                sync = workerSync;
                int ct = 0;
                // ct grows by 4 per stride, once for each worker; with strideCount 3,
                // awaitCheckpoint is called with 4, 8 and 12.
                for (int c = 0; c < totalBatchSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }

                // Checked only after the full batch, so the last round's trials are not reset.
                // evbelix_ni_consume_final counts them instead.
                if (sync.stopping) {
                    break;
                }

                // This runs only after the last checkpoint of the round, and it resets just
                // quarter 0 for the next round while the other workers handle their own quarters.
                evbelix_consume_reinit(localCounter, ss, rs, null, totalBatchSize, 0);

                // Only the worker whose tryStartUpdate returns true builds the next WorkerSync,
                // copying control.stopping at that moment; this copy is how the sleep in
                // internalRun eventually stops the loop. Every worker, including that one, then
                // calls postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // After the stopping round, the final quarter is arbitrated and recorded once without
            // clearing, so those last outcomes are still counted.
            evbelix_ni_consume_final(localCounter, ss, rs, null, totalBatchSize, 0);

            return localCounter;
        }

        /**
         * The fields are copied into locals once, outside the per-trial loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2__S1__S1__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_L2__S1__S1__S2_S1_Test s = ss[c];
                LLLL_Result r = rs[c];
                // touch the result before the actor runs
                int h = r.evbelix_trap;
                    s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but it uses affinity slot and quarter index 1,
     * and it calls actor2, which takes no result, so its stride loop reads only ss.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor2(L1_L2__S1__S1__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int totalBatchSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            // Allocate local localCounter
            Counter<LLLL_Result> localCounter = new Counter<>();

            if (config.localAffinity) {
                // Slot 1 matches threadIndex 1, which this worker passes to the consume methods.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            WorkerSync sync;
            while (true) {
                sync = workerSync;
                int ct = 0;
                for (int c = 0; c < totalBatchSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }

                if (sync.stopping) {
                    break;
                }

                // Resets quarter 1 for the next round.
                evbelix_consume_reinit(localCounter, ss, rs, null, totalBatchSize, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Counts quarter 1 of the stopping round without resetting it.
            evbelix_ni_consume_final(localCounter, ss, rs, null, totalBatchSize, 1);

            return localCounter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_L2__S1__S1__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_L2__S1__S1__S2_S1_Test s = ss[c];
                    s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but it uses affinity slot and quarter index 2 and
     * calls actor3 on each trial.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor3(L1_L2__S1__S1__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int totalBatchSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            // Allocate local localCounter
            Counter<LLLL_Result> localCounter = new Counter<>();

            if (config.localAffinity) {
                // Slot 2 matches threadIndex 2, which this worker passes to the consume methods.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            WorkerSync sync;
            while (true) {
                sync = workerSync;
                int ct = 0;
                for (int c = 0; c < totalBatchSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }

                if (sync.stopping) {
                    break;
                }

                // Resets quarter 2 for the next round.
                evbelix_consume_reinit(localCounter, ss, rs, null, totalBatchSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Counts quarter 2 of the stopping round without resetting it.
            evbelix_ni_consume_final(localCounter, ss, rs, null, totalBatchSize, 2);

            return localCounter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_L2__S1__S1__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_L2__S1__S1__S2_S1_Test s = ss[c];
                    s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but it uses affinity slot and quarter index 3 and
     * calls actor4; quarter 3 also takes any remainder, for example trials 7 to 9 when the batch
     * has 10.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_L2__S1__S1__S2_S1_Test[] ss;
        LLLL_Result[] rs;
        L1_L2__S1__S1__S2_S1_Test test;

        public EvbelixThread_actor4(L1_L2__S1__S1__S2_S1_Test[] ss, LLLL_Result[] rs, L1_L2__S1__S1__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int totalBatchSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            // Allocate local localCounter
            Counter<LLLL_Result> localCounter = new Counter<>();

            if (config.localAffinity) {
                // Slot 3 matches threadIndex 3, which this worker passes to the consume methods.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            WorkerSync sync;
            while (true) {
                sync = workerSync;
                int ct = 0;
                for (int c = 0; c < totalBatchSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    ct += 4;
                    sync.awaitCheckpoint(ct);
                }

                if (sync.stopping) {
                    break;
                }

                // Resets quarter 3 for the next round.
                evbelix_consume_reinit(localCounter, ss, rs, null, totalBatchSize, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Counts quarter 3 of the stopping round without resetting it.
            evbelix_ni_consume_final(localCounter, ss, rs, null, totalBatchSize, 3);

            return localCounter;
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_L2__S1__S1__S2_S1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_L2__S1__S1__S2_S1_Test s = ss[c];
                    s.actor4();
            }
        }

        /**
         * purge clears the array references, which lets the batch be collected once the runner is
         * done with the thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
