/*
 * Runs the four actor methods of S1__S1_S1__S2__S2_S1_Test concurrently over arrays of fresh
 * instances and counts the II_Result values that each instance's arbiter yields. sanityCheck first
 * runs all four actors once on a single instance, then lets the config size strides by timing
 * allocation-measured trial runs. internalRun then fills shared arrays, starts one worker per
 * actor, sleeps for the configured time and raises control.stopping. Each worker walks every
 * stride, meets the others at WorkerSync checkpoints, and then scores and resets its own quarter
 * of the arrays. A worker returns only once it sees a WorkerSync created after the stop flag was
 * raised.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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

public final class S1__S1_S1__S2__S2_S1_Test_jcstress extends Runner<II_Result> {

   /**
    * Shared by all four workers and replaced between rounds; volatile so a replacement published
    * by one worker is seen by the others when they read the field at the start of their next
    * round.
    */
   volatile WorkerSync workerSync;

   public S1__S1_S1__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    
    /**
     * The API check runs before the resource check, so an exception from an actor or the arbiter
     * surfaces on one instance before any stride sizing is done.
     */
    @Override
    public void sanityCheck(Counter<II_Result> c) throws Throwable {
        evbelix_sanityCheck_API(c);
        evbelix_sanityCheck_Resource(c);
    }

    /**
     * The four APICheck thread classes differ only in which actor they call; each runs its actor
     * once on the shared instance, and purge drops the held references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
      S1__S1_S1__S2__S2_S1_Test t;
      S1__S1_S1__S2__S2_S1_Test s;
      II_Result r;

      public EvbelixThread_APICheck_actor1(S1__S1_S1__S2__S2_S1_Test t, S1__S1_S1__S2__S2_S1_Test s, II_Result r) {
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
      S1__S1_S1__S2__S2_S1_Test t;
      S1__S1_S1__S2__S2_S1_Test s;
      II_Result r;

      public EvbelixThread_APICheck_actor2(S1__S1_S1__S2__S2_S1_Test t, S1__S1_S1__S2__S2_S1_Test s, II_Result r) {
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
      S1__S1_S1__S2__S2_S1_Test t;
      S1__S1_S1__S2__S2_S1_Test s;
      II_Result r;

      public EvbelixThread_APICheck_actor3(S1__S1_S1__S2__S2_S1_Test t, S1__S1_S1__S2__S2_S1_Test s, II_Result r) {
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
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
      S1__S1_S1__S2__S2_S1_Test t;
      S1__S1_S1__S2__S2_S1_Test s;
      II_Result r;

      public EvbelixThread_APICheck_actor4(S1__S1_S1__S2__S2_S1_Test t, S1__S1_S1__S2__S2_S1_Test s, II_Result r) {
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
     * Starts all four actors on one instance and result object, then joins them in order 1 to 4.
     * The first throwable found in that order is rethrown, so later threads are not purged and no
     * result is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> c) throws Throwable{
        S1__S1_S1__S2__S2_S1_Test s = new S1__S1_S1__S2__S2_S1_Test();
        II_Result r = new II_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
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
        // The arbiter runs only after all four joins have returned, so it sees every actor's
        // writes; exactly one result is recorded with count 1.
        s.arbiter(r);
        c.record(r, 1L);
    }
    /**
     * The four ResourceCheck thread classes differ only in which actor they call on every element
     * of the shared array; each returns the bytes its own thread allocated while doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread{
        S1__S1_S1__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, int size){
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is read before and after the loop on the same thread, so the returned
            // difference covers only this actor's calls over all size instances.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor1(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread{
        S1__S1_S1__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, int size){
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor2(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread{
        S1__S1_S1__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, int size){
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor3(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread{
        S1__S1_S1__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, int size){
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }
        private void evbelix_check_actor4(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
/**
 * Lets the config try a candidate count of instances and learn what a run of that size costs in
 * allocated bytes and elapsed time.
 */
private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<II_Result> counter;

      public TestResourceEstimator(Counter<II_Result> counter) {
          this.counter = counter;
      }

      @Override
      public void runWith(int count, long[] sink) {
          long startTime = System.nanoTime();
          long startBytes = AllocProfileSupport.getAllocatedBytes();
          S1__S1_S1__S2__S2_S1_Test[] ss = new S1__S1_S1__S2__S2_S1_Test[count];
          II_Result[] rs = new II_Result[count];
          for (int c = 0; c < count; c++) {
              S1__S1_S1__S2__S2_S1_Test s = new S1__S1_S1__S2__S2_S1_Test();
              II_Result r = new II_Result();
              ss[c] = s;
              rs[c] = r;
          }
          LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
          LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
          LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
          LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);
          t1.start();
          t2.start();
          t3.start();
          t4.start();
          // An interrupted join skips that thread's result and purge without failing, so its bytes
          // are left out of sink[0] for this run.
          try {
              t1.join();
              sink[0] += t1.result();
              t1.purge();
          } catch (InterruptedException e) {
          }
          try {
              t2.join();
              sink[0] += t2.result();
              t2.purge();
          } catch (InterruptedException e) {
          }
          try {
              t3.join();
              sink[0] += t3.result();
              t3.purge();
          } catch (InterruptedException e) {
          }
          try {
              t4.join();
              sink[0] += t4.result();
              t4.purge();
          } catch (InterruptedException e) {
          }
          // Arbiters run only after all joins, then every result is recorded once; with count 0
          // neither loop body runs.
          for (int c = 0; c < count; c++) {
              ss[c].arbiter(rs[c]);
          }
          for (int c = 0; c < count; c++) {
              counter.record(rs[c], 1);
          }
          long endTime = System.nanoTime();
          long endBytes = AllocProfileSupport.getAllocatedBytes();
          // Caller-thread allocation covers the arrays, instances, threads and recording. For
          // example, if the actor threads report 400, 0, 0 and 100 bytes and the caller saw 2000,
          // sink[0] grows by 2500.
          sink[0] += endBytes - startBytes;
          sink[1] += endTime - startTime;
      }
}

    /**
     * The estimator records into the same counter, so results from these trial runs are tallied
     * alongside the main run's.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {

        // For example, strideSize 100 and strideCount 10 give 1000 instances; the stride loops
        // assume size is a whole multiple of strideSize.
        int size = config.strideSize * config.strideCount;
        S1__S1_S1__S2__S2_S1_Test[] ss = new S1__S1_S1__S2__S2_S1_Test[size];
        II_Result[] rs = new II_Result[size];
        for (int c = 0; c < size; c++){
            S1__S1_S1__S2__S2_S1_Test s = new S1__S1_S1__S2__S2_S1_Test();
            II_Result r = new II_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // Starts with the stop flag false and 4 parties, one per worker thread created below.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A failed bind of the calling thread is ignored; the workers bind separately from
        // localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e){ /* do nothing */
            }
        }

        // The test argument is passed as null to every worker; each worker shares the same ss and
        // rs arrays.
        ArrayList<CounterThread<II_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for(CounterThread<II_Result> thread : list) {
            thread.start();
        }

        // With time 0 or less there is no sleep, so stopping is raised right after the threads
        // start and they finish after their first round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* ignore!*/
            }
        }

        // Workers do not read this flag directly; it takes effect when the next WorkerSync is
        // built with control.stopping as its stop flag.
        control.stopping = true;

        // The returned threads may still be running; each stops after the round in which it sees a
        // stopping WorkerSync.
        return list;
    }

    /**
     * Scores one quarter of the arrays without resetting them, because the calling worker returns
     * right after this.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter,
                                              S1__S1_S1__S2__S2_S1_Test[] ss,
                                              II_Result[] rs,
                                              S1__S1_S1__S2__S2_S1_Test test,
                                              int size,
                                              int offset) {

        // Quarters come from integer division on shared bounds, so they touch and cover 0..size
        // with no overlap; for size 10 the offsets 0 to 3 give [0,2), [2,5), [5,7) and [7,10).
        int min = (offset + 0) * size / 4;
        int max = (offset + 1) * size / 4;
        for (int c = min; c < max; c++) {
            II_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Scores the same quarter as the final version, then zeroes the instance fields and the result
     * so the next round starts from fresh state.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter,
                                              S1__S1_S1__S2__S2_S1_Test[] ss,
                                              II_Result[] rs,
                                              S1__S1_S1__S2__S2_S1_Test test,
                                              int size,
                                              int offset) {

        int min = (offset + 0) * size / 4;
        int max = (offset + 1) * size / 4;
        for (int c = min; c < max; c++) {
            II_Result r = rs[c];
            S1__S1_S1__S2__S2_S1_Test s = ss[c];
            // The arbiter must read the instance before x1 and x2 are cleared, and the result must
            // be recorded before r1 and r2 are cleared.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * The four worker classes differ only in which actor they run, which affinity map entry they
     * bind to, and the quarter offset 0 to 3 they consume; actor1 uses index 0 and offset 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1__S1_S1__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S2__S2_S1_Test test;

        public EvbelixThread_actor1(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1_S1__S2__S2_S1_Test test) {
              super("EvbelixThread_actor1");
              this.ss = ss;
              this.rs = rs;
              this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops in rounds until a stopping WorkerSync is seen, collecting this worker's quarter of
         * the results into a counter of its own that is returned at the end.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            // Binds this thread to the CPU entry for actor index 0; the other workers use entries
            // 1, 2 and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The field is read once per round, so every checkpoint and the stop check in this
                // round use the same object even if another worker replaces the field meanwhile.
                WorkerSync s = workerSync;
                int checkpoints = 0;
                // Each pass runs the actor on indices [idx, idx + stride); for size 1000 and
                // stride 100 that is 10 strides and 10 checkpoints.
                for (int idx = 0; idx < size; idx += stride) {
                    evbelix_stride_actor1(idx, idx + stride);
                    // The argument grows by 4 per stride (4, 8, 12, ...), matching the 4 parties
                    // given to WorkerSync, and every worker passes the same sequence.
                    s.awaitCheckpoint(checkpoints += 4);
                }
                // Consuming happens only after the last checkpoint of the round, so every actor
                // has finished its calls on all instances before any arbiter runs.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 0);
                    // Only a worker whose tryStartUpdate returns true builds the next WorkerSync,
                    // copying the current control.stopping into it; every worker then calls
                    // postUpdate.
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * Copies the fields into locals before the loop; the bounds come from the caller's stride
         * walk and stay within 0..size.
         */
        private void evbelix_stride_actor1(int start, int end) {
          S1__S1_S1__S2__S2_S1_Test[] ss = this.ss;
          II_Result[] rs = this.rs;
          for (int c = start; c < end; c++){
              ss[c].actor1();
          }
        }

        /**
         * Clears the held arrays once the worker is finished with them; the counter it returned is
         * kept separately by the caller.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same loop as actor1, with actor2, affinity entry 1 and quarter offset 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1__S1_S1__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S2__S2_S1_Test test;

        public EvbelixThread_actor2(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1_S1__S2__S2_S1_Test test) {
              super("EvbelixThread_actor2");
              this.ss = ss;
              this.rs = rs;
              this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpoints = 0;
                for (int idx = 0; idx < size; idx += stride) {
                    evbelix_stride_actor2(idx, idx + stride);
                    s.awaitCheckpoint(checkpoints += 4);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 1);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
          S1__S1_S1__S2__S2_S1_Test[] ss = this.ss;
          II_Result[] rs = this.rs;
          for (int c = start; c < end; c++){
              ss[c].actor2();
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
     * Same loop as actor1, with actor3, affinity entry 2 and quarter offset 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1__S1_S1__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S2__S2_S1_Test test;

        public EvbelixThread_actor3(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1_S1__S2__S2_S1_Test test) {
              super("EvbelixThread_actor3");
              this.ss = ss;
              this.rs = rs;
              this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpoints = 0;
                for (int idx = 0; idx < size; idx += stride) {
                    evbelix_stride_actor3(idx, idx + stride);
                    s.awaitCheckpoint(checkpoints += 4);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 2);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int start, int end) {
          S1__S1_S1__S2__S2_S1_Test[] ss = this.ss;
          II_Result[] rs = this.rs;
          for (int c = start; c < end; c++){
              ss[c].actor3();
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
     * Same loop as actor1, with actor4, affinity entry 3 and quarter offset 3, which takes the
     * last quarter up to size.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1__S1_S1__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1__S1_S1__S2__S2_S1_Test test;

        public EvbelixThread_actor4(S1__S1_S1__S2__S2_S1_Test[] ss, II_Result[] rs, S1__S1_S1__S2__S2_S1_Test test) {
              super("EvbelixThread_actor4");
              this.ss = ss;
              this.rs = rs;
              this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checkpoints = 0;
                for (int idx = 0; idx < size; idx += stride) {
                    evbelix_stride_actor4(idx, idx + stride);
                    s.awaitCheckpoint(checkpoints += 4);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, test, size, 3);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor4(int start, int end) {
          S1__S1_S1__S2__S2_S1_Test[] ss = this.ss;
          II_Result[] rs = this.rs;
          for (int c = start; c < end; c++){
              ss[c].actor4();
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
