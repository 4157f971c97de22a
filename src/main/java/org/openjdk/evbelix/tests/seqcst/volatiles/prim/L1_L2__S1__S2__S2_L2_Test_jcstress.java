/*
 * Runs a four-actor concurrency test over many instances of L1_L2__S1__S2__S2_L2_Test and tallies
 * each instance's arbitrated IIIII_Result into a Counter. sanityCheck first runs every actor once
 * on a single instance, then hands a resource estimator to the config so the stride count can be
 * sized. internalRun allocates strideSize * strideCount instance and result pairs, starts one
 * CounterThread per actor, sleeps for config.time milliseconds and then raises control.stopping.
 * Each actor thread sweeps the whole array in strides and meets the others at WorkerSync
 * checkpoints. After each full pass it arbitrates, records and zeroes its own quarter of the
 * slots, and one thread publishes a fresh WorkerSync that carries the current stopping flag.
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
 * Runner parameterised on IIIII_Result; workerSync and the inner actor classes are shared state
 * that the four running threads read through the enclosing instance.
 */
public final class L1_L2__S1__S2__S2_L2_Test_jcstress extends Runner<IIIII_Result> {

    // It is volatile to ensure the updates from iteration transition are visible.
    volatile WorkerSync workerSync;

    /**
     * The config supplies strideSize, strideCount, time, spinLoopStyle and the affinity settings
     * that the methods below read.
     */
    public L1_L2__S1__S2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        // The API check runs first; if it throws, the resource check below is never reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the single instance s and passes it the shared result holder r.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__S1__S2__S2_L2_Test t;
        L1_L2__S1__S2__S2_L2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S2__S2_L2_Test t, L1_L2__S1__S2__S2_L2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 and actor4 receive the result object; actor2 and actor3 are called without
            // one.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Clearing the references lets the instance and result be collected once the thread
            // has been joined.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once on s; r is held but not passed to it.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__S1__S2__S2_L2_Test t;
        L1_L2__S1__S2__S2_L2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S2__S2_L2_Test t, L1_L2__S1__S2__S2_L2_Test s, IIIII_Result r) {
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
     * Runs actor3 once on s; like actor2 it takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__S1__S2__S2_L2_Test t;
        L1_L2__S1__S2__S2_L2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S2__S2_L2_Test t, L1_L2__S1__S2__S2_L2_Test s, IIIII_Result r) {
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
     * Runs actor4 once on s, writing into the same result holder as actor1.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_L2__S1__S2__S2_L2_Test t;
        L1_L2__S1__S2__S2_L2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S2__S2_L2_Test t, L1_L2__S1__S2__S2_L2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Builds one test instance and one result, runs all four actors on it concurrently, rethrows
     * the first failure it finds, and otherwise arbitrates and records exactly one sample.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__S1__S2__S2_L2_Test test = new L1_L2__S1__S2__S2_L2_Test();
        IIIII_Result result = new IIIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t0 = new EvbelixThread_APICheck_actor1(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor2(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor3(null, test, result);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor4(null, test, result);
        // All four threads are started before any join, so the actor calls can overlap.
        t0.start();
        t1.start();
        t2.start();
        t3.start();
        // Joins run in a fixed order. A failure in t0 is thrown before t1 to t3 are joined, so
        // their failures are not reported. purge runs only for threads that did not throw.
        t0.join();
        if (t0.throwable() != null) {
            throw t0.throwable();
        } else {
            t0.purge();
        }
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        } else {
            t1.purge();
        }
        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        } else {
            t2.purge();
        }
        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        } else {
            t3.purge();
        }
        // arbiter runs only after all four joins, so it sees every actor's writes, because
        // Thread.join gives a happens-before edge.
        test.arbiter(result);
        // The single sanity sample is recorded with weight 1 in the same counter the estimator
        // later uses.
        counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first size slots and returns how far
     * AllocProfileSupport.getAllocatedBytes moved during the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        /**
         * Visits slots 0 to ssSize - 1 in order; both arrays must be at least ssSize long.
         */
        private void evbelix_check_actor1(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int ssSize) {
            for (int i = 0; i < ssSize; i++) {
                L1_L2__S1__S2__S2_L2_Test s = ss[i];
                IIIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Only the arrays are cleared; size is a primitive and needs no release.
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as for actor1, but for actor2.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        /**
         * actor2 takes no result, so rs is never indexed here.
         */
        private void evbelix_check_actor2(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int ssSize) {
            for (int i = 0; i < ssSize; i++) {
                L1_L2__S1__S2__S2_L2_Test s = ss[i];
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
     * Same measurement, but for actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        /**
         * actor3 also takes no result.
         */
        private void evbelix_check_actor3(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int ssSize) {
            for (int i = 0; i < ssSize; i++) {
                L1_L2__S1__S2__S2_L2_Test s = ss[i];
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
     * Same measurement for actor4, which reads and writes each slot's result object.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_L2__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor4(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int ssSize) {
            for (int i = 0; i < ssSize; i++) {
                L1_L2__S1__S2__S2_L2_Test s = ss[i];
                IIIII_Result r = rs[i];
                s.actor4(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * For a given size, builds that many fresh instance and result pairs, runs all four actors
     * across all of them, then arbitrates and records every pair. It adds the bytes allocated to
     * counters[0] and the elapsed nanoseconds to counters[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] counters) {
            // Both baselines are taken before the arrays are allocated, so the totals include
            // setup, arbitration and recording.
            long start_nanos = System.nanoTime();
            long start_bytes = AllocProfileSupport.getAllocatedBytes();
            L1_L2__S1__S2__S2_L2_Test[] ss = new L1_L2__S1__S2__S2_L2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L2__S1__S2__S2_L2_Test s = new L1_L2__S1__S2__S2_L2_Test();
                IIIII_Result r = new IIIII_Result();
                rs[i] = r;
                ss[i] = s;
            }
            // All four threads share the same arrays, so each instance sees every actor once, just
            // as in a real run.
            org.openjdk.evbelix.infra.runners.LongThread t0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t0.start();
            t1.start();
            t2.start();
            t3.start();
            // Each join is wrapped separately. An interrupted join skips only that thread's byte
            // count and purge, and the remaining threads are still joined.
            try {
                t0.join();
                // The per-thread byte deltas are added on top of the overall delta added at the
                // end, so counters[0] counts actor allocation twice.
                counters[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) {
                // Continue with remaining runs
            }
            try {
                t1.join();
                counters[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Continue with remaining runs
            }
            try {
                t2.join();
                counters[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Continue with remaining runs
            }
            try {
                t3.join();
                counters[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Continue with remaining runs
            }
            // Arbitration waits until all joins have returned. If a join was interrupted, that
            // thread may still be running at this point.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                // Every one of the size samples is recorded with weight 1. With size 500, for
                // example, 500 samples are added to the counter.
                counter.record(rs[i], 1);
            }
            long end_nanos = System.nanoTime();
            long end_bytes = AllocProfileSupport.getAllocatedBytes();
            // Both counters accumulate with +=, so repeated calls for different sizes add up
            // rather than overwrite.
            counters[0] += (end_bytes - start_bytes);
            counters[1] += (end_nanos - start_nanos);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // The estimator is bound to the same counter as the API check, so every sample it runs is
        // recorded there too.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 40 give 4000 instance and result pairs,
        // allocated once and reused across every pass.
        final int size = config.strideSize * config.strideCount;
        L1_L2__S1__S2__S2_L2_Test[] ss = new L1_L2__S1__S2__S2_L2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        // Each slot gets its own instance and result; the actors never share a slot's objects
        // across indexes.
        for (int i = 0; i < size; i++) {
            L1_L2__S1__S2__S2_L2_Test s = new L1_L2__S1__S2__S2_L2_Test();
            IIIII_Result r = new IIIII_Result();
            ss[i] = s;
            rs[i] = r;
        }
        // The first sync frame is created with stopping false and four parties, before any thread
        // starts, so each thread's first read of workerSync finds it.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // stopping is cleared before the threads start. New sync frames copy this flag, so
        // clearing it here keeps the threads running until the sleep ends.
        control.stopping = false;
        if (config.localAffinity) {
          try {
              // Binding failures are ignored and the run continues unbound.
              AffinitySupport.tryBind();
          } catch (Exception e) {
              // ignore
          }
        }

        final ArrayList<CounterThread<IIIII_Result>> ts = new ArrayList<>(4);

        // Every actor thread gets the same two arrays; the s argument is null for all four.
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        ts.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : ts) {
            t.start();
        }

        // With time zero or negative there is no sleep, and stopping is raised straight away.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Continue with finishing the runs
            }
        }

        // The threads are not joined here. They stop once a sync frame created after this point
        // reaches its end-of-pass check, and each thread's Counter comes back from its
        // internalRun.
        control.stopping = true;
        return ts;
    }

    /**
     * Consume this actor's share of the results without re-initializing them.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter,
                                                 L1_L2__S1__S2__S2_L2_Test[] ss,
                                                 IIIII_Result[] rs,
                                                 L1_L2__S1__S2__S2_L2_Test s,
                                                 int size,
                                                 int actor) {
        // Gives this actor its quarter of the slots: the range from size*actor/4 inclusive to
        // size*(actor+1)/4 exclusive. For size 10, actor 0 gets 0 to 1, actor 1 gets 2 to 4, actor
        // 2 gets 5 to 6 and actor 3 gets 7 to 9. Together the ranges cover every slot exactly
        // once.
        final int actors     = 4;
        final int moment     = size * actor / actors;
        // Multiplication happens before division, so size*(actor+1), which is 4*size for actor 3,
        // must stay within int range.
        final int nextMoment = size * (actor + 1) / actors;
        // Used only after the last pass, so values are recorded and not zeroed, since no further
        // pass will reuse them.
        for (int slot = moment; slot < nextMoment; slot++) {
            IIIII_Result r = rs[slot];
            ss[slot].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Consume this actor's share of the results, then re-init them to initial state.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter,
                                               L1_L2__S1__S2__S2_L2_Test[] ss,
                                               IIIII_Result[] rs,
                                               L1_L2__S1__S2__S2_L2_Test s,
                                               int size,
                                               int actor) {
        // Uses the same quarter split as evbelix_ni_consume_final, so the four actors together
        // consume every slot once per pass without overlap.
        final int actors     = 4;
        final int moment     = size * actor / actors;
        final int nextMoment = size * (actor + 1) / actors;
        for (int slot = moment; slot < nextMoment; slot++) {
            IIIII_Result r = rs[slot];
            L1_L2__S1__S2__S2_L2_Test t = ss[slot];
            // Arbitration must read the pass's results before the fields are zeroed below.
            t.arbiter(r);
            // The test instance's x1 and x2 return to 0 so the next pass starts from the same
            // values on every slot.
            t.x1 = 0;
            t.x2 = 0;
            // The result is recorded before r1 to r5 are zeroed for reuse in the next pass.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Inner, not static, class, so it reads config, control and the volatile workerSync of the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S2__S2_L2_Test s;

        public EvbelixThread_actor1(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Recomputes the same size as internalRun, so the stride loop covers exactly the
            // allocated arrays.
            final int  size         = config.strideSize * config.strideCount;
            final int  strideSize   = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Actor1 binds to entry 0 of localAffinityMap; actors 2 to 4 use entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
              // The field is read once per pass, so every checkpoint in a pass uses the same frame
              // even if another thread replaces workerSync meanwhile.
              final WorkerSync sync = workerSync;
              int iters = 0;
              // Because size is strideSize times strideCount, c + strideSize never passes size.
              // With size 4000 and strideSize 100 there are 40 strides.
              for (int c = 0; c < size; c += strideSize) {
                  evbelix_stride_actor1(c, c + strideSize);
                  // Wait for all actors to finish this stride.
                  iters += 4;
                  // The target grows by the actor count each stride: 4, 8 and so on up to 160 in
                  // the example above.
                  sync.awaitCheckpoint(iters);
              }
              // The flag belongs to the frame captured at the start of the pass. The check comes
              // after a full pass, so all four threads complete the same passes and leave on the
              // same frame.
              if (sync.stopping) {
                  break;
              }
              // Runs after the pass's last checkpoint, so every actor has finished with every slot
              // before this quarter is arbitrated and zeroed.
              evbelix_consume_reinit(counter, ss, rs, s, size, 0);
              // Need a new sync frame.
              if (sync.tryStartUpdate()) {
                  // The new frame takes the current control.stopping, so the pass that runs on it
                  // is the last one once stopping is true.
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              // Called by every thread whether or not it created the new frame.
              sync.postUpdate();
            }

            // consume the rest of the data
            evbelix_ni_consume_final(counter, ss, rs, s, size, 0);
            // Holds the samples from every completed pass plus the final, unreset one for slots
            // from index 0 up to, but not including, size/4.
            return counter;
        }

        /**
         * Runs actor1 on slots ss_start up to ss_end minus one, passing each slot's own result.
         */
        private void evbelix_stride_actor1(int ss_start, int ss_end) {
            final L1_L2__S1__S2__S2_L2_Test[] ss       = this.ss;
            final IIIII_Result[] rs = this.rs;

            for (int c = ss_start; c < ss_end; c++) {
                L1_L2__S1__S2__S2_L2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Releases the arrays once the runner has finished with this thread.
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same pass and checkpoint cycle as actor1, but for actor2 and consuming quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S2__S2_L2_Test s;

        public EvbelixThread_actor2(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int  size         = config.strideSize * config.strideCount;
            final int  strideSize   = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Affinity entry 1 belongs to actor2.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
              final WorkerSync sync = workerSync;
              int iters = 0;
              for (int c = 0; c < size; c += strideSize) {
                  evbelix_stride_actor2(c, c + strideSize);
                  // Wait for all actors to finish this stride.
                  iters += 4;
                  sync.awaitCheckpoint(iters);
              }
              if (sync.stopping) {
                  break;
              }
              // Quarter 1 of the slots: from size/4 up to, but not including, size/2.
              evbelix_consume_reinit(counter, ss, rs, s, size, 1);
              // Need a new sync frame.
              if (sync.tryStartUpdate()) {
                  // Only a thread whose tryStartUpdate returned true replaces the frame.
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
            }

            // consume the rest of the data
            evbelix_ni_consume_final(counter, ss, rs, s, size, 1);
            return counter;
        }

        /**
         * actor2 takes no result, so only the instance array is indexed.
         */
        private void evbelix_stride_actor2(int ss_start, int ss_end) {
            final L1_L2__S1__S2__S2_L2_Test[] ss       = this.ss;
            final IIIII_Result[] rs = this.rs;

            for (int c = ss_start; c < ss_end; c++) {
                L1_L2__S1__S2__S2_L2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same cycle for actor3, consuming quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S2__S2_L2_Test s;

        public EvbelixThread_actor3(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int  size         = config.strideSize * config.strideCount;
            final int  strideSize   = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Affinity entry 2 belongs to actor3.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
              final WorkerSync sync = workerSync;
              int iters = 0;
              for (int c = 0; c < size; c += strideSize) {
                  evbelix_stride_actor3(c, c + strideSize);
                  // Wait for all actors to finish this stride.
                  iters += 4;
                  sync.awaitCheckpoint(iters);
              }
              if (sync.stopping) {
                  break;
              }
              // Quarter 2 of the slots: from size/2 up to, but not including, 3*size/4.
              evbelix_consume_reinit(counter, ss, rs, s, size, 2);
              // Need a new sync frame.
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
            }

            // consume the rest of the data
            evbelix_ni_consume_final(counter, ss, rs, s, size, 2);
            return counter;
        }

        /**
         * actor3 is called without a result object.
         */
        private void evbelix_stride_actor3(int ss_start, int ss_end) {
            final L1_L2__S1__S2__S2_L2_Test[] ss       = this.ss;
            final IIIII_Result[] rs = this.rs;

            for (int c = ss_start; c < ss_end; c++) {
                L1_L2__S1__S2__S2_L2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same cycle for actor4, consuming quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S2__S2_L2_Test s;

        public EvbelixThread_actor4(L1_L2__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S2__S2_L2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            final int  size         = config.strideSize * config.strideCount;
            final int  strideSize   = config.strideSize;
            final Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Affinity entry 3 belongs to actor4.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
              final WorkerSync sync = workerSync;
              int iters = 0;
              for (int c = 0; c < size; c += strideSize) {
                  evbelix_stride_actor4(c, c + strideSize);
                  // Wait for all actors to finish this stride.
                  iters += 4;
                  sync.awaitCheckpoint(iters);
              }
              if (sync.stopping) {
                  break;
              }
              // Quarter 3 of the slots: from 3*size/4 up to, but not including, size, so it takes
              // any remainder from the integer division.
              evbelix_consume_reinit(counter, ss, rs, s, size, 3);
              // Need a new sync frame.
              if (sync.tryStartUpdate()) {
                  workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
              }
              sync.postUpdate();
            }

            // consume the rest of the data
            evbelix_ni_consume_final(counter, ss, rs, s, size, 3);
            return counter;
        }

        /**
         * Like actor1, actor4 writes into each slot's own result object.
         */
        private void evbelix_stride_actor4(int ss_start, int ss_end) {
            final L1_L2__S1__S2__S2_L2_Test[] ss       = this.ss;
            final IIIII_Result[] rs = this.rs;

            for (int c = ss_start; c < ss_end; c++) {
                L1_L2__S1__S2__S2_L2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        @Override
        public void purge() {
            // Clears the arrays and the unused instance reference after the run.
            ss = null;
            rs = null;
            s = null;
        }
    }

}
