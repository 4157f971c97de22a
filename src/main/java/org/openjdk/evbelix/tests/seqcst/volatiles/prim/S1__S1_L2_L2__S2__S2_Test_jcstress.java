/*
 * Runs a four-actor concurrency test over arrays of S1__S1_L2_L2__S2__S2_Test instances and counts
 * each instance's IIII_Result. sanityCheck first runs every actor once on a single shared
 * instance. It then lets config size the stride count through TestResourceEstimator, which times
 * trial runs and measures their allocation. internalRun allocates strideSize * strideCount
 * instance/result pairs, starts one CounterThread per actor, sleeps for config.time milliseconds
 * and raises control.stopping. Each actor walks all instances stride by stride and meets the
 * others at a WorkerSync checkpoint after every stride, then judges and records its own quarter;
 * the volatile workerSync is swapped for a fresh one between passes.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class S1__S1_L2_L2__S2__S2_Test_jcstress extends Runner<IIII_Result> {
  /**
   * Shared rendezvous for the four actor threads. Each pass reads it once, and one actor per pass
   * replaces it. It is volatile so that the other actors' next read sees the replacement.
   */
  volatile WorkerSync workerSync;


    public S1__S1_L2_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> result) throws Throwable {
        // sanity pass: check the actor API first, then estimate resources
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * One-shot thread that calls actor1 once on the single shared instance during the API check.
     * Its t field only receives the null that the caller passes, and purge drops every reference
     * once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2_L2__S2__S2_Test t;
        S1__S1_L2_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L2_L2__S2__S2_Test t, S1__S1_L2_L2__S2__S2_Test s, IIII_Result r) {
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
            s = null;
            t = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 API-check thread, except that it hands the shared result object to
     * actor2, the only actor that takes one.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2_L2__S2__S2_Test t;
        S1__S1_L2_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L2_L2__S2__S2_Test t, S1__S1_L2_L2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
          s.actor2(r);
        }

        @Override
        public void purge() {
            s = null;
            t = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2_L2__S2__S2_Test t;
        S1__S1_L2_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L2_L2__S2__S2_Test t, S1__S1_L2_L2__S2__S2_Test s, IIII_Result r) {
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
            s = null;
            t = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2_L2__S2__S2_Test t;
        S1__S1_L2_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L2_L2__S2__S2_Test t, S1__S1_L2_L2__S2__S2_Test s, IIII_Result r) {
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
            s = null;
            t = null;
            r = null;
        }
    }

    /**
     * Builds one test instance and one result, lets all four actors run on it at the same time,
     * then has arbiter finish the result and records it once. This shows that the actor methods
     * can be called and complete before any long run starts.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1__S1_L2_L2__S2__S2_Test test = new S1__S1_L2_L2__S2__S2_Test();
        IIII_Result result = new IIII_Result();
        IIII_Result s_result = result;
        VoidThread thr1 = new EvbelixThread_APICheck_actor1(null, test, s_result);
        VoidThread thr2 = new EvbelixThread_APICheck_actor2(null, test, s_result);
        VoidThread thr3 = new EvbelixThread_APICheck_actor3(null, test, s_result);
        VoidThread thr4 = new EvbelixThread_APICheck_actor4(null, test, s_result);
        thr1.start();
        thr2.start();
        thr3.start();
        thr4.start();
        // Threads are joined in actor order, so the throwable that propagates is the first one
        // found in that order, not necessarily the first one thrown. A later actor's failure is
        // reported only if the earlier ones succeeded.
        thr1.join();
        if (thr1.throwable() != null) {
            throw thr1.throwable();
        }
        thr1.purge();
        thr2.join();
        if (thr2.throwable() != null) {
            throw thr2.throwable();
        }
        thr2.purge();
        thr3.join();
        if (thr3.throwable() != null) {
            throw thr3.throwable();
        }
        thr3.purge();
        thr4.join();
        if (thr4.throwable() != null) {
            throw thr4.throwable();
        }
        thr4.purge();
        // arbiter runs only after all four joins, so it sees whatever every actor has written to
        // the shared instance and result.
        test.arbiter(result);
        counter.record(result, 1);

    }

    /**
     * Runs actor1 over every instance in the arrays and returns the bytes allocated while doing
     * so. TestResourceEstimator adds that figure to its allocation total.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Allocation is read before and after the loop, so the returned value covers only this
            // actor's calls and not the array setup.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(S1__S1_L2_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

    /**
     * Like the actor1 resource thread, but each actor2 call gets the result object at the same
     * index, so instance c always pairs with rs[c].
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(S1__S1_L2_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(S1__S1_L2_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(S1__S1_L2_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Trial runner that config.adjustStrideCount calls with candidate sizes. Each call records
     * real results into the same counter the sanity check uses, and adds its cost into the
     * caller's res array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Allocates size fresh pairs, runs the four actors concurrently across them, judges and
         * records every pair, and accumulates cost. For example, size = 100 means 100 instances,
         * each actor making 100 calls, then 100 arbiter calls and 100 records.
         */
        @Override
        public void runWith(int size, long[] res) {
            long itStartNs = System.nanoTime();
            long before = AllocProfileSupport.getAllocatedBytes();
            S1__S1_L2_L2__S2__S2_Test[] ss = new S1__S1_L2_L2__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                ss[c] = new S1__S1_L2_L2__S2__S2_Test();
                rs[c] = new IIII_Result();
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // An InterruptedException from join is swallowed. In that case this actor's allocation
            // is not added and its purge is skipped, but the remaining actors are still joined.
            try {
                actor1.join();
                res[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor2.join();
                res[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor3.join();
                res[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
            }
            try {
                actor4.join();
                res[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
            }
            // Judging starts only after all four joins, so no arbiter overlaps a running actor.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long itStopNs = System.nanoTime();
            long after = AllocProfileSupport.getAllocatedBytes();
            // res[0] ends up with the per-actor allocation sums plus the whole run's allocation
            // measured on this thread. res[1] gets the elapsed nanoseconds from allocation through
            // recording.
            res[0] += (after - before);
            res[1] += (itStopNs - itStartNs);
        }
    }

    /**
     * The estimator is handed to config, which chooses how many runWith calls to make and how to
     * use their results to set the stride count.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
      // One instance/result pair per slot. For example, strideSize 256 and strideCount 40 give
      // 10240 pairs shared by all four actors.
      int TOTAL_THREADS = config.strideSize * config.strideCount;
        S1__S1_L2_L2__S2__S2_Test[] ss = new S1__S1_L2_L2__S2__S2_Test[TOTAL_THREADS];
        IIII_Result[] rs = new IIII_Result[TOTAL_THREADS];
        for (int c = 0; c < TOTAL_THREADS; c++) {
            ss[c] = new S1__S1_L2_L2__S2__S2_Test();
            rs[c] = new IIII_Result();
        }
      // The first sync is built with a false flag, so at least one full pass runs before any actor
      // can stop. The count 4 matches the four actor threads started below.
      this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
      control.stopping = false;
      // Binding failures are ignored, so the run continues unbound if affinity cannot be set.
      if (config.localAffinity) {
        try {
            AffinitySupport.tryBind();
        } catch (Exception e) {
        }
      }
      // Passed as each actor's test field. Nothing in the actor loops reads it except to forward
      // it to the consume methods.
      final S1__S1_L2_L2__S2__S2_Test baseline = null;
      ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
      threads.add(new EvbelixThread_actor1(ss, rs, baseline));
      threads.add(new EvbelixThread_actor2(ss, rs, baseline));
      threads.add(new EvbelixThread_actor3(ss, rs, baseline));
      threads.add(new EvbelixThread_actor4(ss, rs, baseline));
      // start threads
      for (CounterThread<IIII_Result> thread : threads) {
        thread.start();
      }

      // The sleep sets how long the actors keep cycling. With time 0 or less, stopping is raised
      // at once.
      if (config.time > 0) {
        try {
          TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException ie) {
          // pass-through
        }
      }
      // Actors do not read this flag directly. It takes effect when the next replacement
      // WorkerSync is built with it, and the pass that uses that sync is the last one.
      control.stopping = true;
      return threads;
    }
    
    /**
     * Actor thread that binds to affinity slot 0, repeatedly runs actor1 over all instances, and
     * returns the counter of results from its quarter.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L2_L2__S2__S2_Test test;

        public EvbelixThread_actor1(S1__S1_L2_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
          // Recomputed from config here instead of reading the array length. It must equal the
          // size internalRun used to allocate ss and rs.
          final int evbelix_TOTAL_THREADS = config.strideSize * config.strideCount;
          final int evbelix_strideSize = config.strideSize;
            Counter<IIII_Result> results = new Counter<IIII_Result>();
          if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[0]);
          }
          // Each pass runs over every instance and then consumes this actor's quarter. The loop
          // exits only from inside a pass whose sync snapshot says stopping.
          while (true) {
            // Taken once per pass so that the checkpoints, the stopping test and the update all
            // use the same sync object, even after another actor has replaced the field.
            WorkerSync s = workerSync;
            int sl = 0;
            for (int evbelix_l = 0; evbelix_l < evbelix_TOTAL_THREADS; evbelix_l += evbelix_strideSize) {
              evbelix_stride_actor1(evbelix_l, evbelix_l + evbelix_strideSize);
              // The target grows by 4 per stride, one step for each actor. After stride k all
              // actors wait for 4 * k, for example 8 after the second stride, so no actor starts a
              // stride before the others finish the previous one.
              sl += 4;
              s.awaitCheckpoint(sl);
            }

            // The final pass judges and records without resetting and returns immediately, so no
            // replacement sync is created after it.
            if (s.stopping) {
                evbelix_ni_consume_final(results, ss, rs, test, evbelix_TOTAL_THREADS, 0);
                return results;
            }
            // Runs after the last checkpoint of the pass, so the other actors have finished
            // writing to this actor's quarter before it is judged and reset.
            evbelix_consume_reinit(results, ss, rs, test, evbelix_TOTAL_THREADS, 0);

            // done, reset everything and try again
            if (s.tryStartUpdate()) {
              // Only the actor whose tryStartUpdate succeeds builds the replacement, and it copies
              // the current control.stopping into it. The next pass therefore ends the run if
              // stopping was raised during this one.
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            s.postUpdate();
          }
        }
        /**
         * Calls actor1 on each slot in [left, right). Local copies of the arrays keep field reads
         * out of the loop.
         */
        private void evbelix_stride_actor1(int left, int right) {
            S1__S1_L2_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
          for (int evbelix_l = left; evbelix_l < right; evbelix_l ++) {
                ss[evbelix_l].actor1();
          }
        }

        @Override
        public void purge() {
            test = null;
            ss = null;
            rs = null;
        }
    }
    /**
     * Actor thread for slot 1 of the affinity map. It passes each slot's result object to actor2
     * and otherwise follows the same pass, checkpoint and consume cycle as actor1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L2_L2__S2__S2_Test test;

        public EvbelixThread_actor2(S1__S1_L2_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
          final int evbelix_TOTAL_THREADS = config.strideSize * config.strideCount;
          final int evbelix_strideSize = config.strideSize;
            Counter<IIII_Result> results = new Counter<IIII_Result>();
          if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
          }
          while (true) {
            WorkerSync s = workerSync;
            int sl = 0;
            for (int evbelix_l = 0; evbelix_l < evbelix_TOTAL_THREADS; evbelix_l += evbelix_strideSize) {
              evbelix_stride_actor2(evbelix_l, evbelix_l + evbelix_strideSize);
              sl += 4;
              s.awaitCheckpoint(sl);
            }

            if (s.stopping) {
                evbelix_ni_consume_final(results, ss, rs, test, evbelix_TOTAL_THREADS, 1);
                return results;
            }
            evbelix_consume_reinit(results, ss, rs, test, evbelix_TOTAL_THREADS, 1);

            // done, reset everything and try again
            if (s.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            s.postUpdate();
          }
        }
        private void evbelix_stride_actor2(int left, int right) {
            S1__S1_L2_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
          for (int evbelix_l = left; evbelix_l < right; evbelix_l ++) {
                // Instance and result are taken from the same index, so each actor2 call writes
                // into the result that arbiter and record later read for that instance.
                S1__S1_L2_L2__S2__S2_Test evbelix_s = ss[evbelix_l];
                IIII_Result evbelix_r = rs[evbelix_l];
                int evbelix_trap = evbelix_r.evbelix_trap;
            
                evbelix_s.actor2(evbelix_r);
          }
        }

        @Override
        public void purge() {
            test = null;
            ss = null;
            rs = null;
        }
    }
    /**
     * Actor thread for slot 2 of the affinity map, running actor3 and consuming the third quarter
     * of the slots.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L2_L2__S2__S2_Test test;

        public EvbelixThread_actor3(S1__S1_L2_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
          final int evbelix_TOTAL_THREADS = config.strideSize * config.strideCount;
          final int evbelix_strideSize = config.strideSize;
            Counter<IIII_Result> results = new Counter<IIII_Result>();
          if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
          }
          while (true) {
            WorkerSync s = workerSync;
            int sl = 0;
            for (int evbelix_l = 0; evbelix_l < evbelix_TOTAL_THREADS; evbelix_l += evbelix_strideSize) {
              evbelix_stride_actor3(evbelix_l, evbelix_l + evbelix_strideSize);
              sl += 4;
              s.awaitCheckpoint(sl);
            }

            if (s.stopping) {
                evbelix_ni_consume_final(results, ss, rs, test, evbelix_TOTAL_THREADS, 2);
                return results;
            }
            evbelix_consume_reinit(results, ss, rs, test, evbelix_TOTAL_THREADS, 2);

            // done, reset everything and try again
            if (s.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            s.postUpdate();
          }
        }
        private void evbelix_stride_actor3(int left, int right) {
            S1__S1_L2_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
          for (int evbelix_l = left; evbelix_l < right; evbelix_l ++) {
                ss[evbelix_l].actor3();
          }
        }

        @Override
        public void purge() {
            test = null;
            ss = null;
            rs = null;
        }
    }
    /**
     * Actor thread for slot 3 of the affinity map, running actor4 and consuming the last quarter,
     * which ends exactly at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1_L2_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L2_L2__S2__S2_Test test;

        public EvbelixThread_actor4(S1__S1_L2_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2_L2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
          final int evbelix_TOTAL_THREADS = config.strideSize * config.strideCount;
          final int evbelix_strideSize = config.strideSize;
            Counter<IIII_Result> results = new Counter<IIII_Result>();
          if (config.localAffinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
          }
          while (true) {
            WorkerSync s = workerSync;
            int sl = 0;
            for (int evbelix_l = 0; evbelix_l < evbelix_TOTAL_THREADS; evbelix_l += evbelix_strideSize) {
              evbelix_stride_actor4(evbelix_l, evbelix_l + evbelix_strideSize);
              sl += 4;
              s.awaitCheckpoint(sl);
            }

            if (s.stopping) {
                evbelix_ni_consume_final(results, ss, rs, test, evbelix_TOTAL_THREADS, 3);
                return results;
            }
            evbelix_consume_reinit(results, ss, rs, test, evbelix_TOTAL_THREADS, 3);

            // done, reset everything and try again
            if (s.tryStartUpdate()) {
              workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
            }
            s.postUpdate();
          }
        }
        private void evbelix_stride_actor4(int left, int right) {
            S1__S1_L2_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
          for (int evbelix_l = left; evbelix_l < right; evbelix_l ++) {
                ss[evbelix_l].actor4();
          }
        }

        @Override
        public void purge() {
            test = null;
            ss = null;
            rs = null;
        }
    }
      /**
       * Judges and records one quarter of the slots in the last pass, leaving both instances and
       * results as they are because no pass follows. The old parameter is not read.
       */
      public static void evbelix_ni_consume_final(Counter<IIII_Result> results, S1__S1_L2_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2_L2__S2__S2_Test old, int size, int id) {
          // Integer division splits size into four adjacent ranges that cover every index exactly
          // once. For size 10: id 0 gets [0,2), id 1 gets [2,5), id 2 gets [5,7) and id 3 gets
          // [7,10).
          int slice = (size * id) / 4;
          int sliceEnd = (size * (id + 1)) / 4;
          {
            for (int evbelix_l = slice; evbelix_l < sliceEnd; evbelix_l ++) {
                IIII_Result r = rs[evbelix_l];
                S1__S1_L2_L2__S2__S2_Test s = ss[evbelix_l];
                // arbiter runs before record, so whatever it writes into r is part of the recorded
                // outcome.
                s.arbiter(r);
                results.record(r, 1);
            }
            }
      }
      public static void evbelix_consume_reinit(Counter<IIII_Result> results, S1__S1_L2_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L2_L2__S2__S2_Test old, int size, int id) {
          // Uses the same quarter split as evbelix_ni_consume_final, so the four actors never
          // touch the same instance here.
          int slice = (size * id) / 4;
          int sliceEnd = (size * (id + 1)) / 4;
          
          // Same quarter as in the final consume, for example [2,5) for id 1 when size is 10.
          for (int evbelix_l = slice; evbelix_l < sliceEnd; evbelix_l ++) {
                IIII_Result r = rs[evbelix_l];
                S1__S1_L2_L2__S2__S2_Test s = ss[evbelix_l];
                s.arbiter(r);
                // The instance fields are cleared after arbiter has read them, so the next pass
                // starts every instance from zero.
                s.x1 = 0;
                s.x2 = 0;
                results.record(r, 1);
                // The result fields are cleared only after record, so record sees this pass's
                // values and the next pass starts from zero.
                r.r1 = 0;
                r.r2 = 0;
                r.r3 = 0;
                r.r4 = 0;
          }
      }
}
