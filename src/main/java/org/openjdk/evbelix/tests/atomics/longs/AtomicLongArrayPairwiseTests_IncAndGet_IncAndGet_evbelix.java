/*
 * Runs the IncAndGet_IncAndGet pair from AtomicLongArrayPairwiseTests on two threads and tallies
 * each JJ_Result outcome in a Counter. sanityCheck first runs both actors once on one shared S and
 * JJ_Result. It then lets config.adjustStrideCount size the work through TestResourceEstimator,
 * which times runs and measures their allocation. internalRun allocates strideSize * strideCount
 * slots, starts two CounterThread workers, sleeps for config.time and then raises
 * control.stopping. Each worker walks the slots stride by stride, meeting the other at WorkerSync
 * checkpoints, records half of the results per round, and swaps in a fresh WorkerSync until one
 * carries the stop flag.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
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

public final class AtomicLongArrayPairwiseTests_IncAndGet_IncAndGet_evbelix extends Runner<JJ_Result> {
    /**
     * Shared by internalRun and both workers and replaced between rounds; volatile so a
     * replacement made by one worker is visible to the other and to the next round.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_IncAndGet_IncAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a failure in a single actor call surfaces
     * before any sizing or timed run.
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared objects; purge drops the references after the join so the
     * objects can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
        AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
     * Both actors get the same S and JJ_Result, so the recorded result reflects one real
     * concurrent interleaving.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet t = new AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet();
        final EvbelixThread_APICheck_actor1 actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        final EvbelixThread_APICheck_actor2 actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);
        actor1Thread.start();
        actor2Thread.start();
        // Joins in actor order and rethrows the first stored Throwable; if actor1 failed, actor2
        // is not joined before the throw.
        actor1Thread.join();
        if (actor1Thread.throwable() != null) {
            throw actor1Thread.throwable();
        }
        actor1Thread.purge();
        actor2Thread.join();
        if (actor2Thread.throwable() != null) {
            throw actor2Thread.throwable();
        }
        actor2Thread.purge();
        // The single result is counted once, with weight 1.
        cnt.record(r, 1);
    }

    /**
     * Measures how many bytes its own actor loop allocates; internalRun returns the difference
     * between the AllocProfileSupport readings taken before and after the loop.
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
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * One IncAndGet_IncAndGet instance serves all size slots, and slot c is passed to actor1
         * with its own S and result, as in the timed run.
         */
        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            final AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet t = new AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet();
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

    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same arrays so each slot sees
     * both actors.
     */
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
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            final AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet t = new AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet();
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
     * Gives adjustStrideCount a way to run size slot pairs and report cost; the outcomes of those
     * runs go into the sanity Counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds total allocated bytes to cnts[0] and elapsed nanoseconds to cnts[1]; both are added
         * to, so the caller can sum over several calls.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            // Every slot gets a fresh S and JJ_Result before the threads start, so neither actor
            // reads a null entry.
            final AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            final JJ_Result[] lr = new JJ_Result[size];

            final AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet t = new AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            final EvbelixThread_ResourceCheck_actor1 actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            final EvbelixThread_ResourceCheck_actor2 actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            actor1Thread.start();
            actor2Thread.start();

            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged, but the run still goes on to record results.
            try {
                actor1Thread.join();
                cnts[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException ignored) {
            }

            try {
                actor2Thread.join();
                cnts[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException ignored) {
            }

            // All size results are counted after both joins, so each holds both actors' writes.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            // The difference measured on the calling thread covers the arrays and objects built
            // here, on top of the per-thread counts added above.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    /**
     * Hands the estimator to the config, which decides with it how many strides the timed run
     * uses.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Builds all state up front, starts the two workers and returns them while they may still be
     * running their last round.
     */
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {

        final AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet test = new AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet();

        // For example, strideSize 100 and strideCount 4 give 400 slots, shared by both workers.
        int len = config.strideSize * config.strideCount;
        final AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        final JJ_Result[] lr = new JJ_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // Two parties, matching the two workers added below; its first argument is later filled
        // from control.stopping when a worker replaces it.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // Binding errors are swallowed, so a platform without affinity support still runs the
        // test.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignore) { /* do nothing */ }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);

        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep and stopping is raised at once; workers still
        // finish the round they are in.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers see this only through the next WorkerSync a worker builds, so stopping takes
        // effect one round later.
        control.stopping = true;

        return threads;
    }

    /**
     * Records this thread's share of the results without reinitializing them.
     * @param cnt counter to handle the results
     * @param ls instances
     * @param lr results
     * @param test testing instance
     * @param len length of results
     * @param index thread index evaluating consumes
     */

     public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet test, int len, int index) {
        // Splits the slots by integer division: len 10 gives index 0 the range 0 to 5 and index 1
        // the range 5 to 10; len 7 gives 0 to 3 and 3 to 7, so the halves never overlap and
        // together cover every slot.
        int left = index * len / 2;
        int right = (index + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records this thread's share of the results and resets states and results for the next round.
     * @param cnt counter to handle the results
     * @param ls instances
     * @param lr results
     * @param test testing instance
     * @param len length of results
     * @param index thread index evaluating consumes
     */

    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet test, int len, int index) {
        // Uses the same split as evbelix_ni_consume_final, so the two workers never reset the
        // same slot.
        int left = index * len / 2;
        int right = (index + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            // A fresh S means the next round starts from a new state object, not the one both
            // actors just changed.
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1);
            // Zeroing happens after the record so the counter sees this round's values, not the
            // reset ones.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    

    /**
     * Worker for actor1; it reads config, control and workerSync from the enclosing runner, which
     * is why it is an inner class.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet test;
        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet test) {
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
         * Each pass over all slots is one round; the loop ends only in a round whose WorkerSync
         * reports stopping.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            // Worker 0 takes the first affinity entry and worker 1 the second.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so both the checkpoints and the update below use the same
                // object even if the other worker has already installed a new one.
                WorkerSync sync = workerSync;
                int check = 0;

                
                // Strides go from 0 to len in steps of stride; with len 400 and stride 100 the
                // starts are 0, 100, 200 and 300.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);

                    // The target grows by 2 per stride, giving 2, 4, 6 and 8 for four strides;
                    // both workers pass the same sequence.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                

                // Index 0 here and 1 in the other worker select disjoint halves of the results.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                    // Only the worker whose tryStartUpdate succeeds builds the next WorkerSync,
                    // with the current control.stopping, so only one replacement is made per
                    // round.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Called by both workers after the optional update, before either starts the
                    // next round.
                    sync.postUpdate();
                }
            }
        }

        /**
         * Copies fields into locals, then runs actor1 on slots start up to end, exclusive; the
         * other worker runs actor2 on the same slots at the same time.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                // requireNonNull throws NullPointerException if the slot holds no S.
                int trap_s = (Objects.requireNonNull(s).evbelix_trap);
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
     * Worker for actor2, built like the actor1 worker but using affinity entry 1 and result index
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet test;
        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet test) {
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
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Uses the second affinity entry so the two workers can be placed apart.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);

                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                

                // On the stop round the results are recorded but not reset, since no further round
                // follows.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Same walk as the actor1 stride, so for each c both actors touch ls[c] and lr[c]
         * concurrently.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.IncAndGet_IncAndGet lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                int trap_s = (Objects.requireNonNull(s).evbelix_trap);
                lt.actor2(s, r);
            }
        }

        /**
         * Drops the arrays and test instance once the runner no longer needs this thread's data.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
