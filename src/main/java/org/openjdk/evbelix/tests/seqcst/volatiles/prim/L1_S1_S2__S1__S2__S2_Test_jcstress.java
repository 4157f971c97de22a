/*
 * Runs a four-actor concurrency test on many independent instances of L1_S1_S2__S1__S2__S2_Test
 * and tallies the III_Result outcomes. A sanity pass first runs each actor once on a single
 * instance, then sizes the workload through a resource estimator. The main run allocates one state
 * and one result per slot, starts four worker threads that sweep all slots stride by stride, and
 * meets them at checkpoints of a shared WorkerSync. Between rounds each worker judges, records and
 * resets its own quarter of the slots, and one worker publishes a fresh WorkerSync. The runner
 * thread stops the workers by setting control.stopping after the configured time.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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

public final class L1_S1_S2__S1__S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared round coordinator. Each worker reads it once at the start of a round and uses that
     * copy for the whole round, so a replacement published mid-round takes effect only from the
     * next round; volatile makes the new object visible to the other workers.
     */
    volatile WorkerSync workerSync;

    public L1_S1_S2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Each API-check thread calls one actor once on the shared instance s. The field t is kept
     * only so purge can clear it with the others.
     */
    static private class EvbelixThread_APICheck_actor1 extends VoidThread {
      L1_S1_S2__S1__S2__S2_Test t; L1_S1_S2__S1__S2__S2_Test s; III_Result r;
      public EvbelixThread_APICheck_actor1(L1_S1_S2__S1__S2__S2_Test t, L1_S1_S2__S1__S2__S2_Test s, III_Result r) { super("EvbelixThread_APICheck_actor1"); this.t = t; this.s = s; this.r = r; }
      /**
       * Only actor1 writes into the result object; actors 2 to 4 take no argument.
       */
      public void internalRun() { s.actor1(r); }
      public void purge() { t = null; s = null; r = null; }
    }
    static private class EvbelixThread_APICheck_actor2 extends VoidThread {
      L1_S1_S2__S1__S2__S2_Test t; L1_S1_S2__S1__S2__S2_Test s; III_Result r;
      public EvbelixThread_APICheck_actor2(L1_S1_S2__S1__S2__S2_Test t, L1_S1_S2__S1__S2__S2_Test s, III_Result r) { super("EvbelixThread_APICheck_actor2"); this.t = t; this.s = s; this.r = r; }
      public void internalRun() { s.actor2(); }
      public void purge() { t = null; s = null; r = null; }
    }
    static private class EvbelixThread_APICheck_actor3 extends VoidThread {
      L1_S1_S2__S1__S2__S2_Test t; L1_S1_S2__S1__S2__S2_Test s; III_Result r;
      public EvbelixThread_APICheck_actor3(L1_S1_S2__S1__S2__S2_Test t, L1_S1_S2__S1__S2__S2_Test s, III_Result r) { super("EvbelixThread_APICheck_actor3"); this.t = t; this.s = s; this.r = r; }
      public void internalRun() { s.actor3(); }
      public void purge() { t = null; s = null; r = null; }
    }
    static private class EvbelixThread_APICheck_actor4 extends VoidThread {
      L1_S1_S2__S1__S2__S2_Test t; L1_S1_S2__S1__S2__S2_Test s; III_Result r;
      public EvbelixThread_APICheck_actor4(L1_S1_S2__S1__S2__S2_Test t, L1_S1_S2__S1__S2__S2_Test s, III_Result r) { super("EvbelixThread_APICheck_actor4"); this.t = t; this.s = s; this.r = r; }
      public void internalRun() { s.actor4(); }
      public void purge() { t = null; s = null; r = null; }
    }

  /**
   * Runs all four actors concurrently on one fresh instance, then judges and records exactly one
   * outcome with weight 1.
   */
  private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
    L1_S1_S2__S1__S2__S2_Test s1, s2;
    s1 = new L1_S1_S2__S1__S2__S2_Test();
    s2 = null;
    III_Result r = new III_Result();

    // All four threads get the same state s1 and result r; the first argument is null here.
    VoidThread t1 = new EvbelixThread_APICheck_actor1(s2, s1, r);
    VoidThread t2 = new EvbelixThread_APICheck_actor2(s2, s1, r);
    VoidThread t3 = new EvbelixThread_APICheck_actor3(s2, s1, r);
    VoidThread t4 = new EvbelixThread_APICheck_actor4(s2, s1, r);
    t1.start();
    t2.start();
    t3.start();
    t4.start();
    t1.join();
    // A failure is rethrown as soon as its thread is joined, so if t1 failed, t2 to t4 are neither
    // joined nor purged by this method.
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
    // The arbiter runs only after all four joins, so it sees the final state written by every
    // actor.
    s1.arbiter(r);
    counter.record(r, 1);
  }

    /**
     * Resource-check worker: sweeps every slot with one actor and reports how many bytes were
     * allocated during the sweep.
     */
    static private class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      L1_S1_S2__S1__S2__S2_Test[] ss; III_Result[] rs; int size;
      public EvbelixThread_ResourceCheck_actor1(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor1"); this.ss = ss; this.rs = rs; this.size = size; }
      /**
       * The result is the difference of two allocation readings taken around the loop, for example
       * 5,000 then 5,800 gives 800.
       */
      public long internalRun() { long current = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor1(ss, rs, size); return (AllocProfileSupport.getAllocatedBytes() - current); }
      private void evbelix_check_actor1(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int size) { for (int i = 0; i < size; i++) { ss[i].actor1(rs[i]); } }
      public void purge() { ss = null; rs = null; }
    }
    static private class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      L1_S1_S2__S1__S2__S2_Test[] ss; III_Result[] rs; int size;
      public EvbelixThread_ResourceCheck_actor2(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor2"); this.ss = ss; this.rs = rs; this.size = size; }
      public long internalRun() { long current = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor2(ss, rs, size); return (AllocProfileSupport.getAllocatedBytes() - current); }
      private void evbelix_check_actor2(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int size) { for (int i = 0; i < size; i++) { ss[i].actor2(); } }
      public void purge() { ss = null; rs = null; }
    }
    static private class EvbelixThread_ResourceCheck_actor3 extends LongThread {
      L1_S1_S2__S1__S2__S2_Test[] ss; III_Result[] rs; int size;
      public EvbelixThread_ResourceCheck_actor3(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor3"); this.ss = ss; this.rs = rs; this.size = size; }
      public long internalRun() { long current = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor3(ss, rs, size); return (AllocProfileSupport.getAllocatedBytes() - current); }
      private void evbelix_check_actor3(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int size) { for (int i = 0; i < size; i++) { ss[i].actor3(); } }
      public void purge() { ss = null; rs = null; }
    }
    static private class EvbelixThread_ResourceCheck_actor4 extends LongThread {
      L1_S1_S2__S1__S2__S2_Test[] ss; III_Result[] rs; int size;
      public EvbelixThread_ResourceCheck_actor4(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor4"); this.ss = ss; this.rs = rs; this.size = size; }
      public long internalRun() { long current = AllocProfileSupport.getAllocatedBytes(); evbelix_check_actor4(ss, rs, size); return (AllocProfileSupport.getAllocatedBytes() - current); }
      private void evbelix_check_actor4(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, int size) { for (int i = 0; i < size; i++) { ss[i].actor4(); } }
      public void purge() { ss = null; rs = null; }
    }

    /**
     * Estimator handed to the config so it can try a given number of slots and read back the cost
     * of doing so.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds the cost of one trial with size slots to sink: sink[0] gets each worker's
         * allocation delta plus the allocation delta of the whole trial, sink[1] gets elapsed
         * nanoseconds. Outcomes are recorded into the real counter.
         */
        @Override
        public void runWith(int size, long[] sink) {
            // measure runtime and allocations
            long tStart = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            // init once
            L1_S1_S2__S1__S2__S2_Test[] ss = new L1_S1_S2__S1__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                ss[i] = new L1_S1_S2__S1__S2__S2_Test();
                rs[i] = new III_Result();
            }

            // run workers in the same way with the test
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // The four workers run concurrently over the same arrays, matching the shape of the
            // real run.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's bytes are not added to sink[0] and its
            // references are not purged; the remaining threads are still joined.
            try {
                t1.join();
                // The += keeps whatever the caller already accumulated in sink, so repeated trials
                // sum up.
                sink[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ignored) {
                // Ignored, go on with the rest of threads
            }
            try {
                t2.join();
                sink[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ignored) {
                // Ignored, go on with the rest of threads
            }
            try {
                t3.join();
                sink[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ignored) {
                // Ignored, go on with the rest of threads
            }
            try {
                t4.join();
                sink[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ignored) {
                // Ignored, go on with the rest of threads
            }

            // consume the output
            for (int i = 0; i < size; i++) {
                // Each slot is judged only after all joins have been attempted, so its result
                // reflects every actor that finished.
                ss[i].arbiter(rs[i]);
            }

            // record results
            for (int i = 0; i < size; i++) { counter.record(rs[i], 1); }

            long tEnd = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // Whole-trial delta covering setup, the workers, judging and recording.
            sink[0] += (endBytes - startBytes);
            sink[1] += (tEnd - tStart);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The config drives the estimator with its own sizes and sets the stride count from the
        // costs it collects.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the workers and returns them still running; the caller must collect their counters
     * after they finish.
     */
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Every slot pairs ss[i] with rs[i]; for example a stride size of 100 and a stride count
        // of 4 give 400 slots.
        int size = config.strideSize * config.strideCount;
        L1_S1_S2__S1__S2__S2_Test[] ss = new L1_S1_S2__S1__S2__S2_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new L1_S1_S2__S1__S2__S2_Test();
            rs[i] = new III_Result();
        }

        // Four parties, one per worker; stopping starts false so at least one full round runs.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Must be cleared before the workers start, since workers copy it into each new
        // WorkerSync.
        control.stopping = false;
        // Binding the runner thread is best effort; any exception is swallowed and the test runs
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignored
            }
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // The single-state field s is null; workers use only the arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<III_Result> t : threads) { t.start(); }
        // With time of zero or less the runner does not sleep and asks the workers to stop at
        // once; they still finish the round they are in.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignored
            }
        }
        // Workers read this only when creating the next WorkerSync, so stopping takes effect one
        // round later.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records the slots owned by worker tid without resetting them, used once after the
     * last round. The strideSize argument is the total slot count here.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> cnt, L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S2__S2_Test s, int strideSize, int tid) {
        // Slots split into four contiguous ranges by integer division; for 10 slots the ranges are
        // 0 to 2, 2 to 5, 5 to 7 and 7 to 10, covering each slot once.
        int start = tid * strideSize / 4;
        int end = (tid + 1) * strideSize / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            L1_S1_S2__S1__S2__S2_Test s1 = ss[c];
            s1.arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Same ownership split as the final pass, but after judging and recording each slot it resets
     * state and result so the next round starts from zeros.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> cnt, L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S2__S2_Test s, int strideSize, int tid) {
        int start = tid * strideSize / 4;
        int end = (tid + 1) * strideSize / 4;
        for (int c = start; c < end; c++) {
            III_Result r = rs[c];
            L1_S1_S2__S1__S2__S2_Test s1 = ss[c];
            s1.arbiter(r);
            // State fields are reset after the arbiter reads them, so the next round's actors
            // begin from a zero state.
            s1.x1 = 0;
            s1.x2 = 0;
                    cnt.record(r, 1);
        // Result fields are cleared only after the counter has recorded the outcome.
        r.r1 = 0;
        r.r2 = 0;
        r.r3 = 0;
        }
    }

    /**
     * Main worker for actor1; inner class so it can reach config, control and workerSync of the
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {

        L1_S1_S2__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until a round ends on a sync flagged stopping, then consumes its quarter
         * one last time and returns its private counter.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            final int totalStrideSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Worker k binds to entry k of the affinity map, here entry 0.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Local copy keeps the whole round on one sync object even if another worker
                // replaces the field.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // Walks all slots in stride-sized chunks; for 400 slots and stride 100 that is
                // four strides and checkpoints 4, 8, 12 and 16.
                for (int c = 0; c < totalStrideSize; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // Grows by four per stride, matching the four parties given to WorkerSync, so
                    // all workers wait at the same stride boundary.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // A round on a sync created after control.stopping was set is the last; its slots
                // are consumed after the loop instead.
                if (sync.stopping)
                    break;
                // Judging between rounds touches only this worker's quarter, so the four workers
                // do not contend on the same slots.
                evbelix_consume_reinit(cnt, ss, rs, null, totalStrideSize, 0);
                // Only the worker whose call returns true publishes the next sync, which carries
                // the current value of control.stopping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker after the update step, whether or not it published the
                // new sync.
                sync.postUpdate();
            }

            // Final round's results are judged and recorded but not reset, since no further round
            // reuses them.
            evbelix_ni_consume_final(cnt, ss, rs, null, totalStrideSize, 0);
            return cnt;
        }

        /**
         * Calls actor1 on each slot in the half-open range start to end, passing that slot's
         * result.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S1_S2__S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S1_S2__S1__S2__S2_Test s = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops array references so the finished thread no longer holds the slots.
         */
        public void purge() { ss = null; rs = null; s = null; }
    }
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {

        L1_S1_S2__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Identical round protocol to actor1; only the actor call, affinity entry and slot quarter
         * differ.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            final int totalStrideSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Affinity entry 1 for the second worker.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalStrideSize; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping)
                    break;
                // Owns the second quarter of slots, tid 1.
                evbelix_consume_reinit(cnt, ss, rs, null, totalStrideSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(cnt, ss, rs, null, totalStrideSize, 1);
            return cnt;
        }

        /**
         * actor2 takes no result, so the result array is loaded but not passed.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S1_S2__S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S1_S2__S1__S2__S2_Test s = ss[c];
                s.actor2();
            }
        }

        public void purge() { ss = null; rs = null; s = null; }
    }
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {

        L1_S1_S2__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round loop, with tid 2 selecting the third quarter and affinity entry 2.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            final int totalStrideSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalStrideSize; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping)
                    break;
                // Reset and record only slots in this worker's quarter.
                evbelix_consume_reinit(cnt, ss, rs, null, totalStrideSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(cnt, ss, rs, null, totalStrideSize, 2);
            return cnt;
        }

        /**
         * Calls actor3 on each slot in the range start to end.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S1_S2__S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S1_S2__S1__S2__S2_Test s = ss[c];
                s.actor3();
            }
        }

        public void purge() { ss = null; rs = null; s = null; }
    }
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {

        L1_S1_S2__S1__S2__S2_Test[] ss;
        III_Result[] rs;
        L1_S1_S2__S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_S1_S2__S1__S2__S2_Test[] ss, III_Result[] rs, L1_S1_S2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round loop, with tid 3 selecting the last quarter, which also takes any slots left
         * over by the integer division.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            final int totalStrideSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                // Affinity entry 3 for the fourth worker.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalStrideSize; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping)
                    break;
                evbelix_consume_reinit(cnt, ss, rs, null, totalStrideSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Last quarter ends at the total slot count, so the final slot is always included.
            evbelix_ni_consume_final(cnt, ss, rs, null, totalStrideSize, 3);
            return cnt;
        }

        /**
         * Calls actor4 on each slot in the range start to end.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S1_S2__S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S1_S2__S1__S2__S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Releases array references once this worker's counter has been returned.
         */
        public void purge() { ss = null; rs = null; s = null; }
    }
}
