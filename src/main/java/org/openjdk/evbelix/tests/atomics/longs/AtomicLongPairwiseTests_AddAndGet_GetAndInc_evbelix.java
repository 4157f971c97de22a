/*
 * Runs the AddAndGet_GetAndInc pair from AtomicLongPairwiseTests as a two-thread stress test and
 * tallies each observed JJ_Result in a Counter. sanityCheck first runs both actors once on a
 * single state, then measures allocation and time over arrays of states through
 * TestResourceEstimator, which it passes to config.adjustStrideCount. internalRun allocates
 * strideSize*strideCount states and results, starts one CounterThread per actor, sleeps for
 * config.time milliseconds and then raises control.stopping. The two workers walk the whole shared
 * array stride by stride and wait at WorkerSync checkpoints after each stride. Each then consumes
 * and resets only its own half before the next pass.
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

/**
 * Runner specialised for JJ_Result; the worker threads are inner classes, so they read its config,
 * control and workerSync fields directly.
 */
public final class AtomicLongPairwiseTests_AddAndGet_GetAndInc_evbelix extends Runner<JJ_Result> {

    
    /**
     * Round barrier shared by both workers. It is volatile because the worker that wins
     * tryStartUpdate replaces it each round, and the other worker must see the new instance; each
     * worker copies it into a local at the start of a round, so a replacement mid-round does not
     * change the barrier it waits on.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_AddAndGet_GetAndInc_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an actor that throws is reported before any resource
     * measurement starts.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps a single actor1 call for the API check; purge drops the references once the thread has
     * been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.AddAndGet_GetAndInc t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.AddAndGet_GetAndInc t,
                           AtomicLongPairwiseTests.S s,
                           JJ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.AddAndGet_GetAndInc t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.AddAndGet_GetAndInc t,
                           AtomicLongPairwiseTests.S s,
                           JJ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }


    /**
     * Runs actor1 and actor2 concurrently exactly once on one fresh state and one result. Each
     * thread's captured throwable is rethrown after its join, and the single shared result is
     * recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.AddAndGet_GetAndInc t = new AtomicLongPairwiseTests.AddAndGet_GetAndInc();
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

        counter.record(r, 1);
    }

    /**
     * Runs actor1 over all size states; internalRun returns the difference between two
     * AllocProfileSupport readings, which covers creating the test instance and every actor call.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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
            return (a2 - a1);
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.AddAndGet_GetAndInc t =
                new AtomicLongPairwiseTests.AddAndGet_GetAndInc();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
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
            return (a2 - a1);
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.AddAndGet_GetAndInc t =
                new AtomicLongPairwiseTests.AddAndGet_GetAndInc();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Measures one batch of size states: cnts[0] gathers allocated bytes and cnts[1] elapsed
     * nanoseconds, both added to what is already there, so repeated calls accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * For example, size 3 builds three S and three JJ_Result, each worker makes three actor
         * calls, and three results are recorded. cnts[0] receives the byte counts returned by both
         * workers plus the difference read on this thread around the whole batch, which also
         * covers building the arrays.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongPairwiseTests.AddAndGet_GetAndInc t =
                new AtomicLongPairwiseTests.AddAndGet_GetAndInc();
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // An interrupt during join is ignored; in that case this worker's bytes are not added
            // and it is not purged.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {}
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {}
            // Results are recorded only after the joins, so each slot holds what both actors
            // wrote.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    /**
     * The same counter as the API check receives every result that runWith records.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started worker threads right after control.stopping is set. The workers exit
     * only after completing a pass whose WorkerSync was built while control.stopping was already
     * true.
     */
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.AddAndGet_GetAndInc test = new AtomicLongPairwiseTests.AddAndGet_GetAndInc();

        // One slot per pair of actor calls; for example, strideSize 10 and strideCount 3 give 30
        // states and results, walked as three strides of ten.
        int len = config.strideSize*config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        
        // The first barrier is built with stopping false, so every run makes at least two full
        // passes: only a barrier created later can carry a true stopping flag.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // Binding failures are ignored, and the run proceeds without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // swallow
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With config.time zero or negative, stopping is raised right after the threads start, and
        // the run lasts only the minimum two passes.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue, shutting down
            }
        }

        // This flag is read only when a worker builds the next WorkerSync, not during a pass.
        control.stopping = true;

        return threads;
    }

    /**
     * Records, without resetting, the results in worker a's half of the array after the last pass.
     * The split is left = a*len/2, right = (a+1)*len/2; for len 7, worker 0 takes slots 0..2 and
     * worker 1 takes slots 3..6, so the halves never overlap and together cover every slot.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_GetAndInc test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];

            cnt.record(r, 1);
        }
    }
    /**
     * Uses the same split as evbelix_ni_consume_final but prepares the half for another pass: each
     * slot gets a new S, and its result is zeroed after being recorded.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_GetAndInc test, int len, int a) {
        int left = a * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];

            // A fresh state lets the next pass start from a new S rather than the one both actors
            // just updated.
            ls[c] = new AtomicLongPairwiseTests.S();

            cnt.record(r, 1);

            // Zeroing comes after record, so the counter sees the values written during this pass.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker that runs actor1 on every slot; it shares ss, rs and test with the actor2 worker and
     * reads the enclosing runner's config, control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.AddAndGet_GetAndInc test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.AddAndGet_GetAndInc test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each loop iteration is one pass over the whole array; the returned counter holds the
         * results from worker 0's half across all passes.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            // Worker 0 binds to the first entry of localAffinityMap and worker 1 to the second.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                // After each stride the target passed to awaitCheckpoint grows by two, the party
                // count given to WorkerSync; with three strides the targets are 2, 4 and 6.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, (start + stride));
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // stopping was fixed when this barrier was built, and both workers hold the same
                // barrier, so they take the exit branch in the same pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                // Only this worker's half (a = 0) is consumed and reset; the other half belongs to
                // the actor2 worker.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);

                // Only the worker whose tryStartUpdate succeeds installs the next barrier, copying
                // the current control.stopping into it; both workers then call postUpdate on the
                // old barrier.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.AddAndGet_GetAndInc lt = test;
            AtomicLongPairwiseTests.S[] ls = this.ss;
            JJ_Result[] lr = this.rs;

            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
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
     * Mirrors the actor1 worker but calls actor2, binds to localAffinityMap[1] and consumes the
     * second half (a = 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.AddAndGet_GetAndInc test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.AddAndGet_GetAndInc test) {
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
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, (start + stride));
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.AddAndGet_GetAndInc lt = test;
            AtomicLongPairwiseTests.S[] ls = this.ss;
            JJ_Result[] lr = this.rs;

            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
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
