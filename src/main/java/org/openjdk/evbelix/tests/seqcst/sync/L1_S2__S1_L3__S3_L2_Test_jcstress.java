/*
 * Drives the three actors and the arbiter of the sync test across worker threads and tallies each
 * six-int result in a Counter. sanityCheck first runs each actor once on a fresh instance, then
 * hands a resource estimator to the config. internalRun then allocates len = strideSize *
 * strideCount state/result pairs and starts one CounterThread per actor. Each worker sweeps all
 * pairs stride by stride, meeting the others at WorkerSync checkpoints. After each round, every
 * worker runs the arbiter on its own third of the pairs, records those results and zeroes them.
 * Setting control.stopping ends the loop after a final round whose results are recorded without a
 * reset.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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
 * <p>This test has the following anatomy:</p>
 *
 * <p>No default constructor, attempting to construct the instance of this class will throw
 * {@code InstantiationException}.</p>
 * <p>Actor methods (3)</p>
 *
 * <pre>
 *   +--------------+-------------------------+---------+
 *   |   Base name  | Mode                    | Visible |
 *   +--------------+-------------------------+---------+
 *   | actor1       | Actor                   | false   |
 *   | actor2       | Actor                   | false   |
 *   | actor3       | Actor                   | false   |
 *   +--------------+-------------------------+---------+
 * </pre>
 *
 * <p>Arbiter methods (1)</p>
 *
 * <pre>
 *   +--------------+-------------------------+---------+
 *   |   Base name  | Mode                    | Visible |
 *   +--------------+-------------------------+---------+
 *   | arbiter      | Arbiter                 | false   |
 *   +--------------+-------------------------+---------+
 * </pre>
 *
 * <p>Resource handle: org.openjdk.evbelix.tests.seqcst.sync.L1_S2__S1_L3__S3_L2_Test</p>
 *
 */
@SuppressWarnings("all")
public final class L1_S2__S1_L3__S3_L2_Test_jcstress extends Runner<IIIIII_Result> {
     /**
      * Shared by all three workers and read once at the start of each round. After a round, the
      * worker that wins tryStartUpdate replaces it with a new WorkerSync that carries the current
      * control.stopping, so the flag reaches the workers only through this swap.
      */
     volatile WorkerSync workerSync;

    public L1_S2__S1_L3__S3_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, and a throwable raised by any actor in the API
     * check propagates out of this method.
     */
    @Override
    public void sanityCheck(Counter<IIIIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 exactly once against the shared instance s and result r; purge drops the
     * references after the caller has joined it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        /**
         * Set from the constructor argument, which every caller in this document passes as null.
         */
        L1_S2__S1_L3__S3_L2_Test t;
        L1_S2__S1_L3__S3_L2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1_L3__S3_L2_Test t, L1_S2__S1_L3__S3_L2_Test s, IIIIII_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_S2__S1_L3__S3_L2_Test t;
        L1_S2__S1_L3__S3_L2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1_L3__S3_L2_Test t, L1_S2__S1_L3__S3_L2_Test s, IIIIII_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_S2__S1_L3__S3_L2_Test t;
        L1_S2__S1_L3__S3_L2_Test s;
        IIIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1_L3__S3_L2_Test t, L1_S2__S1_L3__S3_L2_Test s, IIIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
                  s.actor3(r);
        }

        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * One instance and one result are shared by all three actor threads, so the single recorded
     * outcome is whatever interleaving this one run produced.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> result) throws Throwable {
        L1_S2__S1_L3__S3_L2_Test s = new L1_S2__S1_L3__S3_L2_Test();
        IIIIII_Result r = new IIIIII_Result();

        // All threads are started before the first exception is thrown.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();

        // Joins happen in actor order, so if several actors fail, the throwable of the
        // lowest-numbered one is rethrown, and the threads after it are neither joined nor purged
        // here.
        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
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

        // Runs only after all three joins, so it reads the stores of every actor; on a normal run
        // that gives r4, r5, r6 = 2, 3, 1.
        s.arbiter(r);
        result.record(r, 1);
    }

/**
 * Runs actor1 over pairs 0 to size-1 and returns the difference of two
 * AllocProfileSupport.getAllocatedBytes readings taken around that loop.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

    L1_S2__S1_L3__S3_L2_Test[] ss;
    IIIIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_L3__S3_L2_Test[] ss, IIIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        // The readings bracket only the actor loop, so the thread's own start-up is left out of
        // the returned delta.
        long m1 = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
        long m2 = AllocProfileSupport.getAllocatedBytes();
        return m2 - m1;
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }

    private void evbelix_check_actor1(L1_S2__S1_L3__S3_L2_Test[] ss, IIIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor1(rs[i]);
        }
    }
}

private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

    L1_S2__S1_L3__S3_L2_Test[] ss;
    IIIIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_L3__S3_L2_Test[] ss, IIIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long m1 = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
        long m2 = AllocProfileSupport.getAllocatedBytes();
        return m2 - m1;
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }

    private void evbelix_check_actor2(L1_S2__S1_L3__S3_L2_Test[] ss, IIIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor2(rs[i]);
        }
    }
}

private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

    L1_S2__S1_L3__S3_L2_Test[] ss;
    IIIIII_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_L3__S3_L2_Test[] ss, IIIIII_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }

    @Override
    public long internalRun() {
        long m1 = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(ss, rs, size);
        long m2 = AllocProfileSupport.getAllocatedBytes();
        return m2 - m1;
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }

    private void evbelix_check_actor3(L1_S2__S1_L3__S3_L2_Test[] ss, IIIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
            ss[i].actor3(rs[i]);
        }
    }
}


     /**
      * Measures one full pass of the test at a given size. It builds size pairs, runs the three
      * actors on them concurrently, then runs the arbiter and records every result into the shared
      * Counter.
      */
     private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> result;

        public TestResourceEstimator(Counter<IIIIII_Result> result) {
            this.result = result;
        }

       /**
        * sinks[0] gains each worker's allocation delta plus the delta measured across the whole
        * method, and sinks[1] gains the elapsed nanoseconds. For example, deltas of 100, 120 and
        * 90 with an outer delta of 900 add 1210 to sinks[0].
        */
       @Override
       public void runWith(int size, long[] sinks) {
           long t1 = System.nanoTime();
           long m1 = AllocProfileSupport.getAllocatedBytes();
           L1_S2__S1_L3__S3_L2_Test[] ss = new L1_S2__S1_L3__S3_L2_Test[size];
           IIIIII_Result[] rs = new IIIIII_Result[size];
           for (int c = 0; c < size; c++) {
               L1_S2__S1_L3__S3_L2_Test s = new L1_S2__S1_L3__S3_L2_Test();

               IIIIII_Result r = new IIIIII_Result();

               ss[c] = s;
               rs[c] = r;
           }

   // All three threads get the same arrays, so actor k of pair c runs on the same instance and
   // result as the other actors of pair c.
   LongThread t1_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
   LongThread t2_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
   LongThread t3_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

   t1_actor1.start();
   t2_actor2.start();
   t3_actor3.start();

   // An InterruptedException is swallowed; that thread's allocation delta is then not added to
   // sinks[0] and the thread is not purged.
   try {
       t1_actor1.join();
       sinks[0] += t1_actor1.result();
       t1_actor1.purge();
   } catch (InterruptedException e) {
   }
   try {
       t2_actor2.join();
       sinks[0] += t2_actor2.result();
       t2_actor2.purge();
   } catch (InterruptedException e) {
   }
   try {
       t3_actor3.join();
       sinks[0] += t3_actor3.result();
       t3_actor3.purge();
   } catch (InterruptedException e) {
   }

           // The arbiter pass starts only after all joins, so for each pair it sees the final
           // stores of every actor.
           for (int c = 0; c < size; c++) {
               L1_S2__S1_L3__S3_L2_Test s = ss[c];
               IIIIII_Result r = rs[c];

               s.arbiter(r);
           }

           // Recording is a separate pass after every arbiter call, with one count per pair.
           for (int c = 0; c < size; c++) {
               IIIIII_Result r = rs[c];

               result.record(r, 1);
           }

           long t2 = System.nanoTime();
           long m2 = AllocProfileSupport.getAllocatedBytes();

           // These deltas span allocation of the arrays, the actor runs and the recording, so they
           // add to the per-thread deltas already in sinks[0].
           sinks[0] += m2 - m1;
           sinks[1] += t2 - t1;
       }


     }

     /**
      * The estimator records its results into the same Counter the sanity check uses;
      * config.adjustStrideCount is the only place in this document it is passed.
      */
     private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> result) throws Throwable {
         TestResourceEstimator re = new TestResourceEstimator(result);
         config.adjustStrideCount(re);
     }


    /**
     * An inner class, so it reads the runner's config, control and workerSync; the s field is only
     * stored and cleared, since every caller passes null.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        L1_S2__S1_L3__S3_L2_Test[] ss;
        IIIIII_Result[] rs;
        L1_S2__S1_L3__S3_L2_Test s;
        public EvbelixThread_actor1(L1_S2__S1_L3__S3_L2_Test[] ss, IIIIII_Result[] rs, L1_S2__S1_L3__S3_L2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIIII_Result>  internalRun() {
          return evbelix_iteration_actor1();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

        /**
         * len is the number of pairs, with one checkpoint per stride. For strideSize 4 and
         * strideCount 3, len is 12, strides start at 0, 4 and 8, and lastCP takes the values 3, 6
         * and 9, growing by 3 to match the 3 given to every WorkerSync.
         */
        private Counter<IIIIII_Result>  evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIIIII_Result>  counter = new Counter<>();

            // Index 0 of localAffinityMap belongs to actor1; actor2 and actor3 use indices 1 and
            // 2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // Caching the object keeps one WorkerSync for the whole round, even if another
                // worker replaces the field after its own round.
                WorkerSync sync = L1_S2__S1_L3__S3_L2_Test_jcstress.this.workerSync;
                int lastCP = 0;

                for (int i = 0; i < len; i += stride) {
                   evbelix_stride_actor1(i, i + stride);
                   lastCP += 3;
                   sync.awaitCheckpoint(lastCP);
                }
                // Stopping is only checked after a whole round. The final round is therefore
                // consumed by evbelix_ni_consume_final without a reset.
                if (sync.stopping) { break; }
                evbelix_consume_reinit(counter, ss, rs, null, len, 0);
                // Only the worker that wins tryStartUpdate builds the next WorkerSync, and every
                // worker calls postUpdate whether it won or not. Because control.stopping is
                // copied into the new object, the stop request ends the loop after the next full
                // round.
                if (sync.tryStartUpdate()) {
                    L1_S2__S1_L3__S3_L2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // tid 0 takes the first third of the pairs; the arbiter is run and results recorded,
            // but nothing is reset because no round follows.
            evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
            return counter;
        }

        /**
         * Runs actor1 on the pairs with indices from up to, but not including, to.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2__S1_L3__S3_L2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__S1_L3__S3_L2_Test s    = ss[i];
                IIIIII_Result r  = rs[i];
                int t = r.evbelix_trap;

                s.actor1(r);
            }
        }

    }
    /**
     * Same loop as the actor1 worker, but it runs actor2, binds to localAffinityMap[1] and
     * consumes the middle third of the pairs as tid 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        L1_S2__S1_L3__S3_L2_Test[] ss;
        IIIIII_Result[] rs;
        L1_S2__S1_L3__S3_L2_Test s;
        public EvbelixThread_actor2(L1_S2__S1_L3__S3_L2_Test[] ss, IIIIII_Result[] rs, L1_S2__S1_L3__S3_L2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIIII_Result>  internalRun() {
          return evbelix_iteration_actor2();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

        /**
         * Every worker computes the same len and stride from config, so all three reach the same
         * checkpoint numbers in the same order.
         */
        private Counter<IIIIII_Result>  evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIIIII_Result>  counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                WorkerSync sync = L1_S2__S1_L3__S3_L2_Test_jcstress.this.workerSync;
                int lastCP = 0;

                for (int i = 0; i < len; i += stride) {
                   evbelix_stride_actor2(i, i + stride);
                   lastCP += 3;
                   sync.awaitCheckpoint(lastCP);
                }
                if (sync.stopping) { break; }
                evbelix_consume_reinit(counter, ss, rs, null, len, 1);
                if (sync.tryStartUpdate()) {
                    L1_S2__S1_L3__S3_L2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_S2__S1_L3__S3_L2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__S1_L3__S3_L2_Test s    = ss[i];
                IIIIII_Result r  = rs[i];
                int t = r.evbelix_trap;

                s.actor2(r);
            }
        }

    }
    /**
     * Same loop as the actor1 worker, but it runs actor3, binds to localAffinityMap[2] and
     * consumes the last third of the pairs as tid 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        L1_S2__S1_L3__S3_L2_Test[] ss;
        IIIIII_Result[] rs;
        L1_S2__S1_L3__S3_L2_Test s;
        public EvbelixThread_actor3(L1_S2__S1_L3__S3_L2_Test[] ss, IIIIII_Result[] rs, L1_S2__S1_L3__S3_L2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIIII_Result>  internalRun() {
          return evbelix_iteration_actor3();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }

        /**
         * Its tid is 2, so the slice it consumes runs from 2 * len / 3 to len and takes up any
         * remainder of the division.
         */
        private Counter<IIIIII_Result>  evbelix_iteration_actor3() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<IIIIII_Result>  counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for (;;) {
                WorkerSync sync = L1_S2__S1_L3__S3_L2_Test_jcstress.this.workerSync;
                int lastCP = 0;

                for (int i = 0; i < len; i += stride) {
                   evbelix_stride_actor3(i, i + stride);
                   lastCP += 3;
                   sync.awaitCheckpoint(lastCP);
                }
                if (sync.stopping) { break; }
                evbelix_consume_reinit(counter, ss, rs, null, len, 2);
                if (sync.tryStartUpdate()) {
                    L1_S2__S1_L3__S3_L2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, null, len, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_S2__S1_L3__S3_L2_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__S1_L3__S3_L2_Test s    = ss[i];
                IIIIII_Result r  = rs[i];
                int t = r.evbelix_trap;

                s.actor3(r);
            }
        }

    }

    /**
     * Starts the workers and returns them without joining; the threads keep running until they
     * read a WorkerSync whose stopping flag is true.
     */
    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
                int len = config.strideSize * config.strideCount;

                L1_S2__S1_L3__S3_L2_Test[] ss = new L1_S2__S1_L3__S3_L2_Test[len];
                IIIIII_Result[] rs = new IIIIII_Result[len];

                for (int c = 0; c < len; c++) {
                    L1_S2__S1_L3__S3_L2_Test s = new L1_S2__S1_L3__S3_L2_Test();

                    IIIIII_Result r = new IIIIII_Result();

                    ss[c] = s;
                    rs[c] = r;
                }

                // This must be set before any worker starts, because each worker reads the field
                // at the start of its first round.
                workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
                control.stopping = false;

                // A failure to bind affinity here is ignored, and each worker still binds itself
                // to its own map entry.
                if (config.localAffinity) {
                    try {
                        AffinitySupport.tryBind();
                    } catch (Exception e) {
                        // OK, continue silently
                    }
                }

                ArrayList<CounterThread<IIIIII_Result>> threads = new ArrayList<>(3);

                threads.add(new EvbelixThread_actor1(ss, rs, null));
                threads.add(new EvbelixThread_actor2(ss, rs, null));
                threads.add(new EvbelixThread_actor3(ss, rs, null));

                for (CounterThread<IIIIII_Result> t : threads) {
                    t.start();
                }

                // With config.time at 0 or below, stopping is set right away, and the workers
                // still finish any round they have already begun.
                if (config.time > 0) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(config.time);
                    } catch (InterruptedException e) {
                        // continue
                    }
                }

                // Read only by the worker that builds the next WorkerSync, so the workers observe
                // the stop at the next round boundary.
                control.stopping = true;

                // The caller gets the threads in actor order, and each one's internalRun returns
                // that worker's own Counter.
                return threads;
            }

            /**
             * Splits the pairs into three slices by integer division. For len 10, tid 0 gets 0 to
             * 3, tid 1 gets 3 to 6 and tid 2 gets 6 to 10, so the slices never overlap and
             * together cover every index.
             */
            public static void evbelix_ni_consume_final(Counter<IIIIII_Result>  counter, L1_S2__S1_L3__S3_L2_Test[] ss, IIIIII_Result[] rs, L1_S2__S1_L3__S3_L2_Test s, int len, int tid) {
                // The bound for one tid is the start bound for tid + 1, which is what keeps
                // adjacent slices from overlapping or leaving gaps.
                int from = tid * len / 3;
                int to   = (tid + 1) * len / 3;

                for (int i = from; i < to; i++) {
                    IIIIII_Result  r = rs[i];
                    L1_S2__S1_L3__S3_L2_Test s1 = ss[i];

                    s1.arbiter(r);

                    counter.record(r, 1);
                }
            }

            /**
             * Uses the same slicing as evbelix_ni_consume_final. The arbiter must run before the
             * fields are zeroed, or r4 to r6 would read 0 instead of the final stores.
             */
            public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L1_S2__S1_L3__S3_L2_Test[] ss, IIIIII_Result[] rs, L1_S2__S1_L3__S3_L2_Test s, int len, int tid) {
                int from = tid * len / 3;
                int to   = (tid + 1) * len / 3;

                for (int i = from; i < to; i++) {
                    IIIIII_Result  r = rs[i];
                    L1_S2__S1_L3__S3_L2_Test s1 = ss[i];

                    // Reads the fields of this round; zeroing them afterwards gives the next round
                    // the same starting zeros a new instance has.
                    s1.arbiter(r);

                    // Fill the instance with defaults
                    s1.x1 = 0;
                    s1.x2 = 0;
                    s1.x3 = 0;

                    // Consume result
                    counter.record(r, 1);

                    // Fill the result with defaults
                    r.r1 = 0;
                    // The result is cleared only after counter.record has consumed it, so a load
                    // in the next round that misses the store still reports 0, as it would on a
                    // new result.
                    r.r2 = 0;
                    r.r3 = 0;
                    r.r4 = 0;
                    r.r5 = 0;
                    r.r6 = 0;
                }
            }

}
