/*
 * Runs the test class from three worker threads and counts the outcomes it sees. A sanity pass
 * first runs each actor once on a fresh instance. It then measures time and allocation of whole
 * batches so the config can adjust the stride count. The main run preallocates instances, starts
 * one thread per actor, sleeps for the configured time and raises a stop flag. Each worker walks
 * the shared arrays stride by stride and meets the others at a checkpoint after every stride. It
 * then judges and records its own third of the array before the next round.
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

public final class L1_L2__S1_L3__S2_S3_Test_jcstress extends Runner<IIIIII_Result> {

    /**
     * Workers read this once at the start of each round, and one of them may swap in a new one
     * between rounds. It is volatile so the swap becomes visible to the other two.
     */
    volatile WorkerSync workerSync;

    public L1_L2__S1_L3__S2_S3_Test_jcstress(ForkedTestConfig config) {
          super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIIII_Result> cnt) throws Throwable {
          // The API pass comes first, so an actor that throws fails the check before any batch
          // sizing is done.
          evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
          }

    /**
     * One-shot thread that runs actor1 once on a single instance. Whatever it throws is read back
     * by the caller through throwable().
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1_L3__S2_S3_Test owner;
        L1_L2__S1_L3__S2_S3_Test test;
        IIIIII_Result result;

          public EvbelixThread_APICheck_actor1(L1_L2__S1_L3__S2_S3_Test owner, L1_L2__S1_L3__S2_S3_Test test, IIIIII_Result result) {
              super("EvbelixThread_APICheck_actor1");
              this.owner = owner;
              this.test = test;
              this.result = result;
          }

          @Override
          public void internalRun() {
            test.actor1(result);
          }

          @Override
          public void purge() {
              owner = null;
            test = null;
            result = null;
          }
      }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1_L3__S2_S3_Test owner;
        L1_L2__S1_L3__S2_S3_Test test;
        IIIIII_Result result;

          public EvbelixThread_APICheck_actor2(L1_L2__S1_L3__S2_S3_Test owner, L1_L2__S1_L3__S2_S3_Test test, IIIIII_Result result) {
              super("EvbelixThread_APICheck_actor2");
              this.owner = owner;
              this.test = test;
              this.result = result;
          }

          @Override
          public void internalRun() {
            test.actor2(result);
          }

          @Override
          public void purge() {
              owner = null;
            test = null;
            result = null;
          }
      }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1_L3__S2_S3_Test owner;
        L1_L2__S1_L3__S2_S3_Test test;
        IIIIII_Result result;

          public EvbelixThread_APICheck_actor3(L1_L2__S1_L3__S2_S3_Test owner, L1_L2__S1_L3__S2_S3_Test test, IIIIII_Result result) {
              super("EvbelixThread_APICheck_actor3");
              this.owner = owner;
              this.test = test;
              this.result = result;
          }

          @Override
          public void internalRun() {
            test.actor3();
          }

          @Override
          public void purge() {
              owner = null;
            test = null;
            result = null;
          }
      }

    /**
     * Runs all three actors at once on one fresh instance and one result. It joins each thread in
     * turn and rethrows its throwable, if any, before moving to the next. The single outcome is
     * recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> cnt) throws Throwable {
        L1_L2__S1_L3__S2_S3_Test test = new L1_L2__S1_L3__S2_S3_Test();
        IIIIII_Result result = new IIIIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        t1.start();
        t2.start();
        t3.start();
        t1.join();
        if (t1.throwable() != null) { throw t1.throwable(); }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); }
        t3.purge();
          // The arbiter runs only after all three joins, so it sees every write the actors made.
          test.arbiter(result);
          cnt.record(result, 1);
    }

    /**
     * Runs actor1 over the first size instances. It returns the change in getAllocatedBytes()
     * measured from just before the loop to just after it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1_L3__S2_S3_Test[] tests;
        IIIIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1_L3__S2_S3_Test[] tests, IIIIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_L2__S1_L3__S2_S3_Test[] tests, IIIIII_Result[] results, int size) {
            for (int j = 0; j < size; j++) {
                tests[j].actor1(results[j]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1_L3__S2_S3_Test[] tests;
        IIIIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1_L3__S2_S3_Test[] tests, IIIIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_L2__S1_L3__S2_S3_Test[] tests, IIIIII_Result[] results, int size) {
            for (int j = 0; j < size; j++) {
                tests[j].actor2(results[j]);
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1_L3__S2_S3_Test[] tests;
        IIIIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1_L3__S2_S3_Test[] tests, IIIIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_L2__S1_L3__S2_S3_Test[] tests, IIIIII_Result[] results, int size) {
            for (int j = 0; j < size; j++) {
                tests[j].actor3();
            }
        }

        @Override
        public void purge() {
            tests = null;
            results = null;
        }
    }

    /**
     * Runs one complete batch of a given size so its cost in time and allocation can be measured.
     * The outcomes it produces are recorded into the same counter as the sanity run.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

          final Counter<IIIIII_Result> cnt;

                public TestResourceEstimator(Counter<IIIIII_Result> cnt) {
                      this.cnt = cnt;
                }

          /**
           * res[0] gets each worker's allocation delta plus the delta over the whole call, which
           * includes building the arrays. res[1] gets the elapsed nanoseconds. Both use +=, so
           * several calls can sum into one array.
           */
          @Override
          public void runWith(int size, long[] res) {
              long t = System.nanoTime();
              long a = AllocProfileSupport.getAllocatedBytes();
                                                L1_L2__S1_L3__S2_S3_Test[] tests = new L1_L2__S1_L3__S2_S3_Test[size];
                                IIIIII_Result[] results = new IIIIII_Result[size];;
              for (int i = 0; i < size; i++) {
                                    L1_L2__S1_L3__S2_S3_Test t1 = new L1_L2__S1_L3__S2_S3_Test();;
              IIIIII_Result r1 = new IIIIII_Result();;
                tests[i] = t1;
                results[i] = r1;
              }
              LongThread t1 = new EvbelixThread_ResourceCheck_actor1(tests, results, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(tests, results, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(tests, results, size);
                                          t1.start();
            t2.start();
            t3.start();
              // If a join is interrupted, that worker's allocation is not added and it is not
              // purged, but the remaining joins still run.
              try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
              } catch (InterruptedException e) {/*do nothing*/}
        try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
              } catch (InterruptedException e) {/*do nothing*/}
        try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
              } catch (InterruptedException e) {/*do nothing*/}
        // Every instance is judged only after all three workers have been joined, so each is in
        // its final state. Recording happens in a separate pass afterwards.
        for (int i = 0; i < size; i++) {
                tests[i].arbiter(results[i]);
              }
              for (int i = 0; i < size; i++) {
                    cnt.record(results[i], 1);
              }
            t = System.nanoTime() - t;
              a = AllocProfileSupport.getAllocatedBytes() - a;
            res[0] += a;
            res[1] += t;
          }
    }

    /**
     * The config adjusts the stride count using this estimator. Any outcomes runWith produces
     * along the way land in cnt as well.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> cnt) throws Throwable {
          TestResourceEstimator est = new TestResourceEstimator(cnt);
          config.adjustStrideCount(est);
          }

    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // Despite its name this is the total instance count, stride length times stride count. For
        // example, 2 * 3 = 6 instances make the strides [0,2), [2,4) and [4,6).
        int strideSize = config.strideSize * config.strideCount;
        L1_L2__S1_L3__S2_S3_Test[] tests = new L1_L2__S1_L3__S2_S3_Test[strideSize];
        IIIIII_Result[] results = new IIIIII_Result[strideSize];
        for (int i = 0; i < strideSize; i++) {
            tests[i] = new L1_L2__S1_L3__S2_S3_Test();
            results[i] = new IIIIII_Result();
        }
        // The sync is built for three parties, one per actor thread. Its stop flag starts false,
        // so the first round always ends with a reset rather than a final consume.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Workers copy control.stopping into every new sync they create between rounds, so the
        // flag must be false before they start.
        control.stopping = false;

        // A failed bind is ignored, and the run goes on unbound.
        if (config.localAffinity) {
              try {
                    AffinitySupport.tryBind();
              } catch (Exception e) {
                    // do not care
              }
          }
          ArrayList<CounterThread<IIIIII_Result>> threads = new ArrayList<>(3);
            // List order matches the index each worker uses, 0, 1 and 2, for its affinity map slot
            // and for its third of the array.
            threads.add(new EvbelixThread_actor1(tests, results, null));
          threads.add(new EvbelixThread_actor2(tests, results, null));
          threads.add(new EvbelixThread_actor3(tests, results, null));
        for (CounterThread<IIIIII_Result> evbelixThread : threads)
            evbelixThread.start();

        // With time 0 or less there is no sleep, but workers still stop only at the end of a round
        // whose sync was created after the flag was raised.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                  // do nothing
            }
        }
        // This does not halt the workers directly. The next sync made in tryStartUpdate copies the
        // flag, and the round run under that sync ends with the final consume. The threads are
        // returned still running.
        control.stopping = true;
        return threads;
    }

          /**
           * Judges and records the index-th third of the array without resetting anything, which
           * is used on the last round only. Integer division makes the thirds meet exactly and the
           * last one reach the end. For 7 instances, index 0 gets [0,2), 1 gets [2,4) and 2 gets
           * [4,7).
           */
          public static void evbelix_ni_consume_final(Counter<IIIIII_Result> cnt, L1_L2__S1_L3__S2_S3_Test[] tests, IIIIII_Result[] results, L1_L2__S1_L3__S2_S3_Test t, int strideSize, int index) {;
      int ss = index * strideSize / 3;
      int se = (index + 1) * strideSize / 3;
      for (int i = ss; i < se; i++) {
          IIIIII_Result r = results[i];
            tests[i].arbiter(r);
            cnt.record(r, 1);
      }
    }

          /**
           * Uses the same split as the final consume. After judging, it zeroes the fields and the
           * result slots, so the next round starts each instance from all zeros. Without this
           * reset, later reads and the arbiter would see writes left over from earlier rounds.
           */
          public static void evbelix_consume_reinit(Counter<IIIIII_Result> cnt, L1_L2__S1_L3__S2_S3_Test[] tests, IIIIII_Result[] results, L1_L2__S1_L3__S2_S3_Test t, int strideSize, int index) {;
      int ss = index * strideSize / 3;
      int se = (index + 1) * strideSize / 3;
      for (int i = ss; i < se; i++) {
          IIIIII_Result r = results[i];
        L1_L2__S1_L3__S2_S3_Test test = tests[i];
            test.arbiter(r);
        test.x1 = 0;
        test.x2 = 0;
        test.x3 = 0;
          cnt.record(r, 1);
        // The result is cleared only after it has been handed to record.
        r.r1 = 0;
        r.r2 = 0;
        r.r3 = 0;
        r.r4 = 0;
        r.r5 = 0;
        r.r6 = 0;
      }
    }

      /**
       * Worker for actor1. It repeats rounds until it finishes one under a sync marked stopping,
       * then returns the counts for the instances it judged. It is an inner class so it can read
       * the runner's config, control and workerSync.
       */
      public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {

        L1_L2__S1_L3__S2_S3_Test[] tests;
        IIIIII_Result[] results;
        L1_L2__S1_L3__S2_S3_Test test;

        public EvbelixThread_actor1(L1_L2__S1_L3__S2_S3_Test[] tests, IIIIII_Result[] results, L1_L2__S1_L3__S2_S3_Test test) {
              super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
          }

          @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
          }

          private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            final int strideSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIIIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                  // The sync is read once per round, so the strides, the stop check and the update
                  // all use the same object even if another worker replaces workerSync in the
                  // meantime.
                  final WorkerSync sync = workerSync;
                  {
                      int c = 0;
                      // c grows by 3 after each stride, one for each worker sharing the sync. With
                      // three strides, the values passed to awaitCheckpoint are 3, 6 and 9.
                      for (int i = 0; i < strideSize; i += stride) {
                            evbelix_stride_actor1(i, i + stride);
                            c += 3;
                            sync.awaitCheckpoint(c);
                      }
                  }
                  // This check comes after the last checkpoint of the round. The actors have then
                  // been run over every stride before any instance is judged or reset.
                  if (sync.stopping) {
                        evbelix_ni_consume_final(cnt, tests, results, test, strideSize, 0);
                        return cnt;
                  } else {
                      evbelix_consume_reinit(cnt, tests, results, test, strideSize, 0);
                  }
                  // When tryStartUpdate returns true, this worker installs the next round's sync,
                  // carrying the current stop flag. Every worker then calls postUpdate on the sync
                  // it used this round.
                  if (sync.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                  }
                  sync.postUpdate();
            }
        }

          /**
           * Copies the arrays into locals and runs actor1 on instances sstart to send - 1, each
           * against its matching result slot.
           */
          private void evbelix_stride_actor1(int sstart, int send) {
              L1_L2__S1_L3__S2_S3_Test[] tests = this.tests;
              IIIIII_Result[] results = this.results;
              for (int i = sstart; i < send; i++) {
                  L1_L2__S1_L3__S2_S3_Test t = tests[i];
                IIIIII_Result r = results[i];
                int jtrap = r.evbelix_trap;
                t.actor1(r);
            }
          }

          /**
           * Drops the array references so the finished thread object no longer holds them.
           */
          @Override
          public void purge() {
            tests = null;
            results = null;
              test = null;
          }
      }

      /**
       * Worker for actor2. It has the same round structure as actor1 with index 1, so it binds to
       * affinity slot 1 and consumes the middle third.
       */
      public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {

        L1_L2__S1_L3__S2_S3_Test[] tests;
        IIIIII_Result[] results;
        L1_L2__S1_L3__S2_S3_Test test;

        public EvbelixThread_actor2(L1_L2__S1_L3__S2_S3_Test[] tests, IIIIII_Result[] results, L1_L2__S1_L3__S2_S3_Test test) {
              super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
          }

          @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
          }

          private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            final int strideSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIIIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                  final WorkerSync sync = workerSync;
                  {
                      int c = 0;
                      for (int i = 0; i < strideSize; i += stride) {
                            evbelix_stride_actor2(i, i + stride);
                            c += 3;
                            sync.awaitCheckpoint(c);
                      }
                  }
                  if (sync.stopping) {
                        evbelix_ni_consume_final(cnt, tests, results, test, strideSize, 1);
                        return cnt;
                  } else {
                      evbelix_consume_reinit(cnt, tests, results, test, strideSize, 1);
                  }
                  if (sync.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                  }
                  sync.postUpdate();
            }
        }

          private void evbelix_stride_actor2(int sstart, int send) {
              L1_L2__S1_L3__S2_S3_Test[] tests = this.tests;
              IIIIII_Result[] results = this.results;
              for (int i = sstart; i < send; i++) {
                  L1_L2__S1_L3__S2_S3_Test t = tests[i];
                IIIIII_Result r = results[i];
                int jtrap = r.evbelix_trap;
                t.actor2(r);
            }
          }

          @Override
          public void purge() {
            tests = null;
            results = null;
              test = null;
          }
      }

      /**
       * Worker for actor3. It uses index 2, so it binds to slot 2 and consumes the last third,
       * which also takes any remainder of the division.
       */
      public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {

        L1_L2__S1_L3__S2_S3_Test[] tests;
        IIIIII_Result[] results;
        L1_L2__S1_L3__S2_S3_Test test;

        public EvbelixThread_actor3(L1_L2__S1_L3__S2_S3_Test[] tests, IIIIII_Result[] results, L1_L2__S1_L3__S2_S3_Test test) {
              super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
          }

          @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
          }

          private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            final int strideSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIIIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                  final WorkerSync sync = workerSync;
                  {
                      int c = 0;
                      for (int i = 0; i < strideSize; i += stride) {
                            evbelix_stride_actor3(i, i + stride);
                            c += 3;
                            sync.awaitCheckpoint(c);
                      }
                  }
                  if (sync.stopping) {
                        evbelix_ni_consume_final(cnt, tests, results, test, strideSize, 2);
                        return cnt;
                  } else {
                      evbelix_consume_reinit(cnt, tests, results, test, strideSize, 2);
                  }
                  if (sync.tryStartUpdate()) {
                      workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                  }
                  sync.postUpdate();
            }
        }

          /**
           * actor3 takes no result object, so this loop reads only the test array.
           */
          private void evbelix_stride_actor3(int sstart, int send) {
              L1_L2__S1_L3__S2_S3_Test[] tests = this.tests;
              IIIIII_Result[] results = this.results;
              for (int i = sstart; i < send; i++) {
                  L1_L2__S1_L3__S2_S3_Test t = tests[i];
                t.actor3();
            }
          }

          @Override
          public void purge() {
            tests = null;
            results = null;
              test = null;
          }
      }

}
