/*
 * Runs four actor methods concurrently against arrays of fresh state and result objects, then runs
 * each state's arbiter and tallies the filled results in a Counter. sanityCheck first runs each
 * actor once on a single shared pair, rethrowing any failure, then measures the allocation and
 * time of one batch and passes that estimator to config.adjustStrideCount. internalRun allocates
 * strideSize * strideCount pairs, starts four CounterThreads, sleeps for config.time and then
 * raises control.stopping. Each worker sweeps the whole array stride by stride, meeting the others
 * at checkpoints on the shared volatile workerSync. After every full pass it consumes its own
 * quarter of the entries and either resets them for another round or returns its counter once the
 * round's sync says stopping.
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

public final class S1_L1__S2__S2__S2_L1_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Shared by all four workers and replaced once per round by whichever worker wins
     * tryStartUpdate. Each worker reads it once at the top of a round into a local, so every
     * checkpoint and the stopping check in that round use the same instance.
     */
    volatile WorkerSync workerSync;

    public S1_L1__S2__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state s, writing into r. purge drops the references after
     * join so the finished thread no longer keeps the objects reachable.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        S1_L1__S2__S2__S2_L1_Test t;
        S1_L1__S2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1_L1__S2__S2__S2_L1_Test t, S1_L1__S2__S2__S2_L1_Test s, LLLL_Result r) {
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
     * Like the actor1 check, but actor2 takes no result argument, so r is only held and then
     * purged.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        S1_L1__S2__S2__S2_L1_Test t;
        S1_L1__S2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1_L1__S2__S2__S2_L1_Test t, S1_L1__S2__S2__S2_L1_Test s, LLLL_Result r) {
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

        S1_L1__S2__S2__S2_L1_Test t;
        S1_L1__S2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1_L1__S2__S2__S2_L1_Test t, S1_L1__S2__S2__S2_L1_Test s, LLLL_Result r) {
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
     * Like actor1, actor4 writes into the shared result r, so both writers race on the same r
     * during the check.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        S1_L1__S2__S2__S2_L1_Test t;
        S1_L1__S2__S2__S2_L1_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(S1_L1__S2__S2__S2_L1_Test t, S1_L1__S2__S2__S2_L1_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * One state and one result are shared by all four threads, so the actors really run against
     * each other. Threads are joined in order and the first stored throwable is rethrown at once,
     * leaving later threads unjoined and unpurged. The arbiter runs only after all four joins, so
     * it sees every actor's completed effects, and the single result is recorded with a count of
     * 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        S1_L1__S2__S2__S2_L1_Test s = new S1_L1__S2__S2__S2_L1_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread jcst_t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread jcst_t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread jcst_t_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread jcst_t_actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        jcst_t_actor1.start();
        jcst_t_actor2.start();
        jcst_t_actor3.start();
        jcst_t_actor4.start();
        jcst_t_actor1.join();
        if (jcst_t_actor1.throwable() != null) {
            throw jcst_t_actor1.throwable();
        }
        jcst_t_actor1.purge();
        jcst_t_actor2.join();
        if (jcst_t_actor2.throwable() != null) {
            throw jcst_t_actor2.throwable();
        }
        jcst_t_actor2.purge();
        jcst_t_actor3.join();
        if (jcst_t_actor3.throwable() != null) {
            throw jcst_t_actor3.throwable();
        }
        jcst_t_actor3.purge();
        jcst_t_actor4.join();
        if (jcst_t_actor4.throwable() != null) {
            throw jcst_t_actor4.throwable();
        }
        jcst_t_actor4.purge();
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Returns the bytes this thread allocated while running actor1 over all size entries, so the
     * estimator can fold actor allocation into its totals.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S1_L1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The before and after readings are taken on the worker thread itself, so the
            // difference covers only that loop. For example, readings of 1000 and 1640 return 640.
            long d1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long d2 = AllocProfileSupport.getAllocatedBytes();
            return d2 - d1;
        }

        /**
         * Entry c pairs ss[c] with rs[c]. Both arrays must hold at least size non-null elements.
         */
        private void evbelix_check_actor1(S1_L1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        S1_L1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long d1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long d2 = AllocProfileSupport.getAllocatedBytes();
            return d2 - d1;
        }

        /**
         * actor2 needs no result, so rs is carried only to match the other resource threads.
         */
        private void evbelix_check_actor2(S1_L1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        S1_L1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long d1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long d2 = AllocProfileSupport.getAllocatedBytes();
            return d2 - d1;
        }

        private void evbelix_check_actor3(S1_L1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        S1_L1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long d1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long d2 = AllocProfileSupport.getAllocatedBytes();
            return d2 - d1;
        }

        /**
         * Same per-entry pairing as actor1. rs[c] is written here and by actor1, and the estimator
         * arbitrates it afterwards.
         */
        private void evbelix_check_actor4(S1_L1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Measures one batch of a given size end to end. Allocated bytes accumulate into results[0]
     * and elapsed nanoseconds into results[1], so results needs at least two slots and repeated
     * calls add up rather than overwrite.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Time and allocation are both read before the arrays are built, so setup cost is part
            // of the measurement.
            long t1 = System.nanoTime();
            long d1 = AllocProfileSupport.getAllocatedBytes();
            S1_L1__S2__S2__S2_L1_Test[] ss = new S1_L1__S2__S2__S2_L1_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            // Every index gets its own fresh pair, so no two entries share state across the four
            // threads.
            for (int c = 0; c < size; c++) {
                S1_L1__S2__S2__S2_L1_Test s = new S1_L1__S2__S2__S2_L1_Test();
                LLLL_Result r = new LLLL_Result();
                rs[c] = r;
                ss[c] = s;
            }
            // The same arrays go to all four threads. Each thread walks the full range, so entry c
            // is touched by every actor.
            LongThread jcst_t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread jcst_t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread jcst_t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread jcst_t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            jcst_t_actor1.start();
            jcst_t_actor2.start();
            jcst_t_actor3.start();
            jcst_t_actor4.start();
            // An interrupted join is swallowed: that thread's allocation is not added and it is
            // not purged, yet the arbiter loop below still runs.
            try {
                jcst_t_actor1.join();
                // The thread's own allocation delta is added here because the reading at 379 is
                // taken on this thread and would not count bytes allocated on the workers.
                results[0] += jcst_t_actor1.result();
                jcst_t_actor1.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }
            try {
                jcst_t_actor2.join();
                results[0] += jcst_t_actor2.result();
                jcst_t_actor2.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }
            try {
                jcst_t_actor3.join();
                results[0] += jcst_t_actor3.result();
                jcst_t_actor3.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }
            try {
                jcst_t_actor4.join();
                results[0] += jcst_t_actor4.result();
                jcst_t_actor4.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }
            // Arbitration runs only after all joins, so each arbiter sees finished actor writes.
            // The counter then gets exactly size records of count 1.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }
            long t2 = System.nanoTime();
            long d2 = AllocProfileSupport.getAllocatedBytes();
            // results[0] ends as the sum of the four workers' deltas plus this thread's delta,
            // which includes the arrays and objects built above.
            results[0] += (d2 - d1);
            results[1] += (t2 - t1);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        ResourceEstimator e = new TestResourceEstimator(counter);
        // The estimator shares the sanity-check counter, so any records made while
        // adjustStrideCount runs it land in that same counter.
        config.adjustStrideCount(e);
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Read after the sanity checks, so it uses the stride count as left by adjustStrideCount.
        // For example, strideSize 10 and strideCount 4 give 40 pairs, computed in int arithmetic.
        int size = config.strideSize * config.strideCount;
        S1_L1__S2__S2__S2_L1_Test[] ss = new S1_L1__S2__S2__S2_L1_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new S1_L1__S2__S2__S2_L1_Test();
            rs[c] = new LLLL_Result();
        }

        // Built before any worker starts, so each worker's first read of workerSync finds this
        // instance. It starts with stopping false and expects 4 parties.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Reset before the workers start. The replacement syncs copy this flag, and a leftover
        // true would stop the run after its second round.
        control.stopping = false;

        // Binding failures are ignored, so the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        // consumerState is passed as null. The consume helpers also receive null for it.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }

        // With config.time at zero or below there is no sleep. Tracing that case: the first sync
        // was built with stopping false, so round one resets and continues. The round's winner
        // then builds a new sync while control.stopping is already true, so round two ends with
        // the final consume.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing
            }
        }
        // Workers never read control.stopping directly. It reaches them only when the next
        // replacement sync is built, so at least one more full round runs. The caller is left to
        // join the returned threads.
        control.stopping = true;
        return threads;
    }

    // Each of the 4 actors consumes its own quarter of the [0, totalSize) range.
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, S1_L1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1_L1__S2__S2__S2_L1_Test consumerState, int totalSize, int tid) {
        // Integer division splits the range without gaps or overlap. For totalSize 10, tids 0 to 3
        // get [0,2), [2,5), [5,7) and [7,10).
        int before = ( totalSize * tid) / 4;
        int after = ( totalSize * (tid + 1)) / 4;
        for (int c = before; c < after; c++) {
            // Arbiter runs before record, so the recorded result includes the arbiter's output.
            // Nothing is reset, because this is the last round.
            LLLL_Result jcst_r = rs[c];
            ss[c].arbiter(jcst_r);
            counter.record(jcst_r, 1L);
        }
    }

    /**
     * Splits the range the same way as the final consume, so over one round the four workers
     * together record every entry exactly once.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, S1_L1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1_L1__S2__S2__S2_L1_Test consumerState, int totalSize, int tid) {
        int before = ( totalSize * tid) / 4;
        int after = ( totalSize * (tid + 1)) / 4;
        for (int c = before; c < after; c++) {
            LLLL_Result jcst_r = rs[c];
            S1_L1__S2__S2__S2_L1_Test s = ss[c];
            // The order is fixed: arbiter, then record, then clearing. Clearing first would record
            // cleared results, and skipping it would let the next round start from the previous
            // round's values.
            s.arbiter(jcst_r);
            // Reset to null so the next round reuses the same objects from the same starting
            // values instead of allocating new ones.
            s.x1 = null;
            s.x2 = null;
            counter.record(jcst_r, 1L);
            jcst_r.r1 = null;
            jcst_r.r2 = null;
            jcst_r.r3 = null;
            jcst_r.r4 = null;
        }
    }

    /**
     * A non-static inner class, so it reads config, control and the volatile workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {

        S1_L1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        S1_L1__S2__S2__S2_L1_Test consumerState;

        public EvbelixThread_actor1(S1_L1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1_L1__S2__S2__S2_L1_Test consumerState) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.consumerState = consumerState;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            // Recomputed here rather than taken from internalRun, so it must match the array
            // length, which holds while config is unchanged.
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int centries = 4;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Slot 0 of localAffinityMap belongs to this worker, and slots 1 to 3 to the other
                // three.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                final WorkerSync s = workerSync;
                int checkGoal = 0;
                // Each stride is followed by a checkpoint whose goal rises by centries = 4, the
                // worker count. With strideCount 3 the goals are 4, 8 and 12, which keeps the four
                // workers on the same stride.
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor1(c, c + stride);

                    checkGoal += centries;
                    s.awaitCheckpoint(checkGoal);
                }

                // Checked only after a full pass, so even the last round runs every entry before
                // the final consume.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                // Only the winner publishes a fresh sync carrying the current control.stopping,
                // but every worker calls postUpdate on the old instance s before rereading
                // workerSync.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Processes the half-open range [base, before), which is exactly one stride.
         */
        private void evbelix_stride_actor1(int base, int before) {
            S1_L1__S2__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = base; i < before; i++) {
                S1_L1__S2__S2__S2_L1_Test jcst_s = ss[i];
                LLLL_Result jcst_r = rs[i];
                int jcst_trap = jcst_r.evbelix_trap;
                jcst_s.actor1(jcst_r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            consumerState = null;
        }

    }

    /**
     * Same round structure as actor1. Its slot is 1 in the affinity map and as tid.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {

        S1_L1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        S1_L1__S2__S2__S2_L1_Test consumerState;

        public EvbelixThread_actor2(S1_L1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1_L1__S2__S2__S2_L1_Test consumerState) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.consumerState = consumerState;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int centries = 4;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync s = workerSync;
                int checkGoal = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor2(c, c + stride);

                    checkGoal += centries;
                    s.awaitCheckpoint(checkGoal);
                }

                if (s.stopping) {
                    // Consumes quarter tid 1. Returning the counter ends this CounterThread.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so only the state array is indexed here.
         */
        private void evbelix_stride_actor2(int base, int before) {
            S1_L1__S2__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = base; i < before; i++) {
                S1_L1__S2__S2__S2_L1_Test jcst_s = ss[i];
                jcst_s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            consumerState = null;
        }

    }

    /**
     * Same round structure, using affinity slot 2 and tid 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {

        S1_L1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        S1_L1__S2__S2__S2_L1_Test consumerState;

        public EvbelixThread_actor3(S1_L1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1_L1__S2__S2__S2_L1_Test consumerState) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.consumerState = consumerState;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int centries = 4;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync s = workerSync;
                int checkGoal = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor3(c, c + stride);

                    checkGoal += centries;
                    s.awaitCheckpoint(checkGoal);
                }

                if (s.stopping) {
                    // Consumes quarter tid 2, for example [5,7) when totalSize is 10.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor3 on each state in [base, before) without a result argument.
         */
        private void evbelix_stride_actor3(int base, int before) {
            S1_L1__S2__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = base; i < before; i++) {
                S1_L1__S2__S2__S2_L1_Test jcst_s = ss[i];
                jcst_s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            consumerState = null;
        }

    }

    /**
     * Same round structure, using affinity slot 3 and tid 3. Like actor1, it writes into the
     * result objects.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {

        S1_L1__S2__S2__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        S1_L1__S2__S2__S2_L1_Test consumerState;

        public EvbelixThread_actor4(S1_L1__S2__S2__S2_L1_Test[] ss, LLLL_Result[] rs, S1_L1__S2__S2__S2_L1_Test consumerState) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.consumerState = consumerState;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int centries = 4;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync s = workerSync;
                int checkGoal = 0;
                for (int c = 0; c < totalSize; c += stride) {
                    evbelix_stride_actor4(c, c + stride);

                    checkGoal += centries;
                    s.awaitCheckpoint(checkGoal);
                }

                if (s.stopping) {
                    // Consumes the last quarter, which runs to totalSize, so it gets any remainder
                    // that integer division leaves over.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called on the round's own sync even by the worker that did not build the
                // replacement.
                s.postUpdate();
            }
        }

        /**
         * Like actor1's stride, each actor4 call pairs state i with result i.
         */
        private void evbelix_stride_actor4(int base, int before) {
            S1_L1__S2__S2__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = base; i < before; i++) {
                S1_L1__S2__S2__S2_L1_Test jcst_s = ss[i];
                LLLL_Result jcst_r = rs[i];
                int jcst_trap = jcst_r.evbelix_trap;
                jcst_s.actor4(jcst_r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            consumerState = null;
        }

    }

}
