/*
 * Drives DoubleTest instances through a two-actor harness and counts their DD_Result outcomes.
 * sanityCheck first runs each actor once on a shared instance. It then lets a ResourceEstimator
 * time and size trial runs, so the config can choose strideCount. internalRun allocates
 * strideSize*strideCount instance/result pairs, starts one CounterThread per actor and, after
 * config.time milliseconds, sets control.stopping. Each worker walks the arrays in parts and
 * checks in on a WorkerSync after each part. At a round's end each actor records and reinitialises
 * its own half, and one of them publishes the next WorkerSync, which carries the stop flag.
 */
package org.openjdk.evbelix.tests.coherence.varHandles.byteBuffer.heap.big.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.DD_Result;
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
 * config and control come from Runner; the inner worker classes read both.
 */
public final class DoubleTest_evbelix extends Runner<DD_Result> {

    /**
     * Replaced at the end of each round by whichever worker wins tryStartUpdate; volatile so the
     * other worker's per-round read sees the new instance.
     */
    volatile WorkerSync workerSync;

    public DoubleTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<DD_Result> counter) throws Throwable {
        // The API check runs first, so a throwable from an actor propagates before any resource
        // estimation starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check; evbelix_sanityCheck_API passes null for t and shares s
     * and r with the actor2 thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        DoubleTest t;
        DoubleTest s;
        DD_Result r;

        public EvbelixThread_APICheck_actor1(DoubleTest t, DoubleTest s, DD_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 takes no result; r is held only so purge can drop it.
            s.actor1();
        }

        @Override
        public void purge() {
            // Drops the references so the test and result objects can be collected once the thread
            // has been joined.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        DoubleTest t;
        DoubleTest s;
        DD_Result r;

        public EvbelixThread_APICheck_actor2(DoubleTest t, DoubleTest s, DD_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Hands the shared result to actor2; it is recorded only once both threads have been
            // joined.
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
     * Runs each actor once on a single instance. A throwable from either thread is rethrown before
     * the result is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<DD_Result> counter) throws Throwable {
        // A fresh instance and result, separate from the arrays used in the measured run.
        DoubleTest s = new DoubleTest();
        DD_Result r = new DD_Result();
        // Both threads get the same s and r, so the two actors race on one instance just as in the
        // measured run.
        VoidThread EvbeLixThread_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread EvbeLixThread_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        EvbeLixThread_actor1.start(); EvbeLixThread_actor2.start();
        // Actor 1 is joined first and purged, then actor 2. A failure in actor 1 is rethrown
        // without joining actor 2.
        EvbeLixThread_actor1.join(); if (EvbeLixThread_actor1.throwable() != null) throw EvbeLixThread_actor1.throwable(); EvbeLixThread_actor1.purge(); EvbeLixThread_actor2.join(); if (EvbeLixThread_actor2.throwable() != null) throw EvbeLixThread_actor2.throwable(); EvbeLixThread_actor2.purge(); counter.record(r, 1);
    }

    /**
     * Returns, as its long result, the bytes allocated while running actor1 over all size
     * instances.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        DoubleTest[] ss;
        DD_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(DoubleTest[] ss, DD_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Measures only the allocation made inside the actor loop, not the setup done before
            // the thread started.
            long _EVBELIX_ALLOCATION = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The difference comes back through result(), which runWith adds into estimate[0]
            // after the join.
            return AllocProfileSupport.getAllocatedBytes() - _EVBELIX_ALLOCATION;
        }

        private void evbelix_check_actor1(DoubleTest[] tests, DD_Result[] r, int count) {
            for (int i = 0; i < count; i++) {
                // actor1 takes no result, so rs is not used here.
                tests[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 check, except each test is given the result at the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        DoubleTest[] ss;
        DD_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(DoubleTest[] ss, DD_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long _EVBELIX_ALLOCATION = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - _EVBELIX_ALLOCATION;
        }

        private void evbelix_check_actor2(DoubleTest[] tests, DD_Result[] r, int count) {
            for (int i = 0; i < count; i++) {
                // tests[i] and r[i] are paired by index, the same pairing internalRun and the
                // consume methods use.
                tests[i].actor2(r[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount; it records every trial result into the counter it was
     * built with, so trial outcomes are counted too.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<DD_Result> counter;

        public TestResourceEstimator(Counter<DD_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds allocated bytes to estimate[0] and elapsed nanoseconds to estimate[1]. Both are
         * accumulated, never overwritten.
         */
        @Override
        public void runWith(int size, long[] estimate) {
            long _EVBELIX_BEFORE = System.nanoTime();
            long _EVBELIX_BEFORE_BYTES = AllocProfileSupport.getAllocatedBytes();

            // The arrays are built inside the timed span, so their cost is part of both estimates.
            DoubleTest[] ss = new DoubleTest[size];
            DD_Result[] rs = new DD_Result[size];
            for (int i = 0; i < size; i++) {
                DoubleTest s = new DoubleTest();
                DD_Result r = new DD_Result();
                rs[i] = r;
                ss[i] = s;
            }

            // Each thread calls its own actor on all size instances, so both threads touch every
            // ss[i] without any per-index synchronisation.
            LongThread EvbeLixThread_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread EvbeLixThread_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            EvbeLixThread_actor1.start(); EvbeLixThread_actor2.start();
            try {
                // If the join is interrupted, that actor's allocation is not added and it is not
                // purged.
                EvbeLixThread_actor1.join(); estimate[0] += EvbeLixThread_actor1.result(); EvbeLixThread_actor1.purge();
            } catch (InterruptedException e) {{}}
            try {
                // Joined after actor1 whatever happened there, so an interrupt on the first join
                // does not stop the second from being attempted.
                EvbeLixThread_actor2.join(); estimate[0] += EvbeLixThread_actor2.result(); EvbeLixThread_actor2.purge();
            } catch (InterruptedException e) {{}}

            // Results are recorded only after both actors have been joined.
            for (int i = 0; i < size; i++) {
                // Each result counts once; size 4 adds four entries, one per instance.
                counter.record(rs[i], 1);
            }

            long _EVBELIX_AFTER = System.nanoTime();
            long _EVBELIX_AFTER_BYTES = AllocProfileSupport.getAllocatedBytes();
            estimate[0] += _EVBELIX_AFTER_BYTES - _EVBELIX_BEFORE_BYTES;
            // Elapsed time spans allocation, both threads and recording, not just the actor calls.
            estimate[1] += _EVBELIX_AFTER - _EVBELIX_BEFORE;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<DD_Result> counter) throws Throwable {
        // The estimator runs the test at the sizes chosen by the config, which uses it to adjust
        // the stride count.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<DD_Result>> internalRun() {
        // Total instances per round. For example, strideSize 100 and strideCount 4 give 400
        // instances, run in 4 parts of 100.
        int _EVBELIX_STRIDE_SIZE = config.strideSize * config.strideCount;
        // Allocated once per run; later rounds reuse these slots through evbelix_consume_reinit
        // instead of allocating new arrays.
        DoubleTest[] ss = new DoubleTest[_EVBELIX_STRIDE_SIZE];
        DD_Result[] rs = new DD_Result[_EVBELIX_STRIDE_SIZE];
        for (int i = 0; i < _EVBELIX_STRIDE_SIZE; i++) {
            ss[i] = new DoubleTest();
            rs[i] = new DD_Result();
        }

        // Must exist before the workers start, since they read it at the top of their first round.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Reset before the workers start, so the first rounds do not see a stop left over from an
        // earlier run.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // Only attempted when localAffinity is set; the workers bind separately to entries
                // 0 and 1 of localAffinityMap.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Go without binding
            }
        }

        ArrayList<CounterThread<DD_Result>> threads = new ArrayList<>(2);
        // Both workers share ss and rs and get null for test; each one indexes the arrays itself.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread t : threads) {
            // Both workers start before the sleep, so the timed window covers their running time.
            t.start();
        }

        // Let the workers thrash for a bit, then request them to stop
        if (config.time > 0) {
            try {
                // If time is zero or less, or this sleep is interrupted, stop is requested at
                // once. The workers still finish the round under the initial WorkerSync and one
                // more under the stopping one, since stop reaches them only through the next
                // WorkerSync.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                {
                }
            }
        }
        // Workers are only asked to stop here; they are still running when the thread list is
        // returned.
        control.stopping = true;
        // NB: do not touch "ss" array before all observers are terminated!

        return threads;
    }

    /**
     * Final pass: records this actor's half without resetting it, because no further round
     * follows.
     */
    public static void evbelix_ni_consume_final(Counter<DD_Result> counter, DoubleTest[] ss, DD_Result[] rs, DoubleTest Instance, int _EVBELIX_STRIDE_SIZE, int actor) {
        // Each actor consumes its own half of the results. For a stride size of 10, actor 0 takes
        // indices 0 to 5 and actor 1 takes 5 to 10. With an odd size such as 7, the halves are 0
        // to 3 and 3 to 7, so every index is covered exactly once.
        int from = actor * _EVBELIX_STRIDE_SIZE / 2;
        int to = (actor + 1) * _EVBELIX_STRIDE_SIZE / 2;

        for (int i = from; i < to; i++) {
            DD_Result r = rs[i];
            DoubleTest s = ss[i];
            counter.record(r, 1);
        }
    }

    /**
     * Used between rounds. It records the results of one half and resets that half for reuse. Both
     * actors run it on disjoint ranges, so neither touches the other's slots.
     */
    public static void evbelix_consume_reinit(Counter<DD_Result> counter, DoubleTest[] ss, DD_Result[] rs, DoubleTest Instance, int _EVBELIX_STRIDE_SIZE, int actor) {
        // Same halves as evbelix_ni_consume_final, so a slot always belongs to the same actor
        // across rounds.
        int from = actor * _EVBELIX_STRIDE_SIZE / 2;
        int to = (actor + 1) * _EVBELIX_STRIDE_SIZE / 2;

        for (int i = from; i < to; i++) {
            DD_Result r = rs[i];
            DoubleTest s = ss[i];
            // A fresh DoubleTest replaces the used one so the next round starts from a newly
            // constructed state.
            s = new DoubleTest();
            ss[i] = s;
            // The result must be recorded before its fields are zeroed, otherwise the counter
            // would only ever see zeros.
            counter.record(r, 1);
            // Both fields go back to 0.0 before the slot is reused in the next round.
            r.r1 = 0.0D;
            r.r2 = 0.0D;
        }
    }

    /**
     * Inner class, not static, because it reads config, workerSync and control from the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<DD_Result> {
        /**
         * Both workers hold the same ss and rs arrays; test is always null here.
         */
        DoubleTest[] ss;
        DD_Result[] rs;
        DoubleTest test;

        public EvbelixThread_actor1(DoubleTest[] ss, DD_Result[] rs, DoubleTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<DD_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<DD_Result> evbelix_iteration_actor1() {
            // Must match the length the arrays were built with in internalRun; the same product is
            // recomputed here.
            int _EVBELIX_STRIDE_SIZE = config.strideSize * config.strideCount;
            // With strideSize 100 and strideCount 4, the loop below runs parts [0,100), [100,200),
            // [200,300) and [300,400), awaiting checkpoints 2, 4, 6 and 8.
            int _EVBELIX_PART_SIZE = config.strideSize;
            Counter<DD_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Actor 1 binds to entry 0 of the affinity map and actor 2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is read once per round, because the other actor may install a new
                // WorkerSync. The strides and the stopping check must all use the same instance.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < _EVBELIX_STRIDE_SIZE; i += _EVBELIX_PART_SIZE) {
                    evbelix_stride_actor1(i, i + _EVBELIX_PART_SIZE);
                    // The step of 2 matches the worker count of 2 passed to WorkerSync.
                    checkpoint += 2; // check in
                    sync.awaitCheckpoint(checkpoint);
                }
                // On stop, results are consumed without reinitialising and the loop ends. The
                // counter returned holds every round this actor consumed.
                if (sync.stopping) {
                    // Actor index 0 takes the lower half of the slots.
                    evbelix_ni_consume_final(counter, ss, rs, null, _EVBELIX_STRIDE_SIZE, 0);
                    break;
                }
                // Runs before tryStartUpdate, so this actor's half is already reset by the time it
                // offers to publish the next WorkerSync.
                evbelix_consume_reinit(counter, ss, rs, null, _EVBELIX_STRIDE_SIZE, 0);
                // Only the caller that wins tryStartUpdate publishes the next WorkerSync. It
                // copies control.stopping into it, so a stop request takes effect at the end of
                // the following round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers, winner or not, after any publication.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Touches only ss[from..to), the part named by the caller.
         */
        private void evbelix_stride_actor1(int from, int to) {
            DoubleTest[] ss = this.ss;
            DD_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                DoubleTest s = ss[i];
                s.actor1();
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
     * Mirrors EvbelixThread_actor1 but calls actor2 with a result and uses index 1 for affinity
     * and for halves.
     */
    public class EvbelixThread_actor2 extends CounterThread<DD_Result> {
        DoubleTest[] ss;
        DD_Result[] rs;
        DoubleTest test;

        public EvbelixThread_actor2(DoubleTest[] ss, DD_Result[] rs, DoubleTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<DD_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<DD_Result> evbelix_iteration_actor2() {
            int _EVBELIX_STRIDE_SIZE = config.strideSize * config.strideCount;
            int _EVBELIX_PART_SIZE = config.strideSize;
            Counter<DD_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Read once per round for the same reason as in actor1.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < _EVBELIX_STRIDE_SIZE; i += _EVBELIX_PART_SIZE) {
                    evbelix_stride_actor2(i, i + _EVBELIX_PART_SIZE);
                    checkpoint += 2; // check in
                    // Same checkpoint targets as actor1, since both compute them from the same
                    // config values.
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Index 1 takes the upper half; with an odd stride size such as 7 it gets
                    // indices 3 to 7, the extra slot.
                    evbelix_ni_consume_final(counter, ss, rs, null, _EVBELIX_STRIDE_SIZE, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, _EVBELIX_STRIDE_SIZE, 1);
                if (sync.tryStartUpdate()) {
                    // Whichever worker wins, the new WorkerSync copies control.stopping as read at
                    // that moment.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            DoubleTest[] ss = this.ss;
            DD_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                DoubleTest s = ss[i];
                DD_Result r = rs[i];
                int trap = r.evbelix_trap;
                // actor2 receives rs[i], the slot the consume methods later record.
                s.actor2(r);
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
