/*
 * Runs a four-actor concurrency test over arrays of test instances and tallies the II_Result
 * outcomes in counters. A sanity pass first runs each actor once on a single instance, each in its
 * own thread, and then lets config size the strides through a resource estimator that measures
 * allocation and elapsed time. The main run allocates n = strideSize * strideCount instances and
 * results, starts one CounterThread per actor, sleeps for the configured time and then raises
 * control.stopping. Each worker sweeps the whole array stride by stride, passing a WorkerSync
 * checkpoint after each stride. After a full sweep each worker arbitrates, records and resets its
 * own quarter of the entries, and a fresh WorkerSync is installed for the next round until a sweep
 * ends under one whose stopping flag is set.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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
 * The runner's config and control are read directly by the non-static worker classes below, so
 * those workers only exist alongside a runner instance.
 */
public final class S1__S1__S1_L1__S1_S1_Test_jcstress extends Runner<II_Result> {
    

    /**
     * Holds the sync object for the current round and is replaced between rounds. It is volatile
     * so that a worker starting a new round sees the instance installed by whichever worker's
     * tryStartUpdate call returned true.
     */
    volatile WorkerSync workerSync;
    

    public S1__S1__S1_L1__S1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Both checks run before the main run. The API check runs first, and any throwable from an
     * actor propagates out of this method before resource sizing starts.
     */
    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check. Only s is used by internalRun. t
     * and r are held only so purge can clear them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L1__S1_S1_Test t;
        S1__S1__S1_L1__S1_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L1__S1_S1_Test t, S1__S1__S1_L1__S1_S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }

        /**
         * Clears the references after join so this finished thread object no longer keeps the
         * instance and result reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L1__S1_S1_Test t;
        S1__S1__S1_L1__S1_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L1__S1_S1_Test t, S1__S1__S1_L1__S1_S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * This is the only API-check thread that passes the shared result object into its actor call.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L1__S1_S1_Test t;
        S1__S1__S1_L1__S1_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L1__S1_S1_Test t, S1__S1__S1_L1__S1_S1_Test s, II_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor3(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L1__S1_S1_Test t;
        S1__S1__S1_L1__S1_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L1__S1_S1_Test t, S1__S1__S1_L1__S1_S1_Test s, II_Result r) {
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
     * Exercises every actor method once on a single instance and result, with all four actors
     * running concurrently. The arbiter then completes the result, which is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1__S1__S1_L1__S1_S1_Test s = new S1__S1__S1_L1__S1_S1_Test();
        II_Result r = new II_Result();
                EvbelixThread_APICheck_actor1 actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
          EvbelixThread_APICheck_actor2 actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
          EvbelixThread_APICheck_actor3 actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
          EvbelixThread_APICheck_actor4 actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join, so the actors can overlap on the shared
        // instance.
        actor1.start(); actor2.start(); actor3.start(); actor4.start(); 
        
        // Joins run in actor order. The first actor that stored a throwable has it rethrown, and
        // the remaining threads are then left unpurged.
        actor1.join(); if (actor1.throwable() != null) throw actor1.throwable(); actor1.purge();
        actor2.join(); if (actor2.throwable() != null) throw actor2.throwable(); actor2.purge();
        actor3.join(); if (actor3.throwable() != null) throw actor3.throwable(); actor3.purge();
        actor4.join(); if (actor4.throwable() != null) throw actor4.throwable(); actor4.purge();
        // The arbiter must run only after every actor has joined, so it reads the state left by
        // all four actor calls.
        s.arbiter(r);
        counter.record(r, 1);
    }
    
    /**
     * Runs actor1 over the first size entries for the resource check. It returns the difference in
     * AllocProfileSupport.getAllocatedBytes measured around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * Walks indices 0 to n-1 in order. Here rs is passed but not read, because actor1 takes no
         * result object.
         */
        private void evbelix_check_actor1(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Drops the array references after the result has been read, so the estimator's arrays are
         * not kept reachable through this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    /**
     * Same shape as the other resource threads. It differs only in handing each rs[i] to actor3,
     * so this is the one resource thread that writes into results.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor3(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor4(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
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
     * Gives config.adjustStrideCount a way to try a given size. Every trial also records its
     * arbitrated results into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * Each call adds to sink and never overwrites it. sink[0] accumulates the byte counts, and
         * sink[1] accumulates elapsed nanoseconds.
         */
        @Override
        public void runWith(int size, long[] sink) {
            long gcCounters = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();
            // Each index gets its own fresh instance and result, so the four threads share entries
            // index by index but never across indices.
            S1__S1__S1_L1__S1_S1_Test[] ss = new S1__S1__S1_L1__S1_S1_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L1__S1_S1_Test s = new S1__S1__S1_L1__S1_S1_Test();
                II_Result r = new II_Result();
                ss[i] = s;
                rs[i] = r;
            }
                        EvbelixThread_ResourceCheck_actor1 t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
                        EvbelixThread_ResourceCheck_actor2 t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
                        EvbelixThread_ResourceCheck_actor3 t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
                        EvbelixThread_ResourceCheck_actor4 t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four threads start before any join, so the actors run over the same arrays
            // concurrently.
            t1.start(); t2.start(); t3.start(); t4.start();
            // Each join is wrapped on its own, so an interrupt while waiting for one thread skips
            // that thread's result and purge but still joins the rest. The per-thread allocation
            // each returns is added into sink[0].
            try {
                t1.join();
                sink[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                sink[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                sink[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                sink[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration happens only after all joins, so every result reflects all four actors'
            // calls on its instance.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Every entry is recorded with count 1, so a trial of size 5 adds 5 observations to
            // the counter.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            // sink[0] gets the allocation measured across the whole method on top of the
            // per-thread figures added above. With per-thread readings of 100, 0, 50 and 0 and a
            // whole-trial reading of 400, sink[0] grows by 550.
            gcCounters = System.nanoTime() - gcCounters;
            alloc = AllocProfileSupport.getAllocatedBytes() - alloc;
            sink[0] += alloc;
            sink[1] += gcCounters;
        }
    }

    /**
     * Stride sizing is delegated to config. The estimator's runWith calls happen inside
     * adjustStrideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
        /**
         * Final pass for one worker. Each index in the worker's quarter is arbitrated and recorded
         * once, with no reset because no further round follows. The s argument is not read.
         */
        public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, S1__S1__S1_L1__S1_S1_Test s, int n, int tid) {
        // The range for tid is [tid*n/4, (tid+1)*n/4). For n = 10 the four workers get [0,2),
        // [2,5), [5,7) and [7,10), which covers every index exactly once with integer division.
        int tlow = (tid * n / 4);
        int thigh = ((tid + 1) * n / 4);
        for (int i = tlow; i < thigh; i++) {
            II_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Between rounds, each worker arbitrates and records its quarter, then resets the state that
     * the next round's actors start from. It uses the same index split as
     * evbelix_ni_consume_final.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, S1__S1__S1_L1__S1_S1_Test s, int n, int tid) {
        int tlow = (tid * n / 4);
        int thigh = ((tid + 1) * n / 4);
        for (int i = tlow; i < thigh; i++) {
            II_Result r = rs[i];
            S1__S1__S1_L1__S1_S1_Test sample = ss[i];
            // The arbiter runs before record so the recorded result includes what arbiter writes
            // into it.
            sample.arbiter(r);
            // Resets the instance field the actors work on, so the next sweep starts from 0
            // instead of the last round's value.
            sample.x1 = 0;
            counter.record(r, 1);
            // The result fields are cleared only after record, so the counter sees this round's
            // values, and the next round's actors write into zeroed fields.
            r.r1 = 0; r.r2 = 0;
        }
    }
    /**
     * Starts the four workers and returns them without joining. The measured window is the sleep
     * between starting them and raising control.stopping.
     */
    public @Override ArrayList<CounterThread<II_Result>> internalRun() {
        // One entry per actor invocation slot. With strideSize 3 and strideCount 2, n = 6 entries
        // are swept as two strides of 3.
        int n = config.strideSize * config.strideCount;
        S1__S1__S1_L1__S1_S1_Test[] ss = new S1__S1__S1_L1__S1_S1_Test[n];
        II_Result[] rs = new II_Result[n];
        for (int i = 0; i < n; i++) {
            S1__S1__S1_L1__S1_S1_Test s = new S1__S1__S1_L1__S1_S1_Test();
            ss[i] = s;
            II_Result r = new II_Result();
            rs[i] = r;
        }
        // The first round's sync is created with stopping false and a party count of 4, matching
        // the four workers and the step of 4 in each worker's checkpoint version.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before any worker starts, because workers copy control.stopping into each new
        // WorkerSync they install.
        control.stopping = false;
        // Binding failures are ignored, so the run continues without affinity.
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) { }
        }

        ArrayList<CounterThread<II_Result>> threads = new ArrayList<CounterThread<II_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        // If config.time is 0 or negative there is no sleep, and stopping is raised right after
        // the start. Workers then finish the round in progress and the one after it.
        for (CounterThread<II_Result> thread : threads) thread.start();
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers see this only through the next WorkerSync created from control.stopping. They
        // stop after a sweep under that sync, so at least one full round follows the flag.
        control.stopping = true;
        return threads;
    }
    
    /**
     * Worker for actor1, with index 0 in the quarter split and affinity slot 0. The test field is
     * always passed as null by internalRun.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_L1__S1_S1_Test test;

        public EvbelixThread_actor1(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, S1__S1__S1_L1__S1_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public @Override Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * One loop pass is one round: sweep every stride with checkpoints, then either do the
         * final consume and return, or consume, reset and move on to a new sync.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int n = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                // Pins this worker to the first entry of localAffinityMap. The other workers use
                // slots 1 to 3 in actor order.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per round, so a replacement installed by a faster worker
                // mid-round does not change the object this round's checkpoints use.
                WorkerSync tlSync = workerSync;
                int ver = 0;
                // Since n is strideSize * strideCount, c + stride never passes n. With n = 0 the
                // sweep is skipped and the round goes straight to the stopping check.
                for (int c = 0; c < n; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The version grows by 4 per stride, giving 4, 8, 12 and so on for strides 0,
                    // 1, 2, and matches the party count given to WorkerSync.
                    ver += 4;
                    tlSync.awaitCheckpoint(ver);
                }

                // The stopping flag comes from the sync of this round, fixed when that sync was
                // built, not from the live control flag.
                if (tlSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, n, 0);
                    return counter;
                }
                // Only this worker's quarter is consumed and reset, so all four workers together
                // cover the whole array once per round.
                evbelix_consume_reinit(counter, ss, rs, test, n, 0);
                // Only a worker for which tryStartUpdate returns true installs the next sync. It
                // copies the current control.stopping so a stop request reaches workers at the
                // next round.
                if (tlSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, including the one that installed the new sync, after its
                // own consume step.
                tlSync.postUpdate();
            }
        }

        /**
         * The second parameter is the exclusive end index, not the stride length. The array fields
         * are copied into final locals for the loop.
         */
        private void evbelix_stride_actor1(int c, int stride) {
            final S1__S1__S1_L1__S1_S1_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            for (int i = c; i < stride; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Worker for actor2, using quarter index 1 and affinity slot 1. Its round structure is the
     * same as the actor1 worker's.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_L1__S1_S1_Test test;

        public EvbelixThread_actor2(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, S1__S1__S1_L1__S1_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public @Override Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round loop as actor1, but it consumes the second quarter of entries [n/4, 2n/4).
         */
        private Counter<II_Result> evbelix_iteration_actor2() {
            int n = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync tlSync = workerSync;
                int ver = 0;
                for (int c = 0; c < n; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    ver += 4;
                    tlSync.awaitCheckpoint(ver);
                }

                if (tlSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, n, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, n, 1);
                if (tlSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                tlSync.postUpdate();
            }
        }

        /**
         * Calls actor2 on each instance in [c, stride). The rs local is not read, because actor2
         * takes no result.
         */
        private void evbelix_stride_actor2(int c, int stride) {
            final S1__S1__S1_L1__S1_S1_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            for (int i = c; i < stride; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Worker for actor3, using quarter index 2 and affinity slot 2. It is the only main-run worker
     * whose actor writes into the result objects.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_L1__S1_S1_Test test;

        public EvbelixThread_actor3(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, S1__S1__S1_L1__S1_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public @Override Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round loop, consuming the third quarter [2n/4, 3n/4) after each sweep.
         */
        private Counter<II_Result> evbelix_iteration_actor3() {
            int n = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync tlSync = workerSync;
                int ver = 0;
                for (int c = 0; c < n; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    ver += 4;
                    tlSync.awaitCheckpoint(ver);
                }

                if (tlSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, n, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, n, 2);
                if (tlSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                tlSync.postUpdate();
            }
        }

        /**
         * Here the second parameter is again the exclusive end of the stride. Each index pairs the
         * instance with its own result object.
         */
        private void evbelix_stride_actor3(int c, int stride) {
            final S1__S1__S1_L1__S1_S1_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            for (int i = c; i < stride; i++) {
                S1__S1__S1_L1__S1_S1_Test s = ss[i];
                II_Result r = rs[i];
                // touch the result object before the actor writes into it
                int evbelix_trap = r.evbelix_trap;
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }

    }

    /**
     * Worker for actor4, using quarter index 3 and affinity slot 3. It consumes the last quarter,
     * which ends at n.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1__S1_L1__S1_S1_Test[] ss;
        II_Result[] rs;
        S1__S1__S1_L1__S1_S1_Test test;

        public EvbelixThread_actor4(S1__S1__S1_L1__S1_S1_Test[] ss, II_Result[] rs, S1__S1__S1_L1__S1_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public @Override Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round loop. With n = 10 this worker consumes indices 7 to 9, including any
         * remainder left by the integer split.
         */
        private Counter<II_Result> evbelix_iteration_actor4() {
            int n = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<II_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync tlSync = workerSync;
                int ver = 0;
                for (int c = 0; c < n; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    ver += 4;
                    tlSync.awaitCheckpoint(ver);
                }

                if (tlSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, n, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, n, 3);
                if (tlSync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                tlSync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each instance in [c, stride), with no result object involved.
         */
        private void evbelix_stride_actor4(int c, int stride) {
            final S1__S1__S1_L1__S1_S1_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            for (int i = c; i < stride; i++) {
                ss[i].actor4();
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
