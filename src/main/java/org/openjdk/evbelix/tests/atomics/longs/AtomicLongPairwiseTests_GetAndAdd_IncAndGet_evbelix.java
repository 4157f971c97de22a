/*
 * Drives a two-thread stress run of the GetAndAdd_IncAndGet actors against arrays of S instances,
 * collecting each JJ_Result into a Counter. Before the main run, sanityCheck runs both actors once
 * on a single shared instance and then hands a resource estimator to the config, which can use it
 * to measure time and allocation for a given array size. internalRun builds strideSize *
 * strideCount state/result pairs, starts one CounterThread per actor, sleeps for config.time
 * milliseconds and then raises control.stopping. Each actor walks the whole array stride by
 * stride, meeting the other at WorkerSync checkpoints, then records its own half of the results,
 * resetting it for another pass, until a pass ends under a stopping WorkerSync.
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
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.GetAndAdd_IncAndGet;
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongPairwiseTests.S;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Runner specialised to JJ_Result; the config and control fields it reads come from the superclass
 * and are shared with both actor threads.
 */
public final class AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix extends Runner<JJ_Result> {
    /**
     * Current WorkerSync shared by both actor threads; volatile so that a replacement installed by
     * one actor at the end of a pass is seen by the other when it rereads the field at the top of
     * its next pass.
     */
    volatile WorkerSync workerSync;

                  public AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix(ForkedTestConfig config) {
                      super(config);
                  }

                  /**
                   * Runs the one-shot API check first and the resource check second; any Throwable
                   * from either propagates to the caller.
                   */
                  @Override
                  public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
                      evbelix_sanityCheck_API(counter);
                      evbelix_sanityCheck_Resource(counter);
                  }

                  /**
                   * One-shot thread for the API check that calls actor1 once; its test, state and
                   * result are the same objects handed to the actor2 check thread.
                   */
                  private static class EvbelixThread_APICheck_actor1 extends VoidThread {
                      AtomicLongPairwiseTests.GetAndAdd_IncAndGet t;
                      AtomicLongPairwiseTests.S s;
                      JJ_Result r;

                      public EvbelixThread_APICheck_actor1(GetAndAdd_IncAndGet t, S s, JJ_Result r) {
                          super("EvbelixThread_APICheck_actor1");
                          this.t = t;
                          this.s = s;
                          this.r = r;
                      }

                      @Override
                      public void internalRun() {
                          t.actor1(s, r);
                      }

                      /**
                       * Clears the references so the objects are no longer reachable through this
                       * thread object once the check has finished.
                       */
                      @Override
                      public void purge() {
                          t = null;
                          s = null;
                          r = null;
                      }
                  }

                  /**
                   * Counterpart of the actor1 check thread that calls actor2 once on the same
                   * shared objects.
                   */
                  private static class EvbelixThread_APICheck_actor2 extends VoidThread {
                      AtomicLongPairwiseTests.GetAndAdd_IncAndGet t;
                      AtomicLongPairwiseTests.S s;
                      JJ_Result r;

                      public EvbelixThread_APICheck_actor2(GetAndAdd_IncAndGet t, S s, JJ_Result r) {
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
                   * Runs actor1 and actor2 concurrently on a single fresh state and result, then
                   * records that one result with count 1. Thread1 is joined and checked first, so
                   * if it threw, its Throwable is rethrown before thread2 is joined.
                   */
                  private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
                      AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                      JJ_Result r = new JJ_Result();
                      GetAndAdd_IncAndGet t = new GetAndAdd_IncAndGet();
                      VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
                      VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
                      thread1.start();
                      thread2.start();
                      thread1.join();
                      if (thread1.throwable() != null) throw thread1.throwable();
                      thread1.purge();
                      thread2.join();
                      if (thread2.throwable() != null) throw thread2.throwable();
                      thread2.purge();
                      // Recorded only after both joins, so r holds the writes of both actors.
                      counter.record(r, 1);
                  }

                  /**
                   * Resource-check thread that runs actor1 over every index of the shared arrays
                   * and reports the bytes allocated during that loop as its long result.
                   */
                  private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
                      AtomicLongPairwiseTests.S[] ss;
                      JJ_Result[] rs;
                      int size;

                      public EvbelixThread_ResourceCheck_actor1(S[] ss, JJ_Result[] rs, int size) {
                          super("EvbelixThread_ResourceCheck_actor1");
                          this.ss = ss;
                          this.rs = rs;
                          this.size = size;
                      }

                      /**
                       * The result is the difference of two getAllocatedBytes readings taken right
                       * around the actor loop, so the thread's own setup is left out.
                       */
                      @Override
                      public long internalRun() {
                          long allocBefore = AllocProfileSupport.getAllocatedBytes();
                          evbelix_check_actor1(ss, rs, size);
                          long allocAfter = AllocProfileSupport.getAllocatedBytes();
                          return allocAfter - allocBefore;
                      }

                      /**
                       * Uses its own GetAndAdd_IncAndGet instance, separate from the actor2
                       * thread's, while indexing the same state and result arrays, so for each c
                       * both actors work on ls[c] and lr[c].
                       */
                      private void evbelix_check_actor1(S[] ls, JJ_Result[] lr, int size) {
                          GetAndAdd_IncAndGet t = new GetAndAdd_IncAndGet();
                          for (int c = 0; c < size; c++) {
                              t.actor1(ls[c], lr[c]);
                          }
                      }

                      @Override
                      public void purge() {
                          ss = null;
                          rs = null;
                      }
                  }

                  /**
                   * Counterpart that runs actor2 over indices 0 to size-1 and returns the bytes
                   * allocated by that loop.
                   */
                  private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
                      AtomicLongPairwiseTests.S[] ss;
                      JJ_Result[] rs;
                      int size;

                      public EvbelixThread_ResourceCheck_actor2(S[] ss, JJ_Result[] rs, int size) {
                          super("EvbelixThread_ResourceCheck_actor2");
                          this.ss = ss;
                          this.rs = rs;
                          this.size = size;
                      }

                      @Override
                      public long internalRun() {
                          long allocBefore = AllocProfileSupport.getAllocatedBytes();
                          evbelix_check_actor2(ss, rs, size);
                          long allocAfter = AllocProfileSupport.getAllocatedBytes();
                          return allocAfter - allocBefore;
                      }

                      private void evbelix_check_actor2(S[] ls, JJ_Result[] lr, int size) {
                          GetAndAdd_IncAndGet t = new GetAndAdd_IncAndGet();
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
                   * Estimator that runs one complete two-actor pass over arrays of a requested
                   * size and accumulates its cost: cnts[0] gathers allocated bytes and cnts[1]
                   * gathers elapsed nanoseconds.
                   */
                  private static class TestResourceEstimator implements ResourceEstimator {
                      final Counter<JJ_Result> counter;

                      public TestResourceEstimator(Counter<JJ_Result> counter) {
                          this.counter = counter;
                      }

                      /**
                       * cnts needs at least two elements and is added to, not overwritten, so
                       * repeated calls sum their costs. Each index gets a fresh state and result
                       * before the threads start, and every result is recorded with count 1 after
                       * both threads are joined.
                       */
                      @Override
                      public void runWith(int size, long[] cnts) {
                          long time1 = System.nanoTime();
                          long alloc1 = AllocProfileSupport.getAllocatedBytes();
                          AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
                          JJ_Result[] lr = new JJ_Result[size];
                          GetAndAdd_IncAndGet t = new GetAndAdd_IncAndGet();
                          for (int c = 0; c < size; c++) {
                              AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                              JJ_Result r = new JJ_Result();
                              lr[c] = r;
                              ls[c] = s;
                          }
                          LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
                          LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
                          thread1.start();
                          thread2.start();
                          // An interrupt during either join skips that thread's byte figure and
                          // purge, but the other join and the recording still run.
                          try {
                              thread1.join();
                              cnts[0] += thread1.result();
                              thread1.purge();
                          } catch (InterruptedException e) {}
                          try {
                              thread2.join();
                              cnts[0] += thread2.result();
                              thread2.purge();
                          } catch (InterruptedException e) {}
                          // Recording waits until after both joins so each lr[c] carries both
                          // actors' writes.
                          for (int c = 0; c < size; c++) {
                              counter.record(lr[c], 1);
                          }
                          // The outer measurement spans array setup, thread start, joins and
                          // recording, and its byte difference is added to cnts[0] on top of the
                          // two per-thread figures; if each thread reports 100 bytes and the outer
                          // difference is 5000, cnts[0] grows by 5200.
                          long time2 = System.nanoTime();
                          long alloc2 = AllocProfileSupport.getAllocatedBytes();
                          cnts[0] += alloc2 - alloc1;
                          cnts[1] += time2 - time1;
                      }
                  }

                  /**
                   * Passes config.adjustStrideCount an estimator bound to the sanity counter, so
                   * any runs made through runWith also record their results there.
                   */
                  private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
                      config.adjustStrideCount(new TestResourceEstimator(counter));
                  }

                  /**
                   * Allocates all len pairs up front, so both actor threads share one array pair
                   * and one test instance. The method returns as soon as control.stopping is set,
                   * while the two threads may still be running their current pass.
                   */
                  @Override
                  public ArrayList<CounterThread<JJ_Result>> internalRun() {
                      GetAndAdd_IncAndGet test = new AtomicLongPairwiseTests.GetAndAdd_IncAndGet();
                      // For example strideSize 4 and strideCount 3 give len 12, which the actors
                      // walk as strides [0,4), [4,8) and [8,12).
                      int len = config.strideSize * config.strideCount;
                      AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
                      JJ_Result[] lr = new JJ_Result[len];
                      for (int c = 0; c < len; c++) {
                          ls[c] = new AtomicLongPairwiseTests.S();
                          lr[c] = new JJ_Result();
                      }
                      // The first WorkerSync starts with stopping false and is built for the two
                      // actor threads; later ones are created by the actors themselves.
                      workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
                      control.stopping = false;
                      // Any exception from binding here is ignored and the run continues.
                      if (config.localAffinity) {
                          try {
                              AffinitySupport.tryBind();
                          } catch (Exception e) {}
                      }
                      ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
                      threads.add(new EvbelixThread_actor1(ls, lr, test));
                      threads.add(new EvbelixThread_actor2(ls, lr, test));
                      for (CounterThread<JJ_Result> t : threads) {
                          t.start();
                      }
                      // Without a positive time the stop flag is raised right after the threads
                      // start; an interrupt during the sleep likewise ends the wait early.
                      if (config.time > 0) {
                          try {
                              TimeUnit.MILLISECONDS.sleep(config.time);
                          } catch (InterruptedException e) {
                          }
                      }
                      control.stopping = true;
                      return threads;
                  }

                  /**
                   * Records this actor's half of the results without resetting anything, for the
                   * last pass. The halves are [actor*len/2, (actor+1)*len/2): with len 7, actor 0
                   * takes indices 0 to 2 and actor 1 takes 3 to 6, so across the two actors every
                   * index is recorded exactly once.
                   */
                  public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, GetAndAdd_IncAndGet test, int len, int actor) {
                      int left  = actor * len / 2;
                      int right = (actor + 1) * len / 2;

                      for (int c = left; c < right; c++) {
                          JJ_Result r = lr[c];
                          AtomicLongPairwiseTests.S s = ls[c];
                          cnt.record(r, 1);
                      }
                  }

                  /**
                   * Same split as evbelix_ni_consume_final, but after recording each result it
                   * installs a fresh S at that index and zeroes r1 and r2, readying the slot for
                   * the next pass. Recording must come before the reset, or the counter would see
                   * zeros instead of the pass's values. Each actor touches only its own half, so
                   * the two threads never write the same index here.
                   */
                  public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, GetAndAdd_IncAndGet test, int len, int actor) {
                      int left  = actor * len / 2;
                      int right = (actor + 1) * len / 2;

                      for (int c = left; c < right; c++) {
                          JJ_Result r = lr[c];
                          AtomicLongPairwiseTests.S s = ls[c];
                          ls[c] = new AtomicLongPairwiseTests.S();
                          cnt.record(r, 1);
                          r.r1 = 0;
                          r.r2 = 0;
                      }
                  }

                  /**
                   * Main-run thread for actor1; it shares the ss, rs and test objects with the
                   * actor2 thread and returns the counter for the lower half of the arrays.
                   */
                  public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
                      S[] ss;
                      JJ_Result[] rs;
                      GetAndAdd_IncAndGet test;

                      public EvbelixThread_actor1(S[] ss, JJ_Result[] rs, GetAndAdd_IncAndGet test) {
                          super("EvbelixThread_actor1");
                          this.ss = ss;
                          this.rs = rs;
                          this.test = test;
                      }

                      @Override
                      public Counter<JJ_Result> internalRun() {
                          return evbelix_iteration_actor1();
                      }

                      /**
                       * Each pass reads workerSync once and uses that instance for the whole pass.
                       * The checkpoint number grows by 2 per stride, so with strideCount 3 it
                       * passes 2, 4 and 6, the same sequence the actor2 thread passes to the same
                       * instance.
                       */
                      private Counter<JJ_Result> evbelix_iteration_actor1() {
                          int len = AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.config.strideSize * AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.config.strideCount;
                          int stride = AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.config.strideSize;
                          Counter<JJ_Result> counter = new Counter<>();
                          // Binds to entry 0 of localAffinityMap; the actor2 thread uses entry 1.
                          if (AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.config.localAffinity) {
                              AffinitySupport.bind(AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.config.localAffinityMap[0]);
                          }
                          while (true) {
                              WorkerSync sync = AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.workerSync;
                              int check = 0;
                              // The stride loop covers all len indices because len is strideSize
                              // times strideCount.
                              for (int start = 0; start < len; start += stride) {
                                  evbelix_stride_actor1(start, start + stride);
                                  check += 2;
                                  sync.awaitCheckpoint(check);
                              }
                              // The stop decision comes from the snapshot's stopping field, not
                              // from control.stopping directly; control.stopping is read only when
                              // a replacement WorkerSync is built, where it is passed to the
                              // constructor.
                              if (sync.stopping) {
                                  AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                                  return counter;
                              } else {
                                  AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                              }
                              // Only when tryStartUpdate returns true does this thread build the
                              // next WorkerSync; postUpdate is called whether or not this thread
                              // built it.
                              if (sync.tryStartUpdate()) {
                                  AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.workerSync = new WorkerSync(AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.control.stopping, 2, AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.config.spinLoopStyle);
                              }
                              sync.postUpdate();
                          }
                      }

                      /**
                       * Calls actor1 on each index from start to end-1, pairing each state with
                       * its own result; the fields are copied into locals once per stride.
                       */
                      private void evbelix_stride_actor1(int start, int end) {
                          GetAndAdd_IncAndGet lt = test;
                          S[]      ls = ss;
                          JJ_Result[] lr = rs;
                          for (int c = start; c < end; c++) {
                              S s = ls[c];
                              JJ_Result r = lr[c];
                              // Trap checks:
                              int trap_r = r.evbelix_trap;

                              lt.actor1(s, r);
                          }
                      }

                      /**
                       * Drops the array and test references held by this thread object after the
                       * run.
                       */
                      @Override
                      public void purge() {
                          ss = null;
                          rs = null;
                          test = null;
                      }
                  }

                  /**
                   * Main-run thread for actor2, matching the actor1 thread but with affinity map
                   * entry 1 and the upper half of the arrays.
                   */
                  public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
                      S[] ss;
                      JJ_Result[] rs;
                      GetAndAdd_IncAndGet test;

                      public EvbelixThread_actor2(S[] ss, JJ_Result[] rs, GetAndAdd_IncAndGet test) {
                          super("EvbelixThread_actor2");
                          this.ss = ss;
                          this.rs = rs;
                          this.test = test;
                      }

                      @Override
                      public Counter<JJ_Result> internalRun() {
                          return evbelix_iteration_actor2();
                      }

                      /**
                       * Its stride and checkpoint sequence is identical to
                       * evbelix_iteration_actor1's, and both threads read and replace the same
                       * workerSync field.
                       */
                      private Counter<JJ_Result> evbelix_iteration_actor2() {
                          int len = AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.config.strideSize * AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.config.strideCount;
                          int stride = AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.config.strideSize;
                          Counter<JJ_Result> counter = new Counter<>();
                          if (AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.config.localAffinity) {
                              AffinitySupport.bind(AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.config.localAffinityMap[1]);
                          }
                          while (true) {
                              WorkerSync sync = AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.workerSync;
                              int check = 0;
                              for (int start = 0; start < len; start += stride) {
                                  evbelix_stride_actor2(start, start + stride);
                                  check += 2;
                                  sync.awaitCheckpoint(check);
                              }
                              if (sync.stopping) {
                                  // Actor index 1 selects the upper half of the arrays, [len/2,
                                  // len).
                                  AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                                  return counter;
                              } else {
                                  AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                              }
                              if (sync.tryStartUpdate()) {
                                  AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.workerSync = new WorkerSync(AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.control.stopping, 2, AtomicLongPairwiseTests_GetAndAdd_IncAndGet_evbelix.this.config.spinLoopStyle);
                              }
                              sync.postUpdate();
                          }
                      }

                      /**
                       * Calls actor2 on each index from start to end-1, over the same state and
                       * result objects that the actor1 thread uses.
                       */
                      private void evbelix_stride_actor2(int start, int end) {
                          GetAndAdd_IncAndGet lt = test;
                          S[]      ls = ss;
                          JJ_Result[] lr = rs;
                          for (int c = start; c < end; c++) {
                              S s = ls[c];
                              JJ_Result r = lr[c];
                              // Trap checks:
                              int trap_r = r.evbelix_trap;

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
