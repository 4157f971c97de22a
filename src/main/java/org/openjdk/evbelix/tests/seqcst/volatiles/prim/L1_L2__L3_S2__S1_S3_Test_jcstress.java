/*
 * Runs the three-actor volatile test under a harness of worker threads and records each outcome in
 * a Counter. Sanity checks run first: one plain run of every actor, then a timed,
 * allocation-measured batch handed to the config to size strides. internalRun fills an array of
 * test and result objects and starts one CounterThread per actor. Each thread walks the array in
 * strides, meeting the others at checkpoints through a shared WorkerSync. Each thread then scores
 * its own third of the array with the arbiter, records it and resets it. When stopping is seen,
 * each thread records its third one last time and returns its counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class L1_L2__L3_S2__S1_S3_Test_jcstress extends Runner<IIIIII_Result> {

    /**
     * Shared by the three worker threads and replaced at the end of each round. Each thread copies
     * it into a local once per round, so a replacement takes effect only on the next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L3_S2__S1_S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a failing actor is rethrown before the resource estimate is
     * made.
     */
    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s; t is passed as null and only cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L3_S2__S1_S3_Test t;
        L1_L2__L3_S2__S1_S3_Test s;
        IIIIII_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2__L3_S2__S1_S3_Test t, L1_L2__L3_S2__S1_S3_Test s, IIIIII_Result r) { super("EvbelixThread_APICheck_actor1"); this.t = t; this.s = s; this.r = r; }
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L3_S2__S1_S3_Test t;
        L1_L2__L3_S2__S1_S3_Test s;
        IIIIII_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2__L3_S2__S1_S3_Test t, L1_L2__L3_S2__S1_S3_Test s, IIIIII_Result r) { super("EvbelixThread_APICheck_actor2"); this.t = t; this.s = s; this.r = r; }
        @Override
        public void internalRun() {
            s.actor2(r);
        }
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L3_S2__S1_S3_Test t;
        L1_L2__L3_S2__S1_S3_Test s;
        IIIIII_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2__L3_S2__S1_S3_Test t, L1_L2__L3_S2__S1_S3_Test s, IIIIII_Result r) { super("EvbelixThread_APICheck_actor3"); this.t = t; this.s = s; this.r = r; }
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
     * Runs the three actors once, concurrently, on one shared instance and one result object. It
     * then applies the arbiter and records a single outcome.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        final L1_L2__L3_S2__S1_S3_Test t = new L1_L2__L3_S2__S1_S3_Test();
        final IIIIII_Result r = new IIIIII_Result();
        VoidThread Thread_APICheck_actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread Thread_APICheck_actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread Thread_APICheck_actor3 = new EvbelixThread_APICheck_actor3(null, t, r);

        Thread_APICheck_actor1.start();
        Thread_APICheck_actor2.start();
        Thread_APICheck_actor3.start();

        // Joins happen in actor order, and the first failing actor's throwable is rethrown.
        // Threads joined after it are then not purged.
        Thread_APICheck_actor1.join();
        if (Thread_APICheck_actor1.throwable() != null) {
            throw Thread_APICheck_actor1.throwable();
        }
        Thread_APICheck_actor1.purge();
        Thread_APICheck_actor2.join();
        if (Thread_APICheck_actor2.throwable() != null) {
            throw Thread_APICheck_actor2.throwable();
        }
        Thread_APICheck_actor2.purge();
        Thread_APICheck_actor3.join();
        if (Thread_APICheck_actor3.throwable() != null) {
            throw Thread_APICheck_actor3.throwable();
        }
        Thread_APICheck_actor3.purge();
        // The arbiter runs only after all three joins, so it sees every actor's writes.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries of the shared arrays. It returns the difference in
     * the allocated-byte counter before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L3_S2__S1_S3_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1 (L1_L2__L3_S2__S1_S3_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_L2__L3_S2__S1_S3_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L3_S2__S1_S3_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2 (L1_L2__L3_S2__S1_S3_Test[] ss, IIIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_L2__L3_S2__S1_S3_Test[] ss, IIIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L3_S2__S1_S3_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3 (L1_L2__L3_S2__S1_S3_Test[] ss, IIIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_L2__L3_S2__S1_S3_Test[] ss, IIIIII_Result[] rs, int size) {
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

    /**
     * Measures one batch of iters fresh instances for the config's stride sizing. The batch
     * records outcomes into the same counter as the real run.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds allocated bytes to results[0] and elapsed nanoseconds to results[1], accumulating
         * rather than overwriting. results[0] receives each thread's delta as well as the delta
         * measured around the whole batch.
         */
        @Override
        public void runWith(int iters, long[] results) {
            long start = System.nanoTime();
            long beforeAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_L2__L3_S2__S1_S3_Test[] ss = new L1_L2__L3_S2__S1_S3_Test[iters];
            IIIIII_Result[] rs = new IIIIII_Result[iters];
            // Each index gets its own test and result object, so the three threads share an
            // instance only at the same index.
            for (int c = 0; c < iters; c++) {
            L1_L2__L3_S2__S1_S3_Test sTest = new L1_L2__L3_S2__S1_S3_Test();
                rs[c] = new IIIIII_Result();
                ss[c] = sTest;
            }

            EvbelixThread_ResourceCheck_actor1 Thread_ResourceCheck_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            EvbelixThread_ResourceCheck_actor2 Thread_ResourceCheck_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            EvbelixThread_ResourceCheck_actor3 Thread_ResourceCheck_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);

            Thread_ResourceCheck_actor1.start();
            Thread_ResourceCheck_actor2.start();
            Thread_ResourceCheck_actor3.start();

            // If a join is interrupted, that thread's bytes are not added and it is not purged,
            // but the batch still goes on.
            try {
                Thread_ResourceCheck_actor1.join();
                results[0] += Thread_ResourceCheck_actor1.result();
                Thread_ResourceCheck_actor1.purge();
            } catch (InterruptedException e) {
                // ignored
            }
            try {
                Thread_ResourceCheck_actor2.join();
                results[0] += Thread_ResourceCheck_actor2.result();
                Thread_ResourceCheck_actor2.purge();
            } catch (InterruptedException e) {
                // ignored
            }
            try {
                Thread_ResourceCheck_actor3.join();
                results[0] += Thread_ResourceCheck_actor3.result();
                Thread_ResourceCheck_actor3.purge();
            } catch (InterruptedException e) {
                // ignored
            }

            // The arbiter runs only after all joins, and every result is recorded once.
            for (int c = 0; c < iters; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < iters; c++) {
                counter.record(rs[c], 1);
            }

            long lStop = System.nanoTime();
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            results[0] += (afterAlloc - beforeAlloc);
            results[1] += (lStop - start);
        }
    }

    /**
     * The config receives the estimator and decides from its numbers; the stride values read later
     * in internalRun come from config.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started threads without joining them. Each thread's counter is the value its
     * internalRun returns.
     */
    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // Total number of test slots per round. For example, strideSize 100 and strideCount 4 give
        // 400 slots, walked in 4 strides of 100.
        int len = config.strideSize * config.strideCount;
        L1_L2__L3_S2__S1_S3_Test[] ss = new L1_L2__L3_S2__S1_S3_Test[len];
        IIIIII_Result[] evbelix_consumer_rs = new IIIIII_Result[len];
        for (int c = 0; c < len; c++) {
            ss[c] = new L1_L2__L3_S2__S1_S3_Test();
            evbelix_consumer_rs[c] = new IIIIII_Result();
        }

        // Three is the number of worker threads, matching the three actors. This first sync starts
        // with stopping false.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // Cleared before any thread starts, so the syncs built in early rounds do not carry
        // stopping set to true.
        control.stopping = false;

        // Binding failures are ignored; the workers still bind themselves when localAffinity is
        // set.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do not complain
            }
        }

        // The order matters. Each thread's actor index also picks its affinity slot and its third
        // of the array when consuming.
        ArrayList<CounterThread<IIIIII_Result>> cts = new ArrayList<>(3);
        cts.add(new EvbelixThread_actor1(ss, evbelix_consumer_rs, null));
        cts.add(new EvbelixThread_actor2(ss, evbelix_consumer_rs, null));
        cts.add(new EvbelixThread_actor3(ss, evbelix_consumer_rs, null));

        for (CounterThread<IIIIII_Result> ct : cts) {
            ct.start();
        }

        // If time is 0 or less, stopping is set right away, and the threads finish after their
        // first round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers see this only through a new WorkerSync built from control.stopping. A round that
        // is already running completes before stopping takes effect.
        control.stopping = true;

        return cts;
    }

    /**
     * Final pass for one worker: it runs the arbiter and records its slice, without resetting
     * anything, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, L1_L2__L3_S2__S1_S3_Test[] ss, IIIIII_Result[] evbelix_consumer_rs, L1_L2__L3_S2__S1_S3_Test s, int evbelix_consumer_len, int evbelix_consumer_actorStride) {
        // Slice bounds use integer division, so the three slices are contiguous and cover 0..len.
        // For example, len 10 gives 0..3, 3..6 and 6..10.
        int actorFrom = (evbelix_consumer_actorStride * evbelix_consumer_len) / 3;
        int actorTo   = ((evbelix_consumer_actorStride+1) * evbelix_consumer_len) / 3;
        for (int c = actorFrom; c < actorTo; c++) {
            IIIIII_Result r = evbelix_consumer_rs[c];

            ss[c].arbiter(r);

            counter.record(r, 1);
        }
    }

    /**
     * Between rounds, each worker runs the arbiter on its slice, records it and zeroes the slice
     * so the next round starts from fresh values.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L1_L2__L3_S2__S1_S3_Test[] ss, IIIIII_Result[] evbelix_consumer_rs, L1_L2__L3_S2__S1_S3_Test s, int evbelix_consumer_len, int evbelix_consumer_actorStride) {
        int actorFrom = (evbelix_consumer_actorStride * evbelix_consumer_len) / 3;
        int actorTo   = ((evbelix_consumer_actorStride+1) * evbelix_consumer_len) / 3;
        for (int c = actorFrom; c < actorTo; c++) {
            IIIIII_Result r = evbelix_consumer_rs[c];
            L1_L2__L3_S2__S1_S3_Test t = ss[c];

            // The arbiter must read the fields before they are zeroed.
            t.arbiter(r);

            // Reset the state.
            t.x1 = 0;
            // Zeroing restores the field values of a newly built instance, so every round starts
            // from the state the outcomes assume.
            t.x2 = 0;
            t.x3 = 0;
            counter.record(r, 1);

            // Reinit.
            r.r1 = 0;
            // These are cleared only after record, so the counted outcome holds this round's
            // values.
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
            r.r6 = 0;
        }
    }

    /**
     * Inner class, so it reads config, control and the shared workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        L1_L2__L3_S2__S1_S3_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L3_S2__S1_S3_Test s;

            public EvbelixThread_actor1 (L1_L2__L3_S2__S1_S3_Test[] ss, IIIIII_Result[] rs, L1_L2__L3_S2__S1_S3_Test s) {
                super("EvbelixThread_actor1");
                this.ss = ss;
                this.rs = rs;
                this.s = s;
            }

            @Override
            public Counter<IIIIII_Result> internalRun() {
                return evbelix_iteration_actor1();
            }

            /**
             * Repeats rounds until a round ends whose sync has stopping set. Each round runs every
             * stride, then consumes this thread's third of the slots.
             */
            private Counter<IIIIII_Result> evbelix_iteration_actor1() {
                  int len = config.strideSize * config.strideCount;
                  int stride = config.strideSize;
                  Counter<IIIIII_Result> counter = new Counter<>();

                  // Actor index 0 uses affinity map entry 0; actor2 and actor3 use entries 1 and
                  // 2.
                  if (config.localAffinity) {
                      AffinitySupport.bind(config.localAffinityMap[0]);
                  }

                  while (true) {
                      // Takes one snapshot per round. A sync replaced mid-round does not change
                      // this round's checkpoints.
                      WorkerSync sync = workerSync;

                      int checksCount = 0;

                      for (int opId = 0; opId < len; opId += stride) {
                          evbelix_stride_actor1(opId, opId + stride);
                          // Grows by the worker count per stride, so with strideCount 4 the
                          // checkpoints are 3, 6, 9 and 12. All three threads pass the same
                          // sequence.
                          checksCount += 3;
                          sync.awaitCheckpoint(checksCount);
                      }

                      // Checked only after all strides are done, so the final round is complete
                      // before the final count.
                      if (sync.stopping) {
                          evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
                          return counter;
                      }

                      // Actor index 0 consumes the first third of the slots; the other workers
                      // take the other thirds.
                      evbelix_consume_reinit(counter, ss, rs, null, len, 0);

                      // A new sync is built only when tryStartUpdate returns true. It takes
                      // control.stopping as read at that moment.
                      if (sync.tryStartUpdate()) {
                          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                      }
                      // Called by every worker whether or not it built the new sync.
                      sync.postUpdate();
                  }
            }

            /**
             * Runs actor1 on slots from (inclusive) to to (exclusive), with each slot's own
             * instance and result.
             */
            private void evbelix_stride_actor1(int from, int to) {
                // Array fields are copied into locals once, outside the loop.
                L1_L2__L3_S2__S1_S3_Test[] ss = this.ss;
                IIIIII_Result[] rs = this.rs;
                for (int iter = from; iter < to; iter++) {
                    L1_L2__L3_S2__S1_S3_Test s = ss[iter];
                    IIIIII_Result r = rs[iter];

                    // Touch the trap value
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
     * Same round structure as actor1, with index 1 for affinity and for its third of the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        L1_L2__L3_S2__S1_S3_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L3_S2__S1_S3_Test s;

            public EvbelixThread_actor2 (L1_L2__L3_S2__S1_S3_Test[] ss, IIIIII_Result[] rs, L1_L2__L3_S2__S1_S3_Test s) {
                super("EvbelixThread_actor2");
                this.ss = ss;
                this.rs = rs;
                this.s = s;
            }

            @Override
            public Counter<IIIIII_Result> internalRun() {
                return evbelix_iteration_actor2();
            }

            private Counter<IIIIII_Result> evbelix_iteration_actor2() {
                  int len = config.strideSize * config.strideCount;
                  int stride = config.strideSize;
                  Counter<IIIIII_Result> counter = new Counter<>();

                  if (config.localAffinity) {
                      AffinitySupport.bind(config.localAffinityMap[1]);
                  }

                  while (true) {
                      WorkerSync sync = workerSync;

                      int checksCount = 0;

                      for (int opId = 0; opId < len; opId += stride) {
                          evbelix_stride_actor2(opId, opId + stride);
                          checksCount += 3;
                          sync.awaitCheckpoint(checksCount);
                      }

                      if (sync.stopping) {
                          evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
                          return counter;
                      }

                      evbelix_consume_reinit(counter, ss, rs, null, len, 1);

                      if (sync.tryStartUpdate()) {
                          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                      }
                      sync.postUpdate();
                  }
            }

            private void evbelix_stride_actor2(int from, int to) {
                L1_L2__L3_S2__S1_S3_Test[] ss = this.ss;
                IIIIII_Result[] rs = this.rs;
                for (int iter = from; iter < to; iter++) {
                    L1_L2__L3_S2__S1_S3_Test s = ss[iter];
                    IIIIII_Result r = rs[iter];

                    // Touch the trap value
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
     * Same round structure as actor1, with index 2 for affinity and for its last third of the
     * slots.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        L1_L2__L3_S2__S1_S3_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2__L3_S2__S1_S3_Test s;

            public EvbelixThread_actor3 (L1_L2__L3_S2__S1_S3_Test[] ss, IIIIII_Result[] rs, L1_L2__L3_S2__S1_S3_Test s) {
                super("EvbelixThread_actor3");
                this.ss = ss;
                this.rs = rs;
                this.s = s;
            }

            @Override
            public Counter<IIIIII_Result> internalRun() {
                return evbelix_iteration_actor3();
            }

            private Counter<IIIIII_Result> evbelix_iteration_actor3() {
                  int len = config.strideSize * config.strideCount;
                  int stride = config.strideSize;
                  Counter<IIIIII_Result> counter = new Counter<>();

                  if (config.localAffinity) {
                      AffinitySupport.bind(config.localAffinityMap[2]);
                  }

                  while (true) {
                      WorkerSync sync = workerSync;

                      int checksCount = 0;

                      for (int opId = 0; opId < len; opId += stride) {
                          evbelix_stride_actor3(opId, opId + stride);
                          checksCount += 3;
                          sync.awaitCheckpoint(checksCount);
                      }

                      if (sync.stopping) {
                          evbelix_ni_consume_final(counter, ss, rs, null, len, 2);
                          return counter;
                      }

                      evbelix_consume_reinit(counter, ss, rs, null, len, 2);

                      if (sync.tryStartUpdate()) {
                          workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                      }
                      sync.postUpdate();
                  }
            }

            /**
             * actor3 writes but records nothing, so only the instance array is indexed here.
             */
            private void evbelix_stride_actor3(int from, int to) {
                L1_L2__L3_S2__S1_S3_Test[] ss = this.ss;
                IIIIII_Result[] rs = this.rs;
                for (int iter = from; iter < to; iter++) {
                    L1_L2__L3_S2__S1_S3_Test s = ss[iter];

                    s.actor3();
                }
            }

            /**
             * Drops the array references once the thread is no longer needed.
             */
            @Override
          public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
          }
      }

}
