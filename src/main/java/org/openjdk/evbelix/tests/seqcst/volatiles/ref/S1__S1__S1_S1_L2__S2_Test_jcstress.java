/*
 * Drives a four-actor concurrency test over S1__S1__S1_S1_L2__S2_Test objects. actor1 to actor4
 * run on separate threads against shared test objects, arbiter then fills one LLL_Result per
 * object, and a Counter tallies the outcomes. sanityCheck first pushes a single object through all
 * four actors and arbiter, then lets config.adjustStrideCount size the run through
 * TestResourceEstimator. internalRun allocates strideSize*strideCount test/result pairs, starts
 * four CounterThread workers and sets control.stopping after config.time milliseconds. The workers
 * walk the arrays stride by stride, meet at WorkerSync checkpoints and each consume a contiguous
 * share, and one of them installs a fresh WorkerSync through the shared volatile workerSync field.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
  * The worker classes below are non-static so they can read this runner's config, control and
  * workerSync; the sanity-check thread classes are static and only use what their constructors
  * receive.
  */
 public final class S1__S1__S1_S1_L2__S2_Test_jcstress extends Runner<LLL_Result> {

     /**
      * This is the current round's barrier. Workers reread it at the top of each round, and the
      * worker that wins tryStartUpdate replaces it; volatile carries the new reference to the
      * other worker threads.
      */
     volatile WorkerSync workerSync;

     public S1__S1__S1_S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
         super(config);
     }

     @Override
     public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
         // The API check runs first, so a Throwable from an actor or arbiter surfaces before any
         // stride sizing is attempted.
         evbelix_sanityCheck_API(counter);
         evbelix_sanityCheck_Resource(counter);
     }

     /**
      * Runs actor1 once on the single shared object s. The API check passes t as null, and r is
      * held only so purge can drop it.
      */
     private static class EvbelixThread_APICheck_actor1 extends VoidThread {
         S1__S1__S1_S1_L2__S2_Test t;
         S1__S1__S1_S1_L2__S2_Test s;
         LLL_Result r;

         public EvbelixThread_APICheck_actor1(S1__S1__S1_S1_L2__S2_Test t, S1__S1__S1_S1_L2__S2_Test s, LLL_Result r) {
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
         S1__S1__S1_S1_L2__S2_Test t;
         S1__S1__S1_S1_L2__S2_Test s;
         LLL_Result r;

         public EvbelixThread_APICheck_actor2(S1__S1__S1_S1_L2__S2_Test t, S1__S1__S1_S1_L2__S2_Test s, LLL_Result r) {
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
      * Same shape as the actor1 thread, but actor3 is the actor that takes the result object, so r
      * is passed through to it here.
      */
     private static class EvbelixThread_APICheck_actor3 extends VoidThread {
         S1__S1__S1_S1_L2__S2_Test t;
         S1__S1__S1_S1_L2__S2_Test s;
         LLL_Result r;

         public EvbelixThread_APICheck_actor3(S1__S1__S1_S1_L2__S2_Test t, S1__S1__S1_S1_L2__S2_Test s, LLL_Result r) {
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
             t = null;
             s = null;
             r = null;
         }
     }

     private static class EvbelixThread_APICheck_actor4 extends VoidThread {
         S1__S1__S1_S1_L2__S2_Test t;
         S1__S1__S1_S1_L2__S2_Test s;
         LLL_Result r;

         public EvbelixThread_APICheck_actor4(S1__S1__S1_S1_L2__S2_Test t, S1__S1__S1_S1_L2__S2_Test s, LLL_Result r) {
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
      * Runs one test object through all four actors on real threads, then through arbiter, and
      * records the single outcome with weight 1. A Throwable captured by a thread is rethrown in
      * actor order, starting with t1, so arbiter and record run only if none of the four reported
      * one.
      */
     private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
         S1__S1__S1_S1_L2__S2_Test test = new S1__S1__S1_S1_L2__S2_Test();
         LLL_Result r = new LLL_Result();
         VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
         VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
         VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
         VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);
         // All four threads are started before any join, so the actors can overlap instead of
         // running one after another.
         t1.start();
         t2.start();
         t3.start();
         t4.start();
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
         // arbiter runs after every join has returned, and join makes each actor's writes visible
         // to this thread.
         test.arbiter(r);
         counter.record(r, 1);
     }

/**
 * Resource-check variant. It runs actor1 over the first size objects and returns the difference
 * between two AllocProfileSupport.getAllocatedBytes readings taken around that loop.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    S1__S1__S1_S1_L2__S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S1_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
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
        return (after - before);
    }

    private void evbelix_check_actor1(S1__S1__S1_S1_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
        for (int c = 0; c < size; c++) {
            ss[c].actor1();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    S1__S1__S1_S1_L2__S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S1_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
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
        return (after - before);
    }

    private void evbelix_check_actor2(S1__S1__S1_S1_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
        for (int c = 0; c < size; c++) {
            ss[c].actor2();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    S1__S1__S1_S1_L2__S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S1_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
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
        return (after - before);
    }

    private void evbelix_check_actor3(S1__S1__S1_S1_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
        for (int c = 0; c < size; c++) {
            // actor3 is the only actor given a result. rs[c] pairs with ss[c] by index, so both
            // arrays need at least size entries.
            ss[c].actor3(rs[c]);
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    S1__S1__S1_S1_L2__S2_Test[] ss;
    LLL_Result[] rs;
    int size;

    public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S1_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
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
        return (after - before);
    }

    private void evbelix_check_actor4(S1__S1__S1_S1_L2__S2_Test[] ss, LLL_Result[] rs, int size) {
        for (int c = 0; c < size; c++) {
            ss[c].actor4();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

/**
 * Estimator handed to config.adjustStrideCount. Each runWith call performs one complete mini-run
 * over strideCount objects and adds into res: allocated bytes go to res[0] and elapsed nanoseconds
 * to res[1].
 */
private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<LLL_Result> counter;

    public TestResourceEstimator(Counter<LLL_Result> counter) {
        this.counter = counter;
    }

    @Override
    public void runWith(int strideCount, long[] res) {
        // collect starting data
        long time_start = System.nanoTime();
        // Both baselines are taken before the arrays and threads are allocated, so the totals
        // added at the end include that setup.
        long alloc_start = AllocProfileSupport.getAllocatedBytes();

        // allocate threads roles
        S1__S1__S1_S1_L2__S2_Test[] ss = new S1__S1__S1_S1_L2__S2_Test[strideCount];
        LLL_Result[] rss = new LLL_Result[strideCount];
        // Each index gets its own fresh test object and result. Index s of ss and index s of rss
        // always belong together.
        for (int s = 0; s < strideCount; s++) {
            S1__S1__S1_S1_L2__S2_Test test = new S1__S1__S1_S1_L2__S2_Test();
            LLL_Result r = new LLL_Result();
            ss[s] = test;
            rss[s] = r;
        }
        // allocate threads
        LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rss, strideCount);
        LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rss, strideCount);
        LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rss, strideCount);
        LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rss, strideCount);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Each join is guarded on its own. If a join is interrupted, that thread's allocation
        // figure is not added and it is not purged, but the remaining joins still happen.
        try {
            t1.join();
            res[0] += t1.result();
            t1.purge();
        } catch (InterruptedException e) { }
        try {
            t2.join();
            res[0] += t2.result();
            t2.purge();
        } catch (InterruptedException e) { }
        try {
            t3.join();
            res[0] += t3.result();
            t3.purge();
        } catch (InterruptedException e) { }
        try {
            t4.join();
            res[0] += t4.result();
            t4.purge();
        } catch (InterruptedException e) { }

        // arbitrate for all results
        for (int s = 0; s < strideCount; s++) {
            ss[s].arbiter(rss[s]);
        }
        // consume for all results
        for (int s = 0; s < strideCount; s++) {
            counter.record(rss[s], 1);
        }

        // collect finishing data
        long time_end = System.nanoTime();
        long alloc_end = AllocProfileSupport.getAllocatedBytes();
        // res[0] receives both the four per-thread deltas added above and this whole-run delta
        // measured on the calling thread. For example, per-thread deltas of 10 each and a
        // whole-run delta of 500 add 540 to res[0].
        res[0] += alloc_end - alloc_start;
        // Wall-clock time runs from before allocation to after recording, so it includes thread
        // start and join.
        res[1] += time_end - time_start;
    }
}

 private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
     // Any runWith call that adjustStrideCount makes also records its outcomes into counter.
     config.adjustStrideCount(new TestResourceEstimator(counter));
 }

     @Override
     public ArrayList<CounterThread<LLL_Result>> internalRun() {
         // There is one test/result pair per index across all strides. For example, strideSize 64
         // and strideCount 4 give 256 pairs, which each worker walks as [0,64), [64,128),
         // [128,192) and [192,256).
         final int totalSize = config.strideSize * config.strideCount;
         // prepare role holders
         S1__S1__S1_S1_L2__S2_Test[] sss = new S1__S1__S1_S1_L2__S2_Test[totalSize];
         LLL_Result[] rss = new LLL_Result[totalSize];
         // Every object is allocated before any worker starts, and the same instances are reused
         // across rounds.
         for (int s = 0; s < totalSize; s++) {
             S1__S1__S1_S1_L2__S2_Test test = new S1__S1__S1_S1_L2__S2_Test();
             LLL_Result r = new LLL_Result();
             sss[s] = test;
             rss[s] = r;
         }
         // The sync is created before the workers start, because each worker reads workerSync at
         // the top of its first round. It is built here with stopping false, and 4 is the number
         // of workers.
         this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
         // Reset before the threads start, so any replacement sync built before the sleep ends is
         // created with stopping false.
         control.stopping = false;
         if (config.localAffinity) {
             // A failure to bind here is ignored. When localAffinity is set, each worker still
             // calls AffinitySupport.bind for its own slot.
             try { AffinitySupport.tryBind(); } catch (Exception e) { }
         }
         // instantiate threads
         ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
         // The list order matches actorId 0 to 3 and localAffinityMap slots 0 to 3 used inside
         // each worker.
         threads.add(new EvbelixThread_actor1(sss, rss, null));
         threads.add(new EvbelixThread_actor2(sss, rss, null));
         threads.add(new EvbelixThread_actor3(sss, rss, null));
         threads.add(new EvbelixThread_actor4(sss, rss, null));
         // start threads
         for (CounterThread<LLL_Result> t : threads) {
             t.start();
         }
         // let threads run for the configured time
         if (config.time > 0) {
             try {
                 TimeUnit.MILLISECONDS.sleep(config.time);
             } catch (InterruptedException e) {
             }
         }
         // In this class, workers see this flag only through a later WorkerSync built from
         // control.stopping, so the method returns while they may still be running. With time 0,
         // for example, round one runs on the sync built with false and ends in
         // evbelix_consume_reinit; the tryStartUpdate winner then builds a sync with stopping
         // true, and round two ends in evbelix_ni_consume_final.
         control.stopping = true;
         return threads;
     }

     // Final pass: arbitrate and consume this actor's share of the results.

     public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, S1__S1__S1_S1_L2__S2_Test[] sss, LLL_Result[] rss, S1__S1__S1_S1_L2__S2_Test last, int totalSize, int actorId) {
         // Splits [0, totalSize) into four contiguous shares by actorId, so the four workers
         // together visit each index exactly once. For example, totalSize 10 gives [0,2), [2,5),
         // [5,7) and [7,10). The product actorId*totalSize is computed in int arithmetic. Objects
         // are left as they are, because no further round follows.
         int splitThreshold = (actorId*totalSize / 4);
         int nextSplitThreshold = ((actorId+1)*totalSize / 4);
         for (int c = splitThreshold; c < (nextSplitThreshold); c++) {
             LLL_Result rs = rss[c];
             sss[c].arbiter(rs);
             counter.record(rs, 1);
         }
     }

     // Arbitrate and consume, reinitialize the roles and results

     public static void evbelix_consume_reinit(Counter<LLL_Result> counter, S1__S1__S1_S1_L2__S2_Test[] sss, LLL_Result[] rss, S1__S1__S1_S1_L2__S2_Test last, int totalSize, int actorId) {
         // Uses the same index share as the final pass. Workers call this only after the round's
         // last awaitCheckpoint.
         int splitThreshold = (actorId*totalSize / 4);
         int nextSplitThreshold = ((actorId+1)*totalSize / 4);
         for (int c = splitThreshold; c < (nextSplitThreshold); c++) {
             LLL_Result rs = rss[c];
             S1__S1__S1_S1_L2__S2_Test s = sss[c];
             s.arbiter(rs);
             // x1 and x2 are cleared after arbiter has read the state this round produced. This
             // resets the reused instance for the next round.
             s.x1 = null;
             s.x2 = null;
             counter.record(rs, 1);
             // Result fields are nulled only after record, so each round's actors start from null
             // fields.
             rs.r1 = null;
             rs.r2 = null;
             rs.r3 = null;
         }
     }

     /**
      * Worker for actor1, with actorId 0. The other three workers follow the same loop and differ
      * only in the actor called, the affinity slot and the actorId passed to the consume methods.
      */
     public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
         S1__S1__S1_S1_L2__S2_Test[] ss;
         LLL_Result[] rs;
         S1__S1__S1_S1_L2__S2_Test last;

         public EvbelixThread_actor1(S1__S1__S1_S1_L2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S1_L2__S2_Test last) {
             super("EvbelixThread_actor1");
             this.ss = ss;
             this.rs = rs;
             this.last = last;
         }

         @Override
         public Counter<LLL_Result> internalRun() {
             return evbelix_iteration_actor1();
         }

         private Counter<LLL_Result> evbelix_iteration_actor1() {
             // Recomputed from config; it must match the size internalRun used to build ss and rs.
             final int totalSize = config.strideSize * config.strideCount;
             final int strideSize = config.strideSize;
             // Per-thread counter, returned when this worker exits. Across the four workers, the
             // index shares together cover every pair.
             Counter<LLL_Result> counter = new Counter<>();

             if (config.localAffinity) {
                 // Each worker binds to its own slot 0 to 3, so localAffinityMap needs four
                 // entries when localAffinity is set.
                 AffinitySupport.bind(config.localAffinityMap[0]);
             }

             // Runs rounds until a round's sync reports stopping. Each round walks every stride,
             // then consumes this worker's share.
             while (true) {
                 // Read once per round and held locally, so the whole round, including the
                 // stopping check, uses one sync even if another worker replaces workerSync in the
                 // meantime.
                 WorkerSync sync = workerSync;
                 int ticket = 0;
                 for (int start = 0; start < totalSize; start += strideSize) {
                     evbelix_stride_actor1(start, start + strideSize);
                     // The ticket grows by 4 per stride, matching the four workers given to each
                     // WorkerSync. Three strides, for example, wait on 4, 8 and 12.
                     ticket += 4;
                     sync.awaitCheckpoint(ticket);
                 }
                 // stopping is taken from this round's sync, not from control, so all four workers
                 // make the same choice for a given round.
                 if (sync.stopping) {
                     evbelix_ni_consume_final(counter, ss, rs, last, totalSize, 0);
                     return counter;
                 }
                 evbelix_consume_reinit(counter, ss, rs, last, totalSize, 0);
                 // A worker for which tryStartUpdate returns false leaves workerSync alone; the
                 // winner builds the next sync from control.stopping as it reads now.
                 if (sync.tryStartUpdate()) {
                     workerSync = new WorkerSync(S1__S1__S1_S1_L2__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                 }
                 // Every worker calls postUpdate each round, whether or not it won, before it
                 // rereads workerSync.
                 sync.postUpdate();
             }
         }

         /**
          * Calls actor1 for each index in [from, to). The stride walk in the caller keeps to below
          * totalSize.
          */
         private void evbelix_stride_actor1(int from, int to) {
             S1__S1__S1_S1_L2__S2_Test[] ss = this.ss;
             LLL_Result[] rs = this.rs;
             for (int index = from; index < to; index++) {
                 ss[index].actor1();
             }
         }

         @Override
         public void purge() {
             ss = null;
             rs = null;
             last = null;
         }
     }
     /**
      * Worker for actor2 with actorId 1 and affinity slot 1; otherwise the same loop as the actor1
      * worker.
      */
     public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
         S1__S1__S1_S1_L2__S2_Test[] ss;
         LLL_Result[] rs;
         S1__S1__S1_S1_L2__S2_Test last;

         public EvbelixThread_actor2(S1__S1__S1_S1_L2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S1_L2__S2_Test last) {
             super("EvbelixThread_actor2");
             this.ss = ss;
             this.rs = rs;
             this.last = last;
         }

         @Override
         public Counter<LLL_Result> internalRun() {
             return evbelix_iteration_actor2();
         }

         private Counter<LLL_Result> evbelix_iteration_actor2() {
             final int totalSize = config.strideSize * config.strideCount;
             final int strideSize = config.strideSize;
             Counter<LLL_Result> counter = new Counter<>();

             if (config.localAffinity) {
                 AffinitySupport.bind(config.localAffinityMap[1]);
             }

             while (true) {
                 WorkerSync sync = workerSync;
                 int ticket = 0;
                 for (int start = 0; start < totalSize; start += strideSize) {
                     evbelix_stride_actor2(start, start + strideSize);
                     ticket += 4;
                     sync.awaitCheckpoint(ticket);
                 }
                 if (sync.stopping) {
                     evbelix_ni_consume_final(counter, ss, rs, last, totalSize, 1);
                     return counter;
                 }
                 evbelix_consume_reinit(counter, ss, rs, last, totalSize, 1);
                 if (sync.tryStartUpdate()) {
                     workerSync = new WorkerSync(S1__S1__S1_S1_L2__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                 }
                 sync.postUpdate();
             }
         }

         private void evbelix_stride_actor2(int from, int to) {
             S1__S1__S1_S1_L2__S2_Test[] ss = this.ss;
             LLL_Result[] rs = this.rs;
             for (int index = from; index < to; index++) {
                 ss[index].actor2();
             }
         }

         @Override
         public void purge() {
             ss = null;
             rs = null;
             last = null;
         }
     }
     /**
      * Worker for actor3 with actorId 2 and affinity slot 2. Its stride also passes each index's
      * result to the actor.
      */
     public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
         S1__S1__S1_S1_L2__S2_Test[] ss;
         LLL_Result[] rs;
         S1__S1__S1_S1_L2__S2_Test last;

         public EvbelixThread_actor3(S1__S1__S1_S1_L2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S1_L2__S2_Test last) {
             super("EvbelixThread_actor3");
             this.ss = ss;
             this.rs = rs;
             this.last = last;
         }

         @Override
         public Counter<LLL_Result> internalRun() {
             return evbelix_iteration_actor3();
         }

         private Counter<LLL_Result> evbelix_iteration_actor3() {
             final int totalSize = config.strideSize * config.strideCount;
             final int strideSize = config.strideSize;
             Counter<LLL_Result> counter = new Counter<>();

             if (config.localAffinity) {
                 AffinitySupport.bind(config.localAffinityMap[2]);
             }

             while (true) {
                 WorkerSync sync = workerSync;
                 int ticket = 0;
                 for (int start = 0; start < totalSize; start += strideSize) {
                     evbelix_stride_actor3(start, start + strideSize);
                     ticket += 4;
                     sync.awaitCheckpoint(ticket);
                 }
                 if (sync.stopping) {
                     evbelix_ni_consume_final(counter, ss, rs, last, totalSize, 2);
                     return counter;
                 }
                 evbelix_consume_reinit(counter, ss, rs, last, totalSize, 2);
                 if (sync.tryStartUpdate()) {
                     workerSync = new WorkerSync(S1__S1__S1_S1_L2__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                 }
                 sync.postUpdate();
             }
         }

         /**
          * Unlike the other strides, this one pairs each object with its result by index, so rs
          * must be as long as ss.
          */
         private void evbelix_stride_actor3(int from, int to) {
             S1__S1__S1_S1_L2__S2_Test[] ss = this.ss;
             LLL_Result[] rs = this.rs;
             for (int index = from; index < to; index++) {
                 S1__S1__S1_S1_L2__S2_Test s = ss[index];
                 LLL_Result r = rs[index];
                 // read the result first so a missing result traps before the actor runs
                 int trap = r.evbelix_trap;
                 s.actor3(r);
             }
         }

         @Override
         public void purge() {
             ss = null;
             rs = null;
             last = null;
         }
     }
     /**
      * Worker for actor4 with actorId 3 and affinity slot 3. Its share in the consume methods ends
      * exactly at totalSize.
      */
     public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
         S1__S1__S1_S1_L2__S2_Test[] ss;
         LLL_Result[] rs;
         S1__S1__S1_S1_L2__S2_Test last;

         public EvbelixThread_actor4(S1__S1__S1_S1_L2__S2_Test[] ss, LLL_Result[] rs, S1__S1__S1_S1_L2__S2_Test last) {
             super("EvbelixThread_actor4");
             this.ss = ss;
             this.rs = rs;
             this.last = last;
         }

         @Override
         public Counter<LLL_Result> internalRun() {
             return evbelix_iteration_actor4();
         }

         private Counter<LLL_Result> evbelix_iteration_actor4() {
             final int totalSize = config.strideSize * config.strideCount;
             final int strideSize = config.strideSize;
             Counter<LLL_Result> counter = new Counter<>();

             if (config.localAffinity) {
                 AffinitySupport.bind(config.localAffinityMap[3]);
             }

             while (true) {
                 WorkerSync sync = workerSync;
                 int ticket = 0;
                 for (int start = 0; start < totalSize; start += strideSize) {
                     evbelix_stride_actor4(start, start + strideSize);
                     ticket += 4;
                     sync.awaitCheckpoint(ticket);
                 }
                 if (sync.stopping) {
                     evbelix_ni_consume_final(counter, ss, rs, last, totalSize, 3);
                     return counter;
                 }
                 evbelix_consume_reinit(counter, ss, rs, last, totalSize, 3);
                 if (sync.tryStartUpdate()) {
                     workerSync = new WorkerSync(S1__S1__S1_S1_L2__S2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                 }
                 sync.postUpdate();
             }
         }

         private void evbelix_stride_actor4(int from, int to) {
             S1__S1__S1_S1_L2__S2_Test[] ss = this.ss;
             LLL_Result[] rs = this.rs;
             for (int index = from; index < to; index++) {
                 ss[index].actor4();
             }
         }

         @Override
         public void purge() {
             ss = null;
             rs = null;
             last = null;
         }
     }
 }
