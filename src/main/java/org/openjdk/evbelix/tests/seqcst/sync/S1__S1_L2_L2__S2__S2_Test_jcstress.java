/*
 * Runs the four actor methods of S1__S1_L2_L2__S2__S2_Test on four concurrent threads and tallies
 * the IIII_Result each test instance holds after its arbiter runs. sanityCheck first runs every
 * actor once against one shared instance, then measures allocation and time for batches through
 * the stride configuration. internalRun allocates strideSize times strideCount paired test and
 * result objects, and all four workers share them. Each worker sweeps the whole array stride by
 * stride, waiting on the shared WorkerSync after each stride, then scores and resets its own
 * quarter of the pairs. The volatile workerSync is swapped between passes, and the
 * control.stopping flag that internalRun raises after config.time milliseconds is copied into the
 * next WorkerSync, which makes the workers return at the end of that pass.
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

public final class S1__S1_L2_L2__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.IIII_Result> {

    /**
     * All four workers share this. Each worker reads it once at the top of a pass, and a worker
     * that wins tryStartUpdate writes a fresh one for the next pass; volatile makes that write
     * visible to the other workers when they next read it.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L2_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on s for the API check; evbelix_sanityCheck_API reads any failure back
     * through throwable() after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2_L2__S2__S2_Test t;
        S1__S1_L2_L2__S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(S1__S1_L2_L2__S2__S2_Test t, S1__S1_L2_L2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor1();
        }
        /**
         * Called after the join, so the test and result objects stop being reachable through this
         * thread.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 is the only actor that receives the shared
     * result r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2_L2__S2__S2_Test t;
        S1__S1_L2_L2__S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(S1__S1_L2_L2__S2__S2_Test t, S1__S1_L2_L2__S2__S2_Test s, IIII_Result r) {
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
     * Calls actor3 once on s; like actor1 and actor4, it is given no result object.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2_L2__S2__S2_Test t;
        S1__S1_L2_L2__S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor3(S1__S1_L2_L2__S2__S2_Test t, S1__S1_L2_L2__S2__S2_Test s, IIII_Result r) {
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
     * Calls actor4 once on s, completing the four concurrent actors of the API check.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2_L2__S2__S2_Test t;
        S1__S1_L2_L2__S2__S2_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor4(S1__S1_L2_L2__S2__S2_Test t, S1__S1_L2_L2__S2__S2_Test s, IIII_Result r) {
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
     * Runs each actor once on one fresh test instance, starting all four threads before joining
     * any, so the actors can overlap. Threads are joined in order 1 to 4, and the first stored
     * throwable in that order is rethrown, which leaves the method before the later joins, the
     * arbiter and the record. Only when all four finish cleanly does arbiter fill r, which is then
     * counted once.
     */
    private void evbelix_sanityCheck_API(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        S1__S1_L2_L2__S2__S2_Test test = new S1__S1_L2_L2__S2__S2_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
        VoidThread thread1 =  new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread thread2 =  new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread thread3 =  new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread thread4 =  new EvbelixThread_APICheck_actor4(null, test, r);
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        }
        thread3.purge();
        thread4.join();
        if (thread4.throwable() != null) {
            throw thread4.throwable();
        }
        thread4.purge();
        // arbiter runs only after every join, so the joins give it a happens-before view of
        // everything the four actors wrote.
        test.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Calls actor1 on the first size instances and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop; runWith adds this value into
     * data[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long cur = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            cur = AllocProfileSupport.getAllocatedBytes() - cur;
            return cur;
        }
        private void evbelix_check_actor1(S1__S1_L2_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource thread, except that it passes rs[c] to actor2 for each index c.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long cur = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            cur = AllocProfileSupport.getAllocatedBytes() - cur;
            return cur;
        }
        private void evbelix_check_actor2(S1__S1_L2_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Calls actor3 over indices 0 up to size and reports the byte delta measured around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long cur = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            cur = AllocProfileSupport.getAllocatedBytes() - cur;
            return cur;
        }
        private void evbelix_check_actor3(S1__S1_L2_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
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
    /**
     * Calls actor4 over indices 0 up to size and reports the byte delta measured around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long cur = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            cur = AllocProfileSupport.getAllocatedBytes() - cur;
            return cur;
        }
        private void evbelix_check_actor4(S1__S1_L2_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Gives config.adjustStrideCount an estimator whose batches record their outcomes into the
     * sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter;

        public TestResourceEstimator(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds into data rather than overwriting it: data[0] gains each worker's byte delta plus
         * the delta measured around the whole method, and data[1] gains the elapsed nanoseconds.
         * For size 3, three fresh test and result pairs are built, each worker runs its actor over
         * indices 0 to 2, and three outcomes are recorded.
         */
        @Override
        public void runWith(int size, long[] data) {
            long start = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            S1__S1_L2_L2__S2__S2_Test[] ss = new S1__S1_L2_L2__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1_L2_L2__S2__S2_Test test = new S1__S1_L2_L2__S2__S2_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
                rs[c] = r;
                ss[c] = test;
            }

            // All four workers walk the same arrays in the same index order, so each instance c is
            // touched by all four actors.
            LongThread t1 =  new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 =  new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 =  new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 =  new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Joining before result() means each thread's byte count is final when it is read; an
            // interrupt skips that thread's addition and purge.
            try {
                t1.join();
                data[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                data[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                data[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                data[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Arbiters run only after all four joins; counting follows, one record per pair.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // The end readings come after recording, so data[1] covers building the pairs, the
            // concurrent run, arbitration and counting.
            long end = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            data[0] += endBytes - startBytes;
            data[1] += end - start;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<org.openjdk.evbelix.infra.results.IIII_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        // The estimator's runWith records into the same counter that the API check used.
        config.adjustStrideCount(estimator);
    }

    /**
     * Builds totalCount independent test and result pairs up front, and the workers reuse the same
     * pairs on every pass; with strideSize 100 and strideCount 10 that is 1000 pairs. Starts the
     * workers, lets them run for config.time milliseconds, raises control.stopping, and returns
     * the threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        int totalCount = config.strideSize * config.strideCount;
        S1__S1_L2_L2__S2__S2_Test[] ss = new S1__S1_L2_L2__S2__S2_Test[totalCount];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[totalCount];
        for (int c = 0; c < totalCount; c++) {
            ss[c] = new S1__S1_L2_L2__S2__S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
        }
        // Because this first sync is created with stopping false, the first pass always ends in
        // evbelix_consume_reinit; the 4 matches the four workers added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before any worker starts, because each sync built between passes copies this flag.
        control.stopping = false;
        // Binding failures are swallowed, so the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }
        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }
        // If config.time is zero or less, the flag is raised right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers do not read this flag directly. They keep running whole passes until a sync
        // created after this write is in use.
        control.stopping = true;
        return threads;
    }

    /**
     * Scores the pairs owned by threadId without resetting them, because the worker returns right
     * after. The slice runs from threadId*totalCount/4 up to (threadId+1)*totalCount/4;
     * multiplying before dividing makes the four slices tile the array exactly. For totalCount 10
     * the slices are 0 to 2, 2 to 5, 5 to 7 and 7 to 10.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1_L2_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2_L2__S2__S2_Test test, int totalCount, int threadId) {
        int from = threadId * totalCount / 4;
        int to = (threadId+1) * totalCount / 4;
        for (int l = from; l < to; l++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[l];
            ss[l].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Scores the same quarter of the pairs as evbelix_ni_consume_final, then zeroes them for the
     * next pass. counter.record is handed r itself, so it must run before r1 to r4 are cleared;
     * clearing first would record zeros.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1_L2_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2_L2__S2__S2_Test test, int totalCount, int threadId) {
        int from = threadId * totalCount / 4;
        int to = (threadId+1) * totalCount / 4;
        for (int l = from; l < to; l++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[l];
            S1__S1_L2_L2__S2__S2_Test a = ss[l];
            a.arbiter(r);
            // Only x1 and x2 are zeroed on the instance before the next pass reuses it.
            a.x1 = 0;
            a.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1 and owner of slice 0 of the pairs. As an inner class it reads config,
     * control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L2_L2__S2__S2_Test test;
        public EvbelixThread_actor1(S1__S1_L2_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats whole passes over all totalCount instances until a pass ends under a stopping
         * sync, then returns a counter holding every outcome this thread scored across all passes.
         * Each pass moves in strides of strideSize; for totalCount 6 and strideSize 2 the bases
         * are 0, 2 and 4, with checkpoints 4, 8 and 12.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int totalCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            // This worker's index; it selects both its affinity map entry and its quarter of the
            // results.
            final int stride = 0;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[stride]);
            }
            while (true) {
                // Read once per pass, so every stride and the stopping check use the same sync,
                // even if another worker installs a new one first.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < totalCount; base += strideSize ) {
                    evbelix_stride_actor1(base, base + strideSize);
                    checkpoint += 4;
                    // The checkpoint grows by 4 for each stride, matching the worker count given
                    // to WorkerSync.
                    sync.awaitCheckpoint(checkpoint);
                }
                // Checked on the sync object that every worker used in this pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalCount, 0);
                    // When tryStartUpdate returns true, this worker builds the next sync and
                    // copies control.stopping into it. postUpdate follows in every case, after
                    // this worker's quarter has been reset.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor1 on indices from, up to but excluding to.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_L2_L2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                ss[index].actor1();
            }
        }

        /**
         * Drops the array references once the worker is done with them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Worker for actor2 and owner of slice 1. Unlike the other three workers, it passes each
     * pair's result object to its actor.
     */
    public class EvbelixThread_actor2 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L2_L2__S2__S2_Test test;
        public EvbelixThread_actor2(S1__S1_L2_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass loop as actor1 with stride 1, so it binds to localAffinityMap[1] and scores
         * indices totalCount/4 up to 2*totalCount/4.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int totalCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final int stride = 1;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[stride]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < totalCount; base += strideSize ) {
                    evbelix_stride_actor2(base, base + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalCount, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Takes the result paired with each index and hands it to actor2 on the matching instance.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_L2_L2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                S1__S1_L2_L2__S2__S2_Test t = ss[index];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[index];
                int trap = r.evbelix_trap;
                t.actor2(r);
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
     * Worker for actor3 and owner of slice 2 of the pairs.
     */
    public class EvbelixThread_actor3 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L2_L2__S2__S2_Test test;
        public EvbelixThread_actor3(S1__S1_L2_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass loop with stride 2; for totalCount 10 it scores indices 5 to 7.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int totalCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final int stride = 2;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[stride]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < totalCount; base += strideSize ) {
                    evbelix_stride_actor3(base, base + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalCount, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor3 on indices from, up to but excluding to.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_L2_L2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                ss[index].actor3();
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
     * Worker for actor4 and owner of slice 3, the last slice of the pairs.
     */
    public class EvbelixThread_actor4 extends CounterThread<org.openjdk.evbelix.infra.results.IIII_Result> {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L2_L2__S2__S2_Test test;
        public EvbelixThread_actor4(S1__S1_L2_L2__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<org.openjdk.evbelix.infra.results.IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same pass loop with stride 3; its slice always ends at totalCount, for example indices 7
         * to 10 when totalCount is 10.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int totalCount = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final int stride = 3;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[stride]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < totalCount; base += strideSize ) {
                    evbelix_stride_actor4(base, base + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalCount, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor4 on indices from, up to but excluding to.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_L2_L2__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int index = from; index < to; index++) {
                ss[index].actor4();
            }
        }

        /**
         * Drops the array references once the worker is done with them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
