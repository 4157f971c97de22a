/*
 * Runs a four-actor concurrency test on arrays of L1_S1__L1_S2__S2__S2_Test instances and tallies
 * each instance's IIII_Result in a Counter. sanityCheck first runs one instance with four plain
 * threads, then has TestResourceEstimator time and measure allocation for batches of a given size.
 * internalRun fills the arrays, starts four CounterThread workers and sets control.stopping after
 * config.time milliseconds. Each worker calls its actor method on every element stride by stride
 * and waits at a shared WorkerSync checkpoint after each stride. After a full pass each worker
 * judges and records its quarter of the array, and the volatile workerSync field is swapped
 * between passes.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;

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

/**
 * Runner subclass whose workers and helpers all share the config and control fields inherited from
 * Runner, and the workerSync field below.
 */
public final class L1_S1__L1_S2__S2__S2_Test_jcstress extends Runner<IIII_Result> {
    public L1_S1__L1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The current pass's barrier; workers copy it into a local at the start of each pass and one
     * worker replaces it between passes, so volatile makes the new reference visible to the other
     * three threads.
     */
    volatile WorkerSync workerSync;

    /**
     * The API check runs before the resource check, so an exception thrown by an actor or the
     * arbiter ends sanityCheck before any sizing work is done.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * The four APICheck thread classes each call one actor method once on the shared instance;
     * actor3 and actor4 ignore r, and the t field is always passed null by the caller.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__L1_S2__S2__S2_Test t;
        L1_S1__L1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__L1_S2__S2__S2_Test t, L1_S1__L1_S2__S2__S2_Test s, IIII_Result r) {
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
         * Clears the references after the thread has been joined, so the thread object no longer
         * keeps the instance or result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__L1_S2__S2__S2_Test t;
        L1_S1__L1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__L1_S2__S2__S2_Test t, L1_S1__L1_S2__S2__S2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__L1_S2__S2__S2_Test t;
        L1_S1__L1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__L1_S2__S2__S2_Test t, L1_S1__L1_S2__S2__S2_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__L1_S2__S2__S2_Test t;
        L1_S1__L1_S2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__L1_S2__S2__S2_Test t, L1_S1__L1_S2__S2__S2_Test s, IIII_Result r) {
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
     * Runs one instance with all four actors at once, then the arbiter, and records the single
     * outcome, so an actor that throws is found before the timed runs.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
            L1_S1__L1_S2__S2__S2_Test s = new L1_S1__L1_S2__S2__S2_Test();
            IIII_Result r = new IIII_Result();
            VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
            VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
            VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
            VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
            // All four threads start before any join, so the actors can overlap on the shared
            // instance s and result r.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Joins happen in order t1 to t4, and the first stored throwable found in that order
            // is rethrown; later threads are then left unjoined and unpurged.
            t1.join();
            if (t1.throwable() != null) throw t1.throwable();
            t1.purge();
            t2.join();
            if (t2.throwable() != null) throw t2.throwable();
            t2.purge();
            t3.join();
            if (t3.throwable() != null) throw t3.throwable();
            t3.purge();
            t4.join();
            if (t4.throwable() != null) throw t4.throwable();
            t4.purge();
            // The arbiter runs only after all four joins, so it sees every actor's completed
            // writes to s and r.
            s.arbiter(r);
            counter.record(r, 1L);
    }

    /**
     * Each ResourceCheck thread runs one actor over the first size elements and returns how far
     * AllocProfileSupport.getAllocatedBytes() grew, read on that thread before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        /**
         * Calls actor1 on element index with its matching result rs[index]; both arrays must hold
         * at least size non-null entries.
         */
        private void evbelix_check_actor1(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor1(rs[index]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor2(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor2(rs[index]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor3(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor4(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int index = 0; index < size; index++) {
                ss[index].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the stride sizing code run a batch of a chosen size and collect its cost; every outcome
     * of the batch is also recorded into the counter passed in.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * data[0] collects bytes allocated and data[1] collects nanoseconds elapsed; both are
         * added to, not overwritten, so repeated calls sum.
         */
        public void runWith(int size, long[] data) {
            long startNs = System.nanoTime();
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Fresh arrays and objects for every call, so no state is carried over from an earlier
            // batch.
            L1_S1__L1_S2__S2__S2_Test[] ss = new L1_S1__L1_S2__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S1__L1_S2__S2__S2_Test s = new L1_S1__L1_S2__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four workers run their whole array at once with no per-stride barrier, unlike
            // the timed workers in internalRun.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that worker's bytes are not added and it is not purged,
            // and the next worker is still joined.
            try {
                t1.join();
                data[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
                // continue
            }
            try {
                t2.join();
                data[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
                // continue
            }
            try {
                t3.join();
                data[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ex) {
                // continue
            }
            try {
                t4.join();
                data[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ex) {
                // continue
            }
            // Arbiters run only after the joins, so each result holds the writes of all four
            // actors; the results are then recorded in a separate loop.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }
            // data[0] gets the calling thread's allocation delta for the whole call on top of the
            // four workers' deltas; data[1] gets the wall-clock time from before allocation to
            // after recording.
            long endNs = System.nanoTime();
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            data[0] += (endBytes - startBytes);
            data[1] += (endNs - startNs);
        }
    }

    /**
     * Passes the estimator to config.adjustStrideCount, which can call runWith with sizes of its
     * choosing.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Prepares all state, starts the workers and returns them still running, once control.stopping
     * has been set.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
            int affinityCount = 4;
            // Total elements per pass; for example strideSize 3 and strideCount 2 give 6 instances
            // and 6 results.
            int _size = config.strideSize * config.strideCount;
            L1_S1__L1_S2__S2__S2_Test[] ss = new L1_S1__L1_S2__S2__S2_Test[_size];
            IIII_Result[] rs = new IIII_Result[_size];
            for (int c = 0; c < _size; c++) {
                ss[c] = new L1_S1__L1_S2__S2__S2_Test();
                rs[c] = new IIII_Result();
            }
            // No single shared instance is used; null is passed to every worker and on to the
            // consume methods.
            L1_S1__L1_S2__S2__S2_Test test = null;
            // The first barrier is built with stopping false for 4 parties; later barriers are
            // made by the workers.
            workerSync = new WorkerSync(false, affinityCount, config.spinLoopStyle);
            control.stopping = false;
            // A failure to bind the calling thread is ignored, so the run goes on unbound.
            if (config.localAffinity) {
                try {
                    AffinitySupport.tryBind();
                } catch (Exception ex) {
                    // continue
                }
            }
            ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(affinityCount);
            threads.add(new EvbelixThread_actor1(ss, rs, test));
            threads.add(new EvbelixThread_actor2(ss, rs, test));
            threads.add(new EvbelixThread_actor3(ss, rs, test));
            threads.add(new EvbelixThread_actor4(ss, rs, test));
            // Workers start only after all arrays and the first workerSync exist, because they
            // read them at once.
            for (CounterThread thread: threads) {
                thread.start();
            }
            // A time of zero or less skips the wait, so stopping is set as soon as the threads are
            // started.
            if (config.time > 0) {
                try {
                    java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
                } catch (InterruptedException ex) {
                    // continue
                }
            }
            // This flag is read when a worker builds the next WorkerSync, so the stop reaches
            // workers only at the next pass boundary; passes already under way finish in full.
            control.stopping = true;
            return threads;
    }

    /**
     * Final pass: judges and records this worker's quarter of the array without resetting it,
     * since no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2__S2_Test test, int size, int affinity) {
        int threadCount = 4;
        // Integer division splits the array into four ranges with no gap or overlap; for size 10
        // they are 0 to 2, 2 to 5, 5 to 7 and 7 to 10.
        int start = (affinity    ) * size / threadCount;
        int end   = (affinity + 1) * size / threadCount;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Judges and records this worker's quarter, then zeroes the state and result fields so the
     * next pass starts every element from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2__S2_Test test, int size, int affinity) {
        int threadCount = 4;
        int start = (affinity    ) * size / threadCount;
        int end   = (affinity + 1) * size / threadCount;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            L1_S1__L1_S2__S2__S2_Test s = ss[c];
            s.arbiter(r);
            // Only x1 and x2 are reset on the instance; they must cover every field the actors
            // write, or later passes start from stale values.
            s.x1 = 0;
            s.x2 = 0;
            // Recording happens before r1 to r4 are zeroed, so record is called on the arbiter's
            // values and not on zeros.
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Timed worker that calls actor1 and writes into the results; the other three worker classes
     * differ only in the actor they call and their affinity slot 1 to 3.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[]  rs;
        L1_S1__L1_S2__S2__S2_Test test;

        public EvbelixThread_actor1(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over passes until a pass ends on a WorkerSync marked stopping, and returns the
         * counter holding every outcome from this worker's quarter.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int affinity = 0;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                // Pins this worker to the CPU listed at its slot; the slot index also chooses its
                // quarter in the consume methods.
                AffinitySupport.bind(config.localAffinityMap[affinity]);
            }
            while (true) {
                // Reads the volatile field once per pass, so every checkpoint and the stopping
                // check in a pass use the same barrier.
                WorkerSync localSync = workerSync;
                int checkpoint = 0;
                // With strideSize 3 and size 6, this runs strides 0 to 3 and 3 to 6 and waits at
                // checkpoints 4 and 8; size is a whole number of strides, so the last end equals
                // size.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    checkpoint += 4;
                    // Each of the four workers adds 4 per stride, so all four wait for the same
                    // number, and no one starts the next stride until the others finish this one.
                    localSync.awaitCheckpoint(checkpoint);
                }
                // Every worker reads stopping from the same barrier, so all four take the same
                // branch and consume their quarters together.
                boolean stopping = localSync.stopping;
                if (stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, affinity);
                    return counter;
                } else {
                    // Each worker consumes only its own quarter, after the last checkpoint, while
                    // others may already be resetting theirs.
                    evbelix_consume_reinit(counter, ss, rs, test, size, affinity);
                    // Only a worker for which tryStartUpdate returns true builds the next barrier,
                    // and it copies the current control.stopping into it.
                    if (localSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Each worker calls postUpdate whether or not it built the new barrier, before
                    // reading workerSync again at the top of the loop.
                    localSync.postUpdate();
                }
            }
        }


        /**
         * Copies the arrays into locals, then calls actor1 on each element in the range with its
         * matching result.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S1__L1_S2__S2__S2_Test[] ss = L1_S1__L1_S2__S2__S2_Test_jcstress.EvbelixThread_actor1.this.ss;
            IIII_Result[] rs = L1_S1__L1_S2__S2__S2_Test_jcstress.EvbelixThread_actor1.this.rs;
            for (int c = start; c < end; c++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the arrays so the finished thread no longer keeps them reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }


    /**
     * Same loop as the actor1 worker but calls actor2 with the result and uses affinity slot 1, so
     * it consumes the second quarter.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[]  rs;
        L1_S1__L1_S2__S2__S2_Test test;

        public EvbelixThread_actor2(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int affinity = 1;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[affinity]);
            }
            while (true) {
                WorkerSync localSync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4;
                    localSync.awaitCheckpoint(checkpoint);
                }
                boolean stopping = localSync.stopping;
                if (stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, affinity);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, affinity);
                    if (localSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    localSync.postUpdate();
                }
            }
        }


        private void evbelix_stride_actor2(int start, int end) {
            L1_S1__L1_S2__S2__S2_Test[] ss = L1_S1__L1_S2__S2__S2_Test_jcstress.EvbelixThread_actor2.this.ss;
            IIII_Result[] rs = L1_S1__L1_S2__S2__S2_Test_jcstress.EvbelixThread_actor2.this.rs;
            for (int c = start; c < end; c++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
     * Same loop as the actor1 worker but calls actor3, which takes no result, and uses affinity
     * slot 2 for the third quarter.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[]  rs;
        L1_S1__L1_S2__S2__S2_Test test;

        public EvbelixThread_actor3(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int affinity = 2;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[affinity]);
            }
            while (true) {
                WorkerSync localSync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4;
                    localSync.awaitCheckpoint(checkpoint);
                }
                boolean stopping = localSync.stopping;
                if (stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, affinity);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, affinity);
                    if (localSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    localSync.postUpdate();
                }
            }
        }


        /**
         * Only the instance array is used; rs is copied to a local but actor3 is passed no result.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S1__L1_S2__S2__S2_Test[] ss = L1_S1__L1_S2__S2__S2_Test_jcstress.EvbelixThread_actor3.this.ss;
            IIII_Result[] rs = L1_S1__L1_S2__S2__S2_Test_jcstress.EvbelixThread_actor3.this.rs;
            for (int c = start; c < end; c++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[c];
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


    /**
     * Same loop as the actor1 worker but calls actor4, which takes no result, and uses affinity
     * slot 3 for the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S1__L1_S2__S2__S2_Test[] ss;
        IIII_Result[]  rs;
        L1_S1__L1_S2__S2__S2_Test test;

        public EvbelixThread_actor4(L1_S1__L1_S2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__L1_S2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int affinity = 3;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[affinity]);
            }
            while (true) {
                WorkerSync localSync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4;
                    localSync.awaitCheckpoint(checkpoint);
                }
                boolean stopping = localSync.stopping;
                if (stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, affinity);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, affinity);
                    if (localSync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    localSync.postUpdate();
                }
            }
        }


        /**
         * Like the actor3 stride, each element gets actor4 with no result argument.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S1__L1_S2__S2__S2_Test[] ss = L1_S1__L1_S2__S2__S2_Test_jcstress.EvbelixThread_actor4.this.ss;
            IIII_Result[] rs = L1_S1__L1_S2__S2__S2_Test_jcstress.EvbelixThread_actor4.this.rs;
            for (int c = start; c < end; c++) {
                L1_S1__L1_S2__S2__S2_Test s = ss[c];
                s.actor4();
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
