/*
 * Runs S1_L2_L3__S2_L1__S3_Test as a three-actor stress test. sanityCheck first runs each actor
 * once on one fresh sample, then lets TestResourceEstimator measure bytes and nanoseconds for runs
 * of a given size so the config can pick strideCount. internalRun builds strideSize * strideCount
 * shared samples and starts one CounterThread per actor. Each worker runs its actor over all
 * samples chunk by chunk, meeting the others at WorkerSync checkpoints. At the end of each round,
 * each worker arbitrates, records and resets its own third of the samples, and one worker
 * publishes the next WorkerSync, whose stop flag ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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
 * Results are IIIIII_Result, so each sample carries six int slots, r1 to r6, all of which are
 * reset between rounds.
 */
public final class S1_L2_L3__S2_L1__S3_Test_evbelix extends Runner<IIIIII_Result> {

    /**
     * This field is volatile because the worker winning tryStartUpdate replaces it, and the others
     * must see the new instance on their next round.
     */
    volatile WorkerSync workerSync;

    public S1_L2_L3__S2_L1__S3_Test_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
        // The API check runs first, and any throwable from it propagates before adjustStrideCount
        // is reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once in its own VoidThread; the API check fills the t slot with null, and only s
     * and r reach the actor.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      S1_L2_L3__S2_L1__S3_Test t; S1_L2_L3__S2_L1__S3_Test s; IIIIII_Result r; 
      public EvbelixThread_APICheck_actor1(S1_L2_L3__S2_L1__S3_Test _t, S1_L2_L3__S2_L1__S3_Test _s, IIIIII_Result _r) {
        super("EvbelixThread_APICheck_actor1");
        this.t = _t; this.s = _s; this.r = _r;
      }
      @Override
      public void internalRun() {
        s.actor1(r);
      }
      /**
       * Clearing the fields means this finished thread object no longer refers to the sample or
       * its result.
       */
      @Override
      public void purge() { t = null; s = null; r = null; }
    }
    
    /**
     * Same shape as the actor1 wrapper, calling actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      S1_L2_L3__S2_L1__S3_Test t; S1_L2_L3__S2_L1__S3_Test s; IIIIII_Result r; 
      public EvbelixThread_APICheck_actor2(S1_L2_L3__S2_L1__S3_Test _t, S1_L2_L3__S2_L1__S3_Test _s, IIIIII_Result _r) {
        super("EvbelixThread_APICheck_actor2");
        this.t = _t; this.s = _s; this.r = _r;
      }
      @Override
      public void internalRun() {
        s.actor2(r);
      }
      @Override
      public void purge() { t = null; s = null; r = null; }
    }
    
    /**
     * Calls actor3, which takes no result argument, so r is held only until purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
      S1_L2_L3__S2_L1__S3_Test t; S1_L2_L3__S2_L1__S3_Test s; IIIIII_Result r; 
      public EvbelixThread_APICheck_actor3(S1_L2_L3__S2_L1__S3_Test _t, S1_L2_L3__S2_L1__S3_Test _s, IIIIII_Result _r) {
        super("EvbelixThread_APICheck_actor3");
        this.t = _t; this.s = _s; this.r = _r;
      }
      @Override
      public void internalRun() {
        s.actor3();
      }
      @Override
      public void purge() { t = null; s = null; r = null; }
    }
    

    /**
     * Runs each actor once on a fresh instance. All three start before any join, so they can
     * overlap. The first failure is rethrown in actor order, then one arbiter result is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
      S1_L2_L3__S2_L1__S3_Test t = new S1_L2_L3__S2_L1__S3_Test();
      IIIIII_Result r = new IIIIII_Result();
      // All three wrappers get the same t and r, so the actors race on one sample, as they do on
      // each index in the real run.
      VoidThread evbelix_thread_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
      VoidThread evbelix_thread_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
      VoidThread evbelix_thread_actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
      evbelix_thread_actor1.start();
      evbelix_thread_actor2.start();
      evbelix_thread_actor3.start();
      evbelix_thread_actor1.join();
      // Joins happen in actor order, so a failure from actor2 or actor3 surfaces only if actor1
      // finished cleanly; once actor1 throws, the later threads are never joined here.
      if (evbelix_thread_actor1.throwable() != null) throw evbelix_thread_actor1.throwable();
      evbelix_thread_actor1.purge();
      evbelix_thread_actor2.join();
      if (evbelix_thread_actor2.throwable() != null) throw evbelix_thread_actor2.throwable();
      evbelix_thread_actor2.purge();
      evbelix_thread_actor3.join();
      if (evbelix_thread_actor3.throwable() != null) throw evbelix_thread_actor3.throwable();
      evbelix_thread_actor3.purge();
      // The arbiter reads only after all three joins, and the single result is recorded with a
      // count of 1.
      t.arbiter(r);
      counter.record(r, 1);
    }

    /**
     * Runs actor1 over every sample in order, index 0 to size - 1, in one LongThread whose result
     * is the bytes allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      S1_L2_L3__S2_L1__S3_Test[] ss; IIIIII_Result[] rs; int size; 
      public EvbelixThread_ResourceCheck_actor1(S1_L2_L3__S2_L1__S3_Test[] _ss, IIIIII_Result[] _rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = _ss; this.rs = _rs; this.size = size; 
      }
      /**
       * Returns the change in AllocProfileSupport's byte count across the actor loop only, not
       * across setup.
       */
      @Override
      public long internalRun() {
        long startMem = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
        return AllocProfileSupport.getAllocatedBytes() - startMem;
      }
      /**
       * ss[i] and rs[i] are taken together, so each sample keeps its own result.
       */
      private void evbelix_check_actor1(S1_L2_L3__S2_L1__S3_Test[] ss, IIIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
          S1_L2_L3__S2_L1__S3_Test s = ss[i];
          IIIIII_Result r = rs[i];
          s.actor1(r);
        }
      }
      @Override
      public void purge() {  ss = null; rs = null; }
    }
    
    /**
     * Same as the actor1 resource thread, but calls actor2; its byte delta is returned the same
     * way.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      S1_L2_L3__S2_L1__S3_Test[] ss; IIIIII_Result[] rs; int size; 
      public EvbelixThread_ResourceCheck_actor2(S1_L2_L3__S2_L1__S3_Test[] _ss, IIIIII_Result[] _rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = _ss; this.rs = _rs; this.size = size; 
      }
      @Override
      public long internalRun() {
        long startMem = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
        return AllocProfileSupport.getAllocatedBytes() - startMem;
      }
      private void evbelix_check_actor2(S1_L2_L3__S2_L1__S3_Test[] ss, IIIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
          S1_L2_L3__S2_L1__S3_Test s = ss[i];
          IIIIII_Result r = rs[i];
          s.actor2(r);
        }
      }
      @Override
      public void purge() {  ss = null; rs = null; }
    }
    
    /**
     * Like the other two resource threads, except that actor3 takes no result, so rs is kept only
     * until purge.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      S1_L2_L3__S2_L1__S3_Test[] ss; IIIIII_Result[] rs; int size; 
      public EvbelixThread_ResourceCheck_actor3(S1_L2_L3__S2_L1__S3_Test[] _ss, IIIIII_Result[] _rs, int size) {
        super("EvbelixThread_ResourceCheck_actor3");
        this.ss = _ss; this.rs = _rs; this.size = size; 
      }
      @Override
      public long internalRun() {
        long startMem = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor3(ss, rs, size);
        return AllocProfileSupport.getAllocatedBytes() - startMem;
      }
      private void evbelix_check_actor3(S1_L2_L3__S2_L1__S3_Test[] ss, IIIIII_Result[] rs, int size) {
        for (int i = 0; i < size; i++) {
          S1_L2_L3__S2_L1__S3_Test s = ss[i];
          s.actor3();
        }
      }
      @Override
      public void purge() {  ss = null; rs = null; }
    }
    
    /**
     * Estimates cost for a given size. It builds size samples, runs the three actors on them
     * concurrently, arbitrates and records all of them, and adds memory and time into the caller's
     * array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

      /**
       * Results of the estimation runs are recorded here too, so they are counted alongside the
       * sanity-check result.
       */
      final Counter<IIIIII_Result> counter;

      public TestResourceEstimator(Counter<IIIIII_Result> counter) {
        this.counter = counter;
      }

      /**
       * Adds to result rather than overwriting it: result[0] gets bytes and result[1] gets
       * nanoseconds. result[0] receives both the per-actor deltas and the whole-run delta.
       */
      @Override
      public void runWith(int size, long[] result) {
        // startTime and startMem bracket the whole estimation, from building the samples to
        // recording the results.
        long startTime = System.nanoTime();
        // The whole-run byte delta starts before the sample arrays are built, so it includes their
        // allocation.
        long startMem = AllocProfileSupport.getAllocatedBytes();

        S1_L2_L3__S2_L1__S3_Test[] ss = new S1_L2_L3__S2_L1__S3_Test[size];
        IIIIII_Result[] rs = new IIIIII_Result[size];
        // For size 3, this builds three samples and three results, and each index pairs one sample
        // with its result.
        for (int i = 0; i < size; i++) {
          ss[i] = new S1_L2_L3__S2_L1__S3_Test();
          rs[i] = new IIIIII_Result();
        }

        // Every thread gets the same arrays and walks all indices, so all three actors race on
        // sample i, though not in step.
        LongThread evbelix_thread_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
        LongThread evbelix_thread_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
        LongThread evbelix_thread_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
        evbelix_thread_actor1.start();
        evbelix_thread_actor2.start();
        evbelix_thread_actor3.start();
        // An interrupted join skips that actor's bytes and purge, and the run goes on to the
        // arbiter.
        try {
          evbelix_thread_actor1.join();
          result[0] += evbelix_thread_actor1.result();
          evbelix_thread_actor1.purge();
        } catch (InterruptedException e) { /* drop */ }
        try {
          evbelix_thread_actor2.join();
          result[0] += evbelix_thread_actor2.result();
          evbelix_thread_actor2.purge();
        } catch (InterruptedException e) { /* drop */ }
        try {
          evbelix_thread_actor3.join();
          result[0] += evbelix_thread_actor3.result();
          evbelix_thread_actor3.purge();
        } catch (InterruptedException e) { /* drop */ }
        // Arbiters run only after all joins, so every actor has finished with its sample.
        for (int i = 0; i < size; i++) {
          S1_L2_L3__S2_L1__S3_Test s = ss[i];
          IIIIII_Result r = rs[i];
          s.arbiter(r);
        }
        // Recording waits until every arbiter has run, so no result is counted while others are
        // still being filled.
        for (int i = 0; i < size; i++) {
          counter.record(rs[i], 1);
        }

        long endTime = System.nanoTime();
        long endMem = AllocProfileSupport.getAllocatedBytes();
        // Example: if the actor loops allocated 100 bytes between them and the whole run allocated
        // 5000, result[0] grows by 5100, because the actor bytes fall inside the run as well.
        result[0] += endMem - startMem;
        result[1] += endTime - startTime;
      }
    }

    /**
     * Hands the estimator to the config, which uses it to choose strideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
      // A fresh estimator is built on each call and bound to the same counter the API check used.
      TestResourceEstimator est = new TestResourceEstimator(counter);
      config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
      // Every round, each worker walks all strideSize * strideCount samples in chunks of
      // strideSize. For example, 4 * 3 gives 12 samples in three chunks.
      S1_L2_L3__S2_L1__S3_Test[] ss = new S1_L2_L3__S2_L1__S3_Test[config.strideSize * config.strideCount];
      IIIIII_Result[] rs = new IIIIII_Result[config.strideSize * config.strideCount];
      for (int i = 0; i < config.strideSize * config.strideCount; i++) {
        ss[i] = new S1_L2_L3__S2_L1__S3_Test();
        rs[i] = new IIIIII_Result();
      }
      // The sync is created before the workers start, so their first read finds it.
      workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
      // Cleared before the workers start, so a stop left over from an earlier call does not reach
      // a WorkerSync built during this run.
      control.stopping = false;
      // tryBind applies to the calling thread; each worker later binds itself through
      // AffinitySupport.bind.
      if (config.localAffinity) try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        /* no handling: in the worst case, it will just be non-affined */
      }
      // Threads are added and started in actor order, and this same list, still running, is what
      // the caller gets back.
      ArrayList<CounterThread<IIIIII_Result>> evbelix_threads = new ArrayList(3);
      // All three workers share ss and rs, so index i is one sample that all three actors touch in
      // a round; the third argument is null.
      evbelix_threads.add(new EvbelixThread_actor1(ss, rs, null));
      evbelix_threads.add(new EvbelixThread_actor2(ss, rs, null));
      evbelix_threads.add(new EvbelixThread_actor3(ss, rs, null));
      for (CounterThread evbelix_thread : evbelix_threads) {
        evbelix_thread.start();
      }
      // With time <= 0, stopping is raised at once. The workers still finish the round under the
      // initial sync, which was built with false.
      if (config.time > 0) {
        try {
          // An interrupted sleep is swallowed, so stopping is then raised early instead of the
          // call failing.
          TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException e) {
        }
      }
      // The threads are returned still running. Workers notice the flag only through a later
      // WorkerSync.
      control.stopping = true;
      return evbelix_threads;
    }

    
    /**
     * Called only in a round whose WorkerSync is stopping, after that round's last
     * awaitCheckpoint; samples in this worker's third are arbitrated and recorded but left
     * uncleared.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, S1_L2_L3__S2_L1__S3_Test[] ss, IIIIII_Result[] rs, S1_L2_L3__S2_L1__S3_Test s,int stride, int thread_num) {
      // Each of the three workers consumes one third of a round. For stride 10: worker 0 gets
      // 0..3, worker 1 gets 3..6 and worker 2 gets 6..10. Each end equals the next start, so every
      // index is handled exactly once.
      int start = stride * thread_num / 3;
      int end = stride * (thread_num + 1) / 3;
      for (int j = start; j < end; j++) {
        IIIIII_Result r = rs[j];
        ss[j].arbiter(r);
        counter.record(r, 1);
      }
    }

    /**
     * Ends an ordinary round for one worker's third of the indices, using the same start and end
     * split as evbelix_ni_consume_final, so calls with thread_num 0, 1 and 2 together cover the
     * whole round.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, S1_L2_L3__S2_L1__S3_Test[] ss, IIIIII_Result[] rs, S1_L2_L3__S2_L1__S3_Test s,int stride, int thread_num) {
      int start = stride * thread_num / 3;
      int end = stride * (thread_num + 1) / 3;
      // The arbiter must read the fields before they are zeroed, and the result must be recorded
      // before it is cleared, so that the next round starts from zero.
      for (int j = start; j < end; j++) {
        IIIIII_Result r = rs[j];
        S1_L2_L3__S2_L1__S3_Test lc = ss[j];
        lc.arbiter(r);
        lc.x1 = 0;
        lc.x2 = 0;
        lc.x3 = 0;
        counter.record(r, 1);
        // All six result slots are cleared, whichever of them the actors and the arbiter wrote.
        r.r1 = 0;
        r.r2 = 0;
        r.r3 = 0;
        r.r4 = 0;
        r.r5 = 0;
        r.r6 = 0;
      }
    }
    
    /**
     * Declared as an inner class, not static, so each worker reads config, control and workerSync
     * from its enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
      S1_L2_L3__S2_L1__S3_Test[] ss; IIIIII_Result[] rs; S1_L2_L3__S2_L1__S3_Test s; 
      public EvbelixThread_actor1(S1_L2_L3__S2_L1__S3_Test[] _ss, IIIIII_Result[] _rs, S1_L2_L3__S2_L1__S3_Test _s) {
        super("EvbelixThread_actor1");
        this.ss = _ss; this.rs = _rs; this.s = _s; 
      }
      @Override
      public Counter<IIIIII_Result> internalRun() {
        return evbelix_iteration_actor1();
      }
      private Counter<IIIIII_Result> evbelix_iteration_actor1() {
          // stride is the number of samples in a round, not the chunk size; with strideSize 4 and
          // strideCount 3 it is 12.
          int stride = config.strideSize * config.strideCount;
          int strideSize = config.strideSize;
          Counter<IIIIII_Result> counter = new Counter();
          // Each actor binds to its own entry in the affinity map: 0, 1 or 2.
          if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[0]); }
          for(;;) {
              // Re-read the volatile field once per round, because one worker replaces it at the
              // end of a round. The local copy keeps every chunk of the round on the same
              // instance.
              WorkerSync workerSync = S1_L2_L3__S2_L1__S3_Test_evbelix.this.workerSync;
              int checkpoint = 0;
              // The checkpoint grows by 3 per chunk, matching the three workers this WorkerSync
              // was built for. After the nth chunk the target is 3n.
              for (int i = 0; i < stride; i+=strideSize) {
                // Chunk bounds step by strideSize, so in that example the chunks are 0..4, 4..8
                // and 8..12, each followed by a checkpoint wait.
                evbelix_stride_actor1(i, i + strideSize);
                checkpoint += 3;
                workerSync.awaitCheckpoint(checkpoint);
              }
              // The stop flag was fixed when this WorkerSync was built. The sync from internalRun
              // starts false, so the first round never ends here.
              if (workerSync.stopping) {
                  // This is the last round, so the samples are recorded without being reset.
                  evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
                  return counter;
              }
              // Each worker consumes only its own third, so the three calls touch disjoint
              // samples.
              evbelix_consume_reinit(counter, ss, rs, null, stride, 0);
              // Only the worker that wins tryStartUpdate publishes the next sync. It copies the
              // current control.stopping, so a stop request takes effect one round later. Every
              // worker still calls postUpdate.
              if (workerSync.tryStartUpdate()) {
                S1_L2_L3__S2_L1__S3_Test_evbelix.this.workerSync = new WorkerSync(S1_L2_L3__S2_L1__S3_Test_evbelix.this.control.stopping, 3, config.spinLoopStyle);
              }
              workerSync.postUpdate();
          }
      }
      private void evbelix_stride_actor1(int l, int r) {
          // The array fields are copied into locals, so the loop reads them once per chunk rather
          // than once per sample.
          S1_L2_L3__S2_L1__S3_Test[] ss = this.ss;
          IIIIII_Result[] rs = this.rs;
          for (int i = l; i < r; i++) {
              S1_L2_L3__S2_L1__S3_Test s = ss[i];
              IIIIII_Result rc = rs[i];
              int evbelix_trap = rc.evbelix_trap;
              s.actor1(rc);
          }
      }
      @Override
      public void purge() { ss = null; rs = null; s = null; }
    }
    
    /**
     * Identical to the actor1 worker apart from the actor it calls, affinity map entry 1 and
     * thread_num 1, which gives it the middle third of each round.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
      S1_L2_L3__S2_L1__S3_Test[] ss; IIIIII_Result[] rs; S1_L2_L3__S2_L1__S3_Test s; 
      public EvbelixThread_actor2(S1_L2_L3__S2_L1__S3_Test[] _ss, IIIIII_Result[] _rs, S1_L2_L3__S2_L1__S3_Test _s) {
        super("EvbelixThread_actor2");
        this.ss = _ss; this.rs = _rs; this.s = _s; 
      }
      @Override
      public Counter<IIIIII_Result> internalRun() {
        return evbelix_iteration_actor2();
      }
      private Counter<IIIIII_Result> evbelix_iteration_actor2() {
          int stride = config.strideSize * config.strideCount;
          int strideSize = config.strideSize;
          Counter<IIIIII_Result> counter = new Counter();
          if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[1]); }
          for(;;) {
              WorkerSync workerSync = S1_L2_L3__S2_L1__S3_Test_evbelix.this.workerSync;
              int checkpoint = 0;
              for (int i = 0; i < stride; i+=strideSize) {
                evbelix_stride_actor2(i, i + strideSize);
                checkpoint += 3;
                workerSync.awaitCheckpoint(checkpoint);
              }
              // Same stop test as in the actor1 worker: the flag comes from the sync this worker
              // read at the top of the round.
              if (workerSync.stopping) {
                  evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
                  return counter;
              }
              evbelix_consume_reinit(counter, ss, rs, null, stride, 1);
              // Any of the three workers may win the update; the others go straight on to
              // postUpdate.
              if (workerSync.tryStartUpdate()) {
                S1_L2_L3__S2_L1__S3_Test_evbelix.this.workerSync = new WorkerSync(S1_L2_L3__S2_L1__S3_Test_evbelix.this.control.stopping, 3, config.spinLoopStyle);
              }
              workerSync.postUpdate();
          }
      }
      private void evbelix_stride_actor2(int l, int r) {
          S1_L2_L3__S2_L1__S3_Test[] ss = this.ss;
          IIIIII_Result[] rs = this.rs;
          for (int i = l; i < r; i++) {
              S1_L2_L3__S2_L1__S3_Test s = ss[i];
              IIIIII_Result rc = rs[i];
              int evbelix_trap = rc.evbelix_trap;
              s.actor2(rc);
          }
      }
      @Override
      public void purge() { ss = null; rs = null; s = null; }
    }
    
    /**
     * Runs actor3 with affinity map entry 2 and thread_num 2, which gives it the last third of
     * each round; for stride 10 that is indices 6 to 9.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
      S1_L2_L3__S2_L1__S3_Test[] ss; IIIIII_Result[] rs; S1_L2_L3__S2_L1__S3_Test s; 
      public EvbelixThread_actor3(S1_L2_L3__S2_L1__S3_Test[] _ss, IIIIII_Result[] _rs, S1_L2_L3__S2_L1__S3_Test _s) {
        super("EvbelixThread_actor3");
        this.ss = _ss; this.rs = _rs; this.s = _s; 
      }
      @Override
      public Counter<IIIIII_Result> internalRun() {
        return evbelix_iteration_actor3();
      }
      private Counter<IIIIII_Result> evbelix_iteration_actor3() {
          int stride = config.strideSize * config.strideCount;
          int strideSize = config.strideSize;
          Counter<IIIIII_Result> counter = new Counter();
          if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[2]); }
          for(;;) {
              WorkerSync workerSync = S1_L2_L3__S2_L1__S3_Test_evbelix.this.workerSync;
              int checkpoint = 0;
              for (int i = 0; i < stride; i+=strideSize) {
                evbelix_stride_actor3(i, i + strideSize);
                checkpoint += 3;
                workerSync.awaitCheckpoint(checkpoint);
              }
              if (workerSync.stopping) {
                  evbelix_ni_consume_final(counter, ss, rs, null, stride, 2);
                  return counter;
              }
              evbelix_consume_reinit(counter, ss, rs, null, stride, 2);
              if (workerSync.tryStartUpdate()) {
                S1_L2_L3__S2_L1__S3_Test_evbelix.this.workerSync = new WorkerSync(S1_L2_L3__S2_L1__S3_Test_evbelix.this.control.stopping, 3, config.spinLoopStyle);
              }
              workerSync.postUpdate();
          }
      }
      private void evbelix_stride_actor3(int l, int r) {
          S1_L2_L3__S2_L1__S3_Test[] ss = this.ss;
          IIIIII_Result[] rs = this.rs;
          for (int i = l; i < r; i++) {
              // actor3 takes no result, so this loop reads only ss.
              S1_L2_L3__S2_L1__S3_Test s = ss[i];
              s.actor3();
          }
      }
      @Override
      public void purge() { ss = null; rs = null; s = null; }
    }
    

}
