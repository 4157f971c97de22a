/*
 * Runs a four-thread concurrency test over a pool of L1_L2__S1_L2__S2__S2_Test objects and their
 * IIIII_Result holders, and tallies the outcomes that arbiter leaves in each result. sanityCheck
 * first runs each actor once on a single object, then hands a resource estimator to the config.
 * internalRun allocates strideSize * strideCount object/result pairs and starts four worker
 * threads, each calling one actor method across every pair stride by stride. The calling thread
 * then sleeps for the configured time and raises control.stopping. The workers coordinate through
 * the volatile workerSync field: after each full pass every worker arbitrates, records and resets
 * its own quarter of the pairs, and one worker installs a fresh WorkerSync; a pass whose sync
 * reports stopping ends with a final tally that does no reset.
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
 * Extends Runner typed on IIIII_Result, so each worker's tally is a Counter of those results.
 * config and control are not declared here and come from Runner.
 */
public final class L1_L2__S1_L2__S2__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Shared by all four workers for the current pass. Whichever worker wins tryStartUpdate
     * replaces it, and it is volatile so that the replacement one worker writes is seen by the
     * others when they re-read it at the top of their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check. A throwable from any actor propagates out of
     * the first call, so the resource check is then skipped.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIIII_Result> r) throws Throwable {
        // check api
        evbelix_sanityCheck_API(r);
        evbelix_sanityCheck_Resource(r);
    }

    /**
     * Wraps a single actor1 call on the shared instance s with result r so the API check can run
     * it on its own thread. purge drops the references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L2__S1_L2__S2__S2_Test t;
        L1_L2__S1_L2__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1_L2__S2__S2_Test t,
                                             L1_L2__S1_L2__S2__S2_Test s,
                                             IIIII_Result r) {
              super("EvbelixThread_APICheck_actor1");
              this.t = t;
              this.s = s;
              this.r = r;
          }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
          t = null;
          s = null;
          r = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, but it calls actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L2__S1_L2__S2__S2_Test t;
        L1_L2__S1_L2__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1_L2__S2__S2_Test t,
                                             L1_L2__S1_L2__S2__S2_Test s,
                                             IIIII_Result r) {
              super("EvbelixThread_APICheck_actor2");
              this.t = t;
              this.s = s;
              this.r = r;
          }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
          t = null;
          s = null;
          r = null;
        }
    }

    /**
     * Same shape as the actor1 wrapper, but actor3 takes no result argument, so r is only held and
     * never passed.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L2__S1_L2__S2__S2_Test t;
        L1_L2__S1_L2__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1_L2__S2__S2_Test t,
                                             L1_L2__S1_L2__S2__S2_Test s,
                                             IIIII_Result r) {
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
     * Same shape as the actor3 wrapper: actor4 is called without the result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_L2__S1_L2__S2__S2_Test t;
        L1_L2__S1_L2__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1_L2__S2__S2_Test t,
                                             L1_L2__S1_L2__S2__S2_Test s,
                                             IIIII_Result r) {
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
     * Builds one test object and one result, runs all four actors on them concurrently, then joins
     * the actors in order from actor1 to actor4. The first throwable found in that join order is
     * rethrown, which skips the remaining joins, the arbiter call and the record. Only when all
     * four finish without a throwable is the single outcome arbitrated and recorded once into r.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIIII_Result> r)
        throws Throwable {
        L1_L2__S1_L2__S2__S2_Test s = new L1_L2__S1_L2__S2__S2_Test();
        IIIII_Result rr = new IIIII_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, rr);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, rr);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, rr);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, rr);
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
        // arbiter runs only after every join, so it sees the final state written by all four
        // actors.
        s.arbiter(rr);
        r.record(rr, 1);
    }

    /**
     * Resource-check worker for actor1. It runs actor1 over every entry of the arrays in one pass
     * with no stride syncing, and returns the change in AllocProfileSupport's allocated-byte
     * reading across that pass.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      L1_L2__S1_L2__S2__S2_Test[] ss;
      IIIII_Result[] rs;

      int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // The difference of the two readings is this thread's result, which runWith adds into
            // resources[0].
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor1(L1_L2__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__S1_L2__S2__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
          ss = null;
          rs = null;
        }
    }

    /**
     * Resource-check worker for actor2, following the same pattern as the actor1 version.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      L1_L2__S1_L2__S2__S2_Test[] ss;
      IIIII_Result[] rs;

      int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor2(L1_L2__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__S1_L2__S2__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
          ss = null;
          rs = null;
        }
    }

    /**
     * Resource-check worker for actor3, following the same pattern as the actor1 version.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      L1_L2__S1_L2__S2__S2_Test[] ss;
      IIIII_Result[] rs;

      int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        /**
         * actor3 takes no result, so rs is not indexed in this loop.
         */
        private void evbelix_check_actor3(L1_L2__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__S1_L2__S2__S2_Test s = ss[i];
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
     * Resource-check worker for actor4. Like actor3, it calls its actor without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
      L1_L2__S1_L2__S2__S2_Test[] ss;
      IIIII_Result[] rs;

      int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor4(L1_L2__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__S1_L2__S2__S2_Test s = ss[i];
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
     * Measures a run of a given size for the config. runWith builds size fresh pairs, runs all
     * four actors over them on separate threads, arbitrates each pair and records it into the
     * counter r, and accumulates allocation and elapsed time.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIIII_Result> r;
        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIIII_Result> r) {
          this.r = r;
        }

        /**
         * resources[0] collects bytes and resources[1] collects nanoseconds. Both are added to
         * rather than overwritten, so repeated calls accumulate. For size 0 the arrays are empty,
         * the actor threads loop zero times, and only the fixed overhead is measured.
         */
        @Override
        public void runWith(int size, long[] resources) {
            long tBefore = System.nanoTime();
            long aBefore = AllocProfileSupport.getAllocatedBytes();

            // The arrays and pairs are allocated after aBefore is read, so their allocation falls
            // into the delta added at the end.
            L1_L2__S1_L2__S2__S2_Test[] ss = new L1_L2__S1_L2__S2__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L2__S1_L2__S2__S2_Test s = new L1_L2__S1_L2__S2__S2_Test();
                IIIII_Result r = new IIIII_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // An interrupted join is swallowed. That actor's bytes are not added and it is not
            // purged, and the method moves on to the next join.
            try {
                actor1.join();
                resources[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {}
            try {
                actor2.join();
                resources[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {}
            try {
                actor3.join();
                resources[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {}
            try {
                actor4.join();
                resources[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {}

            // Arbitration starts only after all four joins have been attempted. Each result is
            // then recorded with weight 1 into the estimator's counter.
            for (int i = 0; i < size; i++) {
                L1_L2__S1_L2__S2__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                s.arbiter(r);
            }
            for (int i = 0; i < size; i++) {
                IIIII_Result r = rs[i];
                this.r.record(r, 1);
            }

            long tAfter = System.nanoTime();
            long aAfter = AllocProfileSupport.getAllocatedBytes();

            // Adds the allocation delta measured around the whole method on top of the per-actor
            // figures added above. Elapsed wall time goes into resources[1].
            resources[0] += aAfter - aBefore;
            resources[1] += tAfter - tBefore;
        }
    }

    /**
     * Wraps r in a TestResourceEstimator and passes it to config.adjustStrideCount. Any runWith
     * calls made from there record their outcomes into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIIII_Result> r)
        throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(r);
        config.adjustStrideCount(estimator);
    }

    /**
     * Runs on the control thread. The returned threads are not joined here and may still be
     * finishing their last pass when this returns.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 5 give 500 pairs, which each worker processes as
        // five strides of 100.
        int totalCount = config.strideSize * config.strideCount;
        // ready the test objects
        L1_L2__S1_L2__S2__S2_Test[] ss = new L1_L2__S1_L2__S2__S2_Test[totalCount];
        IIIII_Result[] rs = new IIIII_Result[totalCount];

        // Every pair is created before any worker starts, so workers index the arrays without null
        // checks.
        for (int i = 0; i < totalCount; i++) {
            ss[i] = new L1_L2__S1_L2__S2__S2_Test();
            rs[i] = new IIIII_Result();
        }

        // The first sync is built with false rather than control.stopping. The 4 matches the
        // number of worker threads added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // re-ready the threads
        control.stopping = false;

        // try to bind to a particular CPU
        if (config.localAffinity) {
            // Only the control thread is bound here. Each worker binds itself at the start of its
            // own run.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // thread binding not supported, nothing we can do, so fail gracefully
            }
        }

        // Every worker receives the same two arrays and a null s. The worker classes are inner
        // classes, so they read config, control and workerSync from this runner.
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);

            threads.add(new EvbelixThread_actor1(ss, rs, null));

            threads.add(new EvbelixThread_actor2(ss, rs, null));

            threads.add(new EvbelixThread_actor3(ss, rs, null));

            threads.add(new EvbelixThread_actor4(ss, rs, null));


        for (CounterThread<IIIII_Result> thread : threads) {
            thread.start();
        }

        // the control thread part here
        if (config.time > 0) {
            // With a time of zero or less there is no sleep and stopping is raised at once. An
            // interrupt cuts the sleep short and likewise goes straight to stopping.
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException t) {
                // proceed to stop
            }
        }
        // Workers never read this flag directly. It reaches them only when a worker builds the
        // next WorkerSync from control.stopping, so they act on it at a pass boundary rather than
        // mid-stride.
        control.stopping = true;

        return threads;
    }

    /**
     * Final tally for worker id. It arbitrates and records each pair in its quarter of the arrays
     * without resetting them, since this worker returns right after.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIIII_Result> r, L1_L2__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L2__S2__S2_Test s, int totalCount, int id) {
        // Integer division splits 0 to totalCount into four contiguous, non-overlapping slices.
        // Example with totalCount 10: id 0 gets 0-1, id 1 gets 2-4, id 2 gets 5-6, and id 3 gets
        // 7-9.
        int max = (id + 1) * totalCount / 4;
        int min = id * totalCount / 4;
        for (int c = min; c < max; c++) {
            IIIII_Result res = rs[c];
            ss[c].arbiter(res);
            r.record(res, 1);
        }
    }

    /**
     * Between-pass tally for worker id over the same quarter as the final version. After
     * recording, each test object's x1 and x2 and each result's five fields are set back to 0, so
     * the next pass starts from zeroed state.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIIII_Result> r, L1_L2__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L2__S2__S2_Test s, int totalCount, int id) {
        int max = (id + 1) * totalCount / 4;
        int min = id * totalCount / 4;
        for (int c = min; c < max; c++) {
            IIIII_Result res = rs[c];
            L1_L2__S1_L2__S2__S2_Test t = ss[c];
            t.arbiter(res);
            // The reset comes after arbiter, which needs the values the actors left.
            t.x1 = 0;
                  t.x2 = 0;
            r.record(res, 1);
            // Result fields are cleared only after record has been called on this result.
            res.r1 = 0;
        res.r2 = 0;
        res.r3 = 0;
        res.r4 = 0;
        res.r5 = 0;
        }
    }

    /**
     * Main worker for actor1 with id 0. It loops over passes until a pass's sync reports stopping,
     * then returns its private Counter of outcomes for slice 0.
     */
    public class EvbelixThread_actor1 extends  CounterThread<IIIII_Result> {

        L1_L2__S1_L2__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor1(L1_L2__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * totalCount is strideSize times strideCount, so the last stride ends exactly at the array
         * end and limit never exceeds the array length.
         */
        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor1() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIIII_Result> results = new org.openjdk.evbelix.util.Counter<>();

            // try to bind to a particular CPU
            if (config.localAffinity) {
                // Worker id 0 uses entry 0 of the affinity map. The actor2 to actor4 workers use
                // entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Re-read from the volatile field at the start of each pass, so a sync installed
                // during the previous pass is picked up here. The local copy is then used for the
                // whole pass.
                WorkerSync workerSync = L1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync;
                int currentCheckpoint = 0;

                // Example: with strideCount 3, awaitCheckpoint is called with 4, 8 and 12. The
                // step of 4 equals the worker count the sync was built with.
                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    currentCheckpoint += 4;
                    workerSync.awaitCheckpoint(currentCheckpoint);
                }

                // done or flush the state before waiting for arbitration
                if (workerSync.stopping) {
                    // On a stopping pass the slice is tallied one last time without reset and the
                    // counter is returned. This worker then neither updates the sync nor starts
                    // another pass.
                    evbelix_ni_consume_final(results, ss, rs, s, totalCount, 0);
                    return results;
                }

                // Each worker tallies only its own slice, so no two workers touch the same pair
                // here.
                evbelix_consume_reinit(results, ss, rs, s, totalCount, 0);

                // Only a worker that wins tryStartUpdate builds the next sync, which carries
                // control.stopping as it is at that moment. Every worker, winner or not, then
                // calls postUpdate on the old sync before re-reading the field.
                if (workerSync.tryStartUpdate()) {
                    // if successful, install the new sync object
                    L1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * Runs actor1 on entries c through limit - 1, each with its own result holder.
         */
        private void evbelix_stride_actor1(int c, int limit) {
            L1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = c; i < limit; i++) {
                L1_L2__S1_L2__S2__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                final int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the references once the thread is done, so this object no longer keeps the arrays
         * reachable.
         */
        @Override
        public void purge() {
          this.ss = null;
           this.rs = null;
           this.s = null;
        }
    }

    /**
     * Worker id 1 running actor2. The flow is the same as the actor1 worker, using affinity entry
     * 1 and slice 1 of the arrays.
     */
    public class EvbelixThread_actor2 extends  CounterThread<IIIII_Result> {

        L1_L2__S1_L2__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor2(L1_L2__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor2() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIIII_Result> results = new org.openjdk.evbelix.util.Counter<>();

            // try to bind to a particular CPU
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync workerSync = L1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync;
                int currentCheckpoint = 0;

                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    currentCheckpoint += 4;
                    workerSync.awaitCheckpoint(currentCheckpoint);
                }

                // done or flush the state before waiting for arbitration
                if (workerSync.stopping) {
                    // Id 1 selects the second quarter of the arrays for this worker's tally.
                    evbelix_ni_consume_final(results, ss, rs, s, totalCount, 1);
                    return results;
                }

                evbelix_consume_reinit(results, ss, rs, s, totalCount, 1);

                if (workerSync.tryStartUpdate()) {
                    // if successful, install the new sync object
                    L1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int c, int limit) {
            L1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = c; i < limit; i++) {
                L1_L2__S1_L2__S2__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                final int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
          this.ss = null;
           this.rs = null;
           this.s = null;
        }
    }

    /**
     * Worker id 2 running actor3, which takes no result. The flow is as in the actor1 worker, with
     * affinity entry 2 and slice 2.
     */
    public class EvbelixThread_actor3 extends  CounterThread<IIIII_Result> {

        L1_L2__S1_L2__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor3(L1_L2__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor3() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIIII_Result> results = new org.openjdk.evbelix.util.Counter<>();

            // try to bind to a particular CPU
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync workerSync = L1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync;
                int currentCheckpoint = 0;

                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    currentCheckpoint += 4;
                    workerSync.awaitCheckpoint(currentCheckpoint);
                }

                // done or flush the state before waiting for arbitration
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(results, ss, rs, s, totalCount, 2);
                    return results;
                }

                evbelix_consume_reinit(results, ss, rs, s, totalCount, 2);

                if (workerSync.tryStartUpdate()) {
                    // if successful, install the new sync object
                    L1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * Only the test objects are touched, since actor3 is called without a result.
         */
        private void evbelix_stride_actor3(int c, int limit) {
            L1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = c; i < limit; i++) {
                L1_L2__S1_L2__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
          this.ss = null;
           this.rs = null;
           this.s = null;
        }
    }

    /**
     * Worker id 3 running actor4 without a result. The flow is as in the actor1 worker, with
     * affinity entry 3 and the last slice.
     */
    public class EvbelixThread_actor4 extends  CounterThread<IIIII_Result> {

        L1_L2__S1_L2__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor4(L1_L2__S1_L2__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L2__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor4() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIIII_Result> results = new org.openjdk.evbelix.util.Counter<>();

            // try to bind to a particular CPU
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync workerSync = L1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync;
                int currentCheckpoint = 0;

                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    currentCheckpoint += 4;
                    workerSync.awaitCheckpoint(currentCheckpoint);
                }

                // done or flush the state before waiting for arbitration
                if (workerSync.stopping) {
                    // Id 3 takes the slice ending at totalCount, so any remainder from the
                    // division by 4 falls to this worker.
                    evbelix_ni_consume_final(results, ss, rs, s, totalCount, 3);
                    return results;
                }

                evbelix_consume_reinit(results, ss, rs, s, totalCount, 3);

                if (workerSync.tryStartUpdate()) {
                    // if successful, install the new sync object
                    L1_L2__S1_L2__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int c, int limit) {
            L1_L2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = c; i < limit; i++) {
                L1_L2__S1_L2__S2__S2_Test s = ss[i];
                s.actor4();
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
