/*
 * Runs the actor1 and actor2 methods of one Set_Set instance from two threads against shared
 * arrays of S state objects and J_Result objects, then calls arbiter1 on each pair and tallies the
 * outcomes in a Counter. sanityCheck first runs a single pair on fresh threads, then hands a
 * resource estimator to config.adjustStrideCount. internalRun allocates strideSize * strideCount
 * pairs, starts two worker threads, sleeps for config.time milliseconds and sets control.stopping.
 * The workers walk the arrays stride by stride, wait at checkpoints of a shared WorkerSync, and
 * each then consumes its own half of the pairs.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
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

public final class AtomicLongArrayPairwiseTests_Set_Set_evbelix extends Runner<J_Result> {

    /**
     * Read once at the start of each pass by both workers and replaced by whichever worker wins
     * tryStartUpdate; volatile so the replacement is seen by the other worker.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_Set_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<J_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a failing actor is rethrown before any
        // stride sizing work is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    // ------------------------- API CHECK

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * The same test, state and result objects are handed to both API threads, so both actors
         * write into one pair.
         */
        AtomicLongArrayPairwiseTests.Set_Set t;
        AtomicLongArrayPairwiseTests.S s;
        J_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.Set_Set t, AtomicLongArrayPairwiseTests.S s, J_Result r) {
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
            // Dropping the references after the join lets the thread object outlive the objects it
            // worked on.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.Set_Set t;
        AtomicLongArrayPairwiseTests.S s;
        J_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.Set_Set t, AtomicLongArrayPairwiseTests.S s, J_Result r) {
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
     * Runs one actor1/actor2 race on fresh objects and records the arbitrated result once.
     */
    private void evbelix_sanityCheck_API(Counter<J_Result> counter) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        J_Result r = new J_Result();
        AtomicLongArrayPairwiseTests.Set_Set t = new AtomicLongArrayPairwiseTests.Set_Set();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        // A failure in actor1 is rethrown before actor2 is joined.
        if (a0.throwable() != null) { throw a0.throwable(); }
        a0.purge();
        a1.join();
        if (a1.throwable() != null) { throw a1.throwable(); }
        a1.purge();
        // arbiter1 runs only after both joins, so it sees every write both actors made.
        t.arbiter1(s, r);
        counter.record(r, 1);
    }

    // ------------------------- RESOURCE CHECK

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, J_Result[] rs, int size) {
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
            // The result is the difference of the two allocation readings taken around the loop,
            // which cnts[0] accumulates.
            return (a2 - a1);
        }

        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, J_Result[] lr, int size) {
            // Uses its own Set_Set instance; actor2's thread makes a separate one.
            AtomicLongArrayPairwiseTests.Set_Set t = new AtomicLongArrayPairwiseTests.Set_Set();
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, J_Result[] rs, int size) {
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

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, J_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.Set_Set t = new AtomicLongArrayPairwiseTests.Set_Set();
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
     * Times and measures allocation for one run of size pairs, so config.adjustStrideCount can
     * choose a stride count.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<J_Result> counter;

        public TestResourceEstimator(Counter<J_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            // Both readings are taken before the arrays are built, so array setup counts toward
            // the totals in cnts.
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            J_Result[] lr = new J_Result[size];
            AtomicLongArrayPairwiseTests.Set_Set t = new AtomicLongArrayPairwiseTests.Set_Set();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                J_Result r = new J_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            try {
                a0.join();
                // On interruption the thread's bytes are not added and it is not purged.
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration waits until both actor threads have been joined, so each pair holds both
            // actors' writes.
            for (int c = 0; c < size; c++) {
                t.arbiter1(ls[c], lr[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] ends up with the caller's allocation over the whole run plus each actor
            // thread's own reading; cnts[1] gets elapsed nanoseconds.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
     }

    private void evbelix_sanityCheck_Resource(Counter<J_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    // ------------------------- MAIN CHECK


    @Override
    public ArrayList<CounterThread<J_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.Set_Set test = new AtomicLongArrayPairwiseTests.Set_Set();
        // For example, strideSize 10 and strideCount 5 give 50 pairs, walked as five strides of
        // ten.
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        J_Result[] lr = new J_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new J_Result();
        }
        // Both workers must reach each checkpoint of this sync before either goes on.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored, and the run continues without affinity for this thread.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        ArrayList<CounterThread<J_Result>> threads = new ArrayList<>(2);
        // Both workers get the same arrays and test instance, so slot c is touched by both actors.
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<J_Result> t : threads) {
            t.start();
        }
        // With time at zero or below, stopping is set at once and the run length depends only on
        // the workers' passes.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
              // ignore
            }
        }
        // The threads are returned without being joined; their Counters come from their
        // internalRun results.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records the worker's half of the pairs on the last pass, leaving the objects
     * as they are.
     */
    public static void evbelix_ni_consume_final(
            Counter<J_Result> cnt,
            AtomicLongArrayPairwiseTests.S[] ls,
            J_Result[] lr,
            AtomicLongArrayPairwiseTests.Set_Set test,
            int len,
            int a) {
        // With len 7, worker 0 gets slots 0 to 2 (7 / 2 = 3) and worker 1 gets slots 3 to 6 (14 /
        // 2 = 7), so the halves neither overlap nor skip a slot.
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            final J_Result r = lr[c];
            final AtomicLongArrayPairwiseTests.S s = ls[c];
            test.arbiter1(s, r);
            cnt.record(r, 1);
        }
    }

    /**
     * Like the final consume, but readies each slot for the next pass.
     */
    public static void evbelix_consume_reinit(
            Counter<J_Result> cnt,
            AtomicLongArrayPairwiseTests.S[] ls,
            J_Result[] lr,
            AtomicLongArrayPairwiseTests.Set_Set test,
            int len,
            int a) {
        int left = (a * len / 2);
        int right = ((a + 1) * len / 2);
        for (int c = left; c < right; c++) {
            final J_Result r = lr[c];
            final AtomicLongArrayPairwiseTests.S s = ls[c];
            test.arbiter1(s, r);
            // A fresh S replaces the used one, so the next pass starts from a new state object.
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            cnt.record(r, 1);
            // r1 is cleared only after the result has been recorded.
            r.r1 = 0L;
        }
    }

    /**
     * Inner class so it can read the runner's config, control and workerSync fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<J_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        J_Result[] rs;
        AtomicLongArrayPairwiseTests.Set_Set test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, J_Result[] rs, AtomicLongArrayPairwiseTests.Set_Set test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<J_Result> evbelix_iteration_actor1() {
            // Recomputed here from config, and matches the length used to build the arrays in
            // internalRun.
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<J_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Entry 0 of the affinity map is for this worker; actor2 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Held in a local so the whole pass, including the stopping check and update, uses
                // one sync even if the other worker replaces the field.
                WorkerSync sync = workerSync;
                for (int start = 0, check = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The checkpoint number rises by 2 per stride, so three strides wait on 2, 4
                    // and 6.
                    sync.awaitCheckpoint(check += 2);
                }
                // Either branch arbitrates and records this worker's half; only the non-final
                // branch resets the objects and loops again.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter,  ss, rs, test, len, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                }
                // Only the worker that wins tryStartUpdate builds the next sync, passing it the
                // current control.stopping value.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers whether or not they won the update.
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor1(int start, int end) {
            final AtomicLongArrayPairwiseTests.Set_Set lt = test;
            final AtomicLongArrayPairwiseTests.S[] ls = ss;
            @SuppressWarnings("unhecked")
            final J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                final AtomicLongArrayPairwiseTests.S s = ls[c];
                final J_Result r = lr[c];
                // The field reads come before the actor call; a null slot throws
                // NullPointerException here instead of inside the actor.
                int trap_r = r.evbelix_trap;
                int trap_s = Objects.requireNonNull(s).evbelix_trap;
                lt.actor1(s,r);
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
     * Mirror of the actor1 worker that calls actor2, binds to affinity map entry 1 and consumes
     * the upper half of the pairs.
     */
    public class EvbelixThread_actor2 extends CounterThread<J_Result> {
        AtomicLongArrayPairwiseTests.S[] ss;
        J_Result[] rs;
        AtomicLongArrayPairwiseTests.Set_Set test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, J_Result[] rs, AtomicLongArrayPairwiseTests.Set_Set test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<J_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<J_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                for (int start = 0, check = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    sync.awaitCheckpoint(check += 2);
                }
                if (sync.stopping) {
                    // Index 1 selects the upper half, from len / 2 up to len.
                    evbelix_ni_consume_final(counter,  ss, rs, test, len, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                }
                // Either worker may win this update, so the replacement comes from whichever
                // worker reaches it first.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            final AtomicLongArrayPairwiseTests.Set_Set lt = test;
            final AtomicLongArrayPairwiseTests.S[] ls = ss;
            @SuppressWarnings("unhecked")
            final J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                final AtomicLongArrayPairwiseTests.S s = ls[c];
                final J_Result r = lr[c];
                // Same field reads as in the actor1 stride, done before actor2 runs on the pair.
                int trap_r = r.evbelix_trap;
                int trap_s = Objects.requireNonNull(s).evbelix_trap;
                lt.actor2(s,r);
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
