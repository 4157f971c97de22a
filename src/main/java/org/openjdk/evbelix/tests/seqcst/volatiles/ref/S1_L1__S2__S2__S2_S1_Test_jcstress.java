/*
 * Runs a four-actor concurrency test over many S1_L1__S2__S2__S2_S1_Test instances and tallies the
 * LLL_Result outcomes in Counter objects. sanityCheck first runs each actor once on a single
 * instance, then hands a TestResourceEstimator to config.adjustStrideCount, which measures
 * allocation and elapsed time. internalRun builds strideSize * strideCount instance/result pairs
 * and starts four CounterThreads. Each thread applies one actor to every instance stride by
 * stride, and the threads meet at WorkerSync checkpoints along the way. After each full pass every
 * worker arbitrates and records its own quarter of the pairs. The shared volatile workerSync is
 * replaced between rounds and carries control.stopping, which is how the workers learn to finish.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * The four EvbelixThread_actorN workers are inner (non-static) classes, so they read this runner's
 * config, control and workerSync directly. The API-check and resource-check threads are static and
 * get everything they use through their constructors.
 */
public final class S1_L1__S2__S2__S2_S1_Test_jcstress extends Runner<LLL_Result> {
    /**
     * Set in internalRun before any worker starts, and read by each worker once at the top of
     * every round. A worker whose tryStartUpdate returns true replaces it, and volatile makes the
     * new object visible to the other three on their next read.
     */
    volatile WorkerSync workerSync;
    
    public S1_L1__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    
    @Override
    public void sanityCheck(final Counter<LLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * Runs actor1 exactly once on the shared instance. owner is stored but internalRun uses only
     * test and result; purge drops all three references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L1__S2__S2__S2_S1_Test owner;
        S1_L1__S2__S2__S2_S1_Test test;
        LLL_Result result;
        
        public EvbelixThread_APICheck_actor1(final S1_L1__S2__S2__S2_S1_Test owner, final S1_L1__S2__S2__S2_S1_Test test, final LLL_Result result) {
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
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }
    
    /**
     * actor2 takes no argument, so the result reference here is only stored and later cleared by
     * purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L1__S2__S2__S2_S1_Test owner;
        S1_L1__S2__S2__S2_S1_Test test;
        LLL_Result result;
        
        public EvbelixThread_APICheck_actor2(final S1_L1__S2__S2__S2_S1_Test owner, final S1_L1__S2__S2__S2_S1_Test test, final LLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }
        
        @Override
        public void internalRun() {
            test.actor2();
        }
        
        @Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }
    
    /**
     * Same shape as the actor2 check thread, but it calls actor3 once.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L1__S2__S2__S2_S1_Test owner;
        S1_L1__S2__S2__S2_S1_Test test;
        LLL_Result result;
        
        public EvbelixThread_APICheck_actor3(final S1_L1__S2__S2__S2_S1_Test owner, final S1_L1__S2__S2__S2_S1_Test test, final LLL_Result result) {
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
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }
    
    /**
     * Same shape as the actor2 check thread, but it calls actor4 once.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L1__S2__S2__S2_S1_Test owner;
        S1_L1__S2__S2__S2_S1_Test test;
        LLL_Result result;
        
        public EvbelixThread_APICheck_actor4(final S1_L1__S2__S2__S2_S1_Test owner, final S1_L1__S2__S2__S2_S1_Test test, final LLL_Result result) {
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
            this.owner = null;
            this.test = null;
            this.result = null;
        }
    }
    
    /**
     * Runs all four actors concurrently, once each, on one fresh instance sharing one result, then
     * arbitrates and records a single outcome with count 1.
     */
    private void evbelix_sanityCheck_API(final Counter<LLL_Result> counter) throws Throwable {
        final S1_L1__S2__S2__S2_S1_Test test = new S1_L1__S2__S2__S2_S1_Test();
        final LLL_Result r = new LLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins happen in start order, and the first stored throwable met is rethrown at once, so
        // the threads joined after it are not purged.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // The arbiter runs only after all four joins, so it observes every actor's effect on test
        // and r.
        test.arbiter(r);
        counter.record(r, 1);
    }
    
    /**
     * Applies actor1 to every instance in order and returns the number of bytes reported as
     * allocated around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor1(final S1_L1__S2__S2__S2_S1_Test[] ss, final LLL_Result[] rs, final int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            // The result is the difference of two getAllocatedBytes readings taken on this thread,
            // so it covers only the work done inside evbelix_check_actor1.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        private void evbelix_check_actor1(final S1_L1__S2__S2__S2_S1_Test[] ss, final LLL_Result[] rs, final int size) {
            // size must not exceed the length of either array, or the loop throws
            // ArrayIndexOutOfBoundsException inside the thread.
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        
        /**
         * Only the arrays are cleared; size is a primitive and holds no reference.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    
    /**
     * Same measurement as the actor1 resource thread, but it calls actor2 on each instance and
     * ignores rs.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor2(final S1_L1__S2__S2__S2_S1_Test[] ss, final LLL_Result[] rs, final int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        private void evbelix_check_actor2(final S1_L1__S2__S2__S2_S1_Test[] ss, final LLL_Result[] rs, final int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    
    /**
     * Same measurement as the actor1 resource thread, but it calls actor3 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor3(final S1_L1__S2__S2__S2_S1_Test[] ss, final LLL_Result[] rs, final int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        private void evbelix_check_actor3(final S1_L1__S2__S2__S2_S1_Test[] ss, final LLL_Result[] rs, final int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    
    /**
     * Same measurement as the actor1 resource thread, but it calls actor4 on each instance.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        int size;
        
        public EvbelixThread_ResourceCheck_actor4(final S1_L1__S2__S2__S2_S1_Test[] ss, final LLL_Result[] rs, final int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        
        private void evbelix_check_actor4(final S1_L1__S2__S2__S2_S1_Test[] ss, final LLL_Result[] rs, final int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Used by config.adjustStrideCount to run the whole test at a given size and report its cost.
     * Every outcome it produces is recorded into the same counter that the API check uses.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;
        
        public TestResourceEstimator(final Counter<LLL_Result> counter) {
            this.counter = counter;
        }
        
        @Override
        public void runWith(int size, final long[] points) {
            long gcs = 0;
            long allocs = 0;
            long before = System.nanoTime();
            // gcs starts as this thread's allocation reading and is turned into a delta at the
            // end. It therefore covers the arrays and instances built here and the arbiter and
            // record work, but not the four actor threads.
            gcs = AllocProfileSupport.getAllocatedBytes();
            S1_L1__S2__S2__S2_S1_Test[] ss = new S1_L1__S2__S2__S2_S1_Test[size];
            LLL_Result[] rs = new LLL_Result[size];
            for (int i = 0; i < size; i++) {
                final S1_L1__S2__S2__S2_S1_Test test = new S1_L1__S2__S2__S2_S1_Test();
                rs[i] = new LLL_Result();
                ss[i] = test;
            }
            // All four threads share the same ss and rs arrays, so each instance is hit by all
            // four actors concurrently, as in the real run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join is swallowed. That thread's bytes are then left out of allocs
            // and its purge is skipped, but the method goes on.
            try {
                t1.join();
                allocs += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {}
            try {
                t2.join();
                allocs += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {}
            try {
                t3.join();
                allocs += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {}
            try {
                t4.join();
                allocs += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {}
            // Arbitration waits until every thread has been joined, so each result reflects all
            // four actors.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long after = System.nanoTime();
            gcs = AllocProfileSupport.getAllocatedBytes() - gcs;
            // Example: if the threads report 1000, 0, 200 and 0 bytes and this thread allocated
            // 5000, points[0] grows by 6200.
            points[0] += allocs + gcs;
            points[1] += after - before;
        }
    }
    
    private void evbelix_sanityCheck_Resource(final Counter<LLL_Result> counter) throws Throwable {
        // Delegates the size search to config, which calls runWith on the estimator wrapping this
        // counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    
    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 5 give 500 instance/result pairs. Because size
        // is an exact multiple of strideSize, each worker's stride loop ends exactly at size.
        int size = config.strideSize * config.strideCount;
        S1_L1__S2__S2__S2_S1_Test[] ss = new S1_L1__S2__S2__S2_S1_Test[size];
        LLL_Result[] rs = new LLL_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new S1_L1__S2__S2__S2_S1_Test();
            rs[i] = new LLL_Result();
        }
        // The sync must exist before the threads start, because each worker reads workerSync as
        // its first step. It begins with stopping false and expects four parties.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start. Later syncs copy this flag, so setting it to true is
        // what ends the run.
        this.control.stopping = false;
        // Any exception from tryBind is ignored, and the run continues without binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        // Every worker gets null for its test argument; only the shared ss and rs arrays are used.
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }
        // With time zero or less there is no sleep, and stopping is set at once, so the workers
        // stop after the first sync replacement made after that point. An interrupt ends the sleep
        // early with the same effect.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        this.control.stopping = true;
        // The threads are returned still running; their counters come from internalRun once each
        // thread ends.
        return threads;
    }
    
    /**
     * Arbitrates and records this thread's slice without resetting anything. It is used on the
     * last round, after which the instances are not reused.
     */
    public static void evbelix_ni_consume_final(final Counter<LLL_Result> counter,
                                                 final S1_L1__S2__S2__S2_S1_Test[] ss,
                                                 final LLL_Result[] rs,
                                                 S1_L1__S2__S2__S2_S1_Test test,
                                                 int size,
                                                 int tid) {
        // tid selects which quarter of the arrays this call covers, numbered 0 to 3 by the
        // workers.
        int threadArrivals = tid;
        int threadCount = 4;
        // Example with size 10: tid 0 covers 0 to 2, tid 1 covers 2 to 5, tid 2 covers 5 to 7 and
        // tid 3 covers 7 to 10, so the slices are contiguous and cover every index once. The
        // products stay within int only while 4 * size does.
        final int initBound = (threadArrivals * size) / threadCount;
        final int endBound = ((threadArrivals + 1) * size) / threadCount;
        for (int evbelix_i = initBound; evbelix_i < endBound; evbelix_i++) {
            final LLL_Result r = rs[evbelix_i];
            final S1_L1__S2__S2__S2_S1_Test sTest = ss[evbelix_i];
            sTest.arbiter(r);
            counter.record(r, 1);
        }
    }
    
    /**
     * Arbitrates and records this thread's slice, then clears the instance fields and result
     * fields so the next round starts again from null.
     */
    public static void evbelix_consume_reinit(final Counter<LLL_Result> counter,
                                               final S1_L1__S2__S2__S2_S1_Test[] ss,
                                               final LLL_Result[] rs,
                                               S1_L1__S2__S2__S2_S1_Test test,
                                               int size,
                                               int tid) {
        int threadArrivals = tid;
        int threadCount = 4;
        // Same slicing as evbelix_ni_consume_final. The two must agree, or an index would be
        // recorded twice or skipped.
        final int initBound = (threadArrivals * size) / threadCount;
        final int endBound = ((threadArrivals + 1) * size) / threadCount;
        for (int evbelix_i = initBound; evbelix_i < endBound; evbelix_i++) {
            final LLL_Result r = rs[evbelix_i];
            final S1_L1__S2__S2__S2_S1_Test sTest = ss[evbelix_i];
            sTest.arbiter(r);
            // The nulling comes after arbiter and record, so the outcome that is recorded is the
            // one the arbiter left in r.
            sTest.x1 = null;
            sTest.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }
    
    /**
     * Worker that runs actor1 over every instance in each round. It accumulates its share of
     * outcomes in its own Counter, which internalRun returns when the loop exits.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        S1_L1__S2__S2__S2_S1_Test test;
        
        public EvbelixThread_actor1(final S1_L1__S2__S2__S2_S1_Test[] ss,
                                     final LLL_Result[] rs,
                                     final S1_L1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        
        /**
         * Each round runs every stride, checks stopping, then consumes this worker's slice. The
         * result is either an exit or a reset followed by a handoff to the next WorkerSync.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker 0 binds to entry 0 of localAffinityMap; the other workers use entries 1
                // to 3. Unlike tryBind in internalRun, this call is not wrapped in a try.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per round, so every checkpoint and the stop test in this
                // round use the same object even if another worker replaces workerSync.
                final WorkerSync sync = workerSync;
                int strideCount = 0;
                // Example: with strideCount 3 the checkpoints are awaited at 4, 8 and 12. Each
                // target rises by 4 per stride, one for each of the four workers.
                for (int i = 0; i < size; i+=stride) {
                    evbelix_stride_actor1(i, i+stride);
                    strideCount += 4;
                    sync.awaitCheckpoint(strideCount);
                }
                // The stop decision comes from this round's sync, which copied control.stopping
                // when it was created. All four workers therefore see the same value and take the
                // same branch.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }
                // Consuming reads and clears instances that other workers' actors touched. This
                // relies on the round's last checkpoint having been passed by all four workers.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // A winning worker installs a fresh sync that carries the current
                // control.stopping, and the other workers pick it up at the top of their next
                // round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, whether or not its tryStartUpdate succeeded.
                sync.postUpdate();
            }
            return counter;
        }
        
        /**
         * Applies actor1 to the instances from "from" up to, but not including, "to". Each result
         * is passed in, so actor1 can write into it.
         */
        private void evbelix_stride_actor1(final int from, final int to) {
            final S1_L1__S2__S2__S2_S1_Test[] tests = ss;
            final LLL_Result[] results = rs;
            for (int evbelix_i = from; evbelix_i < to; evbelix_i++) {
                final S1_L1__S2__S2__S2_S1_Test sTest = tests[evbelix_i];
                final LLL_Result r = results[evbelix_i];
                // read so a null result fails before the actor runs
                final int evbelix_trap = r.evbelix_trap;
                sTest.actor1(r);
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    /**
     * Worker for actor2, with the same round structure as the actor1 worker; it consumes slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        S1_L1__S2__S2__S2_S1_Test test;
        
        public EvbelixThread_actor2(final S1_L1__S2__S2__S2_S1_Test[] ss,
                                     final LLL_Result[] rs,
                                     final S1_L1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        
        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker 1 binds to entry 1 of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int strideCount = 0;
                for (int i = 0; i < size; i+=stride) {
                    evbelix_stride_actor2(i, i+stride);
                    strideCount += 4;
                    // This checkpoint target has to follow the same sequence of 4, 8, 12 and so on
                    // in every worker, because the workers wait on these counts together.
                    sync.awaitCheckpoint(strideCount);
                }
                if (sync.stopping) {
                    // Final slice 1: with size 10 that is indices 2 to 5.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        
        /**
         * actor2 takes no result, so only the instance array is walked; results is read but
         * unused.
         */
        private void evbelix_stride_actor2(final int from, final int to) {
            final S1_L1__S2__S2__S2_S1_Test[] tests = ss;
            final LLL_Result[] results = rs;
            for (int evbelix_i = from; evbelix_i < to; evbelix_i++) {
                final S1_L1__S2__S2__S2_S1_Test sTest = tests[evbelix_i];
                sTest.actor2();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    /**
     * Worker for actor3, with the same round structure as the actor1 worker; it consumes slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        S1_L1__S2__S2__S2_S1_Test test;
        
        public EvbelixThread_actor3(final S1_L1__S2__S2__S2_S1_Test[] ss,
                                     final LLL_Result[] rs,
                                     final S1_L1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        
        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker 2 binds to entry 2 of localAffinityMap.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int strideCount = 0;
                for (int i = 0; i < size; i+=stride) {
                    evbelix_stride_actor3(i, i+stride);
                    strideCount += 4;
                    sync.awaitCheckpoint(strideCount);
                }
                if (sync.stopping) {
                    // Final slice 2: with size 10 that is indices 5 to 7.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        
        /**
         * Applies actor3 to each instance in the stride; no result is passed.
         */
        private void evbelix_stride_actor3(final int from, final int to) {
            final S1_L1__S2__S2__S2_S1_Test[] tests = ss;
            final LLL_Result[] results = rs;
            for (int evbelix_i = from; evbelix_i < to; evbelix_i++) {
                final S1_L1__S2__S2__S2_S1_Test sTest = tests[evbelix_i];
                sTest.actor3();
            }
        }
        
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    
    /**
     * Worker for actor4, with the same round structure as the actor1 worker; it consumes slice 3,
     * which always ends at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        S1_L1__S2__S2__S2_S1_Test[] ss;
        LLL_Result[] rs;
        S1_L1__S2__S2__S2_S1_Test test;
        
        public EvbelixThread_actor4(final S1_L1__S2__S2__S2_S1_Test[] ss,
                                     final LLL_Result[] rs,
                                     final S1_L1__S2__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        
        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        
        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker 3 binds to entry 3 of localAffinityMap, so the map needs at least four
                // entries when localAffinity is set.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int strideCount = 0;
                for (int i = 0; i < size; i+=stride) {
                    evbelix_stride_actor4(i, i+stride);
                    strideCount += 4;
                    sync.awaitCheckpoint(strideCount);
                }
                if (sync.stopping) {
                    // Final slice 3 runs from (3 * size) / 4 up to size; with size 10 that is
                    // indices 7 to 10.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        
        /**
         * Applies actor4 to each instance in the stride; no result is passed.
         */
        private void evbelix_stride_actor4(final int from, final int to) {
            final S1_L1__S2__S2__S2_S1_Test[] tests = ss;
            final LLL_Result[] results = rs;
            for (int evbelix_i = from; evbelix_i < to; evbelix_i++) {
                final S1_L1__S2__S2__S2_S1_Test sTest = tests[evbelix_i];
                sTest.actor4();
            }
        }
        
        @Override
        public void purge() {
            // Clearing these references after the thread ends stops it from keeping the arrays
            // reachable.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
