/*
 * Runs the three-actor concurrency test on L1_L1__S1_S2__S2_Test. sanityCheck does a
 * single-instance API check and then hands a resource estimator to config. internalRun starts
 * three worker threads that each call one actor method over shared arrays of state and result
 * objects. The workers walk the arrays stride by stride, waiting on WorkerSync checkpoints. Each
 * then arbitrates its own third of the arrays into a private Counter, resets those entries, and
 * starts another round until a sync with stopping set is seen.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class L1_L1__S1_S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared by the three actor threads for the current round. It is volatile because whichever
     * actor wins tryStartUpdate replaces it, and the others must see the new instance when they
     * reread it at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource estimate, and a throwable from any check actor
     * propagates out of here.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> cnt) throws Throwable {
      evbelix_sanityCheck_API(cnt);
      evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * actor1 is the only actor that takes the result object, so this is the only check thread
     * whose run writes into r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__S1_S2__S2_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__S1_S2__S2_Test t, L1_L1__S1_S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__S1_S2__S2_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__S1_S2__S2_Test t, L1_L1__S1_S2__S2_Test s, IIII_Result r) {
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
     * Same shape as the actor1 check thread, calling actor3, which also takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__S1_S2__S2_Test t, s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__S1_S2__S2_Test t, L1_L1__S1_S2__S2_Test s, IIII_Result r) {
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

    /**
     * All three actors start before any join, so their calls may overlap on the one shared state.
     * Joins go in actor order, the first stored throwable found is rethrown, and only then does
     * the arbiter fill the result, which is counted once.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> cnt) throws Throwable {
        L1_L1__S1_S2__S2_Test s = new L1_L1__S1_S2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        actor1.start();
        actor2.start();
        actor3.start();
        actor1.join();
        // throwable() is read only after join returns, so the thread has finished and its stored
        // failure can no longer change.
        if (actor1.throwable() != null) {
          throw actor1.throwable();
        }
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) {
          throw actor2.throwable();
        }
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) {
          throw actor3.throwable();
        }
        actor3.purge();
        // The arbiter runs only after all three joins, so it sees the state the actors left
        // behind.
        s.arbiter(r);
        cnt.record(r, 1);
    }

    /**
     * Calls actor1 on each of the first size entries and returns the change in
     * AllocProfileSupport.getAllocatedBytes() measured across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        /**
         * Entry i of ss is paired with entry i of rs, so size must not exceed either array's
         * length.
         */
        private void evbelix_check_actor1(L1_L1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1__S1_S2__S2_Test s = ss[i];
                IIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource worker, but it calls actor2 on each state entry.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor2(L1_L1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1__S1_S2__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource worker, but it calls actor3 on each state entry.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - a;
        }

        private void evbelix_check_actor3(L1_L1__S1_S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L1__S1_S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Every arbitrated result of every trial run is recorded into cnt, so estimating also adds
     * outcomes to the sanity count.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> cnt;

        public TestResourceEstimator(Counter<IIII_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * Builds size fresh state/result pairs, runs the three actors over all of them on separate
         * threads, then arbitrates and records each pair. trace must have at least two elements:
         * trace[0] collects bytes and trace[1] nanoseconds, both added to rather than overwritten.
         */
        @Override
        public void runWith(int size, long[] trace) {
            long start = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            L1_L1__S1_S2__S2_Test[] ss = new L1_L1__S1_S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                L1_L1__S1_S2__S2_Test s = new L1_L1__S1_S2__S2_Test();
                rs[i] = new IIII_Result();
                ss[i] = s;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            try {
                actor1.join();
                // If this join is interrupted, the thread's byte count and purge are skipped, but
                // the later joins still run.
                trace[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // nothing to do here
            }
            try {
                actor2.join();
                trace[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // nothing to do here
            }
            try {
                actor3.join();
                trace[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // nothing to do here
            }
            // Arbitration starts only after all three join attempts have returned.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                cnt.record(rs[i], 1);
            }
            long stop = System.nanoTime();
            long stopBytes = AllocProfileSupport.getAllocatedBytes();
            // The byte delta measured around the whole method is added on top of the three worker
            // deltas already added. trace[1] is the wall time of the whole run, including setup
            // and arbitration.
            trace[0] += stopBytes - startBytes;
            trace[1] += stop - start;
        }
    }

    /**
     * Whatever adjustStrideCount does with the estimator, each runWith call it makes records its
     * outcomes into cnt.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> cnt) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(cnt);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example, strideSize 10 and strideCount 4 give 40 state/result pairs, walked in 4
        // strides of 10.
        int stride = config.strideSize;
        int size = stride * config.strideCount;
        L1_L1__S1_S2__S2_Test[] ss = new L1_L1__S1_S2__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            L1_L1__S1_S2__S2_Test s = new L1_L1__S1_S2__S2_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first argument is false here, while each later sync is built with control.stopping
        // in that position.
        final boolean distinctPerTransition = false;
        workerSync = new WorkerSync(distinctPerTransition, 3, config.spinLoopStyle);
        // Cleared before the workers start, because they read it each time they build the next
        // round's sync.
        control.stopping = false;
        if (config.localAffinity) {
          try {
            AffinitySupport.tryBind();
          } catch (Exception e) {
            // Binding failed. Fall back to default.
          }
        }

        // Each worker gets the same ss and rs arrays and indexes them by the same position, and
        // sample is passed as null.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIII_Result> thread : threads) {
          thread.start();
        }

        // With time 0 or less there is no sleep, and stopping is set almost at once. Workers still
        // finish whole rounds, since they check for a stop only at a round's end.
        if (config.time > 0) {
          try {
            TimeUnit.MILLISECONDS.sleep(config.time);
          } catch (InterruptedException e) {
          }
        }
        control.stopping = true;

        // The threads are returned still running, and the stop takes effect only at their next
        // round boundary.
        return threads;
    }

    /**
     * Final-round consumer: it arbitrates and records like evbelix_consume_reinit but leaves
     * states and results uncleared, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter,
                                                 L1_L1__S1_S2__S2_Test[] ty_ss,
                                                 IIII_Result[] rs,
                                                 L1_L1__S1_S2__S2_Test sample,
                                                 int size, int index) {
      // each of the 3 actors consumes its own third of the results
      int off = (index * size) / 3;
      // With size 10 the bounds are 0-3, 3-6 and 6-10 for indexes 0, 1 and 2. Integer division
      // gives the remainder to the last actor, and each lim equals the next off, so every entry is
      // consumed exactly once.
      int lim = ((index + 1) * size) / 3;
      for (int c = off; c < lim; c++) {
        IIII_Result r = rs[c];
        L1_L1__S1_S2__S2_Test s = ty_ss[c];
        s.arbiter(r);
        counter.record(r, 1);
      }
    }

    /**
     * Consumes this actor's third, then clears x1, x2 and all four result fields, so the next
     * round reuses the same objects starting from default zeros.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter,
                                               L1_L1__S1_S2__S2_Test[] ty_ss,
                                               IIII_Result[] rs,
                                               L1_L1__S1_S2__S2_Test sample,
                                               int size, int index) {
      int off = (index * size) / 3;
      int lim = ((index + 1) * size) / 3;
      for (int c = off; c < lim; c++) {
        IIII_Result r = rs[c];
        L1_L1__S1_S2__S2_Test s = ty_ss[c];
        s.arbiter(r);
        s.x1 = 0;
        s.x2 = 0;
        // The result is recorded before r1 to r4 are cleared; clearing first would count an
        // all-zero outcome instead.
        counter.record(r, 1);
        r.r1 = 0;
        r.r2 = 0;
        r.r3 = 0;
        r.r4 = 0;
      }
    }

    /**
     * Inner rather than static so it can read config, control and the workerSync field of the
     * enclosing runner. It fills its own Counter and returns it when the loop stops.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_S2__S2_Test sample;

        public EvbelixThread_actor1(L1_L1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S2__S2_Test sample) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks all strides in order, waiting after each, then consumes index 0's third
         * of the arrays. With strideCount 4 the checkpoints awaited are 3, 6, 9 and 12, growing by
         * 3 because three actors share the sync.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize;
            int size = stride * config.strideCount;
            final int actorIndex = 0;
            Counter<IIII_Result> counter = new Counter();
            if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[actorIndex]);
            }
            while (true) {
              // Read once per round, so the whole round, including the stopping check, uses one
              // sync even if another actor replaces the field meanwhile.
              WorkerSync s = workerSync;
              int checkpoint = 0;
              for (int c = 0; c < size; c += stride) {
                  evbelix_stride_actor1(c, c + stride);
                  checkpoint += 3;
                  s.awaitCheckpoint(checkpoint);
              }
              // Checked only after every stride of the round, so a stop never leaves part of the
              // arrays unrun before the final consume.
              if (s.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, sample, size, actorIndex);
                break;
              }
              evbelix_consume_reinit(counter, ss, rs, sample, size, actorIndex);
              if (s.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
               } // else - someone else won the race and updates the field.
               // postUpdate is called whether or not this actor built the replacement sync.
               s.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on entries from inclusive to exclusive, passing each entry's result object.
         */
        private void evbelix_stride_actor1(int from, int to) {
          L1_L1__S1_S2__S2_Test[] ty_ss = this.ss;
          IIII_Result[] rs = this.rs;
          for (int c = from; c < to; c++) {
              L1_L1__S1_S2__S2_Test s = ty_ss[c];
              IIII_Result r = rs[c];
              int evbelix_trap = r.evbelix_trap;
              s.actor1(r);
          }
        }

        /**
         * Drops the array references so the shared arrays are no longer reachable through this
         * thread object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Same round loop as the actor1 worker, with actorIndex 1 picking its affinity entry and its
     * third of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_S2__S2_Test sample;

        public EvbelixThread_actor2(L1_L1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S2__S2_Test sample) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize;
            int size = stride * config.strideCount;
            final int actorIndex = 1;
            Counter<IIII_Result> counter = new Counter();
            if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[actorIndex]);
            }
            while (true) {
              WorkerSync s = workerSync;
              int checkpoint = 0;
              for (int c = 0; c < size; c += stride) {
                  evbelix_stride_actor2(c, c + stride);
                  checkpoint += 3;
                  s.awaitCheckpoint(checkpoint);
              }
              if (s.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, sample, size, actorIndex);
                break;
              }
              evbelix_consume_reinit(counter, ss, rs, sample, size, actorIndex);
              if (s.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
               } // else - someone else won the race and updates the field.
               s.postUpdate();
            }
            return counter;
        }

        /**
         * actor2 takes no result, so only the state entry at each position is used.
         */
        private void evbelix_stride_actor2(int from, int to) {
          L1_L1__S1_S2__S2_Test[] ty_ss = this.ss;
          IIII_Result[] rs = this.rs;
          for (int c = from; c < to; c++) {
              L1_L1__S1_S2__S2_Test s = ty_ss[c];
              s.actor2();
          }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }

    /**
     * Same round loop as the actor1 worker, with actorIndex 2, which gets the last third of the
     * arrays including any remainder.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L1__S1_S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1__S1_S2__S2_Test sample;

        public EvbelixThread_actor3(L1_L1__S1_S2__S2_Test[] ss, IIII_Result[] rs, L1_L1__S1_S2__S2_Test sample) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.sample = sample;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize;
            int size = stride * config.strideCount;
            final int actorIndex = 2;
            Counter<IIII_Result> counter = new Counter();
            if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[actorIndex]);
            }
            while (true) {
              WorkerSync s = workerSync;
              int checkpoint = 0;
              for (int c = 0; c < size; c += stride) {
                  evbelix_stride_actor3(c, c + stride);
                  checkpoint += 3;
                  s.awaitCheckpoint(checkpoint);
              }
              if (s.stopping) {
                evbelix_ni_consume_final(counter, ss, rs, sample, size, actorIndex);
                break;
              }
              evbelix_consume_reinit(counter, ss, rs, sample, size, actorIndex);
              if (s.tryStartUpdate()) {
                workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
               } // else - someone else won the race and updates the field.
               s.postUpdate();
            }
            return counter;
        }

        /**
         * actor3 takes no result, so only the state entry at each position is used.
         */
        private void evbelix_stride_actor3(int from, int to) {
          L1_L1__S1_S2__S2_Test[] ty_ss = this.ss;
          IIII_Result[] rs = this.rs;
          for (int c = from; c < to; c++) {
              L1_L1__S1_S2__S2_Test s = ty_ss[c];
              s.actor3();
          }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            sample = null;
        }
    }
}
