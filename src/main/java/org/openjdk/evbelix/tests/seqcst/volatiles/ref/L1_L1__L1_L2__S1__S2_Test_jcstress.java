/*
 * Runs a four-actor concurrency test over many L1_L1__L1_L2__S1__S2_Test instances and tallies
 * their LLLLLL_Result outcomes in counters. The sanity check first runs each actor once on one
 * instance. It then hands a resource estimator to config, which times and sizes batches so it can
 * tune the stride count. The main run allocates strideSize * strideCount test/result pairs and
 * starts four worker threads. Each worker walks every pair in strides, meeting the others at a
 * shared WorkerSync checkpoint after each stride, while the launching thread sleeps for
 * config.time and then raises control.stopping. After every round each actor judges and records
 * its own quarter of the pairs and resets them for reuse, until a round's sync carries the stop
 * flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLLL_Result;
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
 * The four EvbelixThread_actor classes are inner (non-static) so they read this runner's config,
 * control and workerSync. The API and resource check threads are static and receive everything
 * through their constructors.
 */
public final class L1_L1__L1_L2__S1__S2_Test_jcstress extends Runner<LLLLLL_Result> {
    /**
     * Checkpoint shared by the four actors for the current round. It is volatile because one actor
     * replaces it while the others read it at the top of their next round. internalRun installs
     * the first one before any actor starts.
     */
    volatile WorkerSync workerSync;

    public L1_L1__L1_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    /**
     * The API check runs before the resource check, and an exception from either one propagates
     * out of sanityCheck.
     */
    @Override
    public void sanityCheck(Counter<LLLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once against the single shared result. purge drops the references only after the
     * caller sees no throwable.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__L1_L2__S1__S2_Test owner, test;
        LLLLLL_Result result;

        public EvbelixThread_APICheck_actor1(L1_L1__L1_L2__S1__S2_Test owner, L1_L1__L1_L2__S1__S2_Test test, LLLLLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    /**
     * Same as the actor1 check thread, but calls actor2, which also writes into the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__L1_L2__S1__S2_Test owner, test;
        LLLLLL_Result result;

        public EvbelixThread_APICheck_actor2(L1_L1__L1_L2__S1__S2_Test owner, L1_L1__L1_L2__S1__S2_Test test, LLLLLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    /**
     * Calls actor3, which takes no result argument, so this thread touches only the test instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L1_L2__S1__S2_Test owner, test;
        LLLLLL_Result result;

        public EvbelixThread_APICheck_actor3(L1_L1__L1_L2__S1__S2_Test owner, L1_L1__L1_L2__S1__S2_Test test, LLLLLL_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    /**
     * Calls actor4, which like actor3 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__L1_L2__S1__S2_Test owner, test;
        LLLLLL_Result result;

        public EvbelixThread_APICheck_actor4(L1_L1__L1_L2__S1__S2_Test owner, L1_L1__L1_L2__S1__S2_Test test, LLLLLL_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    /**
     * All four actors run concurrently once on one fresh test instance that shares one result. The
     * threads are joined in order, and a throwable from an earlier thread is rethrown before later
     * threads are joined.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLLL_Result> counter) throws Throwable {
        L1_L1__L1_L2__S1__S2_Test test = new L1_L1__L1_L2__S1__S2_Test();
        LLLLLL_Result result = new LLLLLL_Result();
        final VoidThread thread0 = new EvbelixThread_APICheck_actor1(null, test, result);
        final VoidThread thread1 = new EvbelixThread_APICheck_actor2(null, test, result);
        final VoidThread thread2 = new EvbelixThread_APICheck_actor3(null, test, result);
        final VoidThread thread3 = new EvbelixThread_APICheck_actor4(null, test, result);
        // All four threads start before any join, so the actors can overlap in time.
        thread0.start(); thread1.start(); thread2.start(); thread3.start();
        thread0.join();
        if (thread0.throwable() != null) {
            throw thread0.throwable();
        } else {
            thread0.purge();
        }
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
        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        } else {
            thread3.purge();
        }
        // The arbiter runs only after every join, and Thread.join orders each actor's writes
        // before it. The outcome is recorded with a count of 1.
        test.arbiter(result);
        counter.record(result, 1);
    }
    /**
     * Estimation worker for actor1. It returns the change in
     * AllocProfileSupport.getAllocatedBytes() measured around its loop over the first count pairs.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        LLLLLL_Result[] results;
        int count;
        public EvbelixThread_ResourceCheck_actor1(L1_L1__L1_L2__S1__S2_Test[] tests, LLLLLL_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }
    
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, count);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        
        private void evbelix_check_actor1(L1_L1__L1_L2__S1__S2_Test[] tests, LLLLLL_Result[] results, int count) {
            // count must not exceed either array length, or indexing throws
            // ArrayIndexOutOfBoundsException. In runWith, count equals both lengths.
            for (int evbelix_c = 0; evbelix_c < count; evbelix_c++) {
                final L1_L1__L1_L2__S1__S2_Test test = tests[evbelix_c];
                final LLLLLL_Result result = results[evbelix_c];
                test.actor1(result);
            }
        }
        
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }
    /**
     * Estimation worker for actor2, built the same way as the actor1 worker.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        LLLLLL_Result[] results;
        int count;
        public EvbelixThread_ResourceCheck_actor2(L1_L1__L1_L2__S1__S2_Test[] tests, LLLLLL_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }
    
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, count);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        
        private void evbelix_check_actor2(L1_L1__L1_L2__S1__S2_Test[] tests, LLLLLL_Result[] results, int count) {
            for (int evbelix_c = 0; evbelix_c < count; evbelix_c++) {
                final L1_L1__L1_L2__S1__S2_Test test = tests[evbelix_c];
                final LLLLLL_Result result = results[evbelix_c];
                test.actor2(result);
            }
        }
        
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }
    /**
     * Estimation worker for actor3. Its loop reads only the tests array, because actor3 takes no
     * result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        LLLLLL_Result[] results;
        int count;
        public EvbelixThread_ResourceCheck_actor3(L1_L1__L1_L2__S1__S2_Test[] tests, LLLLLL_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }
    
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, count);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        
        private void evbelix_check_actor3(L1_L1__L1_L2__S1__S2_Test[] tests, LLLLLL_Result[] results, int count) {
            for (int evbelix_c = 0; evbelix_c < count; evbelix_c++) {
                final L1_L1__L1_L2__S1__S2_Test test = tests[evbelix_c];
                test.actor3();
            }
        }
        
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }
    /**
     * Estimation worker for actor4. Like the actor3 worker, it indexes only tests.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        LLLLLL_Result[] results;
        int count;
        public EvbelixThread_ResourceCheck_actor4(L1_L1__L1_L2__S1__S2_Test[] tests, LLLLLL_Result[] results, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.count = count;
        }
    
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, count);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        
        private void evbelix_check_actor4(L1_L1__L1_L2__S1__S2_Test[] tests, LLLLLL_Result[] results, int count) {
            for (int evbelix_c = 0; evbelix_c < count; evbelix_c++) {
                final L1_L1__L1_L2__S1__S2_Test test = tests[evbelix_c];
                test.actor4();
            }
        }
        
        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }
    /**
     * Handed to config.adjustStrideCount. Each runWith call runs one batch on four fresh threads
     * and adds its cost into the caller's resources array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * resources[0] gathers bytes: each thread's own measured delta plus the delta measured
         * around the whole batch here. resources[1] gathers elapsed nanoseconds. Both are added to
         * rather than overwritten. For example, testsPerInvoke 50 builds 50 pairs, each actor runs
         * 50 times, and 50 results are recorded.
         */
        @Override
        public void runWith(int testsPerInvoke, long[] resources) {
            // first estimate run time
            long startNanos = System.nanoTime();
            // also estimate memory footprint
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            // The arrays and pairs are allocated inside the measured window, so their footprint
            // counts toward resources[0].
            L1_L1__L1_L2__S1__S2_Test[] tests = new L1_L1__L1_L2__S1__S2_Test[testsPerInvoke];
            LLLLLL_Result[] results = new LLLLLL_Result[testsPerInvoke];
            for (int c = 0; c < testsPerInvoke; c++) {
                L1_L1__L1_L2__S1__S2_Test test = new L1_L1__L1_L2__S1__S2_Test();
                LLLLLL_Result result = new LLLLLL_Result();
                results[c] = result;
                tests[c] = test;
            }
            final LongThread thread0 = new EvbelixThread_ResourceCheck_actor1(tests, results, testsPerInvoke);
            final LongThread thread1 = new EvbelixThread_ResourceCheck_actor2(tests, results, testsPerInvoke);
            final LongThread thread2 = new EvbelixThread_ResourceCheck_actor3(tests, results, testsPerInvoke);
            final LongThread thread3 = new EvbelixThread_ResourceCheck_actor4(tests, results, testsPerInvoke);
            thread0.start(); thread1.start(); thread2.start(); thread3.start();
            // If a join is interrupted, the batch goes on without adding that thread's bytes or
            // purging it.
            try { thread0.join(); resources[0] += thread0.result(); thread0.purge(); } catch (InterruptedException ex) { }
            try { thread1.join(); resources[0] += thread1.result(); thread1.purge(); } catch (InterruptedException ex) { }
            try { thread2.join(); resources[0] += thread2.result(); thread2.purge(); } catch (InterruptedException ex) { }
            try { thread3.join(); resources[0] += thread3.result(); thread3.purge(); } catch (InterruptedException ex) { }
            // The arbiter runs after all joins, so it judges each pair's final state.
            for (int c = 0; c < testsPerInvoke; c++) {
                tests[c].arbiter(results[c]);
            }
            // Each estimation result is recorded once into the counter given to the estimator, so
            // these batches also feed the tallies.
            for (int t = 0; t < testsPerInvoke; t++) {
                counter.record(results[t], 1);
            }
            long endNanos = System.nanoTime();
            // approx the heap allocated as (post_size - pre_size)
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            resources[0] += (endAlloc - startAlloc);
            resources[1] += (endNanos - startNanos);
        }
    }
    /**
     * The counter reaches the estimator, so every batch that adjustStrideCount runs records its
     * results into it.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    /**
     * For example, strideSize 100 and strideCount 10 give 1000 pairs, and each actor passes 10
     * checkpoints per round.
     */
    @Override
    public ArrayList<CounterThread<LLLLLL_Result>> internalRun() {
        int testsPerInvoke = config.strideSize * config.strideCount;
        L1_L1__L1_L2__S1__S2_Test[] tests = new L1_L1__L1_L2__S1__S2_Test[testsPerInvoke];
        LLLLLL_Result[] results = new LLLLLL_Result[testsPerInvoke];
        for (int t = 0; t < testsPerInvoke; t++) {
            L1_L1__L1_L2__S1__S2_Test test = new L1_L1__L1_L2__S1__S2_Test();
            LLLLLL_Result result = new LLLLLL_Result();
            tests[t] = test;
            results[t] = result;
        }
        // The first sync starts with stopping false and 4 parties, one per actor. It must exist
        // before the threads start, because each actor reads workerSync at the top of its loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start. Actors never read this flag directly; they see it only
        // through the value copied into each new WorkerSync.
        control.stopping = false;
        // Binding is best effort: any Exception from tryBind is swallowed and the run continues
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }
        ArrayList<CounterThread<LLLLLL_Result>> threads = new ArrayList<CounterThread<LLLLLL_Result>>(4);
        // The last constructor argument is null. Each actor works from the shared arrays by index
        // instead.
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));
        threads.add(new EvbelixThread_actor3(tests, results, null));
        threads.add(new EvbelixThread_actor4(tests, results, null));
        for (CounterThread<LLLLLL_Result> thread : threads) thread.start();
        // With time 0 or below, there is no sleep and stopping is raised right after the starts.
        if (config.time > 0) {
            try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException e) { /* ignore */ }
        }
        // This takes effect only when an actor next builds a WorkerSync from control.stopping. The
        // actors therefore finish at the end of the round that uses such a sync.
        control.stopping = true;
        // The threads are returned still running, and each one's counter is the value of its
        // internalRun.
        return threads;
    }
    /**
     * Used on the final round. It judges and records this actor's share without resetting it,
     * since the pairs are not reused.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLLL_Result> counter, L1_L1__L1_L2__S1__S2_Test[] tests, LLLLLL_Result[] results, L1_L1__L1_L2__S1__S2_Test test, int testsPerInvoke, int actorsBefore) {
        // each of the 4 actors consumes its own quarter of the results
        int strideBegin = testsPerInvoke * actorsBefore / 4;
        // Integer division spreads the remainder. With testsPerInvoke 10, actors 0 to 3 get [0,2),
        // [2,5), [5,7) and [7,10), so each index is judged exactly once.
        int strideEnd = testsPerInvoke * (actorsBefore+1) / 4;
        for (int t = strideBegin; t < strideEnd; t++) {
            LLLLLL_Result result = results[t];
            tests[t].arbiter(result);
            counter.record(result, 1);
        }
    }
    /**
     * Used between rounds. It judges and records a share, then nulls the test fields x1 and x2 and
     * the result fields r1 to r6 so the next round starts from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLLLLL_Result> counter, L1_L1__L1_L2__S1__S2_Test[] tests, LLLLLL_Result[] results, L1_L1__L1_L2__S1__S2_Test test, int testsPerInvoke, int actorsBefore) {
        // each of the 4 actors consumes and resets its own quarter of the results
        int strideBegin = testsPerInvoke * actorsBefore / 4;
        // This is the same split as evbelix_ni_consume_final. The shares must stay disjoint
        // because this loop also clears fields.
        int strideEnd = testsPerInvoke * (actorsBefore+1) / 4;
        for (int t = strideBegin; t < strideEnd; t++) {
            LLLLLL_Result result = results[t];
            L1_L1__L1_L2__S1__S2_Test _test = tests[t];
            // The arbiter must run before x1 and x2 are cleared, so it judges the values this
            // round produced.
            _test.arbiter(result);
            _test.x1=null;
            _test.x2=null;
            // Recording happens before the result fields are nulled, since clearing them wipes the
            // values the actors wrote.
            counter.record(result, 1);
            result.r1=null;
            result.r2=null;
            result.r3=null;
            result.r4=null;
            result.r5=null;
            result.r6=null;
        }
    }
    /**
     * Main-run worker for actor1. It reads config, control and workerSync from the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLLL_Result> {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        LLLLLL_Result[] results;
        L1_L1__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L1__L1_L2__S1__S2_Test[] tests, LLLLLL_Result[] results, L1_L1__L1_L2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Runs one round per WorkerSync until a round's sync reports stopping. It then returns a
         * counter holding this actor's quarter of every round's verdicts.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor1() {
            int testsPerInvoke = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLLL_Result> counter = new Counter<LLLLLL_Result>();
            // Actor index 0 takes the first localAffinityMap entry, and actors 2, 3 and 4 take
            // entries 1, 2 and 3.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            do {
                // Read once per round into a local, so this round's checkpoints and update step
                // use the same sync even after another actor replaces workerSync.
                WorkerSync sync = workerSync;
                int lastStride = 0;
                // Actual work happens in all strides
                for (int strideStart = 0; strideStart < testsPerInvoke; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor1(strideStart, strideEnd);
                    // The target grows by 4 per stride, the party count given to WorkerSync, so
                    // the k-th checkpoint asks for 4k. With strideCount 10 the last target is 40.
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }
                // Final verdicts for this actor's share, then stop
                if (sync.stopping) {
                    // actorsBefore 0 selects the first quarter of the pairs.
                    evbelix_ni_consume_final(counter, tests, results, null, testsPerInvoke, 0);
                    return counter;
                }
                // Verdicts for this actor's share, resetting the instances
                evbelix_consume_reinit(counter, tests, results, null, testsPerInvoke, 0);
                // Replace the sync for the next round
                if (sync.tryStartUpdate()) {
                    // Only the actor whose tryStartUpdate succeeds installs the next sync. It
                    // copies control.stopping at this moment, so a stop raised during this round
                    // appears in the next round's sync.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every actor calls postUpdate, whether or not it won the update.
                sync.postUpdate();
            } while(true);
        }

        /**
         * strideEnd never passes testsPerInvoke, because testsPerInvoke is a whole multiple of
         * strideSize.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            L1_L1__L1_L2__S1__S2_Test[] tests = this.tests;
            LLLLLL_Result[] results = this.results;
            for (int evbelix_c = strideStart; evbelix_c < strideEnd; evbelix_c++) {
                final L1_L1__L1_L2__S1__S2_Test test = tests[evbelix_c];
                final LLLLLL_Result result = results[evbelix_c];
                final int evbelix_trap = result.evbelix_trap;
                test.actor1(result);
            }
        }

        /**
         * Drops the array references so this thread object no longer holds the pairs.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
        
    }
    /**
     * Main-run worker for actor2. It mirrors the actor1 worker with index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLLL_Result> {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        LLLLLL_Result[] results;
        L1_L1__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L1__L1_L2__S1__S2_Test[] tests, LLLLLL_Result[] results, L1_L1__L1_L2__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        /**
         * Same round structure as actor1. All four actors must use matching stride loops, or the
         * checkpoint targets would not line up.
         */
        private Counter<LLLLLL_Result> evbelix_iteration_actor2() {
            int testsPerInvoke = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLLL_Result> counter = new Counter<LLLLLL_Result>();
            // The second localAffinityMap entry belongs to actor2.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            do {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                // Actual work happens in all strides
                for (int strideStart = 0; strideStart < testsPerInvoke; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor2(strideStart, strideEnd);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }
                // Final verdicts for this actor's share, then stop
                if (sync.stopping) {
                    // actorsBefore 1 selects the second quarter; with 10 pairs that is [2,5).
                    evbelix_ni_consume_final(counter, tests, results, null, testsPerInvoke, 1);
                    return counter;
                }
                // Verdicts for this actor's share, resetting the instances
                evbelix_consume_reinit(counter, tests, results, null, testsPerInvoke, 1);
                // Replace the sync for the next round
                if (sync.tryStartUpdate()) {
                    // The same race as in actor1 decides which actor builds the next sync.
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while(true);
        }

        /**
         * actor2 writes into the result at each index, like actor1.
         */
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            L1_L1__L1_L2__S1__S2_Test[] tests = this.tests;
            LLLLLL_Result[] results = this.results;
            for (int evbelix_c = strideStart; evbelix_c < strideEnd; evbelix_c++) {
                final L1_L1__L1_L2__S1__S2_Test test = tests[evbelix_c];
                final LLLLLL_Result result = results[evbelix_c];
                final int evbelix_trap = result.evbelix_trap;
                test.actor2(result);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
        
    }
    /**
     * Main-run worker for actor3, with index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLLL_Result> {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        LLLLLL_Result[] results;
        L1_L1__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L1__L1_L2__S1__S2_Test[] tests, LLLLLL_Result[] results, L1_L1__L1_L2__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<LLLLLL_Result> evbelix_iteration_actor3() {
            int testsPerInvoke = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLLL_Result> counter = new Counter<LLLLLL_Result>();
            // The third localAffinityMap entry belongs to actor3.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);
            do {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                // Actual work happens in all strides
                for (int strideStart = 0; strideStart < testsPerInvoke; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor3(strideStart, strideEnd);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }
                // Final verdicts for this actor's share, then stop
                if (sync.stopping) {
                    // actorsBefore 2 selects the third quarter; with 10 pairs that is [5,7).
                    evbelix_ni_consume_final(counter, tests, results, null, testsPerInvoke, 2);
                    return counter;
                }
                // Verdicts for this actor's share, resetting the instances
                evbelix_consume_reinit(counter, tests, results, null, testsPerInvoke, 2);
                // Replace the sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while(true);
        }

        /**
         * actor3 takes no result argument, so only the tests array is indexed here.
         */
        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            L1_L1__L1_L2__S1__S2_Test[] tests = this.tests;
            LLLLLL_Result[] results = this.results;
            for (int evbelix_c = strideStart; evbelix_c < strideEnd; evbelix_c++) {
                final L1_L1__L1_L2__S1__S2_Test test = tests[evbelix_c];
                test.actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
        
    }
    /**
     * Main-run worker for actor4, with index 3, the last share.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLLL_Result> {
        L1_L1__L1_L2__S1__S2_Test[] tests;
        LLLLLL_Result[] results;
        L1_L1__L1_L2__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L1__L1_L2__S1__S2_Test[] tests, LLLLLL_Result[] results, L1_L1__L1_L2__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public Counter<LLLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<LLLLLL_Result> evbelix_iteration_actor4() {
            int testsPerInvoke = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLLL_Result> counter = new Counter<LLLLLL_Result>();
            // The fourth localAffinityMap entry belongs to actor4, so that map needs at least four
            // entries when localAffinity is on.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]);
            do {
                WorkerSync sync = workerSync;
                int lastStride = 0;
                // Actual work happens in all strides
                for (int strideStart = 0; strideStart < testsPerInvoke; strideStart += strideSize) {
                    int strideEnd = strideStart + strideSize;
                    evbelix_stride_actor4(strideStart, strideEnd);
                    lastStride += 4;
                    sync.awaitCheckpoint(lastStride);
                }
                // Final verdicts for this actor's share, then stop
                if (sync.stopping) {
                    // actorsBefore 3 ends at testsPerInvoke * 4 / 4, so the last quarter always
                    // reaches the final index.
                    evbelix_ni_consume_final(counter, tests, results, null, testsPerInvoke, 3);
                    return counter;
                }
                // Verdicts for this actor's share, resetting the instances
                evbelix_consume_reinit(counter, tests, results, null, testsPerInvoke, 3);
                // Replace the sync for the next round
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while(true);
        }

        /**
         * Like actor3, actor4 takes no result, so only the tests array is indexed.
         */
        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            L1_L1__L1_L2__S1__S2_Test[] tests = this.tests;
            LLLLLL_Result[] results = this.results;
            for (int evbelix_c = strideStart; evbelix_c < strideEnd; evbelix_c++) {
                final L1_L1__L1_L2__S1__S2_Test test = tests[evbelix_c];
                test.actor4();
            }
        }

        /**
         * Clears the array references once this worker is done.
         */
        @Override
        public void purge() {
            tests = null;
            results = null;
            test = null;
        }
        
    }
}
