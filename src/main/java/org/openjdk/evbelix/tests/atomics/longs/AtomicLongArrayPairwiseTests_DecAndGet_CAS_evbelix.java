/*
 * Runs the two actor methods of a DecAndGet_CAS instance against shared S objects and JJ_Result
 * objects, counting each result seen. sanityCheck first runs both actors once on a single pair,
 * then hands a resource estimator to config, which runs both actors over arrays of a requested
 * size and reports allocated bytes and elapsed nanoseconds. internalRun fills len =
 * strideSize*strideCount pairs, starts one CounterThread per actor, sleeps for config.time
 * milliseconds and then sets control.stopping. Each worker walks the whole array stride by stride,
 * meeting the other at a checkpoint of the shared volatile workerSync after each stride. After
 * each full pass it records its half of the results and then either returns or resets that half
 * and starts another pass.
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

public final class AtomicLongArrayPairwiseTests_DecAndGet_CAS_evbelix extends Runner<JJ_Result> {
    /**
     * Read by both workers at the start of every pass. It is volatile so that a replacement
     * written by one worker between passes is seen by the other.
     */
    volatile WorkerSync workerSync;
    public AtomicLongArrayPairwiseTests_DecAndGet_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs before the resource check, and a Throwable from either propagates out
        // of sanityCheck.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Static, since it needs no runner state. It runs actor1 once on objects shared with the
     * actor2 thread, and purge drops the references so they can be collected after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1"); this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
   }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS t;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS t, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2"); this.t = t; this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
   }

    /**
     * Both threads get the same S, result and test instance. thread1's throwable is rethrown
     * before thread2 is joined, so a failure in actor1 leaves thread2 unjoined. The single result
     * is recorded once, after both joins.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS();

        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        thread1.join();
        if (thread1.throwable() != null) throw thread1.throwable();
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) throw thread2.throwable();
        thread2.purge();
        counter.record(r, 1);

    }
    /**
     * Returns the change in AllocProfileSupport.getAllocatedBytes across its loop. For example,
     * readings of 5000 and 5800 yield 800.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Each resource thread builds its own test instance. Both threads use the same index c
            // into ls and lr, so actor1 and actor2 meet on the same S and result for each c.
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            // size is a primitive and needs no clearing.
            ss = null; rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS t = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * runWith adds allocated bytes to cnts[0] and elapsed nanoseconds to cnts[1]. It only adds to
     * them, so the caller owns zeroing them.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;
        public TestResourceEstimator(Counter<JJ_Result> counter) { this.counter = counter; }
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS();

            // The arrays are filled before either thread starts, so no actor ever sees a null
            // slot.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r; ls[c] = s;
            }

            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            thread1.start();
            thread2.start();
            // If a join is interrupted, the exception is swallowed and that thread's result and
            // purge are skipped, so its allocation count is not added.
            try { thread1.join(); cnts[0] += thread1.result(); thread1.purge(); } catch (InterruptedException e) {}
            try { thread2.join(); cnts[0] += thread2.result(); thread2.purge(); } catch (InterruptedException e) {}

            // Recorded only after both joins, so each of the size results is counted exactly once
            // with its final values.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] receives the whole-run allocation difference on top of both threads' own
            // differences. For example, thread readings of 100 and 200 plus an outer difference of
            // 1000 raise cnts[0] by 1300.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The estimator's runWith is not called anywhere here; config decides the sizes it is run
        // with.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {

        // A single test instance is shared by both workers for every pass.
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS test = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS();

        // For example, strideSize 100 and strideCount 4 give len 400: four strides per pass, with
        // checkpoints 2, 4, 6 and 8.
        int len = config.strideSize*config.strideCount;

        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // Built for 2 parties with stopping false. Because of that, a stop request can only reach
        // the workers through a replacement sync built after control.stopping is set.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so replacements built during the timed run carry
        // false.
        control.stopping = false;

        // Binding the runner's own thread is best effort, and any exception is ignored.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Continue
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // With time of 0 or less, stopping is set right after the start. The workers still finish
        // at least the first pass, since its sync was built with false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Done waiting
            }
        }
        control.stopping = true;

        // The returned threads may still be running their last pass.
        return threads;
    }

    /**
     * Records this actor's half without resetting anything, for the final pass. actor 0 takes [0,
     * len/2) and actor 1 takes [len/2, len). For example, len 401 gives 0..200 and 200..401, so
     * the odd element goes to actor 1. (actor+1)*len is computed in int and overflows once len
     * exceeds Integer.MAX_VALUE/2.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS test, int len, int actor) {
        int left  = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);


        }
    }

    /**
     * Uses the same half split as above. Each result is recorded before its fields are zeroed, so
     * the counter sees the values the actors wrote. The S slot gets a fresh object so that the
     * next pass starts from new state.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS test, int len, int actor) {
        int left  = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
            ls[c] = new org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S(); cnt.record(r, 1);

            r.r1 = 0L;
            r.r2 = 0L;
        }
    }

    /**
     * An inner class, because it reads config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS test) {
            super("EvbelixThread_actor1"); this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            // Hoist these FIELDS to save on lookups
            int len = config.strideSize*config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Unlike the runner thread's tryBind, a failure here is not caught and ends this
                // worker.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Taken once per pass, so the whole pass uses one sync even if the other worker
                // replaces the field meanwhile.
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);

                    // Both workers produce the same sequence 2, 4, 6, … at the same stride, so
                    // their checkpoint calls pair up stride by stride.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Stopping is checked only after a full pass. A pass that has started always
                // completes, and each worker records exactly its own half.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                // Only this actor's half is reset, so the two workers never reset the same index.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the worker whose tryStartUpdate returns true builds the next sync, copying
                // control.stopping into it. postUpdate is called by both workers either way.
                if (sync.tryStartUpdate()) {
                    workerSync =  new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Fields are copied to locals for the loop. Reading r.evbelix_trap and calling
         * requireNonNull make a null result or null S throw NullPointerException before actor1 is
         * called.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            // Clears the shared arrays and the test reference after the worker is done.
            ss = null; rs = null; test = null;
        }
    }
    /**
     * Mirrors EvbelixThread_actor1, but with actor index 1: it binds to localAffinityMap[1] and
     * consumes the upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS test) {
            super("EvbelixThread_actor2"); this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            // Hoist these FIELDS to save on lookups
            int len = config.strideSize*config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // The second entry of the affinity map belongs to this worker; an exception here
                // is not caught either.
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

                if (sync.stopping) {
                    // Index 1 selects [len/2, len), the complement of actor1's half.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                // Resets the upper half only, leaving the lower half to actor1.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync =  new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Same per-element null checks as the actor1 stride, here followed by actor2 on the same S
         * and result objects.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.DecAndGet_CAS lt = test;
            org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomics.longs.AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;
                lt.actor2(s, r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
}
