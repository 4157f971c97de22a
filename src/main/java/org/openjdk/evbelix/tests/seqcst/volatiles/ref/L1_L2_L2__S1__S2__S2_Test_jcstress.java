/*
 * Drives a four-thread concurrency test over instances of L1_L2_L2__S1__S2__S2_Test and collects
 * each instance's arbitrated LLLLL_Result into counters. A sanity pass first runs the four actor
 * methods once on a single instance and rethrows any thread failure. It then lets the config tune
 * the stride count through an estimator that times runs of a given size and measures their
 * allocation. The main run allocates strideSize * strideCount instances and results and starts
 * four workers, each applying one actor method to all of them in strides. It raises the stop flag
 * after config.time milliseconds; workers pass rounds through the shared volatile workerSync, and
 * each consumes a fixed quarter of the results per round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLL_Result;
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
 * The worker classes further down are inner classes, so they read this runner's config, control
 * and workerSync directly.
 */
public final class L1_L2_L2__S1__S2__S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Barrier for the current round, shared by all four workers. It is volatile because a worker
     * that wins tryStartUpdate replaces it, and the others read the new object at the top of their
     * next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2_L2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

/**
 * Single-shot thread for the API check that calls actor1 with the shared result; the actor2 to
 * actor4 threads call their methods with no result argument.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {
   L1_L2_L2__S1__S2__S2_Test t; L1_L2_L2__S1__S2__S2_Test s; LLLLL_Result r;
   public EvbelixThread_APICheck_actor1( L1_L2_L2__S1__S2__S2_Test t, L1_L2_L2__S1__S2__S2_Test s, LLLLL_Result r) {
     super("EvbelixThread_APICheck_actor1");
     this.t = t; this.s = s; this.r = r;
   }
   @Override
   public void internalRun() {
       s.actor1( r );
   }
   @Override
   public void purge() {
       // Drops the references so the instance and result are no longer reachable through the
       // finished thread object.
       t = null; s = null; r = null;
   }
}
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
   L1_L2_L2__S1__S2__S2_Test t; L1_L2_L2__S1__S2__S2_Test s; LLLLL_Result r;
   public EvbelixThread_APICheck_actor2( L1_L2_L2__S1__S2__S2_Test t, L1_L2_L2__S1__S2__S2_Test s, LLLLL_Result r) {
     super("EvbelixThread_APICheck_actor2");
     this.t = t; this.s = s; this.r = r;
   }
   @Override
   public void internalRun() {
       s.actor2( );
   }
   @Override
   public void purge() {
       t = null; s = null; r = null;
   }
}
private static class EvbelixThread_APICheck_actor3 extends VoidThread {
   L1_L2_L2__S1__S2__S2_Test t; L1_L2_L2__S1__S2__S2_Test s; LLLLL_Result r;
   public EvbelixThread_APICheck_actor3( L1_L2_L2__S1__S2__S2_Test t, L1_L2_L2__S1__S2__S2_Test s, LLLLL_Result r) {
     super("EvbelixThread_APICheck_actor3");
     this.t = t; this.s = s; this.r = r;
   }
   @Override
   public void internalRun() {
       s.actor3( );
   }
   @Override
   public void purge() {
       t = null; s = null; r = null;
   }
}
private static class EvbelixThread_APICheck_actor4 extends VoidThread {
   L1_L2_L2__S1__S2__S2_Test t; L1_L2_L2__S1__S2__S2_Test s; LLLLL_Result r;
   public EvbelixThread_APICheck_actor4( L1_L2_L2__S1__S2__S2_Test t, L1_L2_L2__S1__S2__S2_Test s, LLLLL_Result r) {
     super("EvbelixThread_APICheck_actor4");
     this.t = t; this.s = s; this.r = r;
   }
   @Override
   public void internalRun() {
       s.actor4( );
   }
   @Override
   public void purge() {
       t = null; s = null; r = null;
   }
}
    /**
     * Runs every actor once on one fresh instance so that an exception thrown by any actor
     * surfaces here. All four threads start before the first join, so the actors can overlap on
     * the same instance.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L2_L2__S1__S2__S2_Test s = new  L1_L2_L2__S1__S2__S2_Test( );
        LLLLL_Result r = new LLLLL_Result( );
        VoidThread t1 = new  EvbelixThread_APICheck_actor1( null, s,  r );
        VoidThread t2 = new  EvbelixThread_APICheck_actor2( null, s,  r );
        VoidThread t3 = new  EvbelixThread_APICheck_actor3( null, s,  r );
        VoidThread t4 = new  EvbelixThread_APICheck_actor4( null, s,  r );
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins go in order 1 to 4, and the first thread holding a stored throwable has it
        // rethrown, which ends the method before arbitration and recording.
        t1.join(); if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join(); if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        t3.join(); if (t3.throwable() != null) throw t3.throwable(); t3.purge();
        t4.join(); if (t4.throwable() != null) throw t4.throwable(); t4.purge();
        // The arbiter runs only after all four joins, so it sees the finished actor work, and the
        // single outcome is recorded once with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }
/**
 * Resource-check thread that applies actor1 to every instance in order and returns the bytes
 * allocated across that loop, taken as the difference of two allocation counter readings.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
   L1_L2_L2__S1__S2__S2_Test[] ss; LLLLL_Result[] rs; int size;
   public EvbelixThread_ResourceCheck_actor1(L1_L2_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
     super("EvbelixThread_ResourceCheck_actor1");
     this.ss = ss; this.rs = rs; this.size = size;
   }
   @Override
   public long internalRun() {
       long startAllocs = AllocProfileSupport.getAllocatedBytes();
       evbelix_check_actor1( ss, rs, size );
       return AllocProfileSupport.getAllocatedBytes() - startAllocs;
   }
   /**
    * Loops over the first s entries; s is the cnt that sized both arrays in runWith, so every
    * index is in range.
    */
   private void evbelix_check_actor1(L1_L2_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int s) {
       for (int i = 0; i < s; i++) {
           ss[i].actor1( rs[i] );
       }
   }
   @Override
   public void purge() {
       ss = null; rs = null;
   }
}
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
   L1_L2_L2__S1__S2__S2_Test[] ss; LLLLL_Result[] rs; int size;
   public EvbelixThread_ResourceCheck_actor2(L1_L2_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
     super("EvbelixThread_ResourceCheck_actor2");
     this.ss = ss; this.rs = rs; this.size = size;
   }
   @Override
   public long internalRun() {
       long startAllocs = AllocProfileSupport.getAllocatedBytes();
       evbelix_check_actor2( ss, rs, size );
       return AllocProfileSupport.getAllocatedBytes() - startAllocs;
   }
   private void evbelix_check_actor2(L1_L2_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int s) {
       for (int i = 0; i < s; i++) {
           ss[i].actor2( );
       }
   }
   @Override
   public void purge() {
       ss = null; rs = null;
   }
}
private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
   L1_L2_L2__S1__S2__S2_Test[] ss; LLLLL_Result[] rs; int size;
   public EvbelixThread_ResourceCheck_actor3(L1_L2_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
     super("EvbelixThread_ResourceCheck_actor3");
     this.ss = ss; this.rs = rs; this.size = size;
   }
   @Override
   public long internalRun() {
       long startAllocs = AllocProfileSupport.getAllocatedBytes();
       evbelix_check_actor3( ss, rs, size );
       return AllocProfileSupport.getAllocatedBytes() - startAllocs;
   }
   private void evbelix_check_actor3(L1_L2_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int s) {
       for (int i = 0; i < s; i++) {
           ss[i].actor3( );
       }
   }
   @Override
   public void purge() {
       ss = null; rs = null;
   }
}
private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
   L1_L2_L2__S1__S2__S2_Test[] ss; LLLLL_Result[] rs; int size;
   public EvbelixThread_ResourceCheck_actor4(L1_L2_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
     super("EvbelixThread_ResourceCheck_actor4");
     this.ss = ss; this.rs = rs; this.size = size;
   }
   @Override
   public long internalRun() {
       long startAllocs = AllocProfileSupport.getAllocatedBytes();
       evbelix_check_actor4( ss, rs, size );
       return AllocProfileSupport.getAllocatedBytes() - startAllocs;
   }
   private void evbelix_check_actor4(L1_L2_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int s) {
       for (int i = 0; i < s; i++) {
           ss[i].actor4( );
       }
   }
   @Override
   public void purge() {
       ss = null; rs = null;
   }
}

    /**
     * Given a count, runs one full test pass over that many fresh instances and adds its costs to
     * the caller's array: cost[0] collects allocated bytes and cost[1] collects elapsed
     * nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int cnt, long[] cost) {
            long start = System.nanoTime();
            long startAllocs = AllocProfileSupport.getAllocatedBytes();

            L1_L2_L2__S1__S2__S2_Test[] ss = new L1_L2_L2__S1__S2__S2_Test[cnt];
            LLLLL_Result[] rs = new LLLLL_Result[cnt];
            for (int c = 0; c < cnt; c++) {
                ss[c] = new  L1_L2_L2__S1__S2__S2_Test( );
                rs[c] = new LLLLL_Result( );
            }
            // Unlike the main run, which splits the final consumption into quarters, each of these
            // threads walks all cnt instances for its own actor.
            LongThread t1 = new  EvbelixThread_ResourceCheck_actor1(ss, rs, cnt);
            LongThread t2 = new  EvbelixThread_ResourceCheck_actor2(ss, rs, cnt);
            LongThread t3 = new  EvbelixThread_ResourceCheck_actor3(ss, rs, cnt);
            LongThread t4 = new  EvbelixThread_ResourceCheck_actor4(ss, rs, cnt);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join is followed by reading the thread's result and purging it; an interrupted
            // join skips both for that thread and moves on to the next.
            try { t1.join(); cost[0] += t1.result(); t1.purge(); } catch (InterruptedException ignore) {}
            try { t2.join(); cost[0] += t2.result(); t2.purge(); } catch (InterruptedException ignore) {}
            try { t3.join(); cost[0] += t3.result(); t3.purge(); } catch (InterruptedException ignore) {}
            try { t4.join(); cost[0] += t4.result(); t4.purge(); } catch (InterruptedException ignore) {}
            // Arbitration runs after all the joins, then every result is recorded with count 1
            // into the counter shared with the API check.
            for (int c = 0; c < cnt; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < cnt; c++) {
                counter.record(rs[c], 1);
            }
            long end = System.nanoTime();
            long endAllocs = AllocProfileSupport.getAllocatedBytes();
            cost[0] += (endAllocs - startAllocs);
            cost[1] += (end - start);
        }
    }

    /**
     * Hands the estimator to the config, which picks the stride count from the costs the estimator
     * reports.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // The pool size is the int product strideSize * strideCount; each worker later covers it
        // in strideCount strides of strideSize entries.
        L1_L2_L2__S1__S2__S2_Test[] ss = new L1_L2_L2__S1__S2__S2_Test[config.strideSize * config.strideCount];
        LLLLL_Result[] rs = new LLLLL_Result[config.strideSize * config.strideCount];
        for (int c = 0; c < config.strideSize * config.strideCount; c++) {
            ss[c] = new  L1_L2_L2__S1__S2__S2_Test( );
            rs[c] = new LLLLL_Result( );
        }
        // The party count 4 matches the four workers added below.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // Binding failures are swallowed, so a platform without affinity support still runs the
        // test.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // no-op
            }
        }
        ArrayList<CounterThread<LLLLL_Result>> result = new ArrayList<>(4);
        result.add(new EvbelixThread_actor1(ss, rs, null));
        result.add(new EvbelixThread_actor2(ss, rs, null));
        result.add(new EvbelixThread_actor3(ss, rs, null));
        result.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread ct : result) {
            ct.start();
        }
        // Workers see the stop flag only through the next WorkerSync, which is built from
        // control.stopping, so they finish the round in progress before stopping.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        control.stopping = true;
        return result;
    }

/**
 * Arbitrates and records this worker's quarter of the results without resetting anything, for the
 * last round. Indices run from id*size/4 up to (id+1)*size/4, so ids 0 to 3 tile 0..size with no
 * gap or overlap even when size is not a multiple of 4: for size 10 they get [0,2), [2,5), [5,7)
 * and [7,10). The products are ints, so this holds only while 4*size fits in an int.
 */
public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter,
                                     L1_L2_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs,
                                     L1_L2_L2__S1__S2__S2_Test arbiter, int size, int id) {
    int start = id * size / 4;
    int end = (id + 1) * size / 4;
    for (int c = start; c < end; c++) {
        LLLLL_Result r = rs[c];
        ss[c].arbiter(r);
        counter.record(r, 1);
    }
}

/**
 * Uses the same quarter split as the final variant. After arbitrating and recording, it sets the
 * instance's x1 and x2 and the result's five fields back to null for the next round. The result
 * fields are cleared only after counter.record has been called with r.
 */
public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter,
                                    L1_L2_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs,
                                    L1_L2_L2__S1__S2__S2_Test arbiter, int size, int id) {
    int start = id * size / 4;
    int end = (id + 1) * size / 4;
    for (int c = start; c < end; c++) {
        LLLLL_Result r = rs[c];
        L1_L2_L2__S1__S2__S2_Test s = ss[c];
        s.arbiter(r);
        s.x1 = null;
        s.x2 = null;
        counter.record(r, 1);
        r.r1 = null;
        r.r2 = null;
        r.r3 = null;
        r.r4 = null;
        r.r5 = null;
    }
}

    /**
     * Worker for actor1. Its arbiter field holds whatever the constructor receives, which is null
     * in internalRun.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L2_L2__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L2__S1__S2__S2_Test arbiter;

        public EvbelixThread_actor1(L1_L2_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L2__S1__S2__S2_Test arbiter) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.arbiter = arbiter;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until a round's sync reports stopping. Each round applies actor1 to every
         * index in strides, calls the checkpoint after each stride, then consumes quarter 0. The
         * counter is local to this thread and is returned only from the final round.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so every checkpoint and the stopping test in this round use
                // the same object, even if another worker replaces workerSync meanwhile.
                WorkerSync sync = workerSync;
                int workerIter = 0;
                // workerIter advances by 4 per stride, the party count given to WorkerSync; for
                // strideSize 2 and strideCount 3 the checkpoints are called with 4, 8 and 12.
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    workerIter += 4;
                    sync.awaitCheckpoint(workerIter);
                }
                
                // Consumption comes after this worker's full pass over all indices in the round.
                if (sync.stopping) {
                    // Final round: consume this worker's share of results
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                } else {
                    // Consume this worker's share and reset it for the next round
                    evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                }
                
                // When tryStartUpdate returns true, this worker publishes the next round's sync,
                // copying control.stopping at that moment. postUpdate is then called by every
                // worker, whether or not it won.
                if (sync.tryStartUpdate()) {
                    // Success: make a new worker sync for next iter
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        /**
         * Applies actor1 to indices sI up to eI; it is the only actor given the result at the same
         * index.
         */
        private void evbelix_stride_actor1(int sI, int eI) {
            L1_L2_L2__S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = sI; c < eI; c++) {
                L1_L2_L2__S1__S2__S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int iters = r.evbelix_trap;
                s.actor1( r );
            }
        }

        /**
         * Drops the array references so the pool is not kept reachable through this thread after
         * the run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            arbiter = null;
        }
    }

    /**
     * Worker for actor2 with the same round structure as the actor1 worker; it binds to
     * localAffinityMap[1], consumes quarter 1, and calls actor2 with no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L2_L2__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L2__S1__S2__S2_Test arbiter;

        public EvbelixThread_actor2(L1_L2_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L2__S1__S2__S2_Test arbiter) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.arbiter = arbiter;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Each worker binds to its own slot of localAffinityMap, here index 1, so the map
                // needs at least four entries when localAffinity is on.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int workerIter = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    workerIter += 4;
                    sync.awaitCheckpoint(workerIter);
                }
                
                if (sync.stopping) {
                    // Final round: consume this worker's share of results
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                } else {
                    // Consume this worker's share and reset it for the next round
                    evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                }
                
                // Whichever worker wins builds the new sync with the same party count and spin
                // loop style as the first one.
                if (sync.tryStartUpdate()) {
                    // Success: make a new worker sync for next iter
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int sI, int eI) {
            L1_L2_L2__S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = sI; c < eI; c++) {
                L1_L2_L2__S1__S2__S2_Test s = ss[c];
                s.actor2( );
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            arbiter = null;
        }
    }

    /**
     * Worker for actor3 with the same round structure; it binds to localAffinityMap[2], consumes
     * quarter 2, and calls actor3 with no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L2_L2__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L2__S1__S2__S2_Test arbiter;

        public EvbelixThread_actor3(L1_L2_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L2__S1__S2__S2_Test arbiter) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.arbiter = arbiter;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int workerIter = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    workerIter += 4;
                    sync.awaitCheckpoint(workerIter);
                }
                
                // When the round's sync reports stopping, this worker arbitrates and records
                // quarter 2 without clearing it and returns its counter.
                if (sync.stopping) {
                    // Final round: consume this worker's share of results
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                } else {
                    // Consume this worker's share and reset it for the next round
                    evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                }
                
                if (sync.tryStartUpdate()) {
                    // Success: make a new worker sync for next iter
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor3(int sI, int eI) {
            L1_L2_L2__S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = sI; c < eI; c++) {
                L1_L2_L2__S1__S2__S2_Test s = ss[c];
                s.actor3( );
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            arbiter = null;
        }
    }

    /**
     * Worker for actor4 with the same round structure; it binds to localAffinityMap[3], consumes
     * the last quarter, and calls actor4 with no result.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L2_L2__S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L2__S1__S2__S2_Test arbiter;

        public EvbelixThread_actor4(L1_L2_L2__S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L2__S1__S2__S2_Test arbiter) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.arbiter = arbiter;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int workerIter = 0;
                for (int c = 0; c < size; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    workerIter += 4;
                    sync.awaitCheckpoint(workerIter);
                }
                
                if (sync.stopping) {
                    // Final round: consume this worker's share of results
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    return counter;
                } else {
                    // Consume this worker's share and reset it for the next round
                    evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                }
                
                if (sync.tryStartUpdate()) {
                    // Success: make a new worker sync for next iter
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // The new workerSync has already been written by the winning worker before it
                // calls postUpdate, and the next loop pass reads workerSync afresh.
                sync.postUpdate();
            }
        }
        /**
         * Only the instance is read per index; the rs array is loaded but not passed to actor4.
         */
        private void evbelix_stride_actor4(int sI, int eI) {
            L1_L2_L2__S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = sI; c < eI; c++) {
                L1_L2_L2__S1__S2__S2_Test s = ss[c];
                s.actor4( );
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            arbiter = null;
        }
    }

}
