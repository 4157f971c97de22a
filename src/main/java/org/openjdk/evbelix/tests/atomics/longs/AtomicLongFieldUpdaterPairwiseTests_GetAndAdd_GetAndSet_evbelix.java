/*
 * Runs a two-thread stress test in which actor1 and actor2 of GetAndAdd_GetAndSet act on shared S
 * objects and write into JJ_Result objects, and counts how often each result is seen. sanityCheck
 * first runs both actors once on a single pair, then passes a TestResourceEstimator to
 * config.adjustStrideCount. internalRun then allocates strideSize*strideCount pairs, starts one
 * CounterThread per actor, sleeps for config.time milliseconds and raises control.stopping. The
 * two workers step through the same arrays stride by stride and meet at WorkerSync checkpoints.
 * After each round, each worker records and resets its own half; workerSync is the state they
 * share and swap between rounds.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_GetAndSet_evbelix extends Runner<JJ_Result> {
  /**
   * Barrier for the current round. It is volatile because whichever worker wins tryStartUpdate
   * replaces it, and the other worker must read the new instance at the start of its next round.
   */
  volatile WorkerSync workerSync;

  public AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_GetAndSet_evbelix(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
    // The API check throws any actor failure, so the resource check is reached only after one
    // plain run succeeds.
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet t;
      AtomicLongFieldUpdaterPairwiseTests.S s;
      JJ_Result r;
      public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
          super("EvbelixThread_APICheck_actor1");
          this.t = t;
          this.s = s;
          this.r = r;
      }

      @Override
      public void internalRun() {
          t.actor1(s, r);
      }

      @Override
      public void purge() {
          t = null;
          s = null;
          r = null;
      }
  }
  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
      AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet t;
      AtomicLongFieldUpdaterPairwiseTests.S s;
      JJ_Result r;
      public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
          super("EvbelixThread_APICheck_actor2");
          this.t = t;
          this.s = s;
          this.r = r;
      }

      @Override
      public void internalRun() {
          t.actor2(s, r);
      }

      @Override
      public void purge() {
          t = null;
          s = null;
          r = null;
      }
  }
  /**
   * Runs actor1 and actor2 once each, on their own threads, over one shared S and JJ_Result. a0 is
   * joined and checked before a1, so an exception from actor1 is rethrown before a1 is joined.
   */
  private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
      AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
      JJ_Result r = new JJ_Result();
      AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet();
      VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
      VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
      a0.start();
      a1.start();
      a0.join();
      if (a0.throwable() != null) { throw a0.throwable(); }
      a0.purge();
      a1.join();
      if (a1.throwable() != null) { throw a1.throwable(); }
      a1.purge();
      // Recorded only after both joins, so r holds the writes of both actors.
      counter.record(r, 1);
  }
  /**
   * Runs actor1 over the first size pairs with its own GetAndAdd_GetAndSet. It returns the change
   * in AllocProfileSupport's allocated-byte count across that loop.
   */
  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      AtomicLongFieldUpdaterPairwiseTests.S[] ss;
      JJ_Result[] rs;
      int size;
      public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor1");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
      }
      @Override
      public long internalRun() {
          long a1 = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor1(ss, rs, size);
          long a2 = AllocProfileSupport.getAllocatedBytes();
          return a2 - a1;
      }
      private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
          AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet();
          for (int c = 0; c < size; c++) {
              t.actor1(ls[c], lr[c]);
          }
      }

      /**
       * Drops the array references so this thread object no longer holds the pairs; size is a
       * plain int and needs no clearing.
       */
      @Override
      public void purge() {
          ss = null;
          rs = null;
      }
  }
  /**
   * Same as the actor1 resource thread, but calls actor2 on the same arrays.
   */
  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      AtomicLongFieldUpdaterPairwiseTests.S[] ss;
      JJ_Result[] rs;
      int size;
      public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor2");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
      }
      @Override
      public long internalRun() {
          long a1 = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor2(ss, rs, size);
          long a2 = AllocProfileSupport.getAllocatedBytes();
          return a2 - a1;
      }
      private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
          AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet();
          for (int c = 0; c < size; c++) {
              t.actor2(ls[c], lr[c]);
          }
      }

      @Override
      public void purge() {
          ss = null;
          rs = null;
      }
  }
  /**
   * Measures one trial of size pairs. cnts[0] gathers allocated bytes and cnts[1] gathers elapsed
   * nanoseconds, both added to whatever the caller passed in. Every trial result is also recorded
   * into the shared counter.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<JJ_Result> counter;

    public TestResourceEstimator(Counter<JJ_Result> counter) {
        this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] cnts) {
        long time1 = System.nanoTime();
        long alloc1 = AllocProfileSupport.getAllocatedBytes();
          AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            // Built but not used here; each worker thread makes its own instance.
            AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet t = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
                // If a join is interrupted, that worker's bytes are not added to cnts[0] and the
                // worker is not purged.
                try {
                    a0.join();
                    cnts[0] += a0.result();
                    a0.purge();
                } catch (InterruptedException e) {
                }
                try {
                    a1.join();
                    cnts[0] += a1.result();
                    a1.purge();
                } catch (InterruptedException e) {
                }
            // Recorded after both joins, so each result carries the writes of both actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }
        long time2 = System.nanoTime();
        long alloc2 = AllocProfileSupport.getAllocatedBytes();
        // This delta spans the whole trial, including allocation of the arrays and pairs. It is
        // added on top of the two per-worker deltas already in cnts[0].
        cnts[0] += alloc2 - alloc1;
        cnts[1] += time2 - time1;
    }
  }


  private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }
  public ArrayList<CounterThread<JJ_Result>> internalRun() {
    AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet test = new AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet();

    // Every pair is allocated up front and shared by both workers; for example, strideSize 100 and
    // strideCount 50 give 5000 pairs.
    int len = config.strideSize * config.strideCount;
    AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
    JJ_Result[] lr = new JJ_Result[len];
    for (int c = 0; c < len; c++) {
        ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
        lr[c] = new JJ_Result();
    }

    // The first barrier is built with stopping false, so the first round never ends the run. The 2
    // matches the two worker threads started below.
    workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
    // Cleared before the workers start; each later WorkerSync copies this flag when it is built.
    control.stopping = false;


    // A binding failure is ignored, so the test runs unbound rather than aborting.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {
        // ignore
      }
    }

    ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
    threads.add(new EvbelixThread_actor1(ls, lr, test));
    threads.add(new EvbelixThread_actor2(ls, lr, test));

    for (CounterThread<JJ_Result> t : threads) {
      t.start();
    }

    // With time 0 or less the flag is raised at once. Even then, the workers still complete at
    // least two rounds, because the stop only reaches them through a WorkerSync built after this
    // point.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {
        // continue
      }
    }

    control.stopping = true;

    // The threads are returned while still running.
    return threads;
  }

  /**
   * Same split as evbelix_consume_reinit but leaves state and results untouched.
   */
  public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet test,
      int len, int a) {
    // Worker a takes indices from a*len/2 up to (a+1)*len/2. For len 7, worker 0 gets 0..2 and
    // worker 1 gets 3..6, so the halves cover every index once with no overlap.
    int left  = (a+0) * len / 2;
    int right = (a+1) * len / 2;
    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
      // Recorded without clearing, since no round follows this one.
      cnt.record(r, 1);
    }
  }
  /**
   * Records each result in worker a's half and readies that pair for the next round. Only a's half
   * is touched, so the two workers never write the same index here.
   */
  public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet test,
      int len, int a) {
    int left  = (a+0) * len / 2;
    int right = (a+1) * len / 2;
    for (int c = left; c < right; c++) {
      JJ_Result r = lr[c];
      AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
        // Fresh state object so the next run does not see state left from this one.
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
        // Recorded before r1 and r2 are zeroed, so the counter sees this round's values. The
        // zeroing keeps the next round from starting with them.
        cnt.record(r, 1);
      r.r1 = 0;
      r.r2 = 0;
    }
  }
  /**
   * Inner rather than static, so it can read config, control and the shared workerSync of the
   * enclosing runner. It returns the counts of results from the lower half of the arrays.
   */
  public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
    AtomicLongFieldUpdaterPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet test;

    public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet test) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    }
    @Override
    public Counter<JJ_Result> internalRun() {
      return evbelix_iteration_actor1();
    }
    private Counter<JJ_Result> evbelix_iteration_actor1() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<JJ_Result> counter = new Counter<>();
      // actor1's worker takes the first entry of the affinity map; actor2's worker takes the
      // second.
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[0]);
      }
      while (true) {
        
        // Read once per round, so a replacement made by the other worker is not used until the
        // next loop.
        WorkerSync sync = workerSync;

        for (int start = 0; start < len; start += stride) {
          evbelix_stride_actor1(start, start + stride);
          // The checkpoint number is twice the number of strides done so far. With strideSize 100,
          // it is 2 after indices 0..99 and 4 after 100..199. Both workers pass the same sequence
          // of numbers.
          sync.awaitCheckpoint(2*((start + stride) / stride));
        }

        // The flag comes from the WorkerSync instance both workers read for this round, so both
        // take the same branch.
        if (sync.stopping) {
          AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_GetAndSet_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
          break;
        }

        // Index 0 selects the lower half; actor2 consumes the upper half.
        evbelix_consume_reinit(counter, ss, rs, test, len, 0);

        // Only the worker for which tryStartUpdate returns true builds the next WorkerSync,
        // copying the current control.stopping into it. postUpdate is called by both workers.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }

        sync.postUpdate();
      }
      return counter;
    }
    private void evbelix_stride_actor1(int start, int end) {
        // The fields are copied into locals once per stride, so the inner loop reads only locals.
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet lt = test;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
        JJ_Result[] lr = rs;
        for (int c = start; c < end; c++) {
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            JJ_Result r = lr[c];
            // read both objects before the actor runs
int trap_r = r.evbelix_trap;
long trap_s = s.v;
            // Runs on every index, not just this worker's half, so each pair is acted on by both
            // actors within a round.
            lt.actor1(s, r);
        }
    }
    /**
     * Clears the references so this thread object no longer holds the arrays or the test instance.
     */
    @Override
    public void purge() {
        ss = null;
        rs = null;
        test = null;
    }
  }
  /**
   * Mirror of EvbelixThread_actor1 for actor2. It binds to the second affinity entry, runs actor2
   * on every index and consumes the upper half.
   */
  public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
    AtomicLongFieldUpdaterPairwiseTests.S[] ss;
    JJ_Result[] rs;
    AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet test;

    public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet test) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.test = test;
    }
    @Override
    public Counter<JJ_Result> internalRun() {
      return evbelix_iteration_actor2();
    }
    private Counter<JJ_Result> evbelix_iteration_actor2() {
      int len = config.strideSize * config.strideCount;
      int stride = config.strideSize;
      Counter<JJ_Result> counter = new Counter<>();
      if (config.localAffinity) {
        AffinitySupport.bind(config.localAffinityMap[1]);
      }
      while (true) {
        
        WorkerSync sync = workerSync;

        for (int start = 0; start < len; start += stride) {
          evbelix_stride_actor2(start, start + stride);
          // Passes the same checkpoint sequence as actor1's worker, for example 2, 4, 6 for three
          // strides.
          sync.awaitCheckpoint(2*((start + stride) / stride));
        }

        if (sync.stopping) {
          AtomicLongFieldUpdaterPairwiseTests_GetAndAdd_GetAndSet_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
          break;
        }

        evbelix_consume_reinit(counter, ss, rs, test, len, 1);

        // Whichever worker wins builds the next barrier, so this one may be the worker that builds
        // it.
        if (sync.tryStartUpdate()) {
          workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }

        sync.postUpdate();
      }
      return counter;
    }
    private void evbelix_stride_actor2(int start, int end) {
        AtomicLongFieldUpdaterPairwiseTests.GetAndAdd_GetAndSet lt = test;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
        JJ_Result[] lr = rs;
        for (int c = start; c < end; c++) {
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            JJ_Result r = lr[c];
            // read both objects before the actor runs
int trap_r = r.evbelix_trap;
long trap_s = s.v;
            // actor2 acts on the same S and writes the same JJ_Result that actor1's worker uses at
            // this index.
            lt.actor2(s, r);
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
