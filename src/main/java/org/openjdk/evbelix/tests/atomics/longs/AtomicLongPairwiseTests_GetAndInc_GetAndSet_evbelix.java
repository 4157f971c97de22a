/*
 * Drives a two-thread stress run of AtomicLongPairwiseTests.GetAndInc_GetAndSet, where actor1 and
 * actor2 act on the same S object at each index and write into the JJ_Result at that index, with
 * outcomes tallied in Counters. Sanity checks come first: one API race on a single fresh pair,
 * then a resource estimator that measures allocation and elapsed time for a given size and feeds
 * config.adjustStrideCount. The main run allocates strideSize * strideCount pairs, starts two
 * worker threads, sleeps for config.time milliseconds, then sets control.stopping. Workers meet at
 * a WorkerSync checkpoint after every stride and, between passes, each records and resets its own
 * half of the arrays.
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

public final class AtomicLongPairwiseTests_GetAndInc_GetAndSet_evbelix extends Runner<JJ_Result> {

    /**
     * Volatile so that a WorkerSync published by one worker at the end of a pass is visible to the
     * other worker when it reads the field at the start of its next pass.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_GetAndInc_GetAndSet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API race runs before the resource estimation, and a throwable from either actor in the
     * API race is rethrown here.
     */
    @Override public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once for the API check; purge drops its references after the thread has been
     * joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
         AtomicLongPairwiseTests.GetAndInc_GetAndSet t;
         AtomicLongPairwiseTests.S s;
         JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.GetAndInc_GetAndSet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override public void internalRun() {
            t.actor1(s, r);
        }

        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once for the API check, on the same t, s and r objects as the actor1 thread.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
         AtomicLongPairwiseTests.GetAndInc_GetAndSet t;
         AtomicLongPairwiseTests.S s;
         JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.GetAndInc_GetAndSet t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override public void internalRun() {
            t.actor2(s, r);
        }

        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both threads receive the same t, s and r, so the two actors race on a single instance. A
     * failure in thread1 is rethrown before thread2 is joined or purged. Otherwise the one shared
     * result is recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        final AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        final JJ_Result r = new JJ_Result();
        final AtomicLongPairwiseTests.GetAndInc_GetAndSet t = new AtomicLongPairwiseTests.GetAndInc_GetAndSet();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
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

        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries and reports the difference between two
     * getAllocatedBytes readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
         AtomicLongPairwiseTests.S[] ss;
         JJ_Result[] rs;
         int size;

        public EvbelixThread_ResourceCheck_actor1( AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        /**
         * Builds its own test instance and requires ls and lr to hold at least size entries, or
         * the loop throws ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1( AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            final AtomicLongPairwiseTests.GetAndInc_GetAndSet t = new AtomicLongPairwiseTests.GetAndInc_GetAndSet();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread. It runs actor2 over the same arrays, so both actors
     * meet on the same index c.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
         AtomicLongPairwiseTests.S[] ss;
         JJ_Result[] rs;
         int size;

        public EvbelixThread_ResourceCheck_actor2( AtomicLongPairwiseTests.S[] ss,  JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2( AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            final AtomicLongPairwiseTests.GetAndInc_GetAndSet t = new AtomicLongPairwiseTests.GetAndInc_GetAndSet();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource estimator passed to config.adjustStrideCount. Every outcome it produces is also
     * recorded into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds bytes to cnts[0] and nanoseconds to cnts[1]. cnts[0] receives each thread's own
         * reading plus the outer difference. For example, thread readings of 100 and 120 bytes
         * with an outer difference of 500 raise cnts[0] by 720.
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            // Each index gets a fresh S and JJ_Result, so no outcome carries over from an earlier
            // call.
            final AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            final JJ_Result[] lr = new JJ_Result[size];

            final AtomicLongPairwiseTests.GetAndInc_GetAndSet t = new AtomicLongPairwiseTests.GetAndInc_GetAndSet();

            for (int c = 0; c < size; c++) {
                final AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                final JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            // Both threads get the same ls and lr arrays, which is what makes actor1 and actor2
            // contend on each S.
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            thread1.start();
            thread2.start();
            // An InterruptedException is swallowed. That thread's result is then not added to
            // cnts[0] and the thread is not purged.
            try {
                thread1.join();
                cnts[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) { }
            try {
                thread2.join();
                cnts[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) { }

            // Each index is recorded exactly once, so each call adds size outcomes to the counter.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up a measured run and returns the worker threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        final AtomicLongPairwiseTests.GetAndInc_GetAndSet test = new AtomicLongPairwiseTests.GetAndInc_GetAndSet();

        // For example, a strideSize of 100 and a strideCount of 4 give 400 state/result pairs,
        // which both workers index in parallel.
        int len = config.strideSize * config.strideCount;
        final AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        final JJ_Result[] lr = new JJ_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // Created before the threads start, because each worker reads workerSync at the top of
        // every pass. The 2 is the number of workers taking part.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared so that the replacement WorkerSync objects built during this run start out not
        // stopping.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // The binding attempt is made on the thread that calls internalRun, before the
                // workers start.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Binding failures are ignored; the run continues unbound.
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // When config.time is zero or negative there is no sleep, and stopping is set right after
        // the workers start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }

        control.stopping = true;
        return threads;
    }

    /**
     * Records, without resetting, the half of the arrays owned by actor. Integer division splits
     * the range without gaps or overlap. For example, len 5 gives actor 0 the indices 0..1 and
     * actor 1 the indices 2..4.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt,  AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr,
    AtomicLongPairwiseTests.GetAndInc_GetAndSet test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            final JJ_Result r = lr[c];
            final AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Same half split as the final consume. Each result is recorded before its fields are cleared,
     * and each slot gets a new S, so the next pass starts from fresh state.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr,
    AtomicLongPairwiseTests.GetAndInc_GetAndSet test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            final JJ_Result r = lr[c];
            final AtomicLongPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1);
            // r1 and r2 are zeroed only after record has read them.
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Inner (non-static) class, so it reads the outer config, control and workerSync. It runs
     * actor1 and owns half 0 of the arrays.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;

        AtomicLongPairwiseTests.GetAndInc_GetAndSet test;

        public EvbelixThread_actor1( AtomicLongPairwiseTests.S[] ss,  JJ_Result[] rs, AtomicLongPairwiseTests.GetAndInc_GetAndSet test) {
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
            // Same formula as internalRun, so the loop covers exactly the allocated arrays.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            WHILE_LOOP: while (true) {
                // Holds this pass's WorkerSync. A replacement published during the update only
                // takes effect on the next pass.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start+= stride) {

                    evbelix_stride_actor1(start, start + stride);

                    // check grows by 2 per stride. With a strideCount of 4, the checkpoints
                    // awaited are 2, 4, 6 and 8.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // Stopping is tested only after a full pass over all strides. Each replacement
                // WorkerSync receives control.stopping at the moment it is built.
                if (sync.stopping) {
                    break WHILE_LOOP;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // A new WorkerSync is published only when tryStartUpdate returns true. postUpdate
                // is called on the current sync either way.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // The pass that ended the loop is recorded here without reinitialising.
            evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
            return counter;
        }

        /**
         * Reads the fields once into locals, then applies actor1 to each index in the range
         * [start, end).
         */
        private void evbelix_stride_actor1(int start, int end) {
            final AtomicLongPairwiseTests.GetAndInc_GetAndSet lt = test;
            final AtomicLongPairwiseTests.S[] ls = ss;
            final JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                final AtomicLongPairwiseTests.S s = ls[c];
                final JJ_Result r = lr[c];
                final int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
            }
        }

        /**
         * Clears the references so the arrays and the test instance can be released once the
         * thread is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Mirror of the actor1 worker, running actor2 and owning half 1 of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;

        AtomicLongPairwiseTests.GetAndInc_GetAndSet test;

        public EvbelixThread_actor2( AtomicLongPairwiseTests.S[] ss,  JJ_Result[] rs, AtomicLongPairwiseTests.GetAndInc_GetAndSet test) {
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

            // Binds to the second entry of the affinity map. Index 0 belongs to the actor1 worker.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            WHILE_LOOP: while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start+= stride) {

                    evbelix_stride_actor2(start, start + stride);

                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // The same pass-end stop test as the actor1 worker, read from this pass's sync.
                if (sync.stopping) {
                    break WHILE_LOOP;
                }
                // Records and resets half 1, leaving half 0 to the actor1 worker.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // Records the last pass's half-1 outcomes without resetting them.
            evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
            return counter;
        }

        /**
         * Applies actor2 to the range [start, end), on the same S objects that actor1 uses in its
         * matching stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            final AtomicLongPairwiseTests.GetAndInc_GetAndSet lt = test;
            final AtomicLongPairwiseTests.S[] ls = ss;
            final JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                final AtomicLongPairwiseTests.S s = ls[c];
                final JJ_Result r = lr[c];
                final int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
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
