/*
 * Runs a four-thread concurrency test over many instances of L1_L1__L2_S1__S2__S2_Test and tallies
 * the IIIII_Result outcomes in Counters. sanityCheck first runs the four actor methods once on one
 * shared instance. It then builds a TestResourceEstimator, which times and measures allocation of
 * a full pass, and hands it to config.adjustStrideCount. internalRun allocates strideSize ×
 * strideCount instance/result pairs, starts four worker threads and sleeps for config.time
 * milliseconds before raising control.stopping. Each worker walks every pair stride by stride,
 * meeting the others at WorkerSync checkpoints, then runs arbiter on, records and resets only its
 * quarter of the indices, until a WorkerSync built after the stop request ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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
 * Four actors act on each instance: actor1 and actor2 take the pair's IIIII_Result, while actor3
 * and actor4 take none. arbiter(r) runs on each pair only after all four actors are done, and the
 * pair's result is recorded after that.
 */
public final class  L1_L1__L2_S1__S2__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Round barrier shared by the four workers. One worker replaces it at the end of each round,
     * and volatile makes the new instance visible to the others when they read it at the top of
     * their next round.
     */
    volatile WorkerSync workerSync;
    public L1_L1__L2_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    /**
     * The API check runs first. A Throwable from any actor propagates out of this method, and the
     * resource check is then skipped.
     */
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once on the single shared instance for the API check. The t field is given null
     * by the caller below, and purge drops all three references after the join so the objects can
     * be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor1(r);
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but it calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor2(r);
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Calls actor3, which takes no result; r is held only so purge clears it like the other check
     * threads.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor3();
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Calls actor4, which takes no result, on the same shared instance as the other three check
     * threads.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.IIIII_Result r;
        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test s, org.openjdk.evbelix.infra.results.IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor4();
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Smoke-tests the actor API on one instance and one result: all four actors run concurrently
     * once, then arbiter runs and a single outcome is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
        VoidThread a1 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a4 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors can overlap on the shared
        // instance.
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        // Joins go in actor order, and the first stored throwable is rethrown at once. In that
        // case later threads are not joined, and arbiter and record do not run.
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }
        a2.purge();
        a3.join();
        if (a3.throwable() != null) {
            throw a3.throwable();
        }
        a3.purge();
        a4.join();
        if (a4.throwable() != null) {
            throw a4.throwable();
        }
        a4.purge();
        // arbiter runs only after every actor thread has been joined, so it sees their completed
        // writes.
        s.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Resource-check worker for actor1. It runs actor1 on each of the size instances and returns,
     * as its long result, the allocated-bytes delta measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread  {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            // getAllocatedBytes is read just before and just after the loop, so only the actor
            // calls fall inside the delta.
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }
        /**
         * Walks indices 0 to size-1 in order; ss and rs must hold at least size non-null entries.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        /**
         * Clears the array references once the estimator has read the result; size is a primitive
         * and is left as is.
         */
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource worker, calling actor2 with each pair's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread  {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource worker, calling actor3, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread  {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }
        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource worker, calling actor4, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread  {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endMem = AllocProfileSupport.getAllocatedBytes();
            return endMem - startMem;
        }
        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Runs one full trial of the test at a given instance count and adds its cost into res,
     * through the ResourceEstimator interface.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;
        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }
        /**
         * res[0] gains allocated bytes and res[1] elapsed nanoseconds; both are added to rather
         * than set, so repeated calls accumulate. res[0] receives each worker's own delta plus the
         * overall delta taken around the whole method: workers reporting 100, 0, 0 and 0 bytes
         * with an overall difference of 5000 raise res[0] by 5100.
         */
        public void runWith(int size, long[] res) {
            // The baselines are taken before the arrays are built, so allocating the instances
            // counts toward both totals.
            long timeStart = System.nanoTime();
            long memStart = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[size];
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test();
                org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            // All four workers get the same arrays and each visits every index, with no
            // checkpoints between them as the stride loop in internalRun has.
            LongThread a1 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread a4 = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            a1.start();
            a2.start();
            a3.start();
            a4.start();
            // If a join is interrupted, that worker's result is not added and it is not purged;
            // the method carries on with the next worker.
            try {
                a1.join();
                res[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // should not occur, fall-through
            }
            try {
                a2.join();
                res[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // should not occur, fall-through
            }
            try {
                a3.join();
                res[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // should not occur, fall-through
            }
            try {
                a4.join();
                res[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {
                // should not occur, fall-through
            }
            // arbiter runs only after all joins, so the actors' writes are complete, and every
            // result is judged before any is recorded.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            // Both end readings come after recording, so the counter updates are part of the
            // measured cost.
            long timeStop = System.nanoTime();
            long memStop = AllocProfileSupport.getAllocatedBytes();
            res[0] += (memStop - memStart);
            res[1] += (timeStop - timeStart);
        }
    }
    /**
     * The estimator records into the same counter as the API check, so trial outcomes from runWith
     * are tallied alongside it. config.adjustStrideCount receives the estimator; internalRun later
     * reads config.strideSize and config.strideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test_jcstress.TestResourceEstimator e = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test_jcstress.TestResourceEstimator(counter);
        config.adjustStrideCount(e);
    }
    /**
     * Sets up one shared pool of pairs, starts the four workers and returns them while they may
     * still be running.
     */
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total pool size. It must be non-negative and fit in an int; with strideSize 100 and
        // strideCount 10 the pool holds 1000 pairs.
        int strides = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[strides];
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIIII_Result[strides];
        // Each index gets a fresh instance and result, and index c of ss and rs stays paired in
        // every later loop.
        for (int c = 0; c < strides; c++) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test();
            org.openjdk.evbelix.infra.results.IIIII_Result r = new org.openjdk.evbelix.infra.results.IIIII_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The count 4 has to match the four workers added below and the 4 added per stride in each
        // worker loop. The first WorkerSync has stopping false, so the first round always ends in
        // evbelix_consume_reinit.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start; workers copy this flag into each new WorkerSync they
        // build.
        control.stopping = false;
        // A binding failure is swallowed so the test still runs without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // continue
            }
        }
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
        // test is passed as null to every worker, so each worker reaches its pairs only through ss
        // and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread thread : threads) {
            thread.start();
        }
        // With config.time of zero or less there is no sleep, and the stop flag is raised right
        // after the workers start. An interrupted sleep also falls through to the stop.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // fall-through
            }
        }
        // Workers see this only through the next WorkerSync one of them builds. The round in
        // progress therefore completes, and one more full round runs before the workers return.
        control.stopping = true;
        // The returned threads may still be running; each yields its Counter from its own
        // internalRun once its stopping round completes.
        return threads;
    }
    /**
     * Last-round consumer: runs arbiter on and records this worker's slice without resetting
     * anything, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test t, int size, int thread) {
        // Same four-way split as evbelix_consume_reinit. Each worker consumes only its own slice,
        // so no two workers call arbiter or record on the same index.
        int from = thread * size / 4;
        // Integer division lets uneven sizes still cover every index exactly once: with size 10,
        // workers 0 to 3 get [0,2), [2,5), [5,7) and [7,10). (thread + 1) * size must also fit in
        // an int.
        int to = (thread + 1) * size / 4;
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Between-round consumer for one worker's slice. It judges and records each pair, then sets
     * the instance fields and result fields back to zero so the next round starts from fresh
     * state.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test t, int size, int thread) {
        int from = thread * size / 4;
        int to = (thread + 1) * size / 4;
        for (int c = from; c < to; c++) {
            org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
            L1_L1__L2_S1__S2__S2_Test s = ss[c];
            // arbiter runs before x1 and x2 are cleared, so it sees the values the actors left.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            // The result is recorded before r1 to r5 are zeroed, so the counter is given the
            // completed outcome. Clearing afterwards readies r for actor1, actor2 and arbiter in
            // the next round.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }
    /**
     * Worker that runs actor1 on every pair in stride-sized blocks. It is an inner class so it can
     * read config, control and the shared workerSync of the runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test test;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Runs one round per WorkerSync until it meets a stopping one, then returns this worker's
         * Counter with everything it recorded across all rounds.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int strides = config.strideSize * config.strideCount;
            int size = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();
            if (config.localAffinity) {
                // Pins this worker to entry 0 of the affinity map; the other three workers use
                // entries 1, 2 and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round into a local, so the whole round, including the stopping
                // check, uses the same WorkerSync even after another worker publishes the next
                // one.
                WorkerSync sync = workerSync;
                int completed = 0;
                // strides is the total pair count and c steps by strideSize, so the last block
                // ends exactly at strides. With 1000 pairs and size 100 there are 10 blocks, and
                // checkpoints are passed 4, 8, and so on up to 40.
                for (int c = 0; c < strides; c += size) {
                    evbelix_stride_actor1(c, c + size);
                    completed += 4;
                    // Every worker passes the same sequence of values, so checkpoint k is reached
                    // with 4k from all four workers.
                    sync.awaitCheckpoint(completed);
                }
                // stopping is fixed when the WorkerSync is built, so all four workers take the
                // same branch for a given round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strides, 0);
                    return counter;
                }
                // Non-final round: this worker judges, records and resets only slice 0 of the
                // pool.
                evbelix_consume_reinit(counter, ss, rs, null, strides, 0);
                // The worker for which tryStartUpdate returns true builds the next WorkerSync,
                // copying control.stopping at that moment. That instance is what every worker
                // reads at the top of the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, including the one that built the new WorkerSync, after
                // its own slice has been reset.
                sync.postUpdate();
            }
        }
        /**
         * Runs actor1 on pairs from to to-1, copying the array fields to locals first.
         */
        private void evbelix_stride_actor1(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor1( r);
            }
        }
        /**
         * Drops the array references so the pool can be freed once this thread is done.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same round structure as the actor1 worker, with slice 1 and affinity entry 1, calling actor2
     * with each pair's result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test test;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int strides = config.strideSize * config.strideCount;
            int size = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int completed = 0;
                for (int c = 0; c < strides; c += size) {
                    evbelix_stride_actor2(c, c + size);
                    completed += 4;
                    sync.awaitCheckpoint(completed);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strides, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, strides, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.IIIII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor2( r);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same round structure, with slice 2 and affinity entry 2; actor3 takes no result, so the
     * stride loop reads only ss.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test test;
        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int strides = config.strideSize * config.strideCount;
            int size = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int completed = 0;
                for (int c = 0; c < strides; c += size) {
                    evbelix_stride_actor3(c, c + size);
                    completed += 4;
                    sync.awaitCheckpoint(completed);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strides, 2);
                    return counter;
                }
                // This worker's actor writes no result, yet it still judges, records and resets
                // slice 2, because slices split indices, not actors.
                evbelix_consume_reinit(counter, ss, rs, null, strides, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor3(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test s = ss[c];
                s.actor3();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same round structure, with slice 3 and affinity entry 3; actor4, like actor3, takes no
     * result.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.IIIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test test;
        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.IIIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int strides = config.strideSize * config.strideCount;
            int size = config.strideSize;
            Counter<org.openjdk.evbelix.infra.results.IIIII_Result> counter = new Counter<org.openjdk.evbelix.infra.results.IIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int completed = 0;
                for (int c = 0; c < strides; c += size) {
                    evbelix_stride_actor4(c, c + size);
                    completed += 4;
                    sync.awaitCheckpoint(completed);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strides, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, strides, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor4(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L2_S1__S2__S2_Test s = ss[c];
                s.actor4();
            }
        }
        /**
         * ss and rs are shared with the other workers, so clearing them here removes only this
         * thread's references.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
