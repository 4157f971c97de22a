/*
 * Runs one concurrency test with four actor threads and a final arbiter. Setup-time checks first
 * run every actor once on a shared test object, then time a full batch and measure its allocation.
 * The main run fills arrays of test objects and results that four worker threads sweep stride by
 * stride, meeting at numbered checkpoints on a shared WorkerSync. Each worker then arbitrates and
 * records its own quarter of the arrays. The workerSync field is replaced once per round by
 * whichever worker wins tryStartUpdate. The stopping flag handed to that new instance decides
 * whether the next round ends with a final consume that returns the worker's Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * Runner for four-slot LLLL_Result outcomes; the inherited config and control fields supply stride
 * sizes, run time, affinity settings and the stop flag that the methods here read.
 */
public final class L1_S2_L2__S1__S1__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Barrier object for the current round, shared by all four workers; it is volatile because one
     * worker writes a fresh instance while the others read it at the start of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2_L2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-shot API check before the resource estimation; an exception thrown by the
     * first check prevents the second from running.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared test object s with the shared result r; purge drops all three
     * references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_L2__S1__S1__S2_Test t;
        L1_S2_L2__S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_L2__S1__S1__S2_Test t, L1_S2_L2__S1__S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1(r);
        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
/**
 * Same shape as the actor1 check thread, but actor2 takes no result argument, so r is only held
 * and purged.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_L2__S1__S1__S2_Test t;
        L1_S2_L2__S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_L2__S1__S1__S2_Test t, L1_S2_L2__S1__S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
/**
 * Same shape as the actor2 check thread, calling actor3 on the shared object.
 */
private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_L2__S1__S1__S2_Test t;
        L1_S2_L2__S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_L2__S1__S1__S2_Test t, L1_S2_L2__S1__S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
/**
 * Same shape as the actor2 check thread, calling actor4 on the shared object.
 */
private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_L2__S1__S1__S2_Test t;
        L1_S2_L2__S1__S1__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2_L2__S1__S1__S2_Test t, L1_S2_L2__S1__S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4();
        }

        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
/**
 * Builds one test object and one result, starts the four actors so they race on that single pair,
 * and joins them in actor order; a stored throwable is rethrown as soon as its thread is joined,
 * which ends the check before the remaining joins.
 */
private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_S2_L2__S1__S1__S2_Test t = new L1_S2_L2__S1__S1__S2_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, t, r);
        actor1.start();
actor2.start();
actor3.start();
actor4.start();

    
        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();
actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();
actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();
actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();

        // arbiter has to run after every join, because it reads the state that all four actors
        // left behind; the outcome is then recorded once, with a count of one.
        t.arbiter(r);
        counter.record(r, 1);
    }
/**
 * Runs actor1 over all size entries in one thread and returns, as its long result, the difference
 * between two AllocProfileSupport.getAllocatedBytes readings taken around that loop.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long i = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - i;
        }

        /**
         * Unlike the workers, this walks the whole array in one pass, with no checkpoints between
         * strides.
         */
        private void evbelix_check_actor1(L1_S2_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * Only the array references are cleared; size is a primitive and holds nothing to release.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
/**
 * Same as the actor1 resource thread, except that rs is held and purged but not passed to actor2.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long i = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - i;
        }

        private void evbelix_check_actor2(L1_S2_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
/**
 * Same as the actor2 resource thread, calling actor3 on every entry.
 */
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long i = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - i;
        }

        private void evbelix_check_actor3(L1_S2_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
/**
 * Same as the actor2 resource thread, calling actor4 on every entry.
 */
private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long i = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(ss, rs, size);

            return AllocProfileSupport.getAllocatedBytes() - i;
        }

        private void evbelix_check_actor4(L1_S2_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
/**
 * Estimates the cost of a batch of size entries by running the full allocate, act, arbitrate and
 * record cycle once. estimates[0] accumulates allocated bytes and estimates[1] elapsed
 * nanoseconds, and both are added to rather than overwritten.
 */
private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        public void runWith(int size, long[] estimates) {
            long t1, t2;
            long e1, e2;

            // Both starting readings are taken before allocation, so the final differences cover
            // the arrays and objects created below as well as the actor runs and the recording.
            t1 = System.nanoTime();
            e1 = AllocProfileSupport.getAllocatedBytes();

            // allocate
            L1_S2_L2__S1__S1__S2_Test[] ts = new L1_S2_L2__S1__S1__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S1__S2_Test t = new L1_S2_L2__S1__S1__S2_Test();
                rs[c] = new LLLL_Result();
            
                ts[c] = t;
            }
            
            // run

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ts, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ts, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ts, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ts, rs, size);
            // All four threads share the same arrays and each visits every index, so each test
            // object receives all four actors in whatever interleaving the threads produce.
            actor1.start();
actor2.start();
actor3.start();
actor4.start();

    
            // An interrupted join skips that thread's result and purge, so its allocation figure
            // is left out of estimates[0].
            try { actor1.join(); estimates[0] += actor1.result(); actor1.purge(); } catch (InterruptedException e) {}
try { actor2.join(); estimates[0] += actor2.result(); actor2.purge(); } catch (InterruptedException e) {}
try { actor3.join(); estimates[0] += actor3.result(); actor3.purge(); } catch (InterruptedException e) {}
try { actor4.join(); estimates[0] += actor4.result(); actor4.purge(); } catch (InterruptedException e) {}

            
            
            // consume
            L1_S2_L2__S1__S1__S2_Test t = null;
            LLLL_Result r = null;
            
            // Arbitration starts only after all joins, so each arbiter sees the final state of its
            // test object; recording is a separate second pass over the same results.
            for (int c = 0; c < size; c++) {
                t = ts[c];
                r = rs[c];
                t.arbiter(r);
            }
            for (int c = 0; c < size; c++) {
                r = rs[c];
            
                this.counter.record(r, 1);
            }
            
            t2 = System.nanoTime();
            e2 = AllocProfileSupport.getAllocatedBytes();

            // For example, a batch that takes 2,000,000 ns adds that amount to estimates[1], while
            // estimates[0] receives the overall allocation difference on top of the per-thread
            // figures added above.
            estimates[0] += e2 - e1;
            estimates[1] += t2 - t1;
        }
    }
/**
 * Hands the estimator to config.adjustStrideCount through the ResourceEstimator interface; the
 * counter passed in receives the outcomes recorded by each runWith call.
 */
private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates the test objects and results, resets the shared barrier and the stop flag, and
     * starts four workers. It lets them run for config.time milliseconds, then raises
     * control.stopping and returns the threads, which are still running, for the caller to
     * collect.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        L1_S2_L2__S1__S1__S2_Test[] ss = null;
        LLLL_Result[] rs = null;

        // Example: strideSize 100 and strideCount 5 give 500 entries, and each worker passes five
        // checkpoints per round; a product beyond int range wraps negative, and the array
        // allocation then throws NegativeArraySizeException.
        int size = config.strideSize * config.strideCount;
        ss = new L1_S2_L2__S1__S1__S2_Test[size];
        rs = new LLLL_Result[size];
        
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S2_L2__S1__S1__S2_Test();
            rs[c] = new LLLL_Result();
        }
        // This must be assigned before the workers start, because each worker reads it at the top
        // of its first round. Its stopping flag is false, so the first round always ends in
        // evbelix_consume_reinit rather than returning.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so that a value left true cannot reach the first
        // replacement WorkerSync and end the run after a single round.
        control.stopping = false;

        // Exceptions from tryBind are caught and ignored, so the test still runs when binding the
        // current thread fails.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        L1_S2_L2__S1__S1__S2_Test s = null;
        
        // The list keeps actor order, and each worker class binds to its own localAffinityMap
        // entry and consumes its own quarter, entries 0 to 3 in this order.
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<CounterThread<LLLL_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, s));
threads.add(new EvbelixThread_actor2(ss, rs, s));
threads.add(new EvbelixThread_actor3(ss, rs, s));
threads.add(new EvbelixThread_actor4(ss, rs, s));

    
        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }

        // With a time of zero or less, the stop flag is raised at once. Workers still finish the
        // first round, which always reinitialises, and they stop at the end of a later round whose
        // WorkerSync was built after the flag was raised.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // return normally
            }
        }

        // Setting this does not stop the workers directly; its value is copied into the next
        // WorkerSync created after tryStartUpdate succeeds, and workers test only that copy after
        // their strides.
        control.stopping = true;

        // The threads are returned without being joined; each one returns its Counter from
        // internalRun when its stopping round ends.
        return threads;
    }

    /**
     * Arbitrates and records quarter consFact of the arrays without clearing anything; workers
     * call it only in their last round. Bounds use integer division: with size 10, quarters 0 to 3
     * cover 0..2, 2..5, 5..7 and 7..10, so neighbouring quarters share a bound and each index is
     * consumed once even when size is not a multiple of four.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S2_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L2__S1__S1__S2_Test s, int size, int consFact) {
        int cStart = (consFact * size) / 4;
        int cTill  = ((consFact + 1) * size) / 4;
        for (int c = cStart; c < cTill; c++) {
            LLLL_Result r = rs[c];
            L1_S2_L2__S1__S1__S2_Test t = ss[c];
            t.arbiter(r);
            counter.record(r, 1);
        }
    }
/**
 * Like evbelix_ni_consume_final, but it also clears the test fields and the result slots so the
 * next round starts from nulls.
 */
public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S2_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L2__S1__S1__S2_Test s, int size, int consFact) {
        // The quarter bounds match evbelix_ni_consume_final, so each of the four workers resets a
        // disjoint slice of the arrays.
        int cStart = (consFact * size) / 4;
        int cTill  = ((consFact + 1) * size) / 4;
        for (int c = cStart; c < cTill; c++) {
            LLLL_Result r = rs[c];
            L1_S2_L2__S1__S1__S2_Test t = ss[c];
            t.arbiter(r);
            // Clearing comes after arbiter, which has to read the values the actors left in x1 and
            // x2.
            t.x1 = null;
t.x2 = null;

            // Recording comes before the nulling of r1 to r4, so the outcome is recorded while the
            // slots still hold this round's values.
            counter.record(r, 1);

            r.r1 = null;
r.r2 = null;
r.r3 = null;
r.r4 = null;
        }
    }

    /*****************************************************************
     *  Thread implementations
     * -----------------------------------------------------------
     *
     * Each thread adheres to the similar pattern:
     *
     *   - do the preparation;
     *   - synchronize with other threads in lock-step (this guarantees we will not
     *     start the new batch of actions until the previous one is completed);
     *   - iterate over the strides of a fixed size;
     *
     */

    /** EvbeLixThread #1 */public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        /**
         * These arrays are shared with the other three workers; each worker runs its actor over
         * every index but consumes only its own quarter.
         */
        L1_S2_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2_L2__S1__S1__S2_Test s;

        public EvbelixThread_actor1(L1_S2_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L2__S1__S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs strideCount strides and calls awaitCheckpoint after each one, with a
         * value raised by 4, the worker count given to WorkerSync; with strideCount 3 the values
         * are 4, 8 and 12. After the last stride the worker either does the final consume and
         * returns, or resets its quarter and takes part in publishing the next WorkerSync.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int size              = config.strideSize * config.strideCount;
            int localStrideSize   = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            
            // Worker 1 binds to entry 0 of localAffinityMap; workers 2 to 4 use entries 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Pick up the instance from the volatile field
                WorkerSync ws = workerSync;
                
                // ws was read once from the field, so the whole round stays on one WorkerSync even
                // if another worker replaces the field during the round.
                int checkpoint = 0;
                for (int c = 0; c < size; c += localStrideSize) {
                    evbelix_stride_actor1(c, c + localStrideSize);
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }
                
                // The flag comes from this round's WorkerSync, not from control, so all four
                // workers, sharing that instance, take the same branch.
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 0);
                    return counter;
                }
                
                // The actor index 0 is passed as consFact, so this worker arbitrates and resets
                // only the first quarter of the arrays.
                evbelix_consume_reinit(counter, ss, rs, s, size, 0);
                
                // Only a worker for which tryStartUpdate returns true builds the replacement, and
                // it passes the current control.stopping so the next round knows whether it is the
                // last.
                if (ws.tryStartUpdate()) {
                    // Set the new instance to the volatile field
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                // Every worker calls postUpdate on the old instance whether or not it built the
                // new one, and only then loops back to read workerSync again.
                ws.postUpdate();
            }
        }

        /**
         * Runs actor1 on indices from inclusive to till exclusive; callers pass exactly one
         * stride, which stays within size because size is a whole number of strides.
         */
        private void evbelix_stride_actor1(int from, int till) {
            L1_S2_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = from; c < till; c++) {
                L1_S2_L2__S1__S1__S2_Test t = ss[c];
                LLLL_Result r = rs[c];
                // touch the result's trap field before running the actor
                int trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
/** EvbeLixThread #2 */public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2_L2__S1__S1__S2_Test s;

        public EvbelixThread_actor2(L1_S2_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L2__S1__S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as worker 1, binding to affinity entry 1 and consuming quarter 1.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int size              = config.strideSize * config.strideCount;
            int localStrideSize   = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Pick up the instance from the volatile field
                WorkerSync ws = workerSync;
                
                int checkpoint = 0;
                for (int c = 0; c < size; c += localStrideSize) {
                    evbelix_stride_actor2(c, c + localStrideSize);
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }
                
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 1);
                    return counter;
                }
                
                evbelix_consume_reinit(counter, ss, rs, s, size, 1);
                
                if (ws.tryStartUpdate()) {
                    // Set the new instance to the volatile field
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                ws.postUpdate();
            }
        }

        /**
         * No result slot is read here, since actor2 receives no result argument.
         */
        private void evbelix_stride_actor2(int from, int till) {
            L1_S2_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = from; c < till; c++) {
                L1_S2_L2__S1__S1__S2_Test t = ss[c];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
/** EvbeLixThread #3 */public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2_L2__S1__S1__S2_Test s;

        public EvbelixThread_actor3(L1_S2_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L2__S1__S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as worker 1, binding to affinity entry 2 and consuming quarter 2.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int size              = config.strideSize * config.strideCount;
            int localStrideSize   = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Pick up the instance from the volatile field
                WorkerSync ws = workerSync;
                
                int checkpoint = 0;
                for (int c = 0; c < size; c += localStrideSize) {
                    evbelix_stride_actor3(c, c + localStrideSize);
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }
                
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 2);
                    return counter;
                }
                
                evbelix_consume_reinit(counter, ss, rs, s, size, 2);
                
                if (ws.tryStartUpdate()) {
                    // Set the new instance to the volatile field
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                ws.postUpdate();
            }
        }

        /**
         * Runs actor3 on each test object in the stride, with no result argument.
         */
        private void evbelix_stride_actor3(int from, int till) {
            L1_S2_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = from; c < till; c++) {
                L1_S2_L2__S1__S1__S2_Test t = ss[c];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
/** EvbeLixThread #4 */public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S2_L2__S1__S1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2_L2__S1__S1__S2_Test s;

        public EvbelixThread_actor4(L1_S2_L2__S1__S1__S2_Test[] ss, LLLL_Result[] rs, L1_S2_L2__S1__S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as worker 1, binding to affinity entry 3 and consuming the last
         * quarter, which ends at size itself.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int size              = config.strideSize * config.strideCount;
            int localStrideSize   = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                // Pick up the instance from the volatile field
                WorkerSync ws = workerSync;
                
                int checkpoint = 0;
                for (int c = 0; c < size; c += localStrideSize) {
                    evbelix_stride_actor4(c, c + localStrideSize);
                    checkpoint += 4;
                    ws.awaitCheckpoint(checkpoint);
                }
                
                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 3);
                    return counter;
                }
                
                evbelix_consume_reinit(counter, ss, rs, s, size, 3);
                
                if (ws.tryStartUpdate()) {
                    // Set the new instance to the volatile field
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                
                ws.postUpdate();
            }
        }

        /**
         * Runs actor4 on each test object in the stride, with no result argument.
         */
        private void evbelix_stride_actor4(int from, int till) {
            L1_S2_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;

            for (int c = from; c < till; c++) {
                L1_S2_L2__S1__S1__S2_Test t = ss[c];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

}
