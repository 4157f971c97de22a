/*
 * Runs four actor methods of a shared test object concurrently across many instances and tallies
 * the outcomes that arbiter writes into LL_Result objects. sanityCheck first runs one instance on
 * four fresh threads, then gives config a resource estimator that measures allocation and time for
 * trial sizes. internalRun allocates strideSize * strideCount instance/result pairs, starts four
 * worker threads, sleeps for config.time milliseconds and then raises control.stopping. Workers
 * walk the arrays stride by stride, meeting at checkpoints of a shared volatile WorkerSync. After
 * each full pass every worker arbitrates, records and resets its own quarter, and one worker
 * publishes a new WorkerSync that carries the current stop flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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
 * Runner specialised to LL_Result outcomes; the nested thread classes below call actor1 to actor4
 * and arbiter on the test class.
 */
public final class S1__S1_S1__S2__S2_S2_Test_jcstress extends Runner<LL_Result> {
    /**
     * Replaced by a worker at the end of every pass and re-read by each worker at the start of the
     * next, so it must stay volatile for all four threads to see the new object.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S1__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check must pass before the resource check runs; an exception from any actor
     * propagates out of sanityCheck.
     */
    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on a single instance; t is always passed as null here, and r is held only
     * so purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S1__S2__S2_S2_Test t;
        S1__S1_S1__S2__S2_S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S1__S2__S2_S2_Test t, S1__S1_S1__S2__S2_S2_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * Any Throwable raised here is read back through throwable() after join by
         * evbelix_sanityCheck_API.
         */
        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops the references so the instance and result can be collected once the check is done.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but calls actor2 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S1__S2__S2_S2_Test t;
        S1__S1_S1__S2__S2_S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S1__S2__S2_S2_Test t, S1__S1_S1__S2__S2_S2_Test s, LL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but calls actor3 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S1__S2__S2_S2_Test t;
        S1__S1_S1__S2__S2_S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S1__S2__S2_S2_Test t, S1__S1_S1__S2__S2_S2_Test s, LL_Result r) {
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
     * Same as the actor1 check thread, but calls actor4 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S1__S2__S2_S2_Test t;
        S1__S1_S1__S2__S2_S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S1__S2__S2_S2_Test t, S1__S1_S1__S2__S2_S2_Test s, LL_Result r) {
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
     * Exercises each actor and the arbiter once on one instance and records a single outcome, so a
     * broken test fails fast before any timed run.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
        S1__S1_S1__S2__S2_S2_Test s = new S1__S1_S1__S2__S2_S2_Test();
        LL_Result r = new LL_Result();
        // All four threads share the same instance s and result r, so the actors race on one
        // object exactly as in the timed run.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // Every thread is started before any join, so the actors overlap in time instead of
        // running one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order and the first recorded failure is rethrown; a failure in t1
        // means t2 to t4 are never joined or purged here.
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
        // arbiter runs only after all four joins, so it sees every actor's writes to s.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every instance in the arrays and reports the change in
     * AllocProfileSupport.getAllocatedBytes across that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1__S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Reading the counter before and after the loop confines the measured figure to the
            // actor calls.
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        /**
         * Visits indices 0 to size - 1 in order; size must not exceed ss.length or the loop throws
         * ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(S1__S1_S1__S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        /**
         * size is a primitive, so only the array references need clearing.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1__S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor2(S1__S1_S1__S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1__S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor3(S1__S1_S1__S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S1__S2__S2_S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1__S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor4(S1__S1_S1__S2__S2_S2_Test[] ss, LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs a full cycle of allocate, run four actors, arbitrate and record for a given size,
     * adding its cost into caller-supplied accumulators.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        /**
         * bytes[0] accumulates allocated bytes and bytes[1] elapsed nanoseconds; both are added
         * to, never reset, so the caller owns zeroing them. For example, with actor threads
         * reporting 100 bytes each and 900 bytes allocated on this thread, bytes[0] grows by 1300.
         */
        @Override
        public void runWith(int size, long[] bytes) {
            // Start time and allocation are taken before the arrays are built, so both figures
            // include allocating size instances and results.
            long ss = System.nanoTime();
            long s = AllocProfileSupport.getAllocatedBytes();
            // size must be non-negative; a negative value makes this allocation throw
            // NegativeArraySizeException.
            S1__S1_S1__S2__S2_S2_Test[] sa = new S1__S1_S1__S2__S2_S2_Test[size];
            LL_Result[] ra = new LL_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1_S1__S2__S2_S2_Test s1 = new S1__S1_S1__S2__S2_S2_Test();
                LL_Result r = new LL_Result();
                ra[c] = r;
                sa[c] = s1;
            }
            // Each thread receives the same arrays, so all four actors touch every instance, as in
            // the timed run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(sa, ra, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(sa, ra, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(sa, ra, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(sa, ra, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's bytes are not added and its purge is
            // skipped; the remaining threads are still joined.
            try {
                t1.join();
                bytes[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t2.join();
                bytes[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t3.join();
                bytes[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                t4.join();
                bytes[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            // Arbitration is done only after every actor thread has been joined, so each result
            // reflects all four actors on its instance.
            for (int c = 0; c < size; c++) {
                sa[c].arbiter(ra[c]);
            }
            // Every one of the size outcomes is recorded with weight 1 into the shared counter.
            for (int c = 0; c < size; c++) {
                counter.record(ra[c], 1);
            }
            // End readings are taken after recording, so bytes[1] covers the whole cycle including
            // arbitration and counting.
            long e = System.nanoTime();
            long es = AllocProfileSupport.getAllocatedBytes();
            bytes[0] += es - s;
            bytes[1] += e - ss;
        }
    }

    /**
     * Passes an estimator bound to counter, so any outcomes produced while config tries sizes are
     * recorded there.
     */
    private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four started worker threads; each one's Counter is produced by its own
     * internalRun once it sees the stop flag.
     */
    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // Every worker computes the same product, so all four agree on array length and stride
        // boundaries; the length is an exact multiple of strideSize.
        int size = config.strideSize * config.strideCount;
        S1__S1_S1__S2__S2_S2_Test[] test = new S1__S1_S1__S2__S2_S2_Test[size];
        LL_Result[] res = new LL_Result[size];
        for (int t = 0; t < size; t++) {
            test[t] = new S1__S1_S1__S2__S2_S2_Test();
            res[t] = new LL_Result();
        }
        // Built with stopping false, so the first pass always ends with reinit rather than the
        // final consume, even if the stop flag is raised at once.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because new WorkerSync objects copy control.stopping
        // when a pass ends.
        control.stopping = false;
        // Binding failure is ignored, so a run continues without affinity instead of aborting.
        if (config.localAffinity) {
            try {
            	AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore.
            }
        }
        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(test, res, null));
        threads.add(new EvbelixThread_actor2(test, res, null));
        threads.add(new EvbelixThread_actor3(test, res, null));
        threads.add(new EvbelixThread_actor4(test, res, null));
        // The list is sized for exactly four threads, one per actor.
        for (CounterThread t : threads) {
            t.start();
        }
        // With time 0 or less there is no sleep, and stopping is raised immediately; workers then
        // finish the first pass plus one more pass under a stopping WorkerSync.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Keep running. This thread signals other threads to stop.
            }
        }
        // Interrupting the sleep still reaches this line, so workers are always told to stop.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records one quarter of the arrays, chosen by worker index c from 0 to 3,
     * leaving the state untouched because no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> s, S1__S1_S1__S2__S2_S2_Test[] t, LL_Result[] r, S1__S1_S1__S2__S2_S2_Test l, int size, int c) {
        // Integer division spreads the remainder across quarters; with size 10 the ranges are
        // [0,2), [2,5), [5,7) and [7,10), covering every index exactly once.
        int str = c * size / 4;
        int end = (c+1) * size / 4;
        for (int ct = str; ct < end; ct++) {
            LL_Result res = r[ct];
            t[ct].arbiter(res);
            s.record(res, 1);
        }
    }

    /**
     * Like the final consume, but also nulls the test fields and result fields after use so the
     * next pass starts each instance and result from null.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> s, S1__S1_S1__S2__S2_S2_Test[] t, LL_Result[] r, S1__S1_S1__S2__S2_S2_Test l, int size, int c) {
        int str = c * size / 4;
        int end = (c+1) * size / 4;
        for (int ct = str; ct < end; ct++) {
            LL_Result res = r[ct];
            S1__S1_S1__S2__S2_S2_Test test = t[ct];
            // arbiter runs before x1 and x2 are cleared, so it sees the state the actors left.
            test.arbiter(res);
            test.x1 = null;
test.x2 = null;
            // Recording must precede clearing r1 and r2, or the counter would see the reset values
            // instead of the outcome.
            s.record(res, 1);
            res.r1 = null;
res.r2 = null;
        }
    }

    /**
     * Inner rather than static so it can read config, control and the outer workerSync field
     * directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        S1__S1_S1__S2__S2_S2_Test[] s;
        LL_Result[] r;
        S1__S1_S1__S2__S2_S2_Test t;

        public EvbelixThread_actor1(S1__S1_S1__S2__S2_S2_Test[] s, LL_Result[] r, S1__S1_S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor1");
            this.s = s;
            this.r = r;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops pass after pass until a pass ends under a stopping WorkerSync, then returns the
         * counter holding every outcome this worker consumed.
         */
        private Counter<LL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int ss = config.strideSize;
            Counter<LL_Result> counter = new Counter<>();
            // Worker index 0 binds to the first entry of localAffinityMap; the other workers use
            // entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Held in a local for the whole pass, so the replacement stored by another worker
                // does not take effect until the next pass.
                WorkerSync sync = workerSync;
                int check = 0;
                // With strideSize 3 and strideCount 2, strides are [0,3) then [3,6), and the
                // checkpoint targets are 4 then 8.
                for (int c = 0; c < size; c += ss) {
                    evbelix_stride_actor1(c, c + ss);
                    // The target rises by 4 per stride, matching the four parties the WorkerSync
                    // was built with.
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                // stopping is read from the pass's own WorkerSync, which copied control.stopping
                // when it was created at the end of the previous pass.
                if (sync.stopping) {
                    S1__S1_S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, s, r, null, size, 0);
                    return counter;
                }
                // Each worker consumes only quarter 0 here; the other workers handle quarters 1 to
                // 3 in the same pass.
                S1__S1_S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, s, r, null, size, 0);
                // Only a worker for which tryStartUpdate returns true creates the replacement, and
                // it copies control.stopping at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker after the possible replacement is stored, before looping
                // back to read workerSync again.
                sync.postUpdate();
            }
        }

        /**
         * Copies the fields into locals before the loop; purge nulls the fields, and the locals
         * keep this stride's references fixed.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1_S1__S2__S2_S2_Test[] s = this.s;
            LL_Result[] r = this.r;
            for (int c = start; c < end; c++) {
                s[c].actor1();
            }
        }

        /**
         * Clears the arrays so they can be collected after the run.
         */
        @Override
        public void purge() {
            s = null;
            r = null;
            t = null;
        }
    }

    /**
     * Same as the actor1 worker, but calls actor2, binds to localAffinityMap[1] and consumes
     * quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        S1__S1_S1__S2__S2_S2_Test[] s;
        LL_Result[] r;
        S1__S1_S1__S2__S2_S2_Test t;

        public EvbelixThread_actor2(S1__S1_S1__S2__S2_S2_Test[] s, LL_Result[] r, S1__S1_S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor2");
            this.s = s;
            this.r = r;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int ss = config.strideSize;
            Counter<LL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < size; c += ss) {
                    evbelix_stride_actor2(c, c + ss);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    S1__S1_S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, s, r, null, size, 1);
                    return counter;
                }
                S1__S1_S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, s, r, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1__S1_S1__S2__S2_S2_Test[] s = this.s;
            LL_Result[] r = this.r;
            for (int c = start; c < end; c++) {
                s[c].actor2();
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
            t = null;
        }
    }

    /**
     * Same as the actor1 worker, but calls actor3, binds to localAffinityMap[2] and consumes
     * quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
        S1__S1_S1__S2__S2_S2_Test[] s;
        LL_Result[] r;
        S1__S1_S1__S2__S2_S2_Test t;

        public EvbelixThread_actor3(S1__S1_S1__S2__S2_S2_Test[] s, LL_Result[] r, S1__S1_S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor3");
            this.s = s;
            this.r = r;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int ss = config.strideSize;
            Counter<LL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < size; c += ss) {
                    evbelix_stride_actor3(c, c + ss);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    S1__S1_S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, s, r, null, size, 2);
                    return counter;
                }
                S1__S1_S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, s, r, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1_S1__S2__S2_S2_Test[] s = this.s;
            LL_Result[] r = this.r;
            for (int c = start; c < end; c++) {
                s[c].actor3();
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
            t = null;
        }
    }

    /**
     * Same as the actor1 worker, but calls actor4, binds to localAffinityMap[3] and consumes
     * quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
        S1__S1_S1__S2__S2_S2_Test[] s;
        LL_Result[] r;
        S1__S1_S1__S2__S2_S2_Test t;

        public EvbelixThread_actor4(S1__S1_S1__S2__S2_S2_Test[] s, LL_Result[] r, S1__S1_S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor4");
            this.s = s;
            this.r = r;
            this.t = t;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int ss = config.strideSize;
            Counter<LL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int c = 0; c < size; c += ss) {
                    evbelix_stride_actor4(c, c + ss);
                    check += 4;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    S1__S1_S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, s, r, null, size, 3);
                    return counter;
                }
                S1__S1_S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, s, r, null, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int start, int end) {
            S1__S1_S1__S2__S2_S2_Test[] s = this.s;
            LL_Result[] r = this.r;
            for (int c = start; c < end; c++) {
                s[c].actor4();
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
            t = null;
        }
    }

}
