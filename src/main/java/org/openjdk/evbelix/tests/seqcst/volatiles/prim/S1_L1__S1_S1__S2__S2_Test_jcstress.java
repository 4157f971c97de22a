/*
 * Runs a four-actor concurrency test over arrays of test instances paired with three-int result
 * objects, tallying each observed result in a Counter. sanityCheck first runs every actor once on
 * a single instance in its own thread, then calls arbiter and records the result; it then hands a
 * resource estimator, which times a full pass and measures allocation for a given size, to the
 * configuration. internalRun allocates strideSize * strideCount pairs, creates a WorkerSync for
 * four parties, starts four CounterThreads, sleeps for config.time milliseconds, sets
 * control.stopping and returns the threads. Each worker runs its actor over every stride, waiting
 * at a checkpoint after each one, then judges, records and resets its own quarter of the arrays;
 * the worker that wins tryStartUpdate publishes a fresh WorkerSync carrying the current stopping
 * flag, and workers return their counters after a round run under a WorkerSync whose stopping flag
 * is true.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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
 * Runner over III_Result; the configuration given to the constructor supplies stride sizes, run
 * time, affinity settings and spin style to every method below.
 */
public final class S1_L1__S1_S1__S2__S2_Test_jcstress extends Runner<III_Result> {
    public S1_L1__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs first, so a throwable from any actor is rethrown before stride
        // adjustment starts; both checks record into the same counter.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    
    /**
     * Wraps one actor1 call on the single shared test and result; owner is always passed null by
     * evbelix_sanityCheck_API.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {S1_L1__S1_S1__S2__S2_Test owner;
        S1_L1__S1_S1__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor1(S1_L1__S1_S1__S2__S2_Test owner, S1_L1__S1_S1__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner; this.test = test; this.result = result;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor that receives the result object; actors 2 to 4 are called
            // with no arguments.
            test.actor1(result);
        }        @Override
        public void purge() {
            // Clears the references once the thread has been joined, so this wrapper no longer
            // holds the test or result.
            this.owner = null; this.test = null; this.result = null;
        }
    }    private static class EvbelixThread_APICheck_actor2 extends VoidThread {S1_L1__S1_S1__S2__S2_Test owner;
        S1_L1__S1_S1__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor2(S1_L1__S1_S1__S2__S2_Test owner, S1_L1__S1_S1__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner; this.test = test; this.result = result;
        }

        @Override
        public void internalRun() {
            // Same shape as the actor1 wrapper, but actor2 is called without the result object.
            test.actor2();
        }        @Override
        public void purge() {
            this.owner = null; this.test = null; this.result = null;
        }
    }    private static class EvbelixThread_APICheck_actor3 extends VoidThread {S1_L1__S1_S1__S2__S2_Test owner;
        S1_L1__S1_S1__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor3(S1_L1__S1_S1__S2__S2_Test owner, S1_L1__S1_S1__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner; this.test = test; this.result = result;
        }

        @Override
        public void internalRun() {
            // actor3 is likewise called without the result object.
            test.actor3();
        }        @Override
        public void purge() {
            this.owner = null; this.test = null; this.result = null;
        }
    }    private static class EvbelixThread_APICheck_actor4 extends VoidThread {S1_L1__S1_S1__S2__S2_Test owner;
        S1_L1__S1_S1__S2__S2_Test test;
        III_Result result;

        public EvbelixThread_APICheck_actor4(S1_L1__S1_S1__S2__S2_Test owner, S1_L1__S1_S1__S2__S2_Test test, III_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner; this.test = test; this.result = result;
        }

        @Override
        public void internalRun() {
            // actor4 is likewise called without the result object.
            test.actor4();
        }        @Override
        public void purge() {
            this.owner = null; this.test = null; this.result = null;
        }
    }    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1_L1__S1_S1__S2__S2_Test _jcs_test = new S1_L1__S1_S1__S2__S2_Test();
        III_Result _jcs_result = new III_Result();
        VoidThread _jcs_t1 = new  EvbelixThread_APICheck_actor1(null, _jcs_test, _jcs_result);
        VoidThread _jcs_t2 = new  EvbelixThread_APICheck_actor2(null, _jcs_test, _jcs_result);
        VoidThread _jcs_t3 = new  EvbelixThread_APICheck_actor3(null, _jcs_test, _jcs_result);
        VoidThread _jcs_t4 = new  EvbelixThread_APICheck_actor4(null, _jcs_test, _jcs_result);
        // All four threads start before any join, so the actors can interleave on the one shared
        // instance.
        _jcs_t1.start();
        _jcs_t2.start();
        _jcs_t3.start();
        _jcs_t4.start();

        // Joins happen in actor order; if actor1 left a throwable it is rethrown at once, and the
        // later threads are neither checked nor purged.
        _jcs_t1.join();
        if (_jcs_t1.throwable() != null) {
            throw _jcs_t1.throwable();
        }
        _jcs_t1.purge();

        _jcs_t2.join();
        if (_jcs_t2.throwable() != null) {
            throw _jcs_t2.throwable();
        }
        _jcs_t2.purge();

        _jcs_t3.join();
        if (_jcs_t3.throwable() != null) {
            throw _jcs_t3.throwable();
        }
        _jcs_t3.purge();

        _jcs_t4.join();
        if (_jcs_t4.throwable() != null) {
            throw _jcs_t4.throwable();
        }
        _jcs_t4.purge();

        // arbiter runs only after all four joins, so it sees the effects of every actor.
        _jcs_test.arbiter(_jcs_result);

        // Exactly one observation is recorded per API check.
        counter.record(_jcs_result, 1);
    }
    
    /**
     * Runs actor1 over every pair in the arrays and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that pass.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {S1_L1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // For example, readings of 1000 before and 1800 after make this thread return 800.
            alloc = AllocProfileSupport.getAllocatedBytes() - alloc;
            return alloc;
        }

        @Override
        public void purge() {
            // Only the arrays are cleared; size is a primitive and keeps its value.
            ss = null; rs = null;
        }        private void evbelix_check_actor1(S1_L1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int totalSize) {
            for (int i = 0; i < totalSize; i++) {
                // actor1 receives the result at the same index as its test instance, so pair i is
                // always ss[i] with rs[i].
                ss[i].actor1(rs[i]);
            }
        }
    }    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {S1_L1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            alloc = AllocProfileSupport.getAllocatedBytes() - alloc;
            return alloc;
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }        private void evbelix_check_actor2(S1_L1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int totalSize) {
            for (int i = 0; i < totalSize; i++) {
                // Walks the same arrays as the other three resource threads, calling actor2 on
                // each instance.
                ss[i].actor2();
            }
        }
    }    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {S1_L1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            alloc = AllocProfileSupport.getAllocatedBytes() - alloc;
            return alloc;
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }        private void evbelix_check_actor3(S1_L1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int totalSize) {
            for (int i = 0; i < totalSize; i++) {
                // Walks the same arrays, calling actor3 on each instance.
                ss[i].actor3();
            }
        }
    }    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {S1_L1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss; this.rs = rs; this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            alloc = AllocProfileSupport.getAllocatedBytes() - alloc;
            return alloc;
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }        private void evbelix_check_actor4(S1_L1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int totalSize) {
            for (int i = 0; i < totalSize; i++) {
                // Walks the same arrays, calling actor4 on each instance.
                ss[i].actor4();
            }
        }
    }    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Counter that every result produced during estimation is recorded into.
         */
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] measurements) {
            // Time and allocation baselines are taken before the arrays are built, so setup and
            // judging are included in the totals.
            long placeholderTime = System.nanoTime();
            long placeholderAlloc = AllocProfileSupport.getAllocatedBytes();

            S1_L1__S1_S1__S2__S2_Test[] ss = new S1_L1__S1_S1__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                S1_L1__S1_S1__S2__S2_Test test = new S1_L1__S1_S1__S2__S2_Test();
                III_Result result = new III_Result();
                ss[i] = test;rs[i] = result;
            }

            LongThread _actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread _actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread _actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread _actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            _actor1.start();
            _actor2.start();
            _actor3.start();
            _actor4.start();
            // An InterruptedException from a join is swallowed; that actor's allocation is then
            // not added and it is not purged, and the next join still proceeds.
            try {
                _actor1.join();
                measurements[0] += _actor1.result();
                _actor1.purge();
            } catch (InterruptedException e) {}try {
                _actor2.join();
                measurements[0] += _actor2.result();
                _actor2.purge();
            } catch (InterruptedException e) {}try {
                _actor3.join();
                measurements[0] += _actor3.result();
                _actor3.purge();
            } catch (InterruptedException e) {}try {
                _actor4.join();
                measurements[0] += _actor4.result();
                _actor4.purge();
            } catch (InterruptedException e) {}

            // Judging starts only after every join, so each arbiter call sees all four actors'
            // effects on its instance.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                // Each of the size results adds one observation to the counter.
                counter.record(rs[i], 1);
            }

            placeholderTime = System.nanoTime() - placeholderTime;
            placeholderAlloc = AllocProfileSupport.getAllocatedBytes() - placeholderAlloc;

            // measurements[0] gets both the per-actor deltas added above and this overall delta;
            // for example actors returning 100 each plus an overall 4096 add 4496.
            measurements[0] += placeholderAlloc;
            measurements[1] += placeholderTime;
        }
    }    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // Stride count adjustment is done by config, given an estimator that records into the same
        // counter as the API check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    /**
     * Shared by the four workers and replaced once per round by whichever worker wins
     * tryStartUpdate; volatile so the replacement is read by all workers at the start of their
     * next round.
     */
    volatile WorkerSync workerSync;

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example strideSize 10 and strideCount 4 give 40 pairs, which each worker later
        // consumes in quarters of 10.
        int totalSize = config.strideSize * config.strideCount;

        S1_L1__S1_S1__S2__S2_Test[] ss = new S1_L1__S1_S1__S2__S2_Test[totalSize];
        III_Result[] rs = new III_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            S1_L1__S1_S1__S2__S2_Test test = new S1_L1__S1_S1__S2__S2_Test();
            III_Result result = new III_Result();
            ss[i] = test; rs[i] = result;
        }
        
        // The first WorkerSync is created with stopping false, so the first round always resets
        // and continues rather than ending.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so a stale true value cannot be copied into the next
        // WorkerSync.
        control.stopping = false;

        // Binding failures are ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<CounterThread<III_Result>>(4);
        // Every worker shares the same ss and rs arrays; the test argument is always null here.
        threads.add(new EvbelixThread_actor1(ss, rs, null));threads.add(new EvbelixThread_actor2(ss, rs, null));threads.add(new EvbelixThread_actor3(ss, rs, null));threads.add(new EvbelixThread_actor4(ss, rs, null));;
        for (CounterThread<III_Result> th :  threads) {
            th.start();
        }

        // With time zero or negative no sleep occurs and stopping is set immediately; an interrupt
        // just ends the sleep early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers only see this through the next WorkerSync they create, so they finish a round or
        // two later; callers must join the returned threads to collect their counters.
        control.stopping = true;
        return threads;
    }    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1_L1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, S1_L1__S1_S1__S2__S2_Test test, int totalSize, int actor) {
        for (int index = actor * totalSize / 4; index < (actor + 1) * totalSize / 4; index++) {
            III_Result result = rs[index];
            ss[index].arbiter(result);
            counter.record(result, 1);
        }
    }    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1_L1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, S1_L1__S1_S1__S2__S2_Test test, int totalSize, int actor) {
        for (int index = actor * totalSize / 4; index < (actor + 1) * totalSize / 4; index++) {
            III_Result result = rs[index];
            S1_L1__S1_S1__S2__S2_Test s = ss[index];
            s.arbiter(result);
            // Test fields x1 and x2 are zeroed only after arbiter has read the instance.
            s.x1 = 0; s.x2 = 0;
            counter.record(result, 1);

            // The result is cleared only after record, so the counted values are the ones arbiter
            // left.
            result.r1 = 0; result.r2 = 0; result.r3 = 0;
        }
    }
    /**
     * Inner class, so it reads config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {S1_L1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L1__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor1(S1_L1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, S1_L1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }        private Counter<III_Result> evbelix_iteration_actor1() {
            // Sizes are recomputed from config and must match the arrays internalRun built, or
            // stride indexing runs past them.
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                // Bound to map slot 0; slots 1 to 3 belong to actors 2 to 4.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            L0: while (true) {
                // The volatile is read once per round, so every checkpoint and the stopping test
                // in this round use the same WorkerSync.
                WorkerSync sync = workerSync;
                int j = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // The checkpoint value grows by 4 per stride, matching the four parties; with
                    // strideCount 3 the values passed are 4, 8 and 12.
                    j += 4;
                    sync.awaitCheckpoint(j);
                }
                // stopping comes from the control.stopping value copied when this WorkerSync was
                // created.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    return counter;
                }
                // Each worker judges and resets its own quarter, including results written by the
                // other actors in this round.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                // Only the worker that wins tryStartUpdate publishes the next WorkerSync, carrying
                // the current control.stopping value.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it published the replacement.
                sync.postUpdate();
            }
        }
        /**
         * size is the end index of the stride, not its length: stride c covers indices c up to c +
         * strideSize - 1.
         */
        private void evbelix_stride_actor1(int i, int size) {
            S1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int j = i; j < size; j++) {
                S1_L1__S1_S1__S2__S2_Test s = ss[j];
                III_Result result = rs[j];
                int evbelix_trap = result.evbelix_trap;
                s.actor1(result);
            }
        }        @Override
        public void purge() {
            // Drops the array references after the runner has joined this thread.
            ss = null; rs = null; test = null;
        }
    }
    /**
     * Same round loop as actor1, bound to affinity slot 1 and consuming quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {S1_L1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L1__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor2(S1_L1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, S1_L1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }        private Counter<III_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            L0: while (true) {
                // Read once per round, like actor1, so all four workers agree on the sync for that
                // round.
                WorkerSync sync = workerSync;
                int j = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    j += 4;
                    sync.awaitCheckpoint(j);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    return counter;
                }
                // Quarter 1: indices from totalSize/4 up to 2*totalSize/4.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Calls actor2 on each instance in the stride; the result at the same index is fetched but
         * not passed.
         */
        private void evbelix_stride_actor2(int i, int size) {
            S1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int j = i; j < size; j++) {
                S1_L1__S1_S1__S2__S2_Test s = ss[j];
                III_Result result = rs[j];
                s.actor2();
            }
        }        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
    /**
     * Same round loop as actor1, bound to affinity slot 2 and consuming quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {S1_L1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L1__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor3(S1_L1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, S1_L1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }        private Counter<III_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            L0: while (true) {
                WorkerSync sync = workerSync;
                int j = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    j += 4;
                    sync.awaitCheckpoint(j);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    return counter;
                }
                // Quarter 2: indices from 2*totalSize/4 up to 3*totalSize/4.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Calls actor3 on each instance in the stride without passing the result.
         */
        private void evbelix_stride_actor3(int i, int size) {
            S1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int j = i; j < size; j++) {
                S1_L1__S1_S1__S2__S2_Test s = ss[j];
                III_Result result = rs[j];
                s.actor3();
            }
        }        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
    /**
     * Same round loop as actor1, bound to affinity slot 3 and consuming the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {S1_L1__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L1__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor4(S1_L1__S1_S1__S2__S2_Test[] ss, III_Result[] rs, S1_L1__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }        private Counter<III_Result> evbelix_iteration_actor4() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            L0: while (true) {
                WorkerSync sync = workerSync;
                int j = 0;
                for (int c = 0; c < totalSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    j += 4;
                    sync.awaitCheckpoint(j);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
                    return counter;
                }
                // Quarter 3 ends at 4*totalSize/4, which equals totalSize, so the last index is
                // always included.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Calls actor4 on each instance in the stride without passing the result.
         */
        private void evbelix_stride_actor4(int i, int size) {
            S1_L1__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int j = i; j < size; j++) {
                S1_L1__S1_S1__S2__S2_Test s = ss[j];
                III_Result result = rs[j];
                s.actor4();
            }
        }        @Override
        public void purge() {
            // Drops the array references after the runner has joined this thread.
            ss = null; rs = null; test = null;
        }
    }
}
