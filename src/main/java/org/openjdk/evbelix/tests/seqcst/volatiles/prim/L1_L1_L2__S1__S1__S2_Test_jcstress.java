/*
 * Runs a stress test in which four actor threads each call one of actor1..actor4 on shared
 * L1_L1_L2__S1__S1__S2_Test instances, then an arbiter fills an IIIII_Result that is tallied in a
 * Counter. sanityCheck runs first: it makes one pass on a single instance, then lets the config
 * size the strides through a resource estimator that measures allocated bytes and elapsed time.
 * internalRun builds strideSize*strideCount instances and starts four CounterThreads, sleeps for
 * the configured time, then raises control.stopping. The workers step through strides in lockstep
 * on a shared volatile WorkerSync, and after each full pass each worker arbitrates and records its
 * own quarter of the instances.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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
 * Runner parameterised on IIIII_Result; the four actor roles and their arbitration all go through
 * the instance and result arrays built here.
 */
public final class L1_L1_L2__S1__S1__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Volatile so that a WorkerSync swapped in by one worker at the end of a round is seen by the
     * other three at the start of the next round.
     */
    volatile WorkerSync workerSync;

    public L1_L1_L2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API pass runs before the resource pass, so any error thrown by an actor or by arbiter
     * stops sanityCheck before stride sizing begins.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * One-shot thread for the API check; t is kept only so that purge can clear it, and only s and
     * r are used when running.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1_L2__S1__S1__S2_Test t;
        L1_L1_L2__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1_L2__S1__S1__S2_Test t, L1_L1_L2__S1__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Every role works on the same s, and only actor1 is handed the result object.
            s.actor1(r);
        }

        /**
         * Drops the references after join so the test object and result do not stay reachable
         * through the finished thread.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Unlike actor1, this role takes no result argument, so r is held here but never passed on.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1_L2__S1__S1__S2_Test t;
        L1_L1_L2__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1_L2__S1__S1__S2_Test t, L1_L1_L2__S1__S1__S2_Test s, IIIII_Result r) {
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
     * Same shape as the actor2 check thread, but it calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1_L2__S1__S1__S2_Test t;
        L1_L1_L2__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1_L2__S1__S1__S2_Test t, L1_L1_L2__S1__S1__S2_Test s, IIIII_Result r) {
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
     * Same shape as the actor2 check thread, but it calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1_L2__S1__S1__S2_Test t;
        L1_L1_L2__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1_L2__S1__S1__S2_Test t, L1_L1_L2__S1__S1__S2_Test s, IIIII_Result r) {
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
     * Runs each actor exactly once, all at the same time, on one fresh test instance and one fresh
     * result, then arbitrates and records that single outcome with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        /*
         * (step 001) Prepare:
         */
        L1_L1_L2__S1__S1__S2_Test s;
        VoidThread t1,t2,t3,t4;
        IIIII_Result r;
        s = new L1_L1_L2__S1__S1__S2_Test();
        r = new IIIII_Result();
        /*
         * (step 002) Create and start threads:
         */
        t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors can overlap rather than run
        // one after another.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        /*
         * (step 003) Wait for termination and rethrow the errors, if any:
         */
        t1.join();
        // Threads are joined in role order, so if several actors fail, the throwable that gets
        // rethrown is the one from the lowest-numbered role, and the later threads are not joined.
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        // Each purge runs only after its join returns without an error, so a thread that threw
        // keeps its references.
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
        // By this point every actor thread has joined, which is what lets the arbiter read the
        // final state that all four roles left behind.
        t4.purge();
        /*
         * (step 004) Perform the arbitration:
         */
        s.arbiter(r);
        /*
         * (step 005) Report back:
         */
        counter.record(r, 1);
    }

    /**
     * Timed worker for the resource estimate: it runs actor1 over every one of the size instances
     * and returns the bytes that AllocProfileSupport reports were allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The measurement brackets only the actor loop, so it does not count the cost of
            // setting up the thread.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
        private void evbelix_check_actor1(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            // Uses index i of both arrays, so ss and rs must each hold at least size entries.
            for (int i = 0; i < size; i++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        /**
         * size is left as it is, because it is a primitive and holds no reference.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource worker, but it calls actor2 with no result, so rs is only held
     * here.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
        private void evbelix_check_actor2(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource worker for actor3; apart from the call it matches the actor2 worker.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
        private void evbelix_check_actor3(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource worker for actor4; apart from the call it matches the actor2 worker.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }
        private void evbelix_check_actor4(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator handed to config.adjustStrideCount; each runWith call adds its measured costs into
     * the caller's resources array and records the outcomes in the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * resources[0] collects allocated bytes and resources[1] collects nanoseconds; both are
         * added to and never reset here, so totals build up across calls.
         */
        @Override
        public void runWith(int size, long[] resources) {
            // Start marks are taken before the arrays are allocated, so the outer byte and time
            // figures include setting up the size instances and results.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            /*
             * (step 001) Prepare:
             */
            L1_L1_L2__S1__S1__S2_Test[] ss = new L1_L1_L2__S1__S1__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            // One fresh test instance and one fresh result for each index; with size 0 the arrays
            // are empty and every later loop does nothing.
            for (int i = 0; i < size; i++) {
                L1_L1_L2__S1__S1__S2_Test s = new L1_L1_L2__S1__S1__S2_Test();
                IIIII_Result r = new IIIII_Result();
                ss[i] = s;
                rs[i] = r;
            }
            /*
             * (step 002) Create and start threads:
             */
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            /*
             * (step 003) Wait for termination and load the results:
             */
            try {
                // If a join is interrupted, that thread's bytes are not added and its purge is
                // skipped, and the method carries on with the next thread.
                t1.join();
                resources[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                resources[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                resources[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                resources[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
            /*
             * (step 004) Perform arbitration:
             */
            for (int i = 0; i < size; i++) {
                // Arbitration starts only after all four joins, so each arbiter call sees the
                // finished work of every role on that index.
                L1_L1_L2__S1__S1__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                s.arbiter(r);
            }
            /*
             * (step 005) Report back:
             */
            for (int i = 0; i < size; i++) {
                // Each index is recorded once with a count of 1, so the counter gains exactly size
                // samples per call.
                IIIII_Result r = rs[i];
                counter.record(r, 1);
            }
            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // The outer byte delta is added on top of the per-thread figures, so resources[0] ends
            // up as the sum of the four worker deltas plus everything this thread measured from
            // start to end.
            resources[0] += (endBytes - startBytes);
            // Elapsed wall time from before allocation to after recording, given in nanoseconds.
            resources[1] += (endTime - startTime);
        }
    }

    /**
     * Stride sizing is left to config.adjustStrideCount, which receives the estimator and its
     * counter; any outcomes recorded during estimation go into the same counter that sanityCheck
     * was given.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    /**
     * Returns the four started threads without joining them; each thread returns its own Counter
     * from internalRun when it stops.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        int roles = 4;
        // Total number of instances; for example, strideSize 3 and strideCount 2 gives 6, which
        // the workers cover as strides [0,3) and [3,6).
        int size = config.strideSize * config.strideCount;
        /*
         * (step 001) Prepare:
         */
        L1_L1_L2__S1__S1__S2_Test[] ss = new L1_L1_L2__S1__S1__S2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        // All instances and results are allocated up front and reused across rounds;
        // consume_reinit resets them between rounds.
        for (int i = 0; i < size; i++) {
            L1_L1_L2__S1__S1__S2_Test s = new L1_L1_L2__S1__S1__S2_Test();
            IIIII_Result r = new IIIII_Result();
            ss[i] = s;
            rs[i] = r;
        }
        // The first WorkerSync is created with stopping false and sized for the four roles, and it
        // is published before any thread starts.
        workerSync = new WorkerSync(false, roles, config.spinLoopStyle);
        // Cleared before the threads start, so a WorkerSync that a worker creates in an early
        // round picks up false until the timeout has passed.
        control.stopping = false;
        // Binding is best-effort: any exception from tryBind is ignored and the run goes on
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(roles);
        // List order fixes the role index: actor1 through actor4 use affinity slots 0 to 3 and
        // consume segments 0 to 3.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        /*
         * (step 002) Create and start threads.
         */
        for (CounterThread<IIIII_Result> t : threads) {
            // Started one after another; the workers line up with each other only through
            // workerSync checkpoints.
            t.start();
        }
        /*
         * (step 003) Wait the timeout to run over.
         */
        if (config.time > 0) {
            // With a time of zero or less, the sleep is skipped and stopping is raised at once, so
            // only the rounds already under way finish. An interrupt ends the wait early.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        /*
         * (step 004) Signal the threads to stop.
         */
        control.stopping = true;
        // Raising control.stopping does not halt a round that is under way; the next WorkerSync a
        // worker creates carries it, and the round that uses that sync ends in the final consume.
        return threads;
    }

    /**
     * Last-round consumer: it arbitrates and records the slice of indices owned by role, and
     * leaves the state unchanged because no further round will use it.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S1__S2_Test t, int size, int role) {
        int threads = 4;
        // Splits size into four contiguous slices by integer division; for size 10 the bounds are
        // 0, 2, 5, 7 and 10, so the slices hold 2, 3, 2 and 3 indices and together cover every
        // index exactly once.
        int segmentStart = role * size / threads;
        int segmentEnd = (role + 1) * size / threads;
        for (int i = segmentStart; i < segmentEnd; i++) {
            IIIII_Result r = rs[i];
            L1_L1_L2__S1__S1__S2_Test s = ss[i];
            // Each role arbitrates only its own slice, so the four workers can consume at the same
            // time without touching the same index.
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between-rounds consumer: it arbitrates and records each index in the role's slice, then
     * zeroes that instance and result so the next round starts from zeros.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S1__S2_Test t, int size, int role) {
        int threads = 4;
        int segmentStart = role * size / threads;
        int segmentEnd = (role + 1) * size / threads;
        for (int i = segmentStart; i < segmentEnd; i++) {
            IIIII_Result r = rs[i];
            L1_L1_L2__S1__S1__S2_Test s = ss[i];
            s.arbiter(r);
            // The reset comes after arbiter, because the arbiter reads x1 and x2 and the next
            // round's actors need them at zero.
            s.x1 = 0;
            s.x2 = 0;
            // Recording happens before r1..r5 are cleared, so the counter gets the arbitrated
            // values and not the zeros.
            counter.record(r, 1);
            // All five result slots go back to zero so that values from the last round cannot
            // carry over into the next one's outcome.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker for role 0. It runs actor1 in strides in lockstep with the other roles and gathers
     * the results of its quarter into a private Counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L2__S1__S1__S2_Test t;

        public EvbelixThread_actor1(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S1__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Each round runs the actor over all strides, waiting at a checkpoint after each one, then
         * consumes this role's slice. A round ends in the final consume when the sync it used was
         * created with stopping set.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            // Pins this worker to its CPU slot from the map when local affinity is on; index 0
            // matches role 0.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
            while (true) {
                // Reads the volatile field once per round, so every checkpoint and the stopping
                // check in this round use the same sync, even if another worker replaces the field
                // midway.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // size is a whole multiple of stride, so the last stride ends exactly at size;
                // with 6 and 3, the checkpoints awaited are 4 and then 8.
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // The target grows by 4 for each stride, which matches the four roles given to
                    // WorkerSync.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // Only the stopping flag of this round's sync decides the exit, so all four
                // workers leave after the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                } else {
                    // Rounds that are not the last reset their slice so the same arrays can be
                    // used again in the next round.
                    evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                }
                // A fresh sync is installed only when tryStartUpdate returns true, and it copies
                // control.stopping as it stands at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called on every round, whether or not this thread installed the new sync.
                sync.postUpdate();
            }
            return counter;
        }
        /**
         * Runs actor1 on indices from start up to end and passes each index's result.
         */
        private void evbelix_stride_actor1(int start, int end) {
            // Local copies of the array fields are used in the hot loop instead of reading the
            // fields again on each pass.
            L1_L1_L2__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                int enter = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the array references once the thread's work is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for role 1: the same lockstep rounds as actor1's worker, but it calls actor2 with no
     * result argument.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L2__S1__S1__S2_Test t;

        public EvbelixThread_actor2(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S1__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            // Affinity slot 1 matches role 1.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Role 1 consumes the second quarter of the indices.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        /**
         * Calls actor2 on each index in the range; rs is copied to a local but not used.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L1_L2__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for role 2, which runs actor3 in the same lockstep rounds.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L2__S1__S1__S2_Test t;

        public EvbelixThread_actor3(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S1__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            // Affinity slot 2 matches role 2.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Role 2 consumes the third quarter of the indices.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        /**
         * Calls actor3 on each index in the range; no result is passed.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L1_L2__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for role 3, which runs actor4 in the same lockstep rounds.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L2__S1__S1__S2_Test t;

        public EvbelixThread_actor4(L1_L1_L2__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S1__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            // Affinity slot 3 matches role 3, so localAffinityMap needs at least four entries when
            // local affinity is on.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]);
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    // Role 3 takes the last slice, whose end is (3+1)*size/4, which equals size
                    // exactly.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }
        /**
         * Calls actor4 on each index in the range; no result is passed.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L1_L2__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_L1_L2__S1__S1__S2_Test s = ss[i];
                s.actor4();
            }
        }

        /**
         * Releases the arrays and t after the worker has returned its counter.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
