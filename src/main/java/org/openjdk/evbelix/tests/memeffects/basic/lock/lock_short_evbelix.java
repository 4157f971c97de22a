/*
 * Runs a two-thread memory-effects test in which one thread calls actor1 and the other calls
 * actor2(result) on the same lock_short instances, then tallies the IS_Result outcomes into
 * counters. Sanity checks run first: one single-shot call of both actors, then a resource estimate
 * that measures allocated bytes and elapsed time for one stride. In the main run, internalRun
 * fills count state and result slots, starts both worker threads and sleeps for the configured
 * time before raising the stop flag. The workers walk the arrays stride by stride, meeting at
 * WorkerSync checkpoints between strides. They share a volatile WorkerSync that is swapped out at
 * the end of every round.
 */
package org.openjdk.evbelix.tests.memeffects.basic.lock;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IS_Result;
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

public final class lock_short_evbelix extends Runner<IS_Result> {

    /**
     * Shared by both worker threads; each worker reads it once per round, and one of them replaces
     * it at the end of that round with a new instance carrying the current stop flag.
     */
    volatile WorkerSync workerSync;

    public lock_short_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /* **************************************************************** *
     *
     * Sanity tests
     *
     * **************************************************************** */

    // ------------------------------------ Sanity APICheck ------------------------------------

    @Override
    public void sanityCheck(Counter<IS_Result> counter) throws Throwable {
        // The API check runs first, so a call that throws surfaces before any timing or allocation
        // measurement.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on the shared state; the t field is passed null by the API check and never
     * read.
     */
    @SuppressWarnings("unused")
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        lock_short t;
        lock_short s;
        IS_Result r;
        public EvbelixThread_APICheck_actor1(lock_short t, lock_short s, IS_Result r) {
            super("EvbelixThread_APICheck_actor1");
    		this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor1();
        }
        public void purge() {
    		this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    @SuppressWarnings("unused")
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        lock_short t;
        lock_short s;
        IS_Result r;
        public EvbelixThread_APICheck_actor2(lock_short t, lock_short s, IS_Result r) {
            super("EvbelixThread_APICheck_actor2");
    		this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor2(r);
        }
        public void purge() {
    		this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    @SuppressWarnings("unused")
    private void evbelix_sanityCheck_API(Counter<IS_Result> counter) throws Throwable {
        // One state object and one result are shared by both actors, so this check makes exactly
        // one concurrent call of each actor.
        lock_short s = new lock_short();
        IS_Result r = new IS_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        actor1.start();
        actor2.start();
        actor1.join();
        // Any throwable captured by the actor thread is rethrown here, so a failing actor aborts
        // the sanity check before its result is recorded.
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();

        // Records the single outcome with weight 1.
        counter.record(r, 1);
    }

    // ------------------------------------ Sanity ResourceCheck ------------------------------------

    @SuppressWarnings("unused")
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * The index range 0..strideSize-1 in ss lines up with the same range in rs, so slot i of
         * each array belongs to the same test case.
         */
        lock_short[] ss;
        IS_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor1(lock_short[] ss, IS_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            // The allocated-bytes reading is taken inside the actor thread, around the stride loop
            // only, and the difference is returned as this thread's result.
            long startResources = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, strideSize);
            return (AllocProfileSupport.getAllocatedBytes() - startResources);
        }

        private void evbelix_check_actor1(lock_short[] ss, IS_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    @SuppressWarnings("unused")
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        lock_short[] ss;
        IS_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor2(lock_short[] ss, IS_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startResources = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, strideSize);
            return (AllocProfileSupport.getAllocatedBytes() - startResources);
        }

        private void evbelix_check_actor2(lock_short[] ss, IS_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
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
     * Gives config.adjustStrideCount one measured run per call of runWith. counts[0] collects
     * allocated bytes and counts[1] collects elapsed nanoseconds, both added to what is already
     * there.
     */
    @SuppressWarnings("unused")
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IS_Result> counter;

        public TestResourceEstimator(Counter<IS_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strideSize, long[] counts) {
            // Holds the start timestamp until it is turned into an elapsed time at the end of this
            // method.
            long delta = System.nanoTime();
            long startResources = AllocProfileSupport.getAllocatedBytes();

            // reserve the state objects
            lock_short[] ss = new lock_short[strideSize];
            IS_Result[] rs = new IS_Result[strideSize];
            for (int i = 0; i < strideSize; i++) {
                lock_short s = new lock_short();
                IS_Result r = new IS_Result();
                rs[i] = r;
                ss[i] = s;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strideSize);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strideSize);
            actor1.start();
            actor2.start();
            // If the join is interrupted, this actor's byte count is not added and its purge is
            // skipped.
            try {
                actor1.join();
                long actor_delta = actor1.result();
                counts[0] += actor_delta;
                actor1.purge();
            } catch (InterruptedException e) {}
            try {
                actor2.join();
                long actor_delta = actor2.result();
                counts[0] += actor_delta;
                actor2.purge();
            } catch (InterruptedException e) {}

            // Every slot's outcome is recorded, so running the estimate also feeds the sanity
            // counter.
            for (int i = 0; i < strideSize; i++) {
                counter.record(rs[i], 1);
            }

            delta = System.nanoTime() - delta;
            // Now holds the bytes allocated across the whole run: state setup, both actors and
            // recording.
            startResources = AllocProfileSupport.getAllocatedBytes() - startResources;

            // The actors' own measurements were already added above, so their allocations count
            // twice in counts[0], once per actor and once in this total.
            counts[0] += startResources;
            counts[1] += delta;
            }
        }
    @SuppressWarnings("unused")
    private void evbelix_sanityCheck_Resource(Counter<IS_Result> counter) throws Throwable {
        // The estimator records into the same counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /* **************************************************************** *
     *
     * Concurrency tests: iteration controller
     *
     * **************************************************************** */

    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<CounterThread<IS_Result>> internalRun() {
        // With strideSize 4 and strideCount 3 this is 12 slots, walked by each worker as three
        // strides: 0..3, 4..7 and 8..11.
        int count = config.strideSize * config.strideCount;
        lock_short[] ss = new lock_short[count];
        IS_Result[] rs = new IS_Result[count];

        for (int i = 0; i < count; i++) {
            ss[i] = new lock_short();
            rs[i] = new IS_Result();
        }

        // The first sync always carries stopping=false, so the first round always ends in the
        // reinit path.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Cleared before the threads start, so a stop flag left over from an earlier run does not
        // end this one early.
        control.stopping = false;

        // A binding failure is ignored and the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // no affinity support
            }
        }

        ArrayList<CounterThread<IS_Result>> threads = new ArrayList<>(2);
        // The test argument is null, and neither worker reads its test field.
        EvbelixThread_actor1 t_actor1 = new EvbelixThread_actor1(ss, rs, null);
        threads.add(t_actor1);
        EvbelixThread_actor2 t_actor2 = new EvbelixThread_actor2(ss, rs, null);
        threads.add(t_actor2);

        for (CounterThread<IS_Result> thread : threads) {
            thread.start();
        }

        // A zero or negative time skips the sleep, and the stop flag is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }

        // The workers only see this through the next WorkerSync built at a round's end. Because
        // the first sync has stopping=false, at least two full rounds run even when time is zero.
        control.stopping = true;

        // The threads are still running when they are returned; each thread's counter is the value
        // its internalRun returns.
        return threads;
    }

    /* **************************************************************** *
     *
     * Concurrency tests: worker kernels
     *
     * **************************************************************** */

    @SuppressWarnings("unused")
    public static void evbelix_ni_consume_final(Counter<IS_Result> counter, lock_short[] ss, IS_Result[] rs, lock_short test, int strideSize, int tid) {
        // With strideSize 7 (the full slot count is passed here), tid 0 covers 0..2 and tid 1
        // covers 3..6. The two halves meet at (7/2)=3, so together they cover every slot once.
        int base = tid * strideSize / 2;
        int max = (tid + 1) * strideSize / 2;
        for (int i = base; i < max; i++) {
            final IS_Result r = rs[i];
            final lock_short s = ss[i];
            counter.record(r, 1);
        }
    }
    @SuppressWarnings("unused")
    public static void evbelix_consume_reinit(Counter<IS_Result> counter, lock_short[] ss, IS_Result[] rs, lock_short test, int strideSize, int tid) {
        int base = tid * strideSize / 2;
        int max = (tid + 1) * strideSize / 2;
        for (int i = base; i < max; i++) {
            final IS_Result r = rs[i];
            final lock_short s = ss[i];
            // Gives this slot a fresh state object for the next round, so a round never sees state
            // left by the previous one.
            ss[i] = new lock_short();
            counter.record(r, 1);

            // Clears the result fields in place; the IS_Result objects themselves are reused
            // across rounds.
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    @SuppressWarnings("unused")
    public class EvbelixThread_actor1 extends CounterThread<IS_Result> {
        lock_short[] ss;
        IS_Result[] rs;
        lock_short test;

        public EvbelixThread_actor1(lock_short[] ss, IS_Result[] rs, lock_short test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IS_Result> evbelix_iteration_actor1() {
            int count = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IS_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Worker 0 uses the first entry of the affinity map; worker 1 uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            main_loop:
            while (true) {
                // Reading the sync once keeps every checkpoint and the stop test of this round on
                // the same instance, even after the other worker installs a new one.
                final WorkerSync s = workerSync;
                int checkpoint = 0;

                // The checkpoint grows by 2 after each stride, matching the two workers given to
                // WorkerSync. With count 12 and strideSize 4, the values are 2, 4 and 6.
                for (int i = 0; i < count; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    checkpoint += 2;
                    s.awaitCheckpoint(checkpoint);
                }

                // Only the sync read at the start of this round is checked, so a stop raised
                // mid-round takes effect one round later.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, count, 0);
                    break main_loop;
                }

                // Each worker consumes and resets only its own half of the slots (tid 0 here, tid
                // 1 in the other worker).
                evbelix_consume_reinit(counter, ss, rs, null, count, 0);
                // Only the worker that wins tryStartUpdate installs the next sync, and it copies
                // control.stopping into it.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both workers call postUpdate on the old sync, whether or not they won the
                // update.
                s.postUpdate();

            }

            return counter;
        }

        private void evbelix_stride_actor1(int base, int max) {
            lock_short[] ss = this.ss;
            IS_Result[] rs = this.rs;
            for (int i = base; i < max; i++) {
                final lock_short s = ss[i];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            // Drops the thread's references to the shared arrays once it is done.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    @SuppressWarnings("unused")
    public class EvbelixThread_actor2 extends CounterThread<IS_Result> {
        lock_short[] ss;
        IS_Result[] rs;
        lock_short test;

        public EvbelixThread_actor2(lock_short[] ss, IS_Result[] rs, lock_short test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IS_Result> evbelix_iteration_actor2() {
            int count = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IS_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            main_loop:
            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;

                for (int i = 0; i < count; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    checkpoint += 2;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    // Worker 1 records the upper half of the slots on its final round, without
                    // resetting them.
                    evbelix_ni_consume_final(counter, ss, rs, null, count, 1);
                    break main_loop;
                }

                evbelix_consume_reinit(counter, ss, rs, null, count, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();

            }

            return counter;
        }

        private void evbelix_stride_actor2(int base, int max) {
            lock_short[] ss = this.ss;
            IS_Result[] rs = this.rs;
            for (int i = base; i < max; i++) {
                final lock_short s = ss[i];
                final IS_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;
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
}
