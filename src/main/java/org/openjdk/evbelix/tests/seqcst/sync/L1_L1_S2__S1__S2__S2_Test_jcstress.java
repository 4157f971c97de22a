/*
 * Runs a four-actor concurrency test over arrays of L1_L1_S2__S1__S2__S2_Test objects paired with
 * IIII_Result records, and counts how often each outcome is observed. sanityCheck runs first: it
 * executes each actor once on its own thread and resolves the outcome with arbiter, then measures
 * allocation and time through a ResourceEstimator so config can adjust the stride count.
 * internalRun allocates strideSize*strideCount object pairs, starts four CounterThread workers
 * over the same arrays, sleeps for config.time and then raises control.stopping. Each worker runs
 * its actor stride by stride, meeting the others at checkpoints on a shared WorkerSync. At the end
 * of each round it arbitrates and records one quarter of the arrays, then either resets them for
 * the next round or returns its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_L1_S2__S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Each worker reads this field once at the start of a round, and each round one worker
     * replaces it. Volatile makes the new instance visible to the other three workers when they
     * start their next round.
     */
    volatile WorkerSync workerSync;

    /**
     * The config passed here is the inherited config that every method below reads for stride
     * sizes, timing and affinity.
     */
    public L1_L1_S2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check. The t field is always null in the calls shown. Of the
     * four actors, only actor1 is given the result record; the other three act on the shared test
     * object alone.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1_S2__S1__S2__S2_Test t;
        L1_L1_S2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1_S2__S1__S2__S2_Test t, L1_L1_S2__S1__S2__S2_Test s, IIII_Result marker) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = marker;
        }

        @Override
        public void internalRun() {
            // All four API-check threads share this one test object, so this call can overlap with
            // the other three actors.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Drops the references once the thread has been joined, so the test object and result
            // are not kept alive through this thread object.
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread. The marker is stored, but actor2 runs without it.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1_S2__S1__S2__S2_Test t;
        L1_L1_S2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1_S2__S1__S2__S2_Test t, L1_L1_S2__S1__S2__S2_Test s, IIII_Result marker) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = marker;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but it calls actor3 and does not pass the marker.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1_S2__S1__S2__S2_Test t;
        L1_L1_S2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1_S2__S1__S2__S2_Test t, L1_L1_S2__S1__S2__S2_Test s, IIII_Result marker) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = marker;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but it calls actor4 and does not pass the marker.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L1_S2__S1__S2__S2_Test t;
        L1_L1_S2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1_S2__S1__S2__S2_Test t, L1_L1_S2__S1__S2__S2_Test s, IIII_Result marker) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = marker;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Builds one test object and one result, and shares them across four threads. All four threads
     * start before any join, so the actors can interleave.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L1_S2__S1__S2__S2_Test s = new L1_L1_S2__S1__S2__S2_Test();
        IIII_Result i = new IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread T1 = new EvbelixThread_APICheck_actor1(null, s, i);
        org.openjdk.evbelix.infra.runners.VoidThread T2 = new EvbelixThread_APICheck_actor2(null, s, i);
        org.openjdk.evbelix.infra.runners.VoidThread T3 = new EvbelixThread_APICheck_actor3(null, s, i);
        org.openjdk.evbelix.infra.runners.VoidThread T4 = new EvbelixThread_APICheck_actor4(null, s, i);
        // All four threads are started before the first join. Joining T1 before starting T2 would
        // run the actors one after another and hide any interleaving.
        T1.start();
        T2.start();
        T3.start();
        T4.start();
        T1.join();
        // If T1 failed, its throwable propagates at once and T2 to T4 are never joined or purged.
        if (T1.throwable() != null) throw T1.throwable();
        T1.purge();
        T2.join();
        if (T2.throwable() != null) throw T2.throwable();
        T2.purge();
        T3.join();
        if (T3.throwable() != null) throw T3.throwable();
        T3.purge();
        T4.join();
        if (T4.throwable() != null) throw T4.throwable();
        T4.purge();
        // arbiter runs only after all four joins, so it sees every actor's final writes. The
        // single resolved outcome is then recorded with a count of 1.
        s.arbiter(i);
        counter.record(i, 1);
    }

    /**
     * Runs actor1 over the first count slots and returns the number of bytes allocated while the
     * loop ran, as reported by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            // Only the actor loop falls between the two readings. For example, readings of 1000
            // and 1800 make this thread return 800.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }


        /**
         * Both arrays must hold at least count entries. A count of zero runs nothing, so the
         * thread returns the bare difference between the two readings.
         */
        private void evbelix_check_actor1(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            // count is a primitive, so only the array references need clearing.
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread. rs is stored, but actor2 is called without a
     * result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }


        private void evbelix_check_actor2(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                // Runs straight through all count entries with no stride barrier, unlike the main
                // workers.
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, but it calls actor3 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }


        private void evbelix_check_actor3(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, but it calls actor4 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor4(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, count);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }


        private void evbelix_check_actor4(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Runs one full pass of count iterations and adds to the caller's totals: bytes into
     * elapsed[0] and nanoseconds into elapsed[1]. It uses +=, so repeated calls add up in the same
     * array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int count, long[] elapsed) {
            // The readings are taken before the arrays are built, so allocating the count object
            // pairs counts toward both totals.
            long sTime = System.nanoTime();
            long sMem = AllocProfileSupport.getAllocatedBytes();

            L1_L1_S2__S1__S2__S2_Test[] ss = new L1_L1_S2__S1__S2__S2_Test[count];
            IIII_Result[] rs = new IIII_Result[count];
            for (int c = 0; c < count; c++) {
                L1_L1_S2__S1__S2__S2_Test s = new L1_L1_S2__S1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // All four threads walk the same count slots in full, with no checkpoints. The run
            // therefore measures the cost of the work, not the stride synchronization.
            org.openjdk.evbelix.infra.runners.LongThread T1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            org.openjdk.evbelix.infra.runners.LongThread T2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            org.openjdk.evbelix.infra.runners.LongThread T3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            org.openjdk.evbelix.infra.runners.LongThread T4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            T1.start();
            T2.start();
            T3.start();
            T4.start();
            // If a join is interrupted, that thread's byte count is neither added nor purged, and
            // the method moves on to the next thread.
            try {
                T1.join();
                elapsed[0] += T1.result();
                T1.purge();
            } catch (InterruptedException e) { }
            try {
                T2.join();
                elapsed[0] += T2.result();
                T2.purge();
            } catch (InterruptedException e) { }
            try {
                T3.join();
                elapsed[0] += T3.result();
                T3.purge();
            } catch (InterruptedException e) { }
            try {
                T4.join();
                elapsed[0] += T4.result();
                T4.purge();
            } catch (InterruptedException e) { }

            // Arbitration for every slot happens only after all joins, and recording happens only
            // after arbitration, so each recorded result is final.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1);
            }

            long eTime = System.nanoTime();
            long eMem = AllocProfileSupport.getAllocatedBytes();
            // elapsed[0] gains the four per-thread values plus the delta around the whole method.
            // For example, threads returning 100, 200, 300 and 400 plus an outer delta of 5000 add
            // 6000.
            elapsed[0] += (eMem - sMem);
            elapsed[1] += (eTime - sTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // config adjusts the stride count using this estimator. Every runWith call it makes also
        // records its outcomes into counter, so these outcomes join the sanity counts.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {

        // Every worker recomputes this same product, so all of them agree on the array length. For
        // example, strideSize 100 and strideCount 50 give 5000 pairs, made of 50 strides of 100.
        int totalCount = config.strideSize * config.strideCount;

        L1_L1_S2__S1__S2__S2_Test[] ss = new L1_L1_S2__S1__S2__S2_Test[totalCount];
        IIII_Result[] rs = new IIII_Result[totalCount];
        for (int c = 0; c < totalCount; c++) {
            L1_L1_S2__S1__S2__S2_Test s = new L1_L1_S2__S1__S2__S2_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first WorkerSync is created with stopping false for four parties, so no worker can
        // stop after the first round. A stop is only seen through a later WorkerSync, which copies
        // control.stopping.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so any WorkerSync created in the meantime carries
        // false until the sleep below ends.
        control.stopping = false;

        // Binding applies to the calling thread. Any failure is ignored and the run goes on
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Swallow
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        // All four workers share the same ss and rs arrays. Each worker runs its own actor on
        // every slot but arbitrates only its own quarter.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : threads) {
          t.start();
        }

        // A time of zero or less skips the sleep, so stopping is raised almost at once. The
        // workers then finish as soon as a WorkerSync built after this point is in use.
        if (config.time > 0) {
            try {
              TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
              // Don't care. Carry on.
            }
        }
        // The threads are returned while they are still running. Their Counters become available
        // once each one sees a stopping WorkerSync and returns.
        control.stopping = true;
        return threads;
    }


    /**
     * Arbitrates and records slice thread of the arrays without resetting anything, because this
     * is the last round. The slices for threads 0 to 3 cover every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> results, L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2__S2_Test seed, int totalCount, int thread) {
        // Integer division splits the range. For example, totalCount 10 gives bounds 0, 2, 5, 7
        // and 10, so the slices hold 2, 3, 2 and 3 entries.
        int olo = (thread + 0) * totalCount / 4;
        int ohi = (thread + 1) * totalCount / 4;
        for (int o = olo; o < ohi; o++) {
            IIII_Result r = rs[o];
            L1_L1_S2__S1__S2__S2_Test s = ss[o];
            // arbiter fills in the final fields of r before it is counted.
            s.arbiter(r);
            results.record(r, 1);
        }
    }

    /**
     * Handles every round except the last. It uses the same slice split as
     * evbelix_ni_consume_final, but it also clears test and result fields so the same objects can
     * be reused in the next round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> results, L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2__S2_Test seed, int totalCount, int thread) {
        // These bounds match evbelix_ni_consume_final, so each index is reset by exactly one
        // worker.
        int olo = (thread + 0) * totalCount / 4;
        int ohi = (thread + 1) * totalCount / 4;
        for (int o = olo; o < ohi; o++) {
            IIII_Result r = rs[o];
            L1_L1_S2__S1__S2__S2_Test s = ss[o];
            s.arbiter(r);
            // Resets the shared state only after arbiter has read it, so the next round starts
            // from zeros.
            s.x1 = 0;
            s.x2 = 0;
            // The outcome is recorded while r still holds this round's values. The fields are
            // zeroed only afterwards.
            results.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * An inner class, because it reads config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S2__S2_Test seed;

        public EvbelixThread_actor1(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2__S2_Test seed) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.seed = seed;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }


        private Counter<IIII_Result> evbelix_iteration_actor1() {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            // This must equal the totalCount used in internalRun, or the loops would run past the
            // array ends or stop short of them.
            int totalCount = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> results = new Counter<IIII_Result>();
            if (config.localAffinity) {
                // Worker k binds to localAffinityMap[k], so the map needs at least four entries
                // when localAffinity is set.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round. If another worker replaces the field during the round, this
                // worker still finishes the round on the old instance.
                WorkerSync sync = workerSync;
                // Grows by 4 per stride, one for each worker. For example, with strideCount 3
                // every worker passes 4, 8 and then 12 to the same sync.
                int checkpoint = 0;
                for (int i = 0; i < totalCount; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Checked only after a full round of strides, so the last round is arbitrated like
                // every other round, just without the reset.
                if (sync.stopping) {
                    // Index 0 selects the first quarter of the arrays, whichever actor this worker
                    // runs.
                    evbelix_ni_consume_final(results, ss, rs, null, totalCount, 0);
                    return results;
                }
                evbelix_consume_reinit(results, ss, rs, null, totalCount, 0);
                // Only the worker that wins tryStartUpdate creates the next WorkerSync. It copies
                // the current control.stopping into it, which is how a stop request reaches the
                // workers.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the sync it used this round, including the
                // worker that just replaced workerSync.
                sync.postUpdate();
            }
        }


         /**
          * Runs actor1 on slots lo up to hi. Because totalCount is a whole multiple of stride, hi
          * never goes past the array end.
          */
         private void evbelix_stride_actor1(int lo, int hi) {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = lo; i < hi; i++) {
                L1_L1_S2__S1__S2__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                int t = r.evbelix_trap;
                s.actor1(r);
            }
         }
        /**
         * Clears the array references after the worker is done.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.seed = null;
        }
    }

    /**
     * Same round loop as EvbelixThread_actor1, using affinity slot 1 and consume slice 1. Its
     * stride calls actor2 on each slot.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S2__S2_Test seed;

        public EvbelixThread_actor2(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2__S2_Test seed) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.seed = seed;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }


        private Counter<IIII_Result> evbelix_iteration_actor2() {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            int totalCount = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> results = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalCount; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Slice 1 is the second quarter of the arrays.
                    evbelix_ni_consume_final(results, ss, rs, null, totalCount, 1);
                    return results;
                }
                evbelix_consume_reinit(results, ss, rs, null, totalCount, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }


         private void evbelix_stride_actor2(int lo, int hi) {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = lo; i < hi; i++) {
                L1_L1_S2__S1__S2__S2_Test s = ss[i];
                // actor2 takes no result, so rs is not read in this loop.
                s.actor2();
            }
         }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.seed = null;
        }
    }

    /**
     * Same round loop as EvbelixThread_actor1, using affinity slot 2 and consume slice 2. Its
     * stride calls actor3 on each slot.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S2__S2_Test seed;

        public EvbelixThread_actor3(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2__S2_Test seed) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.seed = seed;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }


        private Counter<IIII_Result> evbelix_iteration_actor3() {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            int totalCount = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> results = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalCount; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Slice 2 is the third quarter of the arrays.
                    evbelix_ni_consume_final(results, ss, rs, null, totalCount, 2);
                    return results;
                }
                evbelix_consume_reinit(results, ss, rs, null, totalCount, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }


         private void evbelix_stride_actor3(int lo, int hi) {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = lo; i < hi; i++) {
                L1_L1_S2__S1__S2__S2_Test s = ss[i];
                // actor3 takes no result, so rs is not read in this loop.
                s.actor3();
            }
         }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.seed = null;
        }
    }

    /**
     * Same round loop as EvbelixThread_actor1, using affinity slot 3 and consume slice 3. Its
     * stride calls actor4 on each slot.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S2__S2_Test seed;

        public EvbelixThread_actor4(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2__S2_Test seed) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.seed = seed;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }


        private Counter<IIII_Result> evbelix_iteration_actor4() {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            int totalCount = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> results = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < totalCount; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Slice 3 runs to totalCount itself, so it absorbs any remainder from the
                    // integer division.
                    evbelix_ni_consume_final(results, ss, rs, null, totalCount, 3);
                    return results;
                }
                evbelix_consume_reinit(results, ss, rs, null, totalCount, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }


         private void evbelix_stride_actor4(int lo, int hi) {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = lo; i < hi; i++) {
                L1_L1_S2__S1__S2__S2_Test s = ss[i];
                // actor4 takes no result, so rs is not read in this loop.
                s.actor4();
            }
         }
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.seed = null;
        }
    }
}
