/*
 * Drives a four-thread concurrency test of L1_L1__S1_L1__S2__S2_Test whose outcomes are
 * IIIII_Result values. sanityCheck first runs each of the four actors once on one shared instance,
 * then passes a batch estimator to config.adjustStrideCount; the estimator times a run and counts
 * allocated bytes. internalRun then allocates strideSize × strideCount instances and results and
 * starts four worker threads. Each worker calls one actor on every slot, stride by stride, meeting
 * the others at WorkerSync checkpoints after each stride. After config.time milliseconds
 * control.stopping is raised. At the end of each round every worker judges and records its quarter
 * of the slots, then either clears them for the next round or returns its counter when the round's
 * sync says stop.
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

public final class L1_L1__S1_L1__S2__S2_Test_jcstress
    extends Runner<IIIII_Result> {
  /**
   * Sync for the current round, shared by all four workers. A worker replaces it between rounds,
   * and the others read it afresh at the start of their next round, which is why the field is
   * volatile.
   */
  volatile WorkerSync workerSync;

  public L1_L1__S1_L1__S2__S2_Test_jcstress(ForkedTestConfig conf) {
    super(conf);
  }

  @Override
  public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }

  
      /**
       * One-shot thread that calls actor1 once on the single instance and result built by
       * evbelix_sanityCheck_API. The outer field is given null at its only construction site.
       */
      private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1_L1__S2__S2_Test outer;
        L1_L1__S1_L1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1_L1__S2__S2_Test outer, L1_L1__S1_L1__S2__S2_Test s, IIIII_Result r) {
          super("EvbelixThread_APICheck_actor1");
          this.outer = outer;
          this.s = s;
          this.r = r;
        }

        @Override
        public void internalRun() {
          s.actor1(r);
        }

        @Override
        public void purge() {
          outer = null;
          s = null;
          r = null;
        }
      }
      
      /**
       * Same as the actor1 check thread but calls actor2, which also receives the shared result.
       */
      private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1_L1__S2__S2_Test outer;
        L1_L1__S1_L1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1_L1__S2__S2_Test outer, L1_L1__S1_L1__S2__S2_Test s, IIIII_Result r) {
          super("EvbelixThread_APICheck_actor2");
          this.outer = outer;
          this.s = s;
          this.r = r;
        }

        @Override
        public void internalRun() {
          s.actor2(r);
        }

        @Override
        public void purge() {
          outer = null;
          s = null;
          r = null;
        }
      }
      
      /**
       * Calls actor3 on the shared instance; actor3 takes no result argument.
       */
      private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1_L1__S2__S2_Test outer;
        L1_L1__S1_L1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S1_L1__S2__S2_Test outer, L1_L1__S1_L1__S2__S2_Test s, IIIII_Result r) {
          super("EvbelixThread_APICheck_actor3");
          this.outer = outer;
          this.s = s;
          this.r = r;
        }

        @Override
        public void internalRun() {
          s.actor3();
        }

        @Override
        public void purge() {
          outer = null;
          s = null;
          r = null;
        }
      }
      
      /**
       * Calls actor4 on the shared instance, likewise with no result argument.
       */
      private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__S1_L1__S2__S2_Test outer;
        L1_L1__S1_L1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__S1_L1__S2__S2_Test outer, L1_L1__S1_L1__S2__S2_Test s, IIIII_Result r) {
          super("EvbelixThread_APICheck_actor4");
          this.outer = outer;
          this.s = s;
          this.r = r;
        }

        @Override
        public void internalRun() {
          s.actor4();
        }

        @Override
        public void purge() {
          outer = null;
          s = null;
          r = null;
        }
      }
      
  /**
   * All four check threads share one instance and one result, so the arbiter sees the combined
   * effect of one run of each actor, and exactly one sample is recorded.
   */
  private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
    L1_L1__S1_L1__S2__S2_Test s = new L1_L1__S1_L1__S2__S2_Test();
    IIIII_Result r = new IIIII_Result();
      
      VoidThread actorThr1 = new EvbelixThread_APICheck_actor1(null, s, r);
      VoidThread actorThr2 = new EvbelixThread_APICheck_actor2(null, s, r);
      VoidThread actorThr3 = new EvbelixThread_APICheck_actor3(null, s, r);
      VoidThread actorThr4 = new EvbelixThread_APICheck_actor4(null, s, r);
      
      // All four threads are started before any join so the actors can overlap in time.
      actorThr1.start();
      actorThr2.start();
      actorThr3.start();
      actorThr4.start();
      // Joins go in order 1 to 4, and the first throwable found is rethrown at once. In that case
      // the later threads are neither joined nor purged, and nothing is recorded.
      actorThr1.join();
      if (actorThr1.throwable() != null) {
          throw actorThr1.throwable();
      }
      actorThr1.purge();
      actorThr2.join();
      if (actorThr2.throwable() != null) {
          throw actorThr2.throwable();
      }
      actorThr2.purge();
      actorThr3.join();
      if (actorThr3.throwable() != null) {
          throw actorThr3.throwable();
      }
      actorThr3.purge();
      actorThr4.join();
      if (actorThr4.throwable() != null) {
          throw actorThr4.throwable();
      }
      actorThr4.purge();
      // The arbiter runs only after every join has returned, so it reads the state left once all
      // four actors finished.
      s.arbiter(r);
      counter.record(r, 1);
    }
  
    
      /**
       * Estimator worker that runs actor1 on every instance/result pair in the batch. It returns
       * the difference in AllocProfileSupport.getAllocatedBytes taken before and after the loop on
       * this thread.
       */
      private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor1");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }

        @Override
        public long internalRun() {
          long startAlloc = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor1(ss, rs, size);
          return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
          for (int i = 0; i < size; i++) {
            ss[i].actor1(rs[i]);
          }
        }

        @Override
        public void purge() {
          this.ss = null;
          this.rs = null;
        }
      }
      
      /**
       * Same as the actor1 estimator thread, but calls actor2 on each pair.
       */
      private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor2");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }

        @Override
        public long internalRun() {
          long startAlloc = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor2(ss, rs, size);
          return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
          for (int i = 0; i < size; i++) {
            ss[i].actor2(rs[i]);
          }
        }

        @Override
        public void purge() {
          this.ss = null;
          this.rs = null;
        }
      }
      
      /**
       * Calls actor3 on each instance; actor3 takes no result, so rs is not indexed in this loop.
       */
      private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor3");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }

        @Override
        public long internalRun() {
          long startAlloc = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor3(ss, rs, size);
          return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
          for (int i = 0; i < size; i++) {
            ss[i].actor3();
          }
        }

        @Override
        public void purge() {
          this.ss = null;
          this.rs = null;
        }
      }
      
      /**
       * Calls actor4 on each instance, likewise without a result.
       */
      private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1__S1_L1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
          super("EvbelixThread_ResourceCheck_actor4");
          this.ss = ss;
          this.rs = rs;
          this.size = size;
        }

        @Override
        public long internalRun() {
          long startAlloc = AllocProfileSupport.getAllocatedBytes();
          evbelix_check_actor4(ss, rs, size);
          return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
          for (int i = 0; i < size; i++) {
            ss[i].actor4();
          }
        }

        @Override
        public void purge() {
          this.ss = null;
          this.rs = null;
        }
      }
      
  /**
   * Runs one batch of size pairs for config.adjustStrideCount. base[0] collects allocated bytes
   * and base[1] elapsed nanoseconds, and both are added to whatever the caller already holds in
   * them.
   */
  private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIIII_Result> counter;
    public TestResourceEstimator(Counter<IIIII_Result> counter) {
      this.counter = counter;
    }

    @Override
    public void runWith(int size, long[] base) {
      // Time and allocation are sampled before the arrays are built, so setup cost is counted in
      // both totals.
      long startTime = System.nanoTime();
      long startAlloc = AllocProfileSupport.getAllocatedBytes();
      
      L1_L1__S1_L1__S2__S2_Test[] ss = new L1_L1__S1_L1__S2__S2_Test[size];
      IIIII_Result[] rs = new IIIII_Result[size];
      for (int i = 0; i < size; i++) {
        L1_L1__S1_L1__S2__S2_Test s = new L1_L1__S1_L1__S2__S2_Test();
        IIIII_Result r = new IIIII_Result();
        rs[i] = r;
        ss[i] = s;
      }

      // Every thread walks the whole batch with its own actor, so each pair gets all four actors
      // applied, in whatever interleaving the threads produce.
      LongThread thr1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
      LongThread thr2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
      LongThread thr3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
      LongThread thr4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
      thr1.start();
      thr2.start();
      thr3.start();
      thr4.start();
      // Each join has its own try block. If one join is interrupted, that thread's bytes are not
      // added and it is not purged, but the method still goes on to wait for the remaining
      // threads.
      try {
      thr1.join();
      base[0] += thr1.result();
      thr1.purge();
      } catch (InterruptedException e) {}
      try {
      thr2.join();
      base[0] += thr2.result();
      thr2.purge();
      } catch (InterruptedException e) {}
      try {
      thr3.join();
      base[0] += thr3.result();
      thr3.purge();
      } catch (InterruptedException e) {}
      try {
      thr4.join();
      base[0] += thr4.result();
      thr4.purge();
      } catch (InterruptedException e) {}
      
      // Arbiters run only after all joins, so each sees all four actors' effects on its instance.
      // Each pair then adds one sample to the counter.
      for (int i = 0; i < size; i++) {
        ss[i].arbiter(rs[i]);
      }
      for (int i = 0; i < size; i++) {
        counter.record(rs[i], 1);
      }
      long endTime = System.nanoTime();
      long endAlloc = AllocProfileSupport.getAllocatedBytes();
      // base[0] ends up with the four workers' own allocation deltas plus the calling thread's
      // delta from start to end.
      base[0] += endAlloc - startAlloc;
      base[1] += endTime - startTime;
    }
  }
  
  /**
   * Samples recorded while the estimator runs go into the counter passed to sanityCheck, the same
   * one the API check uses.
   */
  private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }

  @Override
  public ArrayList<CounterThread<IIIII_Result>> internalRun() {
    // One instance and one result per slot across all strides; for example, strideSize 100 and
    // strideCount 5 give 500 slots. The product is computed in int.
    int totalSize = config.strideSize * config.strideCount;
    L1_L1__S1_L1__S2__S2_Test[] ss = new L1_L1__S1_L1__S2__S2_Test[totalSize];
    IIIII_Result[] rs = new IIIII_Result[totalSize];
    for (int i = 0; i < totalSize; i++) {
      ss[i] = new L1_L1__S1_L1__S2__S2_Test();
      rs[i] = new IIIII_Result();
    }
    // Four parties, one per actor thread. The sync is stored in the volatile field before any
    // worker starts, so each worker's first read finds it.
    WorkerSync s = new WorkerSync(false, 4, config.spinLoopStyle);
    workerSync = s;
    // Cleared before the workers start. Syncs built between rounds copy this flag when they are
    // made, which is how the later stop reaches the workers.
    control.stopping = false;

    // This bind is tried on the calling thread and any exception is ignored. Each worker binds
    // itself separately to its own entry of localAffinityMap.
    if (config.localAffinity) {
      try {
        AffinitySupport.tryBind();
      } catch (Exception e) {}
    }

    ArrayList<CounterThread<IIIII_Result>> list = new ArrayList<>(4);
    // All four workers share the same ss and rs arrays. The s argument is null for every one;
    // workers take their instances from ss.
    list.add(new L1_L1__S1_L1__S2__S2_Test_jcstress.EvbelixThread_actor1(ss, rs, null));
		list.add(new L1_L1__S1_L1__S2__S2_Test_jcstress.EvbelixThread_actor2(ss, rs, null));
		list.add(new L1_L1__S1_L1__S2__S2_Test_jcstress.EvbelixThread_actor3(ss, rs, null));
		list.add(new L1_L1__S1_L1__S2__S2_Test_jcstress.EvbelixThread_actor4(ss, rs, null));
  
    for (CounterThread<IIIII_Result> t : list) {
      t.start();
    }

    // The run lasts config.time milliseconds. With 0 or less there is no sleep, and the stop flag
    // is raised straight away.
    if (config.time > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(config.time);
      } catch (InterruptedException e) {}
    }

    // Raised after the sleep. The method returns without joining the workers, handing back the
    // list of started threads.
    control.stopping = true;
    return list;
  }

  /**
   * Judges and records this actor's quarter of the slots without clearing them; it is used on the
   * stopping round. The bounds use integer division: with size 10, actors 0 to 3 get 0–2, 2–5, 5–7
   * and 7–10. The four slices therefore meet end to end and together cover every slot once. The s
   * parameter is overwritten with ss[i] for each slot, so the value passed in is never read.
   */
  public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L1__S2__S2_Test s, int size, int actorIndex) {
    int start = actorIndex * size / 4;
          int end = (actorIndex + 1) * size / 4;

          for (int i = start; i < end; i++) {
            IIIII_Result r = rs[i];
            s = ss[i];

            
          s.arbiter(r);

          counter.record(r, 1);
            
          }
  }

  /**
   * Same slice split as evbelix_ni_consume_final. After each element is judged and recorded, it
   * is put back to its starting state so the next round starts from zeros.
   */
  public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L1__S2__S2_Test s, int size, int actorIndex) {
    int start = actorIndex * size / 4;
          int end = (actorIndex + 1) * size / 4;

          // Only the slots in this actor's slice are touched, so no two workers judge or reset the
          // same element.
          for (int i = start; i < end; i++) {
            IIIII_Result r = rs[i];
            s = ss[i];

            
          // The arbiter runs before x1 and x2 are cleared, so it works on the values the actors
          // left in this round.
          s.arbiter(r);

          s.x1 = 0;
            
            s.x2 = 0;
            
          // Recording comes before r1 to r5 are zeroed, so the counter receives the observed
          // values rather than zeros.
          counter.record(r, 1);
            
          r.r1 = 0;
            
          r.r2 = 0;
            
          r.r3 = 0;
            
          r.r4 = 0;
            
          r.r5 = 0;
            
          }
  }

  /**
   * Worker that applies actor1 to every slot, stride by stride, round after round, until a round's
   * sync reports stopping. It then returns the counter holding the results it judged.
   */
  public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
    L1_L1__S1_L1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__S1_L1__S2__S2_Test s;

    public EvbelixThread_actor1(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L1__S2__S2_Test s) {
      super("EvbelixThread_actor1");
      this.ss = ss;
      this.rs = rs;
      this.s = s;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
      return evbelix_iteration_actor1();
    }

            /**
             * Each pass over all strides is one round. Both sizes are read from config on each
             * call, so they must not change while the workers run.
             */
            private Counter<IIIII_Result> evbelix_iteration_actor1() {
          int totalSize = config.strideSize * config.strideCount;
          int strideSize = config.strideSize;

          Counter<IIIII_Result> counter = new Counter<>();

          if (config.localAffinity) {
            // Index 0 of localAffinityMap belongs to actor1; the other workers use indexes 1 to 3.
            AffinitySupport.bind(config.localAffinityMap[0]);
          }

          while (true) {
            // The local copy pins this round's sync even if another worker installs a new one in
            // workerSync before this worker finishes the round.
            WorkerSync s = workerSync;

            int ourCheckpoint = 0;

            for (int base = 0; base < totalSize; base += strideSize) {

              evbelix_stride_actor1(base, base + strideSize);

              // The target rises by 4 per stride, one per worker. With strideCount 3, for example,
              // a worker waits on 4, then 8, then 12.
              ourCheckpoint += 4;
              s.awaitCheckpoint(ourCheckpoint);
            }

            // This branch is reached only after the round's last checkpoint. Actor index 0 takes
            // the first quarter of the slots, whichever actor last touched them.
            if (s.stopping)  {
              evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
              return counter;
            } else {
              evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
              // Only a worker for which tryStartUpdate succeeds builds the next sync, carrying the
              // current control.stopping. Every worker calls postUpdate whether or not it built
              // the sync.
              if (s.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
            }
          }
        }

        private void evbelix_stride_actor1(int base, int limit) {
          L1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
          IIIII_Result[] rs = this.rs;
          for (int c = base; c < limit; c++) {

            L1_L1__S1_L1__S2__S2_Test s = ss[c];
                    IIIII_Result r = rs[c];
                    // The field read on r goes into an unused local; the annotation stops it being
                    // flagged as unused.
                    @SuppressWarnings("unused")
                    int trap = r.evbelix_trap;
            s.actor1(r);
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
   * Worker for actor2: the same loop as EvbelixThread_actor1, but bound to localAffinityMap[1] and
   * consuming the second quarter (index 1).
   */
  public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
    L1_L1__S1_L1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__S1_L1__S2__S2_Test s;

    public EvbelixThread_actor2(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L1__S2__S2_Test s) {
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
          int totalSize = config.strideSize * config.strideCount;
          int strideSize = config.strideSize;

          Counter<IIIII_Result> counter = new Counter<>();

          if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
          }

          while (true) {
            WorkerSync s = workerSync;

            int ourCheckpoint = 0;

            for (int base = 0; base < totalSize; base += strideSize) {

              evbelix_stride_actor2(base, base + strideSize);

              ourCheckpoint += 4;
              s.awaitCheckpoint(ourCheckpoint);
            }

            if (s.stopping)  {
              // Index 1 selects the second quarter, from size/4 up to 2*size/4 with integer
              // division.
              evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
              return counter;
            } else {
              evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
              if (s.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
            }
          }
        }

        private void evbelix_stride_actor2(int base, int limit) {
          L1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
          IIIII_Result[] rs = this.rs;
          for (int c = base; c < limit; c++) {

            L1_L1__S1_L1__S2__S2_Test s = ss[c];
                    IIIII_Result r = rs[c];
                    @SuppressWarnings("unused")
                    int trap = r.evbelix_trap;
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
   * Worker for actor3, bound to localAffinityMap[2] and consuming the third quarter. Its strides
   * call actor3 with no result, so they do not touch rs.
   */
  public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
    L1_L1__S1_L1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__S1_L1__S2__S2_Test s;

    public EvbelixThread_actor3(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L1__S2__S2_Test s) {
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
          int totalSize = config.strideSize * config.strideCount;
          int strideSize = config.strideSize;

          Counter<IIIII_Result> counter = new Counter<>();

          if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
          }

          while (true) {
            WorkerSync s = workerSync;

            int ourCheckpoint = 0;

            for (int base = 0; base < totalSize; base += strideSize) {

              evbelix_stride_actor3(base, base + strideSize);

              ourCheckpoint += 4;
              s.awaitCheckpoint(ourCheckpoint);
            }

            if (s.stopping)  {
              // Index 2 selects the third quarter of the slots for the final judging.
              evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
              return counter;
            } else {
              evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
              if (s.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
            }
          }
        }

        private void evbelix_stride_actor3(int base, int limit) {
          L1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
          IIIII_Result[] rs = this.rs;
          for (int c = base; c < limit; c++) {
            ss[c].actor3();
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
   * Worker for actor4, bound to localAffinityMap[3] and consuming the last quarter, which ends
   * exactly at totalSize because 4*size/4 equals size.
   */
  public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
    L1_L1__S1_L1__S2__S2_Test[] ss;
    IIIII_Result[] rs;
    L1_L1__S1_L1__S2__S2_Test s;

    public EvbelixThread_actor4(L1_L1__S1_L1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1__S1_L1__S2__S2_Test s) {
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
          int totalSize = config.strideSize * config.strideCount;
          int strideSize = config.strideSize;

          Counter<IIIII_Result> counter = new Counter<>();

          if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
          }

          while (true) {
            WorkerSync s = workerSync;

            int ourCheckpoint = 0;

            for (int base = 0; base < totalSize; base += strideSize) {

              evbelix_stride_actor4(base, base + strideSize);

              ourCheckpoint += 4;
              s.awaitCheckpoint(ourCheckpoint);
            }

            if (s.stopping)  {
              evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 3);
              return counter;
            } else {
              evbelix_consume_reinit(counter, ss, rs, null, totalSize, 3);
              if (s.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
            }
          }
        }

        /**
         * Like actor3's stride, this passes no result, so only ss is indexed.
         */
        private void evbelix_stride_actor4(int base, int limit) {
          L1_L1__S1_L1__S2__S2_Test[] ss = this.ss;
          IIIII_Result[] rs = this.rs;
          for (int c = base; c < limit; c++) {
            ss[c].actor4();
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
