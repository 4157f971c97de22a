/*
 * Runs the two actors of the GetAndSet_CAS test concurrently, over and over, on arrays of fresh S
 * and JJ_Result objects, and tallies each finished JJ_Result in a Counter. sanityCheck first runs
 * one actor pair once on plain threads, then hands a resource estimator to
 * config.adjustStrideCount. internalRun allocates strideSize*strideCount slots, starts the two
 * CounterThreads, sleeps for config.time milliseconds and then raises control.stopping. Each
 * worker walks every slot stride by stride, calling awaitCheckpoint on the shared WorkerSync after
 * each stride. After a full pass it records its half of the results, and one thread installs a new
 * WorkerSync that carries the current stopping flag.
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

@SuppressWarnings("UnusedDeclaration")
public final class AtomicLongFieldUpdaterPairwiseTests_GetAndSet_CAS_evbelix extends Runner<JJ_Result> {

    /**
     * Read by both workers at the start of every pass. It is written by internalRun and by
     * whichever worker wins tryStartUpdate, so volatile makes the replacement visible to the other
     * worker.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_GetAndSet_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a throwing actor fails sanityCheck
        // before any sizing work is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs a single actor1 call on the t, s and r it was given; actor2 gets the same three objects
     * through its own thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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

    /**
     * Counterpart of the actor1 wrapper, calling actor2 on the same t, s and r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
     * Both threads share one S and one JJ_Result. The result is recorded once, and only if neither
     * thread threw.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        // thread1 is joined and checked first, so if it threw, its throwable propagates before
        // thread2 is joined.
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        } else {
            thread1.purge();
        }
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        } else {
            thread2.purge();
        }
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every slot of the estimator's arrays. It returns the bytes allocated around
     * that loop, measured by AllocProfileSupport readings taken on this thread.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // The difference of two readings, e.g. 5200 - 4000 gives 1200 bytes.
            return (alloc2 - alloc1);
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // A fresh GetAndSet_CAS is created here, so the two resource threads call their actors
            // on different test instances while sharing ls and lr.
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Counterpart of the actor1 resource thread, calling actor2 on the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            return (alloc2 - alloc1);
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS t = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Used by adjustStrideCount to try a given size. It accumulates bytes into cnts[0] and
     * nanoseconds into cnts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds size fresh pairs and runs both actors across all of them on two threads. It
         * records every result, then adds the worker allocations plus this thread's own allocation
         * delta to cnts[0] and the wall time to cnts[1].
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS test = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS();
            JJ_Result r;
            AtomicLongFieldUpdaterPairwiseTests.S s;
            for (int c = 0; c < size; c++) {
                s = new AtomicLongFieldUpdaterPairwiseTests.S();
                r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();
            try {
                thread1.join();
                // If the join is interrupted, neither this thread's byte count nor its purge
                // happens, and execution moves on to thread2.
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
                // no luck
            }
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
                // no luck
            }
            // Results are recorded only after both joins, so any slot a thread has not yet touched
            // is still counted.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // Adds to cnts rather than assigning, so repeated runWith calls on the same array
            // accumulate totals.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The outcome of this call is left in config; nothing is returned here.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the two started threads without joining them; each one's Counter comes from its own
     * internalRun.
     */
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS test = new AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS();
        // Total slot count. For example, strideSize 100 and strideCount 4 give 400 S/JJ_Result
        // pairs.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync has stopping set to false, so every worker completes at least one
        // full pass even when config.time is zero or less.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start, so any later WorkerSync a worker builds starts with
        // stopping false until the line below sets it.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // oh well, go without affinity
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        // Both threads get the same arrays and the same test instance.
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads)  {
            t.start();
        }

        // Allow to run for some time, then proceed with shutdown.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Fall through
            }
        }
        // Workers do not read this directly. It only reaches them through the next WorkerSync
        // built after a pass, so they finish the current pass and one more before stopping.
        control.stopping = true;

        return threads;
    }

    /**
     * Used on the final pass only. It records this actor's half of the results and leaves ls and
     * lr as they are.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS test, int len, int actorIndex) {
        // This uses the same split as evbelix_consume_reinit. Nothing is reset because no later
        // round reads these slots.
        int left = (actorIndex * len) / 2;
        int right = ((actorIndex + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            // Feedback from the actor.
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records this actor's half of the results, then prepares those slots for the next pass. The
     * two halves never overlap, so the two workers never write the same slot here.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS test, int len, int actorIndex) {
        // For len 10, actor 0 gets 0..4 and actor 1 gets 5..9. For an odd len of 7, actor 0 gets
        // 0..2 and actor 1 gets 3..6, because integer division rounds down.
        int left = (actorIndex * len) / 2;
        int right = ((actorIndex + 1) * len) / 2;

        // Consume the previous workload.
        for (int c = left; c < right; c++) {
            // Feedback from the actor.
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];

            // Each slot gets a newly constructed S, so the next pass starts from a fresh state
            // object instead of one the actors already changed.
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            cnt.record(r, 1);

            // The JJ_Result objects are reused rather than replaced, so both fields are zeroed
            // after their value has been recorded.
            r.r1 = 0;
            r.r2 = 0;

        }
    }

    /**
     * Inner rather than static, so it reads the runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS test) {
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
         * Loops over full passes until a pass runs under a WorkerSync whose stopping flag is set.
         * It then records its half one last time and returns the counter it built up.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            int check;
            int start;
            int end;
            WorkerSync sync;

            Counter<JJ_Result> counter = new Counter<>();

            // Actor 1 is pinned using entry 0 of localAffinityMap; actor 2 uses entry 1.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // Read once per pass, so a WorkerSync installed during this pass only takes effect
                // on the next one.
                sync = workerSync;

                start = 0;
                check = 0;
                while (start < len) {
                    end = start + stride;

                    evbelix_stride_actor1(start, end);
                    // The value passed grows by two per stride, so with strideCount 3 the calls
                    // pass 2, 4 and 6 within one pass.
                    check += 2;
                    sync.awaitCheckpoint(check);
                    start += stride;
                }

                // Checked only after the whole pass, so every slot has been run by both actors
                // before the results are consumed.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }

                // Consumes this actor's half before tryStartUpdate, so the new WorkerSync is
                // installed only after that half is recorded and reset.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only a thread whose tryStartUpdate returns true builds the replacement; it
                // copies control.stopping as it stands at that moment.
                if (sync.tryStartUpdate()) {
                    AtomicLongFieldUpdaterPairwiseTests_GetAndSet_CAS_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both workers call postUpdate on the old sync, whether or not they performed the
                // replacement.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots start through end-1. The arrays and test are copied into locals
         * first, so the loop does not re-read the fields on each step.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor1(s, r);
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
     * Mirror of EvbelixThread_actor1 for actor2; it consumes and resets the upper half of the
     * slots (actorIndex 1).
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS test) {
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

            int check;
            int start;
            int end;
            WorkerSync sync;

            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Entry 1 keeps actor 2 on a different affinity slot from actor 1.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                sync = workerSync;

                start = 0;
                check = 0;
                while (start < len) {
                    end = start + stride;

                    evbelix_stride_actor2(start, end);
                    check += 2;
                    sync.awaitCheckpoint(check);
                    start += stride;
                }

                if (sync.stopping) {
                    // Index 1 selects the upper half, matching the reset done by
                    // evbelix_consume_reinit in earlier passes.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    AtomicLongFieldUpdaterPairwiseTests_GetAndSet_CAS_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Same stride walk as actor 1, but it calls actor2 on each slot.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.GetAndSet_CAS lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor2(s, r);
            }
        }

        /**
         * Drops the references to the shared arrays and test.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
