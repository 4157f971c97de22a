/*
 * Runs four actor methods of a shared test-state type concurrently over arrays of fresh states,
 * and tallies the three-int outcome that arbiter computes for each state. sanityCheck first runs
 * every actor once on a single state. It then hands a resource estimator to the config so the
 * stride count can be sized from measured allocation and time. internalRun allocates strideSize *
 * strideCount states and results, starts four CounterThread workers that sweep the arrays stride
 * by stride with WorkerSync checkpoints, and sets the control stopping flag after the configured
 * time. The current WorkerSync lives in a volatile field that each worker reads once per round,
 * and a worker may replace it between rounds; after every round each worker arbitrates, records
 * and resets its own quarter of the states.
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
 * This is the Runner that executes the four actors of the test.
 */
public final class S1__S1_L1__S2__S2_S1_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared by all four workers. It is volatile so that a WorkerSync published by one worker
     * between rounds is seen by the others when they read the field at the start of their next
     * round.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L1__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-shot API check runs before the resource check, so an actor or arbiter that throws
     * fails the test before any stride sizing or timed run happens.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps one call of actor1 on a shared state in its own thread for the API check; purge drops
     * the references after the join so the finished thread object no longer holds the state or
     * result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1__S2__S2_S1_Test t;
        S1__S1_L1__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1__S2__S2_S1_Test t, S1__S1_L1__S2__S2_S1_Test s, III_Result r) {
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
        S1__S1_L1__S2__S2_S1_Test t;
        S1__S1_L1__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1__S2__S2_S1_Test t, S1__S1_L1__S2__S2_S1_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Only the second actor takes the result object, so only this wrapper forwards r to
            // the state.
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
        S1__S1_L1__S2__S2_S1_Test t;
        S1__S1_L1__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1__S2__S2_S1_Test t, S1__S1_L1__S2__S2_S1_Test s, III_Result r) {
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
        S1__S1_L1__S2__S2_S1_Test t;
        S1__S1_L1__S2__S2_S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1__S2__S2_S1_Test t, S1__S1_L1__S2__S2_S1_Test s, III_Result r) {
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
     * Builds one state and one result, runs each actor once on its own thread, and records a
     * single arbiter outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1_L1__S2__S2_S1_Test t = new S1__S1_L1__S2__S2_S1_Test();
        III_Result r = new III_Result();

        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, t, r);

        // All four threads start before any join, so the actor calls may overlap as they do in the
        // timed run.
        a1.start();
        a2.start();
        a3.start();
        a4.start();

        // Joins in actor order and rethrows the first failure found in that order. A later actor's
        // failure is only checked after earlier ones joined cleanly, and arbiter runs only if all
        // four completed without error.
        a1.join(); if (a1.throwable() != null) throw a1.throwable(); a1.purge();
        a2.join(); if (a2.throwable() != null) throw a2.throwable(); a2.purge();
        a3.join(); if (a3.throwable() != null) throw a3.throwable(); a3.purge();
        a4.join(); if (a4.throwable() != null) throw a4.throwable(); a4.purge();

        // arbiter runs after all joins, so it reads the state only after every actor's writes are
        // complete.
        t.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size states and reports the allocation delta around that loop as
     * its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the difference of two readings; for example, readings of 1000 and 1640
            // report 640 bytes for the loop.
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor1(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor2(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Each index i pairs state ss[i] with result rs[i], so both arrays must hold at
                // least size entries.
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor3(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocatedBytes;
        }

        private void evbelix_check_actor4(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, int size) {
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
     * Gives the config a way to try a stride size. runWith builds size states, runs the four
     * resource-check actors, arbitrates and records every state into the sanity counter, and adds
     * cost figures into rets.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> c;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.c = counter;
        }

        @Override
        public void runWith(int size, long[] rets) {
            // The timing and allocation readings bracket the whole run, including array setup,
            // thread start, joins, arbitration and recording.
            long start = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();
            S1__S1_L1__S2__S2_S1_Test[] ss = new S1__S1_L1__S2__S2_S1_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1_L1__S2__S2_S1_Test s = new S1__S1_L1__S2__S2_S1_Test();
                rs[i] = new III_Result();
                ss[i] = s;
            }

            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            a1.start();
            a2.start();
            a3.start();
            a4.start();

            // rets[0] receives each actor thread's loop allocation. If a join is interrupted, that
            // actor's result is not added and its purge is skipped.
            try { a1.join(); rets[0] += a1.result(); a1.purge(); } catch (InterruptedException e) {}
            try { a2.join(); rets[0] += a2.result(); a2.purge(); } catch (InterruptedException e) {}
            try { a3.join(); rets[0] += a3.result(); a3.purge(); } catch (InterruptedException e) {}
            try { a4.join(); rets[0] += a4.result(); a4.purge(); } catch (InterruptedException e) {}

            // All arbiter calls happen after every join has returned, so outcomes are read only
            // once the four actor loops are finished or their joins were interrupted.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                c.record(rs[i], 1L);
            }

            long end = System.nanoTime();
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            // rets is added to, not overwritten, so a caller reusing the same array across runs
            // sees running totals. rets[0] ends as the four thread deltas plus this method's own
            // delta, and rets[1] as the elapsed nanoseconds.
            rets[0] += allocEnd - allocStart;
            rets[1] += end - start;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The estimator records real outcomes into the counter passed to sanityCheck, so the trial
        // runs also contribute to that tally.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Allocates one state and one result per index; for example, strideSize 100 and
        // strideCount 50 give 5000 of each, shared by all four workers.
        int n_actors = config.strideSize * config.strideCount;
        S1__S1_L1__S2__S2_S1_Test[] ss = new S1__S1_L1__S2__S2_S1_Test[n_actors];
        III_Result[] rs = new III_Result[n_actors];
        for (int i = 0; i < n_actors; i++) {
            ss[i] = new S1__S1_L1__S2__S2_S1_Test();
            rs[i] = new III_Result();
        }

        // Created before the workers start, so each worker's first read of workerSync finds this
        // instance; 4 equals the number of workers added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start, so any sync a worker creates during the run is built
        // with false until the sleep ends.
        control.stopping = false;

        // Only this launching thread is bound here, and a binding failure is ignored, so the run
        // proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : threads) {
            t.start();
        }

        // With time zero or less there is no wait: stopping is set right after the threads start,
        // and the run length is left to the workers' round loop.
        if (config.time > 0) {
          try {
              TimeUnit.MILLISECONDS.sleep(config.time);
          } catch (InterruptedException e) {
          }
        }

        control.stopping = true;

        // Returns the started threads without joining them; each CounterThread yields its own
        // counter from its internalRun.
        return threads;
    }

    /**
     * Final pass: arbitrates and records without resetting, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter,
                                          S1__S1_L1__S2__S2_S1_Test[] ss,
                                          III_Result[] rs,
                                          S1__S1_L1__S2__S2_S1_Test s,
                                          int total, int threadIndex) {
        // each of the four actors consumes its own quarter of the states
        int start = threadIndex * total / 4;
        // For example, total 30 gives the ranges 0..7, 7..15, 15..22 and 22..30. Each end equals
        // the next start and the last end is total, so every index is covered exactly once even
        // when total is not divisible by four. The products stay in int range only while total is
        // at most Integer.MAX_VALUE / 4.
        int end = (threadIndex + 1) * total / 4;
        for (int i = start; i < end; i++) {
          III_Result r = rs[i];
          ss[i].arbiter(r);
          counter.record(r, 1L);
        }
    }

    /**
     * Between rounds, for this actor's quarter: computes each outcome, records it, then zeroes the
     * state and the result so the next round starts from the same initial values.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter,
                                        S1__S1_L1__S2__S2_S1_Test[] ss,
                                        III_Result[] rs,
                                        S1__S1_L1__S2__S2_S1_Test s,
                                        int total, int threadIndex) {
        int start = threadIndex * total / 4;
        int end = (threadIndex + 1) * total / 4;
        for (int i = start; i < end; i++) {
          III_Result r = rs[i];
          S1__S1_L1__S2__S2_S1_Test curs = ss[i];
          // arbiter must come before the resets, which would otherwise erase the writes it reads.
          curs.arbiter(r);
          curs.x1 = 0;
          curs.x2 = 0;
          counter.record(r, 1L);
          // The result is zeroed only after counter.record, so the recorded outcome is the one
          // from this round.
          r.r1 = 0;
          r.r2 = 0;
          r.r3 = 0;
        }
    }

    /**
     * Worker for actor1. Index 0 serves both for its affinity slot and for the quarter it
     * consumes; the other workers use 1, 2 and 3 the same way.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S2__S2_S1_Test test;

        public EvbelixThread_actor1(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until a round's sync reports stopping, accumulating outcomes into one
         * counter owned by this worker.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int total = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so every checkpoint and the update in this round use the
                // same sync even if another worker replaces the field meanwhile.
                WorkerSync lastSync = workerSync;
                int flags = 0;

                // run the strides, meeting all actors at a checkpoint after each one
                for (int r = 0; r < total; r += strideSize) {
                    evbelix_stride_actor1(r, r + strideSize);
                    // The checkpoint argument grows by 4 per stride. For example, strideSize 10
                    // and strideCount 3 give strides 0..10, 10..20 and 20..30 with arguments 4, 8
                    // and 12.
                    flags += 4;
                    lastSync.awaitCheckpoint(flags);
                }

                // The stop decision comes from the round's sync, not from control.stopping
                // directly; the flag reaches workers only through a WorkerSync constructed after
                // it is set.
                if (lastSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, total, 0);
                    return counter;
                }

                // In a non-final round, quarter 0 is counted and reset here, before the sync
                // update.
                evbelix_consume_reinit(counter, ss, rs, null, total, 0);

                if (lastSync.tryStartUpdate()) {
                    // Update succeeded, set up the fresh worker sync
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called whether or not this worker's tryStartUpdate returned true.
                lastSync.postUpdate();
            }
        }

        /**
         * Copies the fields into locals once for the loop.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1_L1__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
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
     * Worker for actor2, using index 1 for affinity and for its quarter. Unlike the others, it
     * passes each state's matching result object.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S2__S2_S1_Test test;

        public EvbelixThread_actor2(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int total = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync lastSync = workerSync;
                int flags = 0;

                // run the strides, meeting all actors at a checkpoint after each one
                for (int r = 0; r < total; r += strideSize) {
                    evbelix_stride_actor2(r, r + strideSize);
                    flags += 4;
                    lastSync.awaitCheckpoint(flags);
                }

                if (lastSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, total, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, total, 1);

                if (lastSync.tryStartUpdate()) {
                    // Update succeeded, set up the fresh worker sync
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                lastSync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1__S1_L1__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                S1__S1_L1__S2__S2_S1_Test s = ss[i];
                III_Result r = rs[i];
                // touch the result object before the actor writes to it
                int oldPtr = r.evbelix_trap;
                // rs[i] belongs to ss[i], and arbiter later reads the same pair.
                s.actor2(r);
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
     * Worker for actor3, using index 2 for its affinity slot and its quarter.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S2__S2_S1_Test test;

        public EvbelixThread_actor3(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int total = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync lastSync = workerSync;
                int flags = 0;

                // run the strides, meeting all actors at a checkpoint after each one
                for (int r = 0; r < total; r += strideSize) {
                    evbelix_stride_actor3(r, r + strideSize);
                    flags += 4;
                    lastSync.awaitCheckpoint(flags);
                }

                if (lastSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, total, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, total, 2);

                if (lastSync.tryStartUpdate()) {
                    // Update succeeded, set up the fresh worker sync
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                lastSync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1_L1__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ss[i].actor3();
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
     * Worker for actor4, using index 3. Its quarter ends at total, so it also takes the remainder
     * when total is not divisible by four.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_L1__S2__S2_S1_Test[] ss;
        III_Result[] rs;
        S1__S1_L1__S2__S2_S1_Test test;

        public EvbelixThread_actor4(S1__S1_L1__S2__S2_S1_Test[] ss, III_Result[] rs, S1__S1_L1__S2__S2_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int total = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync lastSync = workerSync;
                int flags = 0;

                // run the strides, meeting all actors at a checkpoint after each one
                for (int r = 0; r < total; r += strideSize) {
                    evbelix_stride_actor4(r, r + strideSize);
                    flags += 4;
                    lastSync.awaitCheckpoint(flags);
                }

                if (lastSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, total, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, total, 3);

                if (lastSync.tryStartUpdate()) {
                    // Update succeeded, set up the fresh worker sync
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                lastSync.postUpdate();
            }
        }

        /**
         * Runs actor4 on each state of the stride; this actor takes no result object.
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1__S1_L1__S2__S2_S1_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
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
