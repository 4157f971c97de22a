/*
 * Runs the three actors and the arbiter of the state class over many instances at once and tallies
 * each instance's five-int result into counters. A sanity pass first runs the actors once on one
 * instance. It then hands an estimator to the config, which uses it to size strides by timing and
 * allocation. The main run builds totalStrides state/result pairs that all three worker threads
 * share, and they sweep them stride by stride, calling a WorkerSync checkpoint after every stride.
 * After each full sweep, each thread arbitrates, records and resets its own third of the pairs,
 * and one thread installs a fresh WorkerSync built from the current control.stopping flag.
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

public final class S1_L2_L3__S1_S3__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * This is the current round's checkpoint object, replaced by whichever worker wins
     * tryStartUpdate at the end of a sweep. It is volatile so a replacement written by one worker
     * is visible to the others when they read it at the top of their next sweep.
     */
    volatile WorkerSync workerSync;

    public S1_L2_L3__S1_S3__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the shared instance; the caller always passes t as null, and it is
     * only cleared in purge. The actor2 and actor3 variants below have the same shape but call
     * actors that take no result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2_L3__S1_S3__S2_Test t, S1_L2_L3__S1_S3__S2_Test s, IIIII_Result r) {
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
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2_L3__S1_S3__S2_Test t, S1_L2_L3__S1_S3__S2_Test s, IIIII_Result r) {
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
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2_L3__S1_S3__S2_Test t, S1_L2_L3__S1_S3__S2_Test s, IIIII_Result r) {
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
     * Runs each actor exactly once on one fresh instance, each on its own thread, then arbitrates
     * and records a single outcome.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();

        // Threads are joined in order, and a throwable captured by an actor is rethrown at once,
        // so a failure in actor1 is reported without joining t2 and t3.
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

        // The arbiter runs only after all three joins, so it reads the values the actors left
        // behind.
        s.arbiter(r);
        counter.record(r, 1L);
    }
    /**
     * Each resource-check thread runs its actor over the first size instances and returns the
     * bytes AllocProfileSupport reports as allocated across that loop. The actor2 and actor3
     * variants differ only in the actor they call.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
                long ctMem = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor1(ss, rs, size);
                return (AllocProfileSupport.getAllocatedBytes() - ctMem);
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, int strides) {
            for (int i = 0; i < strides; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test s = ss[i];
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
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
                long ctMem = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor2(ss, rs, size);
                return (AllocProfileSupport.getAllocatedBytes() - ctMem);
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, int strides) {
            for (int i = 0; i < strides; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
                ss = null;
                rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
                long ctMem = AllocProfileSupport.getAllocatedBytes();
                evbelix_check_actor3(ss, rs, size);
                return (AllocProfileSupport.getAllocatedBytes() - ctMem);
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, int strides) {
            for (int i = 0; i < strides; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test s = ss[i];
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
     * This estimator is handed to config.adjustStrideCount. Each runWith call performs a complete
     * mini-run over strides instances and adds its cost into results.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int strides, long[] results) {
                long ctInternal = System.nanoTime();
                long ctMem = AllocProfileSupport.getAllocatedBytes();
                // Fresh state and result objects are made on every call, so no outcome from an
                // earlier call carries into this one.
                org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[strides];
                IIIII_Result[] rs = new IIIII_Result[strides];
                for (int i = 0; i < strides; i++) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test();
                    IIIII_Result r = new IIIII_Result();
                    ss[i] = s;
                    rs[i] = r;
                }
                // All three threads share the same arrays and run their actors on instance i with
                // no per-stride checkpoint, unlike the main run.
                LongThread evbelix_thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strides);
                LongThread evbelix_thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strides);
                LongThread evbelix_thread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, strides);

                evbelix_thread1.start();
                evbelix_thread2.start();
                evbelix_thread3.start();


                // An interrupted join skips that thread's byte count and its purge, but the
                // remaining threads are still joined.
                try {
                    evbelix_thread1.join();
                    results[0] += evbelix_thread1.result();
                    evbelix_thread1.purge();
                } catch (InterruptedException ie) { /* nothing to do */ }
                try {
                    evbelix_thread2.join();
                    results[0] += evbelix_thread2.result();
                    evbelix_thread2.purge();
                } catch (InterruptedException ie) { /* nothing to do */ }
                try {
                    evbelix_thread3.join();
                    results[0] += evbelix_thread3.result();
                    evbelix_thread3.purge();
                } catch (InterruptedException ie) { /* nothing to do */ }



                // Arbitration waits until every join has returned, so each arbiter sees finished
                // actor writes; recording is then a separate pass over the results.
                for (int i = 0; i < strides; i++) {
                    org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test s = ss[i];
                    IIIII_Result r = rs[i];
                    s.arbiter(r);
                }

                for (int i = 0; i < strides; i++) {
                    counter.record(rs[i], 1L);
                }
                long ct2 = System.nanoTime();
                long ctMem2 = AllocProfileSupport.getAllocatedBytes();
                // Adds the calling thread's allocation over the whole call on top of the
                // per-thread figures. results[1] spans setup, running, arbitration and recording.
                results[0] += ctMem2 - ctMem;
                results[1] += ct2 - ctInternal;
        }
    }
    /**
     * Stride sizing is left to the config, which drives the estimator above.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Every worker sweeps all of these indices in strideSize chunks. For example, strideSize
        // 256 and strideCount 4 give 1024 pairs, swept as chunks starting at 0, 256, 512 and 768.
        int totalStrides = config.strideSize * config.strideCount;

        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[totalStrides];
        IIIII_Result[] rs = new IIIII_Result[totalStrides];

        for (int i = 0; i < totalStrides; i++) {
            ss[i] = new org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test();
            rs[i] = new IIIII_Result();
        }

        // The first checkpoint object gets false as its stopping argument; later ones copy
        // control.stopping at the moment they are built.
        this.workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // Cleared before the workers start, because replacement checkpoint objects copy this flag
        // when they are built.
        control.stopping = false;

        // Any exception from tryBind is swallowed, so the run goes on without it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignored) {
                // swallow exceptions
            }
        }

        // Every worker gets the same ss and rs arrays and null for its test field.
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }

        // The calling thread sleeps for the run time; an interrupt just ends the wait early, and
        // stopping is then set at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException consumed) {
                // fall-through
            }
        }
        // Workers see this only through a WorkerSync built after this write, so they keep sweeping
        // until a sweep that used such an object completes. The threads are returned still
        // running.
        control.stopping = true;
        return threads;
    }

     /**
      * Final pass for one worker: it arbitrates and records its third of the pairs without
      * resetting them. With totalStrides 10, index 0 takes 0–2, index 1 takes 3–5 and index 2
      * takes 6–9, so the three ranges cover every pair exactly once.
      */
     public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter,
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, 
      org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test test1, int totalStrides, int index) {
        int totalActors = 3;
        // Multiplying before dividing makes the last range end exactly at totalStrides (3 * total
        // / 3), so the remainder from integer division always falls into the last third.
        int start = (index + 0) * totalStrides / totalActors;
        int stop = (index + 1) * totalStrides / totalActors;
        
        for (int i = start; i < stop; i++) {
            IIIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Uses the same split as the final pass, but after each record it zeroes the state fields and
     * the result so the next sweep starts from a clean instance.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter,
                                  org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, 
                                  org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test test1, int totalStrides, int index) {
        int totalActors = 3;
        int start = (index + 0) * totalStrides / totalActors;
        int stop = (index + 1) * totalStrides / totalActors;
        
        for (int i = start; i < stop; i++) {
            IIIII_Result r = rs[i];
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test s = ss[i];
            s.arbiter(r);

  // State is reset only after the arbiter has read it, since the arbiter must see the values the
  // actors left.
  s.x1 = 0;
  s.x2 = 0;
  s.x3 = 0;

            counter.record(r, 1L);

  // The result is cleared only after record, so the counter gets the filled-in outcome before it
  // is wiped.
  r.r1 = 0;
  r.r2 = 0;
  r.r3 = 0;
  r.r4 = 0;
  r.r5 = 0;

        }
    }

    /**
     * Main-run worker for actor1, bound to affinity slot 0 and owning partition index 0. It reads
     * config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        S1_L2_L3__S1_S3__S2_Test test;

        public EvbelixThread_actor1(S1_L2_L3__S1_S3__S2_Test[] ss, 
  IIIII_Result[] rs, 
  S1_L2_L3__S1_S3__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
                return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // One iteration per sweep; the checkpoint object is reread each time because a worker
            // may have replaced it at the end of the previous sweep.
            while (true) {
                WorkerSync s = workerSync;
                int bt = 0;

                // The value passed to awaitCheckpoint rises by 3 each stride, one for each of the
                // three workers that call it, e.g. 3, 6, 9 over three strides.
                for (int c = 0; c < totalStrides; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);

                    bt += 3;
                    s.awaitCheckpoint(bt);
                }

                // The stop flag is checked only after this worker's full sweep and last
                // checkpoint, so the final consume sees pairs the actor ran on to the end of the
                // array.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, 
  null, 
                    totalStrides, 0);
                    return counter;
                }

                // Each worker consumes only its own third, so the three workers read and reset
                // disjoint pairs.
                evbelix_consume_reinit(counter, ss, rs, 
  null, 
                totalStrides, 0);

                // Only the worker for which tryStartUpdate returns true builds the next checkpoint
                // object. All three then call postUpdate on the old one before looping.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int stop) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int i = start; i < stop; i++) {
                S1_L2_L3__S1_S3__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                int sink = r.evbelix_trap;
                s.actor1(r);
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
     * Same loop as the actor1 worker, with affinity slot 1, partition index 1 and actor2, which
     * takes no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        S1_L2_L3__S1_S3__S2_Test test;

        public EvbelixThread_actor2(S1_L2_L3__S1_S3__S2_Test[] ss, 
  IIIII_Result[] rs, 
  S1_L2_L3__S1_S3__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
                return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int bt = 0;

                for (int c = 0; c < totalStrides; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);

                    bt += 3;
                    s.awaitCheckpoint(bt);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, 
  null, 
                    totalStrides, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, 
  null, 
                totalStrides, 1);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int stop) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int i = start; i < stop; i++) {
                S1_L2_L3__S1_S3__S2_Test s = ss[i];
                s.actor2();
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
     * Same loop as the actor1 worker, with affinity slot 2, partition index 2 and actor3, which
     * takes no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        S1_L2_L3__S1_S3__S2_Test test;

        public EvbelixThread_actor3(S1_L2_L3__S1_S3__S2_Test[] ss, 
  IIIII_Result[] rs, 
  S1_L2_L3__S1_S3__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
                return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int totalStrides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int bt = 0;

                for (int c = 0; c < totalStrides; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);

                    bt += 3;
                    s.awaitCheckpoint(bt);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, 
  null, 
                    totalStrides, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, 
  null, 
                totalStrides, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor3 on each instance in the stride. The result array is not touched, since
         * actor3 takes no result.
         */
        private void evbelix_stride_actor3(int start, int stop) {
            org.openjdk.evbelix.tests.seqcst.volatiles.prim.S1_L2_L3__S1_S3__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int i = start; i < stop; i++) {
                S1_L2_L3__S1_S3__S2_Test s = ss[i];
                s.actor3();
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
