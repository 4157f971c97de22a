/*
 * Runs four actor methods of L1_S1__S1_L2__S2__S2_Test at the same time over many instances and
 * tallies the IIII_Result that each instance's arbiter fills in. sanityCheck first does a single
 * dry run on one instance. It then measures allocation and time through a ResourceEstimator passed
 * to config.adjustStrideCount. internalRun builds shared arrays of instances and results, starts
 * four CounterThreads, and raises control.stopping after config.time milliseconds. The threads
 * sweep the arrays stride by stride, kept in step by a shared volatile WorkerSync. Between passes
 * each thread scores and resets its own quarter of the arrays, and the sync object is swapped
 * before the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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
 * Runner subclass for this four-actor case; the nested worker classes read config, control and
 * workerSync from the enclosing instance, while the static check classes get everything through
 * their constructors.
 */
public final class L1_S1__S1_L2__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by all four worker threads; each thread copies it into a local at the top of a pass,
     * so every stride of that pass uses the same object even if another thread replaces this field
     * meanwhile.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API dry run comes first, so a test class that cannot be built or whose actors throw
     * fails before any timing or allocation is measured.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> consumer) throws Throwable {
        // Make sure test class can be instantiated at least
        evbelix_sanityCheck_API(consumer);

        // Sanity check for resources
        evbelix_sanityCheck_Resource(consumer);
    }

    /**
     * Calls actor1 on the one shared instance during the dry run; the t field is stored and
     * cleared but never read in the shown code.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1_L2__S2__S2_Test t;
        L1_S1__S1_L2__S2__S2_Test  s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1_L2__S2__S2_Test t, L1_S1__S1_L2__S2__S2_Test  s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references so the finished thread object no longer keeps the instance and
         * result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 checker, but its run calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1_L2__S2__S2_Test t;
        L1_S1__S1_L2__S2__S2_Test  s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1_L2__S2__S2_Test t, L1_S1__S1_L2__S2__S2_Test  s, IIII_Result r) {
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
     * Dry-run thread for actor3, which takes no result argument, so r is held only to be cleared
     * in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1_L2__S2__S2_Test t;
        L1_S1__S1_L2__S2__S2_Test  s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1_L2__S2__S2_Test t, L1_S1__S1_L2__S2__S2_Test  s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Dry-run thread for actor4, which like actor3 is called without the result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1_L2__S2__S2_Test t;
        L1_S1__S1_L2__S2__S2_Test  s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1_L2__S2__S2_Test t, L1_S1__S1_L2__S2__S2_Test  s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * All four threads act on a single instance and a single result, so the run checks that the
     * methods can be called and finish, not that their outcome varies.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> consumer) throws Throwable {
        // Dry run
        L1_S1__S1_L2__S2__S2_Test s = new L1_S1__S1_L2__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four are started before any join, so the actors can overlap instead of running one
        // after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins go in actor order and the first stored throwable is rethrown. If actor1 and actor3
        // both failed, only actor1's error surfaces, and the later threads are left unjoined.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after every actor thread has been joined, so it sees all four actors'
        // effects; the completed result is recorded once in the consumer.
        s.arbiter(r);
        consumer.record(r, 1);
    }

    /**
     * Resource-check thread that runs actor1 over every instance in order and returns the bytes it
     * allocated, for use by TestResourceEstimator.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation reading is taken just before and just after the loop. The returned
            // long is the difference, which covers only the actor calls and not thread setup.
            long startAllocated = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        /**
         * Index i pairs instance ss[i] with result rs[i]; both arrays must hold at least size
         * elements or the loop throws.
         */
        private void evbelix_check_actor1(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * size is a primitive and is left as is; only the array references are cleared so the
         * arrays can be reclaimed.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measuring loop as the actor1 resource thread, calling actor2 with the matching result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        private void evbelix_check_actor2(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same measuring loop, calling actor3 without a result; rs is kept only to match the other
     * constructors.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        private void evbelix_check_actor3(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same measuring loop for actor4, which also takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocated = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - startAllocated;
        }

        private void evbelix_check_actor4(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the configuration try a given instance count and read back the cost. totals[0] collects
     * bytes allocated and totals[1] collects elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to totals rather than overwriting them, so repeated calls accumulate. totals must
         * have at least two slots.
         */
        @Override
        public void runWith(int count, long[] totals) {
            long startTime = System.nanoTime();
            long startAllocated = AllocProfileSupport.getAllocatedBytes();

            // Every instance and result is created before the threads start, so the allocation of
            // these arrays falls inside the outer startAllocated window, not inside any thread's
            // own count.
            L1_S1__S1_L2__S2__S2_Test[] ss = new L1_S1__S1_L2__S2__S2_Test[count];
            IIII_Result[] rs = new IIII_Result[count];
            for (int c = 0; c < count; c++) {
                L1_S1__S1_L2__S2__S2_Test s = new L1_S1__S1_L2__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread evbelixThread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread evbelixThread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread evbelixThread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread evbelixThread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
            // All four measuring threads start before any join, so each instance is touched by
            // four threads at once, as in the real run.
            evbelixThread1.start();
            evbelixThread2.start();
            evbelixThread3.start();
            evbelixThread4.start();
            // Each thread's own allocation count is added to totals[0] after its join. The purge
            // then frees the thread's hold on the shared arrays.
            try {
                evbelixThread1.join();
                totals[0] += evbelixThread1.result();
                evbelixThread1.purge();
            } catch (InterruptedException e) {
                // Ignore...
            }
            try {
                evbelixThread2.join();
                totals[0] += evbelixThread2.result();
                evbelixThread2.purge();
            } catch (InterruptedException e) {
                // Ignore...
            }
            try {
                evbelixThread3.join();
                totals[0] += evbelixThread3.result();
                evbelixThread3.purge();
            } catch (InterruptedException e) {
                // Ignore...
            }
            try {
                evbelixThread4.join();
                totals[0] += evbelixThread4.result();
                evbelixThread4.purge();
            } catch (InterruptedException e) {
                // Ignore...
            }

            // Arbitration and recording run on the calling thread only after all joins, so every
            // result already carries all four actors' writes.
            for (int t = 0; t < count; t++) {
                ss[t].arbiter(rs[t]);
            }

            // Each of the count results is recorded once in the consumer passed to sanityCheck, so
            // the dry run adds count samples to it.
            for (int t = 0; t < count; t++) {
                counter.record(rs[t], 1);
            }

            long endTime = System.nanoTime();
            long endAllocated = AllocProfileSupport.getAllocatedBytes();

            // The outer allocation delta, taken on the calling thread, is added on top of the
            // per-thread counts summed above.
            totals[0] += (endAllocated - startAllocated);
            // Wall time covers everything from building the arrays to recording the results,
            // including thread start and join.
            totals[1] += (endTime - startTime);
        }
    }

    /**
     * The estimator records into the same consumer, so its samples count together with the API dry
     * run's single sample.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> consumer) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(consumer);
        config.adjustStrideCount(estimator);
    }

    /**
     * Scores this thread's quarter of the arrays on the final pass without resetting anything,
     * since no further pass will reuse them. actorNum selects the quarter, from 0 to 3.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L2__S2__S2_Test s, int size, int actorNum) {
        // Integer division splits size into four adjacent ranges that meet exactly. For size 10:
        // actor 0 gets [0,2), actor 1 gets [2,5), actor 2 gets [5,7) and actor 3 gets [7,10), so
        // every index is scored by exactly one thread.
        int strideStart = size * actorNum / 4;
        int strideEnd   = size * (actorNum + 1) / 4;

        for (int i = strideStart; i < strideEnd; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume, but after scoring each slot it returns the
     * instance and result to their starting values for the next pass.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L2__S2__S2_Test s, int size, int actorNum) {
        int strideStart = size * actorNum / 4;
        int strideEnd   = size * (actorNum + 1) / 4;

        for (int i = strideStart; i < strideEnd; i++) {
            IIII_Result r = rs[i];
            L1_S1__S1_L2__S2__S2_Test s2 = ss[i];
            // arbiter must run before the instance's fields are cleared, because it reads the
            // state the actors left behind.
            s2.arbiter(r);
            // These two instance fields are set back to zero so the next pass starts from a fresh
            // state rather than one carried over.
            s2.x1 = 0;
            s2.x2 = 0;
            // Recording happens before the result's fields are cleared; reversing these steps
            // would count zeroed results.
            counter.record(r, 1);
            // The four result fields are zeroed in place so the same IIII_Result object can be
            // reused without allocating a new one each pass.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /*
         This is main driver of the test. It starts up threads and works the test.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Every instance and result lives for the whole run and is reused each pass. With
        // strideSize 100 and strideCount 3, size is 300.
        int size = config.strideSize * config.strideCount;
        L1_S1__S1_L2__S2__S2_Test[] ss = new L1_S1__S1_L2__S2__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S1__S1_L2__S2__S2_Test();
            rs[c] = new IIII_Result();
        }
        // The first sync object starts with stopping false and a party count of four, one for each
        // actor thread.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before any thread starts, so a sync object made at the end of a pass cannot
        // carry a stale stop flag.
        control.stopping = false;

        // Binds the calling thread if asked; a failure is swallowed and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore, cannot bind
            }
        }

        // Each worker gets the shared arrays and a null single instance; workers use only ss and
        // rs.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // With config.time at zero or below, stopping is raised right after the threads start, so
        // the workers finish after roughly one pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Interrupt earlier, that's fine
            }
        }

        // Setting this does not stop a worker at once. The next sync object made by tryStartUpdate
        // copies the flag, and workers return at the end of the pass that uses that object.
        control.stopping = true;

        // Returns the started threads without waiting for them; their counters come from
        // CounterThread once they finish.
        return threads;
    }

    /**
     * Worker for actor1. Its loop repeats full passes over the shared arrays until a pass's sync
     * object carries the stop flag, then returns its counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor1(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass has four steps: run the strides, check the stop flag, consume and reset this
         * thread's quarter, then take part in swapping the sync object.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            // Index 0 of localAffinityMap is this actor's slot; actors 2, 3 and 4 use 1, 2 and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so a replacement made mid-pass by another thread does not
                // mix two sync objects within one sweep.
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                // Since size is strideSize times strideCount, exactly strideCount strides run.
                // With strideSize 100 and count 3 they are [0,100), [100,200) and [200,300).
                for (int strideStart = 0; strideStart < size; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;

                    evbelix_stride_actor1(strideStart, strideEnd);

                    // The checkpoint grows by four, one per actor, after each stride. The values
                    // passed are 4, 8, 12 for three strides, so all threads clear the same stride
                    // before any moves on.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // Takes the stop flag from this pass's sync object, not from control. All four
                // threads hold the same object, so they all stop after the same pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs,  null, size, 0);
                    return counter;
                }

                // Done consuming all states, safe to reinitialize the test case before its next use
                evbelix_consume_reinit(counter, ss, rs,  null, size, 0);

                // Refresh the work fast: the worker is guaranteed to be done consuming the data.
                if (sync.tryStartUpdate()) {
                    // Only the caller for which tryStartUpdate returns true builds the next sync
                    // object. It copies control.stopping at this moment, which is how the stop
                    // request reaches the workers.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every thread whether or not it made the new object, on the old sync
                // object it read at the top of the pass.
                sync.postUpdate();
            }
        }

        /**
         * Array fields are copied to locals first; index i pairs ss[i] with rs[i] across the same
         * range other actors cover in this stride.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            L1_S1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                L1_S1__S1_L2__S2__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                // trap
                int trap = r.evbelix_trap;
                // state action
                s.actor1(r);
            }
        }

        /**
         * Clears the array references once the thread is done, so the returned thread list does
         * not keep the arrays alive.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor2. It matches actor1's loop but binds to localAffinityMap[1] and consumes
     * the second quarter.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor2(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass structure as actor1, with actorNum 1 passed to both consume helpers.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int strideStart = 0; strideStart < size; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;

                    evbelix_stride_actor2(strideStart, strideEnd);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // On the stop pass the second quarter is scored without reset and the counter is
                // returned.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs,  null, size, 1);
                    return counter;
                }

                // Done consuming all states, safe to reinitialize the test case before its next use
                evbelix_consume_reinit(counter, ss, rs,  null, size, 1);

                // Refresh the work fast: the worker is guaranteed to be done consuming the data.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            L1_S1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                L1_S1__S1_L2__S2__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                // trap
                int trap = r.evbelix_trap;
                // state action
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor3. Its stride loop calls actor3 with no result, and it consumes the third
     * quarter with actorNum 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor3(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int strideStart = 0; strideStart < size; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;

                    evbelix_stride_actor3(strideStart, strideEnd);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs,  null, size, 2);
                    return counter;
                }

                // Done consuming all states, safe to reinitialize the test case before its next use
                evbelix_consume_reinit(counter, ss, rs,  null, size, 2);

                // Refresh the work fast: the worker is guaranteed to be done consuming the data.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Only instances are read here; rs is copied but unused, since actor3 takes no result.
         */
        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            L1_S1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                L1_S1__S1_L2__S2__S2_Test s = ss[i];
                // state action
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Worker for actor4. It binds to localAffinityMap[3] and consumes the last quarter with
     * actorNum 3, which ends exactly at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor4(L1_S1__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int strideStart = 0; strideStart < size; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;

                    evbelix_stride_actor4(strideStart, strideEnd);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs,  null, size, 3);
                    return counter;
                }

                // Done consuming all states, safe to reinitialize the test case before its next use
                evbelix_consume_reinit(counter, ss, rs,  null, size, 3);

                // Refresh the work fast: the worker is guaranteed to be done consuming the data.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Like actor3's stride, only the instance array is read and actor4 is called without a
         * result.
         */
        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            L1_S1__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int i = strideStart; i < strideEnd; i++) {
                L1_S1__S1_L2__S2__S2_Test s = ss[i];
                // state action
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
