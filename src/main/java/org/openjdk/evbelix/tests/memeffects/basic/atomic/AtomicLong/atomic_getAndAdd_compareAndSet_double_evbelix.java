/*
 * Drives the atomic_getAndAdd_compareAndSet_double test with two worker threads, one per actor,
 * over state and JD_Result arrays paired by index. sanityCheck runs each actor once on a single
 * state, then passes TestResourceEstimator to config so it can size strideCount, recording every
 * resulting outcome. internalRun builds the arrays, installs a WorkerSync for two workers, starts
 * the threads, sleeps for config.time and then sets control.stopping. Each worker runs its actor
 * over all strides and syncs at each checkpoint. Between rounds it counts and resets its half, and
 * the thread that wins tryStartUpdate installs a new WorkerSync that carries the stop flag.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicLong;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JD_Result;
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
 * Runs the two actors over arrays of state and result objects, pairing them by index, and records
 * each result once per round.
 */
public final class atomic_getAndAdd_compareAndSet_double_evbelix extends Runner<JD_Result> {

    /**
     * Volatile so that a replacement installed by one actor thread is seen by the other at the top
     * of its next round.
     */
    volatile WorkerSync workerSync;

    /**
     * config is kept by the base Runner and read later as config.strideSize, config.time and the
     * like.
     */
    public atomic_getAndAdd_compareAndSet_double_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception from an actor is thrown before any sizing runs
     * start.
     */
    @Override
    public void sanityCheck(Counter<JD_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);

        evbelix_sanityCheck_Resource(counter);

    }

    /**
     * Thread for the API check that calls actor1 on s once; the caller checks throwable() after
     * join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        atomic_getAndAdd_compareAndSet_double t;
        atomic_getAndAdd_compareAndSet_double s;
        JD_Result r;

        public EvbelixThread_APICheck_actor1(atomic_getAndAdd_compareAndSet_double t, atomic_getAndAdd_compareAndSet_double s, JD_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor2 on s once, writing into the r that evbelix_sanityCheck_API records afterwards.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        atomic_getAndAdd_compareAndSet_double t;
        atomic_getAndAdd_compareAndSet_double s;
        JD_Result r;

        public EvbelixThread_APICheck_actor2(atomic_getAndAdd_compareAndSet_double t, atomic_getAndAdd_compareAndSet_double s, JD_Result r) {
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
     * Runs each actor once on a single instance so exceptions surface before the timed run. If
     * both actors fail, actor1's error is the one thrown.
     */
    private void evbelix_sanityCheck_API(Counter<JD_Result> counter) throws Throwable {
        // A single fresh state and result, so this check is independent of the arrays used later.
        atomic_getAndAdd_compareAndSet_double s = new atomic_getAndAdd_compareAndSet_double();
        JD_Result r = new JD_Result();

        // Both threads get the same s and r and null for t, so actor2's read sees whatever actor1
        // has done by then.
        VoidThread tA1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread tA2 = new EvbelixThread_APICheck_actor2(null, s, r);

        // Both start before either join, so the two actors can run at the same time.
        tA1.start();
        tA2.start();

        tA1.join();
        if (tA1.throwable() != null) {
            throw tA1.throwable();
        }
        // Drops the thread's references once its result has been read.
        tA1.purge();

        // Joined only after tA1 is checked, so a failure in tA1 is thrown without waiting for tA2.
        tA2.join();
        if (tA2.throwable() != null) {
            throw tA2.throwable();
        }
        tA2.purge();

        // Reached only if neither actor threw; adds exactly one outcome to counter.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size states and returns, via result(), the bytes
     * AllocProfileSupport reports as allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        atomic_getAndAdd_compareAndSet_double[] ss;
        JD_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(atomic_getAndAdd_compareAndSet_double[] ss, JD_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - pre;
        }

        private void evbelix_check_actor1(atomic_getAndAdd_compareAndSet_double[] ss, JD_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Like the actor1 resource thread, but calls actor2 with rs[i], so each state writes into the
     * result at its own index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        atomic_getAndAdd_compareAndSet_double[] ss;
        JD_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(atomic_getAndAdd_compareAndSet_double[] ss, JD_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long pre = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - pre;
        }

        private void evbelix_check_actor2(atomic_getAndAdd_compareAndSet_double[] ss, JD_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Used only by evbelix_sanityCheck_Resource; each runWith call runs both actors once over size
     * fresh pairs and adds size outcomes to counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<JD_Result> counter;

        public TestResourceEstimator(Counter<JD_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds allocated bytes to allocs[0] and elapsed nanoseconds to allocs[1]. Both accumulate
         * across calls and are never reset here.
         */
        @Override
        public void runWith(int size, long[] allocs) {
            final long startTime = System.nanoTime();
            final long startAlloc = AllocProfileSupport.getAllocatedBytes();
            // Built after startAlloc is read, so the arrays and their objects count in the
            // whole-call delta.
            atomic_getAndAdd_compareAndSet_double[] ss = new atomic_getAndAdd_compareAndSet_double[size];
            JD_Result[] rs = new JD_Result[size];
            for (int i = 0; i < size; i++) {
                atomic_getAndAdd_compareAndSet_double s = new atomic_getAndAdd_compareAndSet_double();
                JD_Result r = new JD_Result();
                rs[i] = r;
                ss[i] = s;
            }

            // Both threads share ss and rs and start before either is joined.
            LongThread tA1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread tA2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            tA1.start();
            tA2.start();

            // An interrupted join is swallowed, and that actor's allocation is then left out of
            // allocs[0].
            try {
                tA1.join();
                allocs[0] += tA1.result();
                tA1.purge();
            } catch (InterruptedException ignore) {}

            try {
                tA2.join();
                allocs[0] += tA2.result();
                tA2.purge();
            } catch (InterruptedException ignore) {}

            // Recorded after both joins return, so each result holds what its actor2 call wrote;
            // exactly size outcomes are added.
            for (int i = 0; i < size; i++) {
                JD_Result r = rs[i];
                counter.record(r, 1L);
            }

            // endTime is taken after recording, so allocs[1] includes the counter updates as well
            // as the actor runs.
            final long endTime = System.nanoTime();
            final long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // This delta spans the whole call, including the arrays built above, and is added on
            // top of the per-actor figures.
            allocs[0] += (endAlloc - startAlloc);
            allocs[1] += (endTime - startTime);
        }

    }

    /**
     * Any throwable from adjustStrideCount propagates out of sanityCheck.
     */
    private void evbelix_sanityCheck_Resource(Counter<JD_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        // Results recorded while the config sizes strideCount also land in the sanity counter.
        config.adjustStrideCount(estimator);
    }
    
    /**
     * Returns the two worker threads while they are still running; each ends after a round whose
     * WorkerSync carries stopping true.
     */
    @Override
    public ArrayList<CounterThread<JD_Result>> internalRun() {
        // Each round covers stride pairs in chunks of strideSize; for example, strideSize 4 and
        // strideCount 3 give 12 pairs in 3 chunks.
        int stride = config.strideSize * config.strideCount;

        // Every slot is filled before the threads start, so no worker reads a null element;
        // strideSize times strideCount must fit in an int.
        atomic_getAndAdd_compareAndSet_double[] ss = new atomic_getAndAdd_compareAndSet_double[stride];
        JD_Result[] rs = new JD_Result[stride];
        for (int i = 0; i < stride; i++) {
            atomic_getAndAdd_compareAndSet_double s = new atomic_getAndAdd_compareAndSet_double();
            JD_Result r = new JD_Result();
            ss[i] = s;
            rs[i] = r;
        }

        // The 2 is the worker count. It must match the number of actor threads and the checkpoint
        // step.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Cleared before the threads start so a stop flag left from an earlier run does not end
        // this one.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding failures are ignored
            }
        }

        // Capacity 2 matches the two workers and the WorkerSync count.
        ArrayList<CounterThread<JD_Result>> threads = new ArrayList<>(2);

        // Both threads share ss and rs and get null for test; actor1 is first in the list.
        threads.add(new EvbelixThread_actor1(ss, rs, null));

        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<JD_Result> thread : threads) {
            thread.start();
        }

        // With time 0 or less the sleep is skipped, but the first WorkerSync was built with
        // stopping false, so each worker still runs at least two full rounds.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Threads still finish the round in progress. The flag only reaches them through the next
        // WorkerSync an actor creates.
        control.stopping = true;

        return threads;
    }

    /**
     * Records the last round's results without reinitialising them. Thread tid owns [tid*stride/2,
     * (tid+1)*stride/2); with stride 5, tid 0 gets 0..1 and tid 1 gets 2..4.
     */
    public static void evbelix_ni_consume_final(Counter<JD_Result> c, atomic_getAndAdd_compareAndSet_double[] iss, JD_Result[] irs, atomic_getAndAdd_compareAndSet_double is, int stride, int tid) {
        final int from = tid * stride / 2;
        final int to = (tid + 1) * stride / 2;

        for (int i = from; i < to; i++) {
            JD_Result r = irs[i];
            atomic_getAndAdd_compareAndSet_double s = iss[i];
            // Counts the result as it stands; neither r nor iss[i] is changed.
            c.record(r, 1L);
        }
    }

    /**
     * Uses the same split as the final pass, so the two actors never consume the same index.
     */
    public static void evbelix_consume_reinit(Counter<JD_Result> c, atomic_getAndAdd_compareAndSet_double[] iss, JD_Result[] irs, atomic_getAndAdd_compareAndSet_double is, int stride, int tid) {
        final int from = tid * stride / 2;
        final int to = (tid + 1) * stride / 2;

        for (int i = from; i < to; i++) {
            JD_Result r = irs[i];
            atomic_getAndAdd_compareAndSet_double s = iss[i];

            // A fresh state replaces the used one so the next round starts from default fields.
            iss[i] = new atomic_getAndAdd_compareAndSet_double();
            // Recorded before the fields are zeroed, so the count reflects this round.
            c.record(r, 1L);
            // Zeroed so no result carries values over from the previous round.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Non-static so it can read the runner's config, workerSync and control; it runs actor1 round
     * after round on the shared arrays and returns its own count of the lower half.
     */
    public class EvbelixThread_actor1 extends CounterThread<JD_Result> {

        atomic_getAndAdd_compareAndSet_double[] ss;
        JD_Result[] rs;
        atomic_getAndAdd_compareAndSet_double test;

        public EvbelixThread_actor1(atomic_getAndAdd_compareAndSet_double[] ss, JD_Result[] rs, atomic_getAndAdd_compareAndSet_double test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JD_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JD_Result> evbelix_iteration_actor1() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            // Each worker fills its own Counter, and the two are returned separately from
            // internalRun.
            Counter<JD_Result> c = new Counter<JD_Result>();
            if (config.localAffinity) {
                // Binds to entry 0 of the affinity map; actor2 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once so that the stride loop, the stop check and the update all use the
                // same sync, even if the other thread swaps workerSync meanwhile.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                // stride is a multiple of strideSize, so each round has strideCount chunks; with
                // strideSize 4 and strideCount 3, the checkpoints are 2, 4 and 6.
                for (int first = 0; first < stride; first += strideSize) {
                    int last = first + strideSize;
                    evbelix_stride_actor1(first, last);
                    // Steps by 2 to match the two workers given to WorkerSync.
                    checkpoint += 2;
                    s.awaitCheckpoint(checkpoint);
                }
                // Checked only after a full round, so that round's results are left for the final
                // pass instead of being reinitialised.
                if ((s.stopping)) {
                    break;
                }
                evbelix_consume_reinit(c, ss, rs, test, stride, 0);
                // Only the thread that wins tryStartUpdate installs the next sync, which carries
                // the current control.stopping into the next round.
                if (s.tryStartUpdate()) {
                    // Built with 2 workers like the first sync, so the checkpoint step of 2 still
                    // fits.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers each round, whether or not this one built the new sync.
                s.postUpdate();
            }
            // Reached only through the break above; counts the lower half of the last round.
            evbelix_ni_consume_final(c, ss, rs, test, stride, 0);
            return c;
        }

        private void evbelix_stride_actor1(int start, int end) {
            // Local copies of the fields, so the loop does not reread them.
            atomic_getAndAdd_compareAndSet_double[] ss = this.ss;
            JD_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ss[i].actor1();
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
     * Mirror of EvbelixThread_actor1 for actor2: it binds to affinity map entry 1, writes results
     * into rs and consumes the upper half as tid 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JD_Result> {

        atomic_getAndAdd_compareAndSet_double[] ss;
        JD_Result[] rs;
        atomic_getAndAdd_compareAndSet_double test;

        public EvbelixThread_actor2(atomic_getAndAdd_compareAndSet_double[] ss, JD_Result[] rs, atomic_getAndAdd_compareAndSet_double test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JD_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JD_Result> evbelix_iteration_actor2() {
            final int stride = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<JD_Result> c = new Counter<JD_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Read once per round, like actor1, so a sync installed mid-round is picked up
                // only at the next round.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int first = 0; first < stride; first += strideSize) {
                    int last = first + strideSize;
                    evbelix_stride_actor2(first, last);
                    checkpoint += 2;
                    // Same checkpoint numbers as actor1, in the same order.
                    s.awaitCheckpoint(checkpoint);
                }
                // Both workers read stopping from the same sync, so they leave the loop after the
                // same round.
                if ((s.stopping)) {
                    break;
                }
                // tid 1 covers indices stride/2 up to stride, the part tid 0 leaves.
                evbelix_consume_reinit(c, ss, rs, test, stride, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            // Final count of the upper half; the results are left as they are.
            evbelix_ni_consume_final(c, ss, rs, test, stride, 1);
            return c;
        }

        private void evbelix_stride_actor2(int start, int end) {
            atomic_getAndAdd_compareAndSet_double[] ss = this.ss;
            JD_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                atomic_getAndAdd_compareAndSet_double s = ss[i];
                JD_Result r = rs[i];
                int trap = r.evbelix_trap;
                // rs[i] is the result at the same index as s, so each state writes into its own
                // result.
                s.actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
