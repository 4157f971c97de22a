/*
 * Drives a four-thread stress run over many copies of L1_S2__S1__S1_S2__S2_Test, each paired with
 * an III_Result, and counts the outcomes that arbiter produces. sanityCheck first runs every actor
 * once on a single copy, then runs sized probes so the config can adjust its stride count.
 * internalRun builds sz = strideSize * strideCount copies and starts four workers, each calling
 * one actor on every copy in strides, and stops them after config.time milliseconds. The workers
 * share the arrays and the volatile workerSync. Between passes each worker judges, records and
 * resets only its own quarter of the copies, and one of them installs a fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * The worker classes further down are inner classes of this runner and share its config, control
 * and workerSync.
 */
public final class L1_S2__S1__S1_S2__S2_Test_jcstress extends Runner<III_Result> {
  /**
   * Every worker reads this at the start of each pass, and whichever worker wins tryStartUpdate
   * replaces it between passes. It is volatile so that all four workers see the new instance and
   * its stopping flag.
   */
  volatile WorkerSync workerSync;

  public L1_S2__S1__S1_S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
    super(config);
  }


  @Override
  public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws java.lang.Throwable {
    // The API check runs before the resource check, so an actor that throws on one copy fails the
    // run before any sizing work starts.
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  
// -----------------------------------------------------
// test API test
// 1 methods: evbelix_sanityCheck_API
// -----------------------------------------------------
  
  
  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    /**
     * evbelix_sanityCheck_API passes owner as null, and this class never reads it.
     */
    L1_S2__S1__S1_S2__S2_Test owner;
    L1_S2__S1__S1_S2__S2_Test s;
    III_Result r;

    public EvbelixThread_APICheck_actor1(L1_S2__S1__S1_S2__S2_Test owner, L1_S2__S1__S1_S2__S2_Test s, III_Result r) {
      super("EvbelixThread_APICheck_actor1");
      this.owner = owner;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      // actor1 is the only actor given the result object; the other three actors change s alone.
      s.actor1(r);
    }

    @Override
    public void purge() {
      // Clearing the references after join stops the finished thread object from holding on to the
      // test state.
      owner = null;
      s = null;
      r = null;
    }
  }
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_S2__S1__S1_S2__S2_Test owner;
    L1_S2__S1__S1_S2__S2_Test s;
    III_Result r;

    public EvbelixThread_APICheck_actor2(L1_S2__S1__S1_S2__S2_Test owner, L1_S2__S1__S1_S2__S2_Test s, III_Result r) {
      super("EvbelixThread_APICheck_actor2");
      this.owner = owner;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      s.actor2();
    }

    @Override
    public void purge() {
      owner = null;
      s = null;
      r = null;
    }
  }
  private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_S2__S1__S1_S2__S2_Test owner;
    L1_S2__S1__S1_S2__S2_Test s;
    III_Result r;

    public EvbelixThread_APICheck_actor3(L1_S2__S1__S1_S2__S2_Test owner, L1_S2__S1__S1_S2__S2_Test s, III_Result r) {
      super("EvbelixThread_APICheck_actor3");
      this.owner = owner;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      s.actor3();
    }

    @Override
    public void purge() {
      owner = null;
      s = null;
      r = null;
    }
  }
  private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_S2__S1__S1_S2__S2_Test owner;
    L1_S2__S1__S1_S2__S2_Test s;
    III_Result r;

    public EvbelixThread_APICheck_actor4(L1_S2__S1__S1_S2__S2_Test owner, L1_S2__S1__S1_S2__S2_Test s, III_Result r) {
      super("EvbelixThread_APICheck_actor4");
      this.owner = owner;
      this.s = s;
      this.r = r;
    }

    @Override
    public void internalRun() {
      s.actor4();
    }

    @Override
    public void purge() {
      owner = null;
      s = null;
      r = null;
    }
  }
  /**
   * Runs the four actors once each on one shared state and one result. All four threads start
   * before any join, so the actors may overlap. Joins go in actor order, and the first throwable
   * found is rethrown, in which case the later threads are not joined or purged. arbiter runs and
   * the single outcome is recorded with count 1 only when all four threads finish without error.
   */
  private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws java.lang.Throwable {

    L1_S2__S1__S1_S2__S2_Test s = new L1_S2__S1__S1_S2__S2_Test();
    III_Result r = new III_Result();

    VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
    VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
    VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
    VoidThread t_actor4 = new EvbelixThread_APICheck_actor4(null, s, r);

    t_actor1.start();
    t_actor2.start();
    t_actor3.start();
    t_actor4.start();
    t_actor1.join();
    if (t_actor1.throwable() != null) {
      throw t_actor1.throwable();
    }
    t_actor1.purge();

    t_actor2.join();
    if (t_actor2.throwable() != null) {
      throw t_actor2.throwable();
    }
    t_actor2.purge();

    t_actor3.join();
    if (t_actor3.throwable() != null) {
      throw t_actor3.throwable();
    }
    t_actor3.purge();

    t_actor4.join();
    if (t_actor4.throwable() != null) {
      throw t_actor4.throwable();
    }
    t_actor4.purge();

    // arbiter runs only after every join, so it sees the writes each actor made.
    s.arbiter(r);
    counter.record(r, 1);
  }

  
// -----------------------------------------------------
// test resource test
// 1 methods: evbelix_sanityCheck_Resource
// -----------------------------------------------------
  
  
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_S2__S1__S1_S2__S2_Test[] ss;
    III_Result[] rs;
    int sz;

    public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int sz) {
      super("EvbelixThread_ResourceCheck_actor1");
      this.ss = ss;
      this.rs = rs;
      this.sz = sz;
    }

    @Override
    public long internalRun() {
      // The bytes allocated by the loop are the difference between two reads of
      // AllocProfileSupport.getAllocatedBytes, both taken on this thread.
      long bytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor1(ss, rs, sz);
      return AllocProfileSupport.getAllocatedBytes() - bytes;
    }

    private void evbelix_check_actor1(L1_S2__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int sz) {
      // Walks all sz copies rather than a share, so every actor touches every copy, as in the real
      // run.
      for (int c = 0; c < sz; c++) {
        L1_S2__S1__S1_S2__S2_Test s = ss[c];
        III_Result r = rs[c];
        s.actor1(r);
      }
    }

    @Override
    public void purge() {
      // sz is a primitive and stays; only the arrays are released.
      ss = null;
      rs = null;
    }
  }
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_S2__S1__S1_S2__S2_Test[] ss;
    III_Result[] rs;
    int sz;

    public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int sz) {
      super("EvbelixThread_ResourceCheck_actor2");
      this.ss = ss;
      this.rs = rs;
      this.sz = sz;
    }

    @Override
    public long internalRun() {
      long bytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor2(ss, rs, sz);
      return AllocProfileSupport.getAllocatedBytes() - bytes;
    }

    private void evbelix_check_actor2(L1_S2__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int sz) {
      for (int c = 0; c < sz; c++) {
        L1_S2__S1__S1_S2__S2_Test s = ss[c];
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
    L1_S2__S1__S1_S2__S2_Test[] ss;
    III_Result[] rs;
    int sz;

    public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int sz) {
      super("EvbelixThread_ResourceCheck_actor3");
      this.ss = ss;
      this.rs = rs;
      this.sz = sz;
    }

    @Override
    public long internalRun() {
      long bytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor3(ss, rs, sz);
      return AllocProfileSupport.getAllocatedBytes() - bytes;
    }

    private void evbelix_check_actor3(L1_S2__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int sz) {
      for (int c = 0; c < sz; c++) {
        L1_S2__S1__S1_S2__S2_Test s = ss[c];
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
    L1_S2__S1__S1_S2__S2_Test[] ss;
    III_Result[] rs;
    int sz;

    public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int sz) {
      super("EvbelixThread_ResourceCheck_actor4");
      this.ss = ss;
      this.rs = rs;
      this.sz = sz;
    }

    @Override
    public long internalRun() {
      long bytes = AllocProfileSupport.getAllocatedBytes();
      evbelix_check_actor4(ss, rs, sz);
      return AllocProfileSupport.getAllocatedBytes() - bytes;
    }

    private void evbelix_check_actor4(L1_S2__S1__S1_S2__S2_Test[] ss, III_Result[] rs, int sz) {
      for (int c = 0; c < sz; c++) {
        L1_S2__S1__S1_S2__S2_Test s = ss[c];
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
   * Sizing probe. runWith builds sz fresh copies, runs the four actors over all of them at once,
   * judges and records every outcome, and adds the cost to counters.
   */
  private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
    final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter;

    public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int sz, long[] counters) {
      // t1 is a nanoTime reading and t2 an allocated-byte reading. The sums at the end pair t1
      // with t2_ and t2 with t1_ to match.
      long t1 = System.nanoTime();
      long t2 = AllocProfileSupport.getAllocatedBytes();
      L1_S2__S1__S1_S2__S2_Test[] ss = new L1_S2__S1__S1_S2__S2_Test[sz];
      III_Result[] rs = new III_Result[sz];
      for (int c = 0; c < sz; c++) {
        ss[c] = new L1_S2__S1__S1_S2__S2_Test();
        rs[c] = new III_Result();
      }

      LongThread   t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, sz);
      LongThread   t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, sz);
      LongThread   t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, sz);
      LongThread   t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, sz);

      t_actor1.start();
      t_actor2.start();
      t_actor3.start();
      t_actor4.start();

      // If a join is interrupted, that thread's result and its purge are skipped, so its bytes
      // never reach counters[0]; the remaining threads are still joined.
      try {
        t_actor1.join();
        counters[0] += t_actor1.result();
        t_actor1.purge();
      } catch (InterruptedException e) {
        // ignore
      }
      try {
        t_actor2.join();
        counters[0] += t_actor2.result();
        t_actor2.purge();
      } catch (InterruptedException e) {
        // ignore
      }
      try {
        t_actor3.join();
        counters[0] += t_actor3.result();
        t_actor3.purge();
      } catch (InterruptedException e) {
        // ignore
      }
      try {
        t_actor4.join();
        counters[0] += t_actor4.result();
        t_actor4.purge();
      } catch (InterruptedException e) {
        // ignore
      }

      // arbiter runs only after all four joins, one call per copy. With sz = 3, ss[0], ss[1] and
      // ss[2] are each judged once, and each outcome is recorded with count 1.
      for (int c = 0; c < sz; c++) {
        ss[c].arbiter(rs[c]);
      }

      for (int c = 0; c < sz; c++) {
        counter.record(rs[c], 1);
      }
      long t2_ = System.nanoTime();
      long t1_ = AllocProfileSupport.getAllocatedBytes();
      // counters[0] gains the whole-run allocated-byte delta, in addition to the per-thread deltas
      // added above. counters[1] gains the nanoseconds elapsed from before the arrays were built
      // to after recording.
      counters[0] += (t1_ - t2);
      counters[1] += (t2_ - t1);
    }
  }

  /**
   * The estimator records into the same counter that sanityCheck received, so outcomes from any
   * probe runs that adjustStrideCount makes land there as well.
   */
  private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws java.lang.Throwable {

    // Estimate object footprint
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  /*
    Worker for running multiple actors.
   */

  @Override
  public ArrayList<CounterThread<III_Result>> internalRun() {
    // Every copy is created up front. With strideSize 5 and strideCount 3, sz is 15, and each
    // worker later walks the strides [0,5), [5,10) and [10,15). The product is plain int
    // arithmetic.
    int sz = config.strideSize * config.strideCount;

    L1_S2__S1__S1_S2__S2_Test[] ss = new L1_S2__S1__S1_S2__S2_Test[sz];
    III_Result[] rs = new III_Result[sz];
    for (int c = 0; c < sz; c++) {
      ss[c] = new L1_S2__S1__S1_S2__S2_Test();
      rs[c] = new III_Result();
    }

    // The first WorkerSync starts with stopping false and is given 4, the number of worker
    // threads.
    workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
    // Workers never read control.stopping directly in the stride loop. It reaches them only
    // through the stopping value given to each new WorkerSync built between passes.
    control.stopping = false;

    if (config.localAffinity) {
      try {
        // Binding is optional: any Exception from tryBind is swallowed, and the run continues
        // unbound.
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // oh well, we tried.
      }
    }

    ArrayList<CounterThread<III_Result>> result = new ArrayList<>(4);
    // s is passed as null; the stride methods take their own local s from ss[c], so the field is
    // not needed for acting.
    result.add(new EvbelixThread_actor1(ss, rs, null));
    result.add(new EvbelixThread_actor2(ss, rs, null));
    result.add(new EvbelixThread_actor3(ss, rs, null));
    result.add(new EvbelixThread_actor4(ss, rs, null));

    for (CounterThread<III_Result> t : result) {
      t.start();
    }

    // When time is zero or less there is no sleep and stopping is set at once. Workers still
    // finish any pass already in progress, since they check only after a full pass.
    if (config.time > 0) {
      try {
        java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // continue
      }
    }

    control.stopping = true;
    // The threads are returned while still running. Each thread's Counter comes back from its
    // internalRun when that thread ends.
    return result;
  }

  
  /**
   * Each worker judges and records only its own quarter of the copies, from sz*actorId/4 up to
   * sz*(actorId+1)/4. With sz = 10 the quarters are [0,2), [2,5), [5,7) and [7,10). Adjacent
   * bounds match, so each index is covered exactly once even when sz is not a multiple of 4. No
   * state is reset, because the run is ending.
   */
  public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter, L1_S2__S1__S1_S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1_S2__S2_Test s, int sz, int actorId) {
    int        ssM = sz * actorId / 4;
    int        szM = sz * (actorId + 1) / 4;
    III_Result r;
    for (int c = ssM; c < szM; c++) {
      r = rs[c];
      ss[c].arbiter(r);
      counter.record(r, 1);
    }
  }
  /**
   * Uses the same quarter split as evbelix_ni_consume_final, but also readies each copy in that
   * quarter for the next pass.
   */
  public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter, L1_S2__S1__S1_S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1_S2__S2_Test s, int sz, int actorId) {
    int        ssM = sz * actorId / 4;
    int        szM = sz * (actorId + 1) / 4;
    III_Result res;
    L1_S2__S1__S1_S2__S2_Test test;
    for (int c = ssM; c < szM; c++) {
      res = rs[c];
      test = ss[c];
      test.arbiter(res);

      // x1 and x2 go back to 0 after arbiter has read them, so the next pass starts from zeroed
      // shared state.
      test.x1 = 0;
    
      test.x2 = 0;

      // Recording comes before r1 to r3 are zeroed, so the outcome counted is the one arbiter saw.
      counter.record(res, 1);
      res.r1 = 0;
    
      res.r2 = 0;
    
      res.r3 = 0;
    }
  }

  /**
   * Non-static, so it reads the enclosing runner's config, control and workerSync. It runs actor1
   * over every copy, pass after pass, and returns its tally of outcomes.
   */
  public class EvbelixThread_actor1 extends CounterThread<III_Result> {
    L1_S2__S1__S1_S2__S2_Test[] ss;
    III_Result[] rs;
    L1_S2__S1__S1_S2__S2_Test s;

    public EvbelixThread_actor1(L1_S2__S1__S1_S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1_S2__S2_Test s) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
    private Counter<III_Result> evbelix_iteration_actor1() {
      int sz = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<III_Result> counter = new Counter<>();

      if (config.localAffinity) {
        // Worker 0 binds to the first entry of localAffinityMap; the other workers use entries 1
        // to 3.
        AffinitySupport.bind(config.localAffinityMap[0]);
      }

      int        nextStride;
      int        time;
      WorkerSync sync;

      while (true) {
        // The sync is read once per pass, so a replacement installed mid-pass only takes effect
        // from the next pass.
        sync = workerSync;
        nextStride = 0;
        time = 0;
        // sz is a whole number of strides, so nextStride lands exactly on sz and the last stride
        // never runs past the arrays.
        while (nextStride < sz) {
          int ssM = nextStride;
          int szM = nextStride + strideSize;
          nextStride += strideSize;

          evbelix_stride_actor1(ssM, szM);

          // time grows by 4, the worker count, on every stride, so the checkpoints within one pass
          // are 4, 8, 12 and so on.
          time += 4;
          sync.awaitCheckpoint(time);
        }
        // Stopping is seen only after a full pass. The final consume leaves the state unreset, and
        // the counter is returned.
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, s, sz, 0);
          return counter;
        }
        // Otherwise this worker resets its quarter. The one worker that wins tryStartUpdate builds
        // the next WorkerSync, carrying the current value of control.stopping.
        evbelix_consume_reinit(counter, ss, rs, s, sz, 0);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        // Every worker calls postUpdate, winner or not, after the possible replacement.
        sync.postUpdate();
      }
    }
    /**
     * Covers indices from ssM up to but not including szM. actor1 also writes into rs[c], while
     * the other workers use ss only.
     */
    private void evbelix_stride_actor1(int ssM, int szM) {
      L1_S2__S1__S1_S2__S2_Test[] ss = this.ss;
      III_Result[] rs = this.rs;
      L1_S2__S1__S1_S2__S2_Test s;
      III_Result r;
      for (int c = ssM; c < szM; c++) {
        s = ss[c];
        r = rs[c];
        int t = r.evbelix_trap;
        s.actor1(r);
      }
    }

    @Override
    public void purge() {
      // Drops the array references so the finished thread no longer holds the copies.
      ss = null;
      rs = null;
      s = null;
    }
  }
  /**
   * Runs the same pass loop as EvbelixThread_actor1, but calls actor2 and uses actorId 1, so it
   * judges the second quarter.
   */
  public class EvbelixThread_actor2 extends CounterThread<III_Result> {
    L1_S2__S1__S1_S2__S2_Test[] ss;
    III_Result[] rs;
    L1_S2__S1__S1_S2__S2_Test s;

    public EvbelixThread_actor2(L1_S2__S1__S1_S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1_S2__S2_Test s) {
      super("EvbelixThread_actor2");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
    private Counter<III_Result> evbelix_iteration_actor2() {
      int sz = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<III_Result> counter = new Counter<>();

      if (config.localAffinity) {
        // Worker 1 binds to the second entry of localAffinityMap.
        AffinitySupport.bind(config.localAffinityMap[1]);
      }

      int        nextStride;
      int        time;
      WorkerSync sync;

      while (true) {
        sync = workerSync;
        nextStride = 0;
        time = 0;
        while (nextStride < sz) {
          int ssM = nextStride;
          int szM = nextStride + strideSize;
          nextStride += strideSize;

          evbelix_stride_actor2(ssM, szM);

          time += 4;
          sync.awaitCheckpoint(time);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, s, sz, 1);
          return counter;
        }
        // Resets only indices sz/4 up to sz*2/4, leaving the other quarters to their own workers.
        evbelix_consume_reinit(counter, ss, rs, s, sz, 1);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }
    private void evbelix_stride_actor2(int ssM, int szM) {
      L1_S2__S1__S1_S2__S2_Test[] ss = this.ss;
      III_Result[] rs = this.rs;
      L1_S2__S1__S1_S2__S2_Test s;
      // actor2 takes no result, so rs goes unused in this loop.
      for (int c = ssM; c < szM; c++) {
        s = ss[c];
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
   * Runs the same pass loop with actor3 and actorId 2, covering the third quarter.
   */
  public class EvbelixThread_actor3 extends CounterThread<III_Result> {
    L1_S2__S1__S1_S2__S2_Test[] ss;
    III_Result[] rs;
    L1_S2__S1__S1_S2__S2_Test s;

    public EvbelixThread_actor3(L1_S2__S1__S1_S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1_S2__S2_Test s) {
      super("EvbelixThread_actor3");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor3();
    }
    private Counter<III_Result> evbelix_iteration_actor3() {
      int sz = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<III_Result> counter = new Counter<>();

      if (config.localAffinity) {
        // Worker 2 binds to the third entry of localAffinityMap.
        AffinitySupport.bind(config.localAffinityMap[2]);
      }

      int        nextStride;
      int        time;
      WorkerSync sync;

      while (true) {
        sync = workerSync;
        nextStride = 0;
        time = 0;
        while (nextStride < sz) {
          int ssM = nextStride;
          int szM = nextStride + strideSize;
          nextStride += strideSize;

          evbelix_stride_actor3(ssM, szM);

          time += 4;
          sync.awaitCheckpoint(time);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, s, sz, 2);
          return counter;
        }
        // Resets indices sz*2/4 up to sz*3/4.
        evbelix_consume_reinit(counter, ss, rs, s, sz, 2);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }
    private void evbelix_stride_actor3(int ssM, int szM) {
      L1_S2__S1__S1_S2__S2_Test[] ss = this.ss;
      III_Result[] rs = this.rs;
      L1_S2__S1__S1_S2__S2_Test s;
      for (int c = ssM; c < szM; c++) {
        s = ss[c];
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
   * Runs the same pass loop with actor4 and actorId 3, which takes the last quarter through
   * sz*4/4, that is sz itself.
   */
  public class EvbelixThread_actor4 extends CounterThread<III_Result> {
    L1_S2__S1__S1_S2__S2_Test[] ss;
    III_Result[] rs;
    L1_S2__S1__S1_S2__S2_Test s;

    public EvbelixThread_actor4(L1_S2__S1__S1_S2__S2_Test[] ss, III_Result[] rs, L1_S2__S1__S1_S2__S2_Test s) {
      super("EvbelixThread_actor4");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<III_Result> internalRun() {
      return evbelix_iteration_actor4();
    }
    private Counter<III_Result> evbelix_iteration_actor4() {
      int sz = config.strideSize * config.strideCount;
      int strideSize = config.strideSize;
      Counter<III_Result> counter = new Counter<>();

      if (config.localAffinity) {
        // Worker 3 binds to the fourth entry, so localAffinityMap needs at least four entries when
        // localAffinity is on.
        AffinitySupport.bind(config.localAffinityMap[3]);
      }

      int        nextStride;
      int        time;
      WorkerSync sync;

      while (true) {
        sync = workerSync;
        nextStride = 0;
        time = 0;
        while (nextStride < sz) {
          int ssM = nextStride;
          int szM = nextStride + strideSize;
          nextStride += strideSize;

          evbelix_stride_actor4(ssM, szM);

          time += 4;
          sync.awaitCheckpoint(time);
        }
        if (sync.stopping) {
          evbelix_ni_consume_final(counter, ss, rs, s, sz, 3);
          return counter;
        }
        // The last quarter ends at sz, so any remainder from dividing sz by 4 is reset here.
        evbelix_consume_reinit(counter, ss, rs, s, sz, 3);
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
        }
        sync.postUpdate();
      }
    }
    private void evbelix_stride_actor4(int ssM, int szM) {
      L1_S2__S1__S1_S2__S2_Test[] ss = this.ss;
      III_Result[] rs = this.rs;
      L1_S2__S1__S1_S2__S2_Test s;
      // actor4 takes no result and changes only the shared state in ss[c].
      for (int c = ssM; c < szM; c++) {
        s = ss[c];
        s.actor4();
      }
    }

    @Override
    public void purge() {
      ss = null;
      rs = null;
      s = null;
    }
  }
}
