/*
 * Stress-runs the four actor methods of L1_L2__L1_L2__S1__S2_Test at the same time and tallies the
 * six-int results that each instance ends with. sanityCheck first runs every actor once on one
 * shared instance and rethrows any failure. It then lets config.adjustStrideCount time trial
 * batches and measure their allocation through TestResourceEstimator. internalRun allocates
 * strideSize × strideCount instances and starts four CounterThread workers, which walk the array
 * stride by stride in lockstep through a shared WorkerSync; it raises control.stopping after
 * config.time milliseconds. Between rounds each worker judges, records and resets its own quarter
 * of the array, and it returns its Counter once a round ends with stopping set.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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
 * Runner specialised for IIIIII_Result. The four main worker classes are inner classes because
 * they read config, control and workerSync from the runner. The check threads are static and get
 * everything through their constructors.
 */
public final class L1_L2__L1_L2__S1__S2_Test_jcstress extends Runner<IIIIII_Result> {
    /**
     * Replaced between rounds by whichever worker wins sync.tryStartUpdate. It is volatile so that
     * each worker's read at the top of a round sees an instance installed by another thread.
     */
    volatile WorkerSync workerSync;
    public L1_L2__L1_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    /**
     * Thread body for the API sanity check: it calls actor1 once on the shared instance with the
     * shared result, and purge drops the references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L1_L2__S1__S2_Test t;
        L1_L2__L1_L2__S1__S2_Test s;
        IIIIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2__L1_L2__S1__S2_Test t, L1_L2__L1_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * Same role for actor2, which also receives the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L1_L2__S1__S2_Test t;
        L1_L2__L1_L2__S1__S2_Test s;
        IIIIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2__L1_L2__S1__S2_Test t, L1_L2__L1_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * Same role for actor3, which is called without a result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L1_L2__S1__S2_Test t;
        L1_L2__L1_L2__S1__S2_Test s;
        IIIIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2__L1_L2__S1__S2_Test t, L1_L2__L1_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * Same role for actor4, which is also called without a result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L1_L2__S1__S2_Test t;
        L1_L2__L1_L2__S1__S2_Test s;
        IIIIII_Result r;
        public EvbelixThread_APICheck_actor4(L1_L2__L1_L2__S1__S2_Test t, L1_L2__L1_L2__S1__S2_Test s, IIIIII_Result r) {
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
     * The single-shot API check runs before the resource check, so an actor that throws fails here
     * before any sizing trial starts.
     */
    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Starts all four actors on one instance and one result, then joins them in order 1 to 4. The
     * first thread found with a stored throwable has it rethrown at once, so any later threads are
     * not joined or purged in that case.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        L1_L2__L1_L2__S1__S2_Test s = new L1_L2__L1_L2__S1__S2_Test();
        IIIIII_Result r = new IIIIII_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);
        a1.start(); a2.start(); a3.start(); a4.start();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
        a4.join();
        if (a4.throwable() != null) throw a4.throwable();
        a4.purge();
        // arbiter runs only after every join, so it sees the completed effects of all four actors
        // on s and r; the outcome is then recorded once.
        s.arbiter(r);
        counter.record(r, 1L);
    }
    /**
     * Runs actor1 over the first count instances and returns the allocated-bytes delta that
     * AllocProfileSupport reports around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int count;
        public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            // Both samples are taken on this thread just around the loop, so thread start-up and
            // purge are outside the measured delta.
            long startMemory = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startMemory;
        }

        private void evbelix_check_actor1(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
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
     * Same as the actor1 resource thread, but it calls actor2 with rs[c].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int count;
        public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startMemory = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startMemory;
        }

        private void evbelix_check_actor2(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread, but actor3 takes no result, so rs is never read in its
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int count;
        public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startMemory = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startMemory;
        }

        private void evbelix_check_actor3(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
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
     * Same as the actor3 resource thread, but it calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        int count;
        public EvbelixThread_ResourceCheck_actor4(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        @Override
        public long internalRun() {
            long startMemory = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - startMemory;
        }

        private void evbelix_check_actor4(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, int count) {
            for (int c = 0; c < count; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Estimator handed to config.adjustStrideCount. Each runWith call performs one full trial on
     * size fresh instances and adds its cost into tmp, which therefore needs at least two slots.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;
        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * tmp[0] gains each actor's reported allocation plus the allocation measured around the
         * whole trial, and tmp[1] gains the elapsed nanoseconds. Both are added to rather than
         * overwritten, so one array can total several calls.
         */
        @Override
        public void runWith(int size, long[] tmp) {
            long l1 = System.nanoTime();
            long l2 = AllocProfileSupport.getAllocatedBytes();
            L1_L2__L1_L2__S1__S2_Test[] ss = new L1_L2__L1_L2__S1__S2_Test[size];
            IIIIII_Result[] rs = new IIIIII_Result[size];
            // Each index gets its own instance and result, so the four actor threads meet at
            // instance c but never share state across indices.
            for (int c = 0; c < size; c++) {
                L1_L2__L1_L2__S1__S2_Test s = new L1_L2__L1_L2__S1__S2_Test();
                rs[c] = new IIIIII_Result();
                ss[c] = s;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four threads start before any join, so the actors on each instance can overlap
            // in time.
            a1.start(); a2.start(); a3.start(); a4.start();
            try {
                a1.join();
                tmp[0] += a1.result();
                a1.purge();
            } catch (InterruptedException ie) {
            }
            try {
                a2.join();
                tmp[0] += a2.result();
                a2.purge();
            } catch (InterruptedException ie) {
            }
            try {
                a3.join();
                tmp[0] += a3.result();
                a3.purge();
            } catch (InterruptedException ie) {
            }
            try {
                a4.join();
                tmp[0] += a4.result();
                a4.purge();
            } catch (InterruptedException ie) {
            }
            // Arbiters run only after all joins. The outcomes then go into the counter passed to
            // sanityCheck, the same one the API check recorded into.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }
            // Both deltas are closed after the arbiter and record loops, so tmp[1] also covers
            // setup, joins and recording.
            l1 = System.nanoTime() - l1;
            l2 = AllocProfileSupport.getAllocatedBytes() - l2;
            tmp[0] += l2;
            tmp[1] += l1;
        }
    }
    /**
     * Sizing is left to config, which drives TestResourceEstimator.runWith; which sizes it tries
     * is decided inside ForkedTestConfig.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    /**
     * Arrays, sync and flags are set up before any thread starts, because each worker reads ss,
     * rs, workerSync and control as soon as it runs.
     */
    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // For example, strideSize 2 and strideCount 3 give sz 6, which every worker walks as three
        // strides of two indices.
        int sz = config.strideSize * config.strideCount;
        L1_L2__L1_L2__S1__S2_Test[] ss = new L1_L2__L1_L2__S1__S2_Test[sz];
        IIIIII_Result[] rs = new IIIIII_Result[sz];
        for (int c = 0; c < sz; c++) {
            ss[c] = new L1_L2__L1_L2__S1__S2_Test();
            rs[c] = new IIIIII_Result();
        }
        // The first WorkerSync starts with stopping false and a party count of 4, matching the
        // four threads added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the threads start, because the end of this method leaves control.stopping
        // true and a repeat call would otherwise stop at once.
        control.stopping = false;
        // A failure to bind is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<IIIIII_Result>> threads = new ArrayList(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIIIII_Result> t : threads) {
            t.start();
        }
        // With config.time zero or less, the flag is raised right after the start. Workers still
        // stop only at a round boundary, once a WorkerSync created from the raised flag is in use.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read this directly; it reaches them only through the stopping value of the
        // next WorkerSync built in a winning tryStartUpdate branch.
        control.stopping = true;
        // The threads are returned still running; this method does not join them.
        return threads;
    }
    /**
     * Final drain after a worker's loop breaks: it judges and records this worker's slice without
     * resetting it, since no further round uses the arrays.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L1_L2__S1__S2_Test t, int sz, int offset) {
        // each of the four actors consumes its own quarter of the results
        int x = offset * sz / 4;
        // Integer division keeps the four slices contiguous and complete. With sz 10, offsets 0 to
        // 3 get [0,2), [2,5), [5,7) and [7,10), and offset 3 always ends at sz.
        int y = (offset + 1) * sz / 4;
        for (int c = x; c < y; c++) {
            IIIIII_Result r = rs[c];
            L1_L2__L1_L2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1L);
        }
    }
    /**
     * Between-round drain: for each index in this worker's slice it runs arbiter, records r, then
     * zeroes s.x1, s.x2 and r.r1 to r.r6 so the pair starts the next round from zeros.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L1_L2__S1__S2_Test t, int sz, int offset) {
        int x = offset * sz / 4;
        int y = (offset + 1) * sz / 4;
        for (int c = x; c < y; c++) {
            IIIIII_Result r = rs[c];
            L1_L2__L1_L2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            // The zeroing happens only after arbiter and record, so both see this round's values.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
            r.r6 = 0;
        }
    }
    /**
     * Main worker for actor1, which covers every index each round and drains slice offset 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L1_L2__S1__S2_Test t;
        public EvbelixThread_actor1(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L1_L2__S1__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs actor1 over every index stride by stride and waits at a checkpoint after
         * each stride. It then either stops, or drains its quarter and takes part in swapping in
         * the next WorkerSync.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            int sz = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();
            if (config.localAffinity) {
                // Slot 0 of localAffinityMap belongs to actor1; the other workers use slots 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            do {
                // Read once per round, so every stride and the stop check in the round use the
                // same sync even if another worker replaces workerSync meanwhile.
                WorkerSync sync = workerSync;
                int cp = 0;
                for (int c = 0; c < sz; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // cp grows by 4, the party count given to WorkerSync, so after stride k it is
                    // 4k. With sz 6 and stride 2 the checkpoints are 4, 8 and 12.
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }
                // Checked only after all strides, so the last round's results are still produced;
                // they are drained by evbelix_ni_consume_final below rather than reset.
                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, sz, 0);
                // Only a worker for which tryStartUpdate returns true installs the replacement,
                // copying control.stopping into it; that is how the timer's stop request reaches
                // the workers.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, whether or not it built the replacement.
                sync.postUpdate();
            } while (true);
            // The last round is drained without a reset, and this worker's counter holds only its
            // own slice's outcomes.
            evbelix_ni_consume_final(counter, ss, rs, null, sz, 0);
            return counter;
        }

        private void evbelix_stride_actor1(int x, int y) {
            L1_L2__L1_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c = x; c < y; c++) {
                L1_L2__L1_L2__S1__S2_Test s = ss[c];
                IIIIII_Result r = rs[c];
                // read a result field before running the actor
                int t = r.evbelix_trap;
                s.actor1(r);;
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
     * Main worker for actor2: the same round structure as actor1, using affinity slot 1 and
     * draining slice offset 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L1_L2__S1__S2_Test t;
        public EvbelixThread_actor2(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L1_L2__S1__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            int sz = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            do {
                // Read once per round, like actor1, so the strides and the stop check agree on one
                // sync.
                WorkerSync sync = workerSync;
                int cp = 0;
                for (int c = 0; c < sz; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }
                if (sync.stopping) {
                    break;
                }
                // Offset 1 makes this worker drain the second quarter, disjoint from the other
                // three.
                evbelix_consume_reinit(counter, ss, rs, null, sz, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            evbelix_ni_consume_final(counter, ss, rs, null, sz, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int x, int y) {
            L1_L2__L1_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c = x; c < y; c++) {
                L1_L2__L1_L2__S1__S2_Test s = ss[c];
                IIIIII_Result r = rs[c];
                // read a result field before running the actor
                int t = r.evbelix_trap;
                s.actor2(r);;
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
     * Main worker for actor3: the same round structure, using affinity slot 2 and draining slice
     * offset 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L1_L2__S1__S2_Test t;
        public EvbelixThread_actor3(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L1_L2__S1__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            int sz = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            do {
                WorkerSync sync = workerSync;
                int cp = 0;
                for (int c = 0; c < sz; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }
                if (sync.stopping) {
                    break;
                }
                // Offset 2 covers the third quarter, including outcomes of actors whose threads
                // wrote those results.
                evbelix_consume_reinit(counter, ss, rs, null, sz, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            evbelix_ni_consume_final(counter, ss, rs, null, sz, 2);
            return counter;
        }

        /**
         * actor3 takes no result, so unlike actors 1 and 2 this loop never reads rs or the trap
         * field.
         */
        private void evbelix_stride_actor3(int x, int y) {
            L1_L2__L1_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c = x; c < y; c++) {
                L1_L2__L1_L2__S1__S2_Test s = ss[c];
                s.actor3();;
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
     * Main worker for actor4: the same round structure, using affinity slot 3 and draining slice
     * offset 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIIII_Result> {
        L1_L2__L1_L2__S1__S2_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L1_L2__S1__S2_Test t;
        public EvbelixThread_actor4(L1_L2__L1_L2__S1__S2_Test[] ss, IIIIII_Result[] rs, L1_L2__L1_L2__S1__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIIII_Result> evbelix_iteration_actor4() {
            int sz = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIIII_Result> counter = new Counter<IIIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            do {
                WorkerSync sync = workerSync;
                int cp = 0;
                for (int c = 0; c < sz; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    cp += 4;
                    sync.awaitCheckpoint(cp);
                }
                if (sync.stopping) {
                    break;
                }
                // Offset 3 drains the last quarter, which always ends exactly at sz.
                evbelix_consume_reinit(counter, ss, rs, null, sz, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            evbelix_ni_consume_final(counter, ss, rs, null, sz, 3);
            return counter;
        }

        /**
         * Like actor3, actor4 takes no result, so only the instance array is read here.
         */
        private void evbelix_stride_actor4(int x, int y) {
            L1_L2__L1_L2__S1__S2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int c = x; c < y; c++) {
                L1_L2__L1_L2__S1__S2_Test s = ss[c];
                s.actor4();;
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
