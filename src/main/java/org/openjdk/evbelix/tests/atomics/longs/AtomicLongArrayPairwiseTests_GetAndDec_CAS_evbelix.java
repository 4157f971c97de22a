/*
 * Drives a two-thread concurrency test of AtomicLongArrayPairwiseTests.GetAndDec_CAS, in which
 * actor1 and actor2 act on the same S object and write into the same JJ_Result, and tallies the
 * outcomes in a Counter. sanityCheck first runs one pair on fresh threads so any exception
 * surfaces, then passes a resource estimator to config.adjustStrideCount, which runs batches and
 * collects their allocation and time figures. internalRun allocates strideSize*strideCount
 * state/result pairs, starts both workers, sleeps for config.time milliseconds and then raises
 * control.stopping. Workers walk the array in strides and meet at WorkerSync checkpoints; between
 * passes each records and resets its own half, and one worker installs a new WorkerSync carrying
 * the current stop flag.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongArrayPairwiseTests_GetAndDec_CAS_evbelix extends Runner<JJ_Result> {

    /**
     * Shared by both workers and replaced between passes by whichever worker wins tryStartUpdate;
     * each worker copies it into a local once per pass, so a whole pass uses one instance.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndDec_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the given state and result; purge drops the references once the thread
     * has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndDec_CAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndDec_CAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndDec_CAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndDec_CAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both actors share one S and one JJ_Result, so the single recorded outcome comes from one
     * concurrent pair. a0's throwable is rethrown before a1 is joined, so an a0 failure hides any
     * a1 failure.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> result) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.GetAndDec_CAS t = new AtomicLongArrayPairwiseTests.GetAndDec_CAS();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();

        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();

        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();

        result.record(r, 1);
    }

    /**
     * Returns, as its long result, the difference in AllocProfileSupport's allocated-bytes reading
     * taken just before and just after running actor1 over the first size entries; for example
     * readings of 1000 and 1640 give 640.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            // A fresh test instance per thread here, whereas in internalRun both workers share the
            // one test object.
            AtomicLongArrayPairwiseTests.GetAndDec_CAS t = new AtomicLongArrayPairwiseTests.GetAndDec_CAS();
            for (int c = 0; c < size; c++) {
                t.actor1(ss[c], rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            AtomicLongArrayPairwiseTests.GetAndDec_CAS t = new AtomicLongArrayPairwiseTests.GetAndDec_CAS();
            for (int c = 0; c < size; c++) {
                t.actor2(ss[c], rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * runWith builds size fresh pairs, runs both actors over all of them on two threads, records
     * every result into counter, and adds to cnts[0] the bytes allocated and to cnts[1] the
     * nanoseconds elapsed for the batch.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;
        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongArrayPairwiseTests.S[] ss = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] rs = new JJ_Result[size];

            AtomicLongArrayPairwiseTests.GetAndDec_CAS t = new AtomicLongArrayPairwiseTests.GetAndDec_CAS();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();

                rs[c] = r;
                ss[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);

            a0.start();
            a1.start();

            // If join is interrupted, this thread's byte count is not added and it is not purged;
            // the method carries on to the next thread.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                /* Ignore */
            }

            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                /* Ignore */
            }

            // Every result in the batch is recorded, including those from a thread whose join was
            // interrupted.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // cnts[0] thus sums both threads' own deltas plus the delta from the calling thread's
            // two readings taken before setup and after recording.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> result) throws Throwable {
        // config decides the stride count from what the estimator reports; every trial batch also
        // records its outcomes into result.
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.GetAndDec_CAS test = new AtomicLongArrayPairwiseTests.GetAndDec_CAS();

        // For example strideSize 100 and strideCount 10 give 1000 pairs, walked by each worker in
        // ten strides of 100.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ss = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] rs = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ss[c] = new AtomicLongArrayPairwiseTests.S();
            rs[c] = new JJ_Result();
        }

        // Two parties, one per worker; the first pass always starts with stopping false.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the workers start, so a WorkerSync built at the end of the first pass does
        // not pick up a true left from an earlier run.
        control.stopping = false;

        // Binds the launching thread when local affinity is on; a failure is swallowed and the run
        // continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // emit warning?
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, test));
        threads.add(new EvbelixThread_actor2(ss, rs, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With time zero or less the sleep is skipped and stopping is raised at once; workers
        // still finish the first pass, whose sync was built with false, so each runs at least two
        // passes.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        control.stopping = true;

        // The threads are returned still running; the caller gathers each one's Counter.
        return threads;
    }

    /**
     * Records the half of the pairs owned by worker a without resetting them, for the final pass.
     * Integer division splits the range so the halves meet: with len 1001, a=0 covers 0..499 and
     * a=1 covers 500..1000.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndDec_CAS test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = rs[c];
            AtomicLongArrayPairwiseTests.S s = ss[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records worker a's half, then gives each slot a fresh S and zeroes r1 and r2 so the next
     * pass starts from new state; each worker writes only its own half here.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndDec_CAS test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = rs[c];
            AtomicLongArrayPairwiseTests.S s = ss[c];
            ss[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Non-static so it can read the runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndDec_CAS test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndDec_CAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;

            int stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // actor1 binds to localAffinityMap[0]; actor2 uses index 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                // check grows by 2 per stride, one per party; with strideCount 3 the checkpoints
                // are 2, 4 and 6.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // stopping is read from the pass's sync, fixed when that sync was built, so both
                // workers see the same value on the same pass and stop together.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                // Only the worker that wins tryStartUpdate publishes the next WorkerSync, built
                // with the current control.stopping; both workers call postUpdate whether or not
                // they won.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Runs actor1 over indices start to end-1, copying the fields into locals before the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndDec_CAS lt = test;

            AtomicLongArrayPairwiseTests.S[] ss = this.ss;
            JJ_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ss[c];
                JJ_Result r = rs[c];
                int trap_r = r.evbelix_trap;
                int trap_s = s.evbelix_trap;
                lt.actor1(s, r);
            }
        }

        /**
         * Drops the arrays and test object so they can be collected once the thread is done.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Mirrors EvbelixThread_actor1 but runs actor2, binds to affinity slot 1 and consumes half 1
     * of the pairs.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndDec_CAS test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndDec_CAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;

            int stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    // The same checkpoint numbers as actor1, so the two workers move through the
                    // strides in lockstep.
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    break;
                }
                // Resets only the upper half; actor1 resets the lower half, so together every slot
                // is renewed between passes.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        /**
         * Runs actor2 on the same S and JJ_Result slots that actor1 uses for these indices.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndDec_CAS lt = test;

            AtomicLongArrayPairwiseTests.S[] ss = this.ss;
            JJ_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ss[c];
                JJ_Result r = rs[c];
                int trap_r = r.evbelix_trap;
                int trap_s = s.evbelix_trap;
                lt.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            // Drops the references once the thread is done, as in actor1.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
