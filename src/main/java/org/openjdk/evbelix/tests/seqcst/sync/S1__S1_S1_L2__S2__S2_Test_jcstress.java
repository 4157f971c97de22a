/*
 * Runs a four-actor concurrency test on S1__S1_S1_L2__S2__S2_Test and tallies each III_Result
 * outcome in Counters. sanityCheck first runs every actor once on a single instance, then drives a
 * ResourceEstimator that runs batches of instances and reports allocated bytes and elapsed time.
 * internalRun allocates one array of test instances and results shared by four worker threads,
 * starts the workers, sleeps for the configured time and then raises control.stopping. Each worker
 * runs strides over the shared arrays in step with the others through a volatile WorkerSync, then
 * scores and resets its own quarter of the arrays, and one worker per round publishes the next
 * WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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
 * Runner specialised for a test whose arbiter fills an III_Result; every phase ends by calling
 * arbiter on each instance and recording the result in a Counter with weight 1.
 */
public final class S1__S1_S1_L2__S2__S2_Test_jcstress extends Runner<III_Result> {

    public S1__S1_S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance; the t field is never read by internalRun and is
     * passed null by evbelix_sanityCheck_API.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S1_L2__S2__S2_Test t;
        S1__S1_S1_L2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S1_L2__S2__S2_Test t, S1__S1_S1_L2__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S1_L2__S2__S2_Test t;
        S1__S1_S1_L2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S1_L2__S2__S2_Test t, S1__S1_S1_L2__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor2 is the only actor that takes the result object, so it is the one writing into
            // the III_Result before the arbiter runs.
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S1_L2__S2__S2_Test t;
        S1__S1_S1_L2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S1_L2__S2__S2_Test t, S1__S1_S1_L2__S2__S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S1_L2__S2__S2_Test t;
        S1__S1_S1_L2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S1_L2__S2__S2_Test t, S1__S1_S1_L2__S2__S2_Test s, III_Result r) {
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
     * Runs each of the four actors exactly once on one shared instance and result, then arbitrates
     * and records that single outcome.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> result) throws Throwable {
        S1__S1_S1_L2__S2__S2_Test test = new S1__S1_S1_L2__S2__S2_Test();
        III_Result res = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, res);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, res);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, res);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, res);
        // All four threads start before any join, so the actor calls can overlap.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins go in order t1 to t4; the first non-null throwable is rethrown at once, so if t1
        // failed, t2 to t4 are not joined or purged here.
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

        // arbiter runs only after all four joins, so by the Java memory model it sees every write
        // the actors made.
        test.arbiter(res);
        result.record(res, 1L);
    }

    /**
     * Calls actor1 on the first size instances and returns the bytes allocated on the way, as
     * measured before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1_L2__S2__S2_Test[] ss,III_Result[] rs,int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss,rs,size);
            // The difference of two readings is the allocation of the loop alone, not of thread
            // startup.
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(S1__S1_S1_L2__S2__S2_Test[] ss,III_Result[] rs,int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_S1_L2__S2__S2_Test s = ss[i];
                s.actor1();
            }
        }

        @Override
        public void purge() {
			ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1_L2__S2__S2_Test[] ss,III_Result[] rs,int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss,rs,size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * Indices up to size must exist in both arrays; runWith builds both with length exactly
         * size.
         */
        private void evbelix_check_actor2(S1__S1_S1_L2__S2__S2_Test[] ss,III_Result[] rs,int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_S1_L2__S2__S2_Test s = ss[i];
                // Each instance is paired with the result at the same index, which is the one
                // later passed to its arbiter.
                s.actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
			ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1_L2__S2__S2_Test[] ss,III_Result[] rs,int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss,rs,size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(S1__S1_S1_L2__S2__S2_Test[] ss,III_Result[] rs,int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_S1_L2__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
			ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1_L2__S2__S2_Test[] ss,III_Result[] rs,int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss,rs,size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(S1__S1_S1_L2__S2__S2_Test[] ss,III_Result[] rs,int size) {
            for (int i = 0; i < size; i++) {
                S1__S1_S1_L2__S2__S2_Test s = ss[i];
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
     * Estimator that runs real batches so the cost of a given instance count can be measured;
     * every outcome it produces goes into the counter it was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * With c = 100 this builds 100 instance/result pairs, runs all four actors over them on
         * four threads, arbitrates and records 100 outcomes, adds bytes to elems[0] and
         * nanoseconds to elems[1].
         */
        @Override
        public void runWith(int c, long[] elems) {
            // Time and allocation readings start before the arrays are built, so array and object
            // creation count toward the totals.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            S1__S1_S1_L2__S2__S2_Test[] ss = new S1__S1_S1_L2__S2__S2_Test[c];
            III_Result[] rs = new III_Result[c];
            for (int i = 0; i < c; i++) {
                S1__S1_S1_L2__S2__S2_Test tt = new S1__S1_S1_L2__S2__S2_Test();
                III_Result rr = new III_Result();
                ss[i] = tt;
                rs[i] = rr;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss,rs,c);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss,rs,c);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss,rs,c);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss,rs,c);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's byte count is not added and it is not
            // purged, but the remaining threads are still joined.
            try {
                t1.join();
                elems[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                /* do nothing */
            }
            try {
                t2.join();
                elems[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                /* do nothing */
            }
            try {
                t3.join();
                elems[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                /* do nothing */
            }
            try {
                t4.join();
                elems[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                /* do nothing */
            }
            // Arbitration waits until every thread has been joined, so each arbiter sees the
            // writes of all four actors on its instance.
            for (int i = 0; i < c; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Recording is a separate pass after all arbiter calls.
            for (int i = 0; i < c; i++) {
                counter.record(rs[i], 1L);
            }
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // elems[0] thus gets the four per-thread byte counts plus the overall delta measured
            // on this thread; elems[1] gets wall time for the whole batch.
            elems[0] += endAlloc - startAlloc;
            elems[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> result) throws Throwable {
        // The estimator shares the sanityCheck counter, so outcomes seen while stride counts are
        // tuned are recorded alongside the API-check outcome.
        TestResourceEstimator estimator = new TestResourceEstimator(result);
        config.adjustStrideCount(estimator);
    }

    /**
     * Volatile because one worker replaces it each round while the others read it at the top of
     * their loops.
     */
    volatile WorkerSync workerSync;

    /**
     * Sets up the shared arrays and the first WorkerSync, starts four workers, waits config.time
     * milliseconds and signals stop; the threads are returned while they may still be running.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // For example strideSize 100 and strideCount 5 give 500 instance/result pairs, run by each
        // worker in 5 strides per round.
        int len = config.strideSize * config.strideCount;
        S1__S1_S1_L2__S2__S2_Test[] ss = new S1__S1_S1_L2__S2__S2_Test[len];
        III_Result[] rs = new III_Result[len];
        for (int i = 0; i < len; i++) {
            ss[i] = new S1__S1_S1_L2__S2__S2_Test();
            rs[i] = new III_Result();
        }
        // The first sync is built with false and four workers; control.stopping reaches workers
        // only through a later WorkerSync built from it, so every run completes at least two
        // rounds.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start so a flag left from an earlier run cannot end the first
        // round.
        control.stopping = false;
        if (config.localAffinity) {
            // Binding failures are ignored; the test still runs without affinity.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* do nothing */
            }
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // Workers get null for t, which the consume methods only use as a scratch variable.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : threads) {
            t.start();
        }

        // With time zero or less no sleep happens and stop is signalled right after the workers
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Scores this actor's slice of the arrays for the last time and leaves the state untouched;
     * with len 10 the slices are [0,2), [2,5), [5,7) and [7,10), which cover every index once.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> c, S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L2__S2__S2_Test t, int len, int actorId) {
        int nThreads = 4;
        int from = actorId * len / nThreads;
        int to = (actorId + 1) * len / nThreads;
        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            // t is a reused local; the caller's value is never read.
            t = ss[i];
            t.arbiter(r);
            c.record(r, 1L);
        }
    }

    /**
     * Same slice as evbelix_ni_consume_final, but after recording it zeroes the instance fields
     * and the result so the next round starts from the same state as a new pair.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> c, S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L2__S2__S2_Test t, int len, int actorId) {
        int nThreads = 4;
        int from = actorId * len / nThreads;
        int to = (actorId + 1) * len / nThreads;
        for (int i = from; i < to; i++) {
            III_Result r = rs[i];
            t = ss[i];
            t.arbiter(r);
            // Zeroing follows the arbiter call so the arbiter sees the values the actors left;
            // only x1 and x2 are reset on the instance.
            t.x1 = 0;
            t.x2 = 0;
            c.record(r, 1L);
            // Result fields are cleared only after record, so the recorded outcome is the one the
            // arbiter wrote.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1; it is an inner class so it can read config, control and the workerSync
     * field of the runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S1_L2__S2__S2_Test t;

        public EvbelixThread_actor1(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L2__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops in rounds over all size instances until a round ends with its sync stopping, then
         * returns the outcomes of its own quarter.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> c = new Counter<>();

            if (config.localAffinity) {
                // Worker index 0 binds to the first entry of the affinity map; the other workers
                // use entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so every stride and the stop check of that round use the
                // same sync even after another worker replaces the field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // After stride j the target is 4*j, e.g. 4, 8, 12 for three strides; all four
                // workers use the same targets.
                for (int k = 0; k < size; k += strideSize) {
                    evbelix_stride_actor1(k, k + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // The stop decision comes from the sync of this round, not from control.stopping,
                // so all four workers end on the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, t, size, 0);
                    return c;
                }

                // Each worker scores and resets only its own quarter, so no index is handled by
                // two workers.
                evbelix_consume_reinit(c, ss, rs, t, size, 0);

                // Only the worker that wins tryStartUpdate builds the next sync, copying the
                // current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, winner or not, after the possible replacement.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on indices from up to but not including to.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_S1_L2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1_S1_L2__S2__S2_Test s = ss[i];
                s.actor1();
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
     * Worker for actor2, identical in flow to actor1 but bound to map entry 1, using slice 1 and
     * passing each result object to the actor.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S1_L2__S2__S2_Test t;

        public EvbelixThread_actor2(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L2__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, with actorId 1 for the consume slices.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> c = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int k = 0; k < size; k += strideSize) {
                    evbelix_stride_actor2(k, k + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, t, size, 1);
                    return c;
                }

                evbelix_consume_reinit(c, ss, rs, t, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_S1_L2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            // Result i goes with instance i, matching the pairing the arbiter uses.
            for (int i = from; i < to; i++) {
                S1__S1_S1_L2__S2__S2_Test s = ss[i];
                III_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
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
     * Worker for actor3, using map entry 2 and slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S1_L2__S2__S2_Test t;

        public EvbelixThread_actor3(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L2__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1, with actorId 2 for the consume slices.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> c = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int k = 0; k < size; k += strideSize) {
                    evbelix_stride_actor3(k, k + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, t, size, 2);
                    return c;
                }

                evbelix_consume_reinit(c, ss, rs, t, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_S1_L2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1_S1_L2__S2__S2_Test s = ss[i];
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
     * Worker for actor4, using map entry 3 and the last slice, which runs to len.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_S1_L2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_S1_L2__S2__S2_Test t;

        public EvbelixThread_actor4(S1__S1_S1_L2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_S1_L2__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as actor1, with actorId 3 for the consume slices.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> c = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int k = 0; k < size; k += strideSize) {
                    evbelix_stride_actor4(k, k + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(c, ss, rs, t, size, 3);
                    return c;
                }

                evbelix_consume_reinit(c, ss, rs, t, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_S1_L2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1__S1_S1_L2__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }

}
