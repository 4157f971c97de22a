/*
 * Drives a four-thread concurrency test over instances of L1_S1__S1__S1__S1_S1_Test, each paired
 * with an II_Result, and tallies the outcomes in Counter objects. sanityCheck first runs every
 * actor once on a single instance. It then hands a resource estimator to the config, which can run
 * all four actors over arrays of a chosen size while summing allocated bytes and elapsed
 * nanoseconds. internalRun fills strideSize * strideCount slots, starts one worker per actor and
 * sets control.stopping after config.time milliseconds. Workers walk the arrays stride by stride
 * and meet at a shared WorkerSync after each stride. At the end of every round each worker
 * arbitrates and records its own quarter of the slots, resetting them unless that round is the
 * last.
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

public final class L1_S1__S1__S1__S1_S1_Test_jcstress extends Runner<II_Result> {
    /**
     * Volatile so that the replacement WorkerSync written by one worker between rounds is seen by
     * the other workers when they read this field at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1__S1__S1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource estimate, so an exception thrown by any actor in the
     * first check propagates and estimation never starts.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<II_Result> _counter) throws Throwable {
        evbelix_sanityCheck_API(_counter);
        evbelix_sanityCheck_Resource(_counter);
    }

    /**
     * Runs actor1 once on the shared instance; actor1 is the only actor that is handed the
     * II_Result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1__S1__S1_S1_Test t;
        L1_S1__S1__S1__S1_S1_Test test;
        II_Result result;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S1__S1_S1_Test t, L1_S1__S1__S1__S1_S1_Test test, II_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        /**
         * Drops the references so the test instance and result are no longer reachable through
         * this thread object once it has been joined.
         */
        @Override
        public void purge() {
            t = null;
            test = null;
            result = null;
        }
    }

    /**
     * Runs actor2 once on the shared instance, without the result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1__S1__S1_S1_Test t;
        L1_S1__S1__S1__S1_S1_Test test;
        II_Result result;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S1__S1_S1_Test t, L1_S1__S1__S1__S1_S1_Test test, II_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            t = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1__S1__S1_S1_Test t;
        L1_S1__S1__S1__S1_S1_Test test;
        II_Result result;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S1__S1_S1_Test t, L1_S1__S1__S1__S1_S1_Test test, II_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            t = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1__S1__S1_S1_Test t;
        L1_S1__S1__S1__S1_S1_Test test;
        II_Result result;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S1__S1_S1_Test t, L1_S1__S1__S1__S1_S1_Test test, II_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4();
        }

        @Override
        public void purge() {
            t = null;
            test = null;
            result = null;
        }
    }

    /**
     * Starts all four actors together on one fresh instance and one result, so each actor method
     * runs at least once before any sized run. Threads are joined in order 1 to 4, and the first
     * throwable found in that order is rethrown, leaving any later threads unjoined. Only when all
     * four finish without a throwable does arbiter run, and its outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<II_Result> _counter) throws Throwable {
        L1_S1__S1__S1__S1_S1_Test test = new L1_S1__S1__S1__S1_S1_Test();
        II_Result result = new II_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        if (t1.throwable() != null) {
          throw t1.throwable();
        }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) {
          throw t2.throwable();
        }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) {
          throw t3.throwable();
        }
        t3.purge();
        t4.join();
        if (t4.throwable() != null) {
          throw t4.throwable();
        }
        t4.purge();
        // arbiter must come after every join so that it sees the final state left by all four
        // actors.
        test.arbiter(result);
        _counter.record(result, 1);
    }

    /**
     * Runs actor1 over the first size slots and returns the allocated-byte difference measured
     * around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // This is the difference of two AllocProfileSupport readings taken before and after
            // the loop; for example, readings of 1000 and 1480 give 480.
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor1(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Only the arrays are released; the size field is kept.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but it calls actor2 with no result argument, so rs is
     * carried but never read here.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, int size) {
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
     * Lets the config try a candidate array size. It builds that many instance/result pairs, runs
     * the four actors over them on separate threads, and then arbitrates and records every pair
     * into the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> _counter;
        public TestResourceEstimator(Counter<II_Result> counter) {
            this._counter = counter;
        }

        /**
         * results[0] accumulates allocated bytes and results[1] accumulates elapsed nanoseconds.
         * Both are added to rather than overwritten, so repeated calls sum up. results[0] receives
         * each thread's own allocation figure plus the whole-method allocation delta taken at the
         * end.
         */
        @Override
        public void runWith(int size, long[] results) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            L1_S1__S1__S1__S1_S1_Test ss[] = new L1_S1__S1__S1__S1_S1_Test[size];
            II_Result rs[] = new II_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S1__S1__S1__S1_S1_Test s = new L1_S1__S1__S1__S1_S1_Test();
                II_Result r = new II_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's result and purge, and the method moves on to
            // the next thread.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}
            // All arbiter calls run after all joins, and recording happens in a second pass over
            // the same slots.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                _counter.record(rs[c], 1);
            }
            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // For example, a start reading of 5000 and an end reading of 9000 add 4000 on top of
            // the per-thread figures already summed above.
            results[0] += (endMem - startMem);
            results[1] += (endTime - startTime);
        }
    }

    /**
     * The estimator is bound to this counter, so any pairs the config runs during estimation are
     * also recorded in it.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<II_Result> _counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(_counter));
    }

    /**
     * Sets up the shared state and starts the workers. It returns while they may still be running,
     * and the returned threads are what produce the per-worker counters.
     */
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Every worker walks the full ssSize slots; for example, strideSize 64 and strideCount 10
        // give 640 pairs.
        final int ssSize = config.strideSize * config.strideCount;
        L1_S1__S1__S1__S1_S1_Test ss[] = new L1_S1__S1__S1__S1_S1_Test[ssSize];
        II_Result rs[] = new II_Result[ssSize];
        for (int c = 0; c < ssSize; c++) {
            ss[c] = new L1_S1__S1__S1__S1_S1_Test();
            rs[c] = new II_Result();
        }
        // The 4 matches the number of workers started below. The first WorkerSync is created with
        // stopping false, so at least one full round runs.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // This must be cleared before the workers start, because workers copy it into each new
        // WorkerSync they build between rounds.
        control.stopping = false;
        // A failure to bind is ignored, and the run continues without binding.
        if (config.localAffinity) {
          try {
            AffinitySupport.tryBind();
          } catch (java.lang.Exception e) {
            // Ignore
          }
        }
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(4);
        // The test argument is null; the workers read only the ss and rs arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<II_Result> t : threads) {
            t.start();
        }
        // With time 0 or less, the stop flag is set right away. Workers still complete the first
        // round, whose WorkerSync was created with stopping false, and pick up the flag through
        // the WorkerSync made at the end of that round.
        if (config.time > 0) {
        try {
          TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (java.lang.InterruptedException e) {
          // Ignore
        }
      }
      // Workers see this only through the next WorkerSync built between rounds; the current
      // round's sync keeps the value it was created with.
      control.stopping = true;
    return threads;
    }

    /**
     * Final-round consumer: it arbitrates and records the quarter of slots owned by threadNum,
     * without resetting them. The slice is [threadNum*size/4, (threadNum+1)*size/4). With size 10,
     * the four workers get 0-2, 2-5, 5-7 and 7-10, so every slot is covered once even when size is
     * not a multiple of 4. Both products are computed in int before dividing, so size must stay
     * below Integer.MAX_VALUE / 4 for them to fit.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> _counter, L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, L1_S1__S1__S1__S1_S1_Test s, int size, int threadNum) {
        final int start = threadNum * size / 4;
        final int end = (threadNum + 1) * size / 4;
        for (int c = start; c < end; c++) {
            final II_Result r = rs[c];
            ss[c].arbiter(r);
            _counter.record(r, 1);
        }
  }

  /**
   * Between-round consumer: it uses the same slicing as the final consumer, but after recording it
   * clears x1 on the instance and r1 and r2 on the result, so the next round starts from zero
   * values.
   */
  public static void evbelix_consume_reinit(Counter<II_Result> _counter, L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, L1_S1__S1__S1__S1_S1_Test s, int size, int threadNum) {
        final int start = threadNum * size / 4;
        final int end = (threadNum + 1) * size / 4;
        for (int c = start; c < end; c++) {
            final II_Result r = rs[c];
            final L1_S1__S1__S1__S1_S1_Test s0 = ss[c];
            s0.arbiter(r);
            s0.x1 = 0;
            // Recording comes before the result fields are cleared, so the call sees this round's
            // values.
            _counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker for actor1. It is an inner class so that it can read config, control and workerSync
     * of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        II_Result[] rs;
        L1_S1__S1__S1__S1_S1_Test test;

        public EvbelixThread_actor1(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, L1_S1__S1__S1__S1_S1_Test test) {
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
         * Each round runs actor1 on every slot, one stride at a time, and waits at the shared
         * WorkerSync after each stride so that all four workers move through the strides together.
         * At the end of the round this worker consumes slice 0 into its own counter. The round is
         * the last when the WorkerSync captured at the start of that round reports stopping.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            final int ssSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
              // Entry 0 of localAffinityMap belongs to actor1; the other workers use entries 1 to
              // 3.
              AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // This is read once per round, so a replacement made by another worker does not
                // change the sync used for this round's checkpoints.
                WorkerSync sync = L1_S1__S1__S1__S1_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int s = 0; s < ssSize; s += strideSize) {
                    evbelix_stride_actor1(s, s + strideSize);
                    // The checkpoint grows by 4 per stride, one per worker; with strideCount 3 the
                    // targets are 4, 8 and 12.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    L1_S1__S1__S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, ssSize, 0);
                    break;
                } else {
                    L1_S1__S1__S1__S1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, ssSize, 0);
                    // Only the caller that wins tryStartUpdate builds the next WorkerSync, copying
                    // the current control.stopping into it. Every worker then calls postUpdate on
                    // the old sync.
                    if (sync.tryStartUpdate()) {
                        L1_S1__S1__S1__S1_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S1__S1__S1_S1_Test_jcstress.this.control.stopping, 4, L1_S1__S1__S1__S1_S1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Only actor1 receives the slot's II_Result; the other workers' stride loops pass nothing.
         */
        private void evbelix_stride_actor1(int start, int end) {
            final L1_S1__S1__S1__S1_S1_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                final L1_S1__S1__S1__S1_S1_Test s = ss[c];
                final II_Result r = rs[c];
        final int EVBELIX_TRAP = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Releases the arrays and test reference held by this worker after its counter has been
         * produced.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        II_Result[] rs;
        L1_S1__S1__S1__S1_S1_Test test;

        public EvbelixThread_actor2(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, L1_S1__S1__S1__S1_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1's loop, but it binds to affinity entry 1 and consumes
         * slice 1 at each round's end.
         */
        private Counter<II_Result> evbelix_iteration_actor2() {
            final int ssSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = L1_S1__S1__S1__S1_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int s = 0; s < ssSize; s += strideSize) {
                    evbelix_stride_actor2(s, s + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    L1_S1__S1__S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, ssSize, 1);
                    break;
                } else {
                    L1_S1__S1__S1__S1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, ssSize, 1);
                    if (sync.tryStartUpdate()) {
                        L1_S1__S1__S1__S1_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S1__S1__S1_S1_Test_jcstress.this.control.stopping, 4, L1_S1__S1__S1__S1_S1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Calls actor2 on each slot in [start, end); rs is read into a local but is not passed on.
         */
        private void evbelix_stride_actor2(int start, int end) {
            final L1_S1__S1__S1__S1_S1_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                final L1_S1__S1__S1__S1_S1_Test s = ss[c];
        s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        II_Result[] rs;
        L1_S1__S1__S1__S1_S1_Test test;

        public EvbelixThread_actor3(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, L1_S1__S1__S1__S1_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1's loop, but it binds to affinity entry 2 and consumes
         * slice 2 at each round's end.
         */
        private Counter<II_Result> evbelix_iteration_actor3() {
            final int ssSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = L1_S1__S1__S1__S1_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int s = 0; s < ssSize; s += strideSize) {
                    evbelix_stride_actor3(s, s + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    L1_S1__S1__S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, ssSize, 2);
                    break;
                } else {
                    L1_S1__S1__S1__S1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, ssSize, 2);
                    if (sync.tryStartUpdate()) {
                        L1_S1__S1__S1__S1_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S1__S1__S1_S1_Test_jcstress.this.control.stopping, 4, L1_S1__S1__S1__S1_S1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            final L1_S1__S1__S1__S1_S1_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                final L1_S1__S1__S1__S1_S1_Test s = ss[c];
        s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        L1_S1__S1__S1__S1_S1_Test[] ss;
        II_Result[] rs;
        L1_S1__S1__S1__S1_S1_Test test;

        public EvbelixThread_actor4(L1_S1__S1__S1__S1_S1_Test[] ss, II_Result[] rs, L1_S1__S1__S1__S1_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as actor1's loop, but it binds to affinity entry 3 and consumes
         * slice 3, whose end is always ssSize.
         */
        private Counter<II_Result> evbelix_iteration_actor4() {
            final int ssSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<II_Result> counter = new Counter<>();
            if (config.localAffinity) {
              AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = L1_S1__S1__S1__S1_S1_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int s = 0; s < ssSize; s += strideSize) {
                    evbelix_stride_actor4(s, s + strideSize);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    L1_S1__S1__S1__S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, ssSize, 3);
                    break;
                } else {
                    L1_S1__S1__S1__S1_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, ssSize, 3);
                    if (sync.tryStartUpdate()) {
                        L1_S1__S1__S1__S1_S1_Test_jcstress.this.workerSync = new WorkerSync(L1_S1__S1__S1__S1_S1_Test_jcstress.this.control.stopping, 4, L1_S1__S1__S1__S1_S1_Test_jcstress.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Calls actor4 on each slot in [start, end), without the result.
         */
        private void evbelix_stride_actor4(int start, int end) {
            final L1_S1__S1__S1__S1_S1_Test[] ss = this.ss;
            final II_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                final L1_S1__S1__S1__S1_S1_Test s = ss[c];
        s.actor4();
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
