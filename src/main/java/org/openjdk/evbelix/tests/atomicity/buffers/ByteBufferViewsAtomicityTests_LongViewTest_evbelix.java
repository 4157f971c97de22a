/*
 * Runs a two-thread test in which actor1 and actor2 of LongViewTest act on shared MyState objects,
 * and actor2 writes into J_Result objects that a Counter tallies. sanityCheck first runs both
 * actors once on a single state. It then hands a resource estimator to the config so the stride
 * count can be adjusted. internalRun allocates one state and one result per slot, starts one
 * worker per actor, sleeps for the configured time and raises control.stopping. Each worker walks
 * all slots in strides, waits at WorkerSync checkpoints, then records and resets its half of the
 * results, until a sync reports stopping.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferViewsAtomicityTests.LongViewTest;
import org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferViewsAtomicityTests.MyState;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class ByteBufferViewsAtomicityTests_LongViewTest_evbelix extends Runner<J_Result> {

     /**
      * Shared by both workers and replaced between rounds. It is volatile so that a replacement
      * installed by one worker is visible to the other when it re-reads the field at the start of
      * its next round.
      */
     volatile WorkerSync workerSync;

     public ByteBufferViewsAtomicityTests_LongViewTest_evbelix(ForkedTestConfig config) {
        super(config);
     }

     @Override
     public void sanityCheck(Counter<J_Result> cnt) throws Throwable {
        // The API check runs first, so an exception thrown by an actor surfaces before the
        // estimator runs many instances.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
     }

     /**
      * Runs actor1 once for the API check. r is held only so that purge can drop it, because
      * actor1 takes only the state.
      */
     private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        LongViewTest t;
        MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor1(LongViewTest t, MyState s, J_Result r) {
          super("EvbelixThread_APICheck_actor1");
          this.t = t;
          this.s = s;
          this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs actor2 once, passing the shared result as well as the state.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        LongViewTest t;
        MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor2(LongViewTest t, MyState s, J_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs both actors concurrently on one fresh state and result, and rethrows whatever either
     * thread threw. A throwable from the first actor is rethrown before the second is joined. The
     * single filled result is recorded once in cnt.
     */
    private void evbelix_sanityCheck_API(Counter<J_Result> cnt) throws Throwable {

        MyState s = new MyState();
        /*
         * Consumer result object.
         */
        J_Result r = new J_Result();
        LongViewTest t = new LongViewTest();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);

        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null)
             throw a0.throwable();
        a0.purge();
        a1.join();
        if (a1.throwable() != null)
             throw a1.throwable();
        a1.purge();

        cnt.record(r, 1);
    }

    /**
     * Measures actor1's allocation over all size states by reading AllocProfileSupport before and
     * after the loop. The difference is returned as this thread's byte count.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(MyState[] ss, J_Result[] rs, int size) {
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

        private void evbelix_check_actor1(MyState[] ls, J_Result[] lr, int size) {
             // Uses a fresh test instance per thread, whereas the main run shares one instance
             // across both workers.
             LongViewTest t = new LongViewTest();
             for (int c = 0; c < size; c++) {
                 t.actor1(ls[c]);
             }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement as the actor1 variant, but each call to actor2 also receives the result at
     * the same index.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        MyState[] ss;
        J_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(MyState[] ss, J_Result[] rs, int size) {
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

        private void evbelix_check_actor2(MyState[] ls, J_Result[] lr, int size) {
             LongViewTest t = new LongViewTest();
             for (int c = 0; c < size; c++) {
                 t.actor2(ls[c], lr[c]);
             }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Passed to config.adjustStrideCount, which supplies trial sizes to runWith. Each call adds
     * byte and nanosecond totals into cnts.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<J_Result> cnt;

        public TestResourceEstimator(Counter<J_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * cnts[0] collects bytes, made up of each actor's own delta plus the delta read on this
         * thread around the whole call. cnts[1] collects the nanoseconds elapsed from before
         * allocation to after recording. For example, actor deltas of 100 and 200 with an outer
         * delta of 5000 add 5300 to cnts[0].
         */
        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            /*
             * Allocate state required for the test.
             */

            MyState[] ls = new MyState[size];
            J_Result[] lr = new J_Result[size];

            /*
             * Construct test instance.
             */

            LongViewTest t = new LongViewTest();

            /*
             * Construct all test states and their result objects.
             */

            for (int c = 0; c < size; c++) {
                MyState s = new MyState();
                J_Result r = new J_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            a0.start();
            a1.start();
            // An interrupted join is swallowed. That thread's result and purge are then skipped,
            // so its bytes are missing from cnts[0].
            try { a0.join(); cnts[0] += a0.result(); a0.purge(); } catch (InterruptedException e) {}
            try { a1.join(); cnts[0] += a1.result(); a1.purge(); } catch (InterruptedException e) {}

            /*
             * Record results.
             */

            for (int c = 0; c < size; c++) {
                // Every slot's result is recorded, so each call adds size entries to the counter.
                cnt.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();

            cnts[0] += alloc2 - alloc1;
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<J_Result> cnt) throws Throwable {
        // The adjusted stride count stays in config, and internalRun later reads it to size its
        // arrays.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

     /*
      * This is the mainline execution handler. It mostly dealing with stepping over
      * stride records in a safe manner.
      */

     @Override
     public ArrayList<CounterThread<J_Result>> internalRun() {

        LongViewTest test = new LongViewTest();

        // Total slot count, which each worker walks in strides of strideSize. For example,
        // strideSize 4 and strideCount 3 give 12 slots covered in three strides.
        int len = config.strideSize * config.strideCount;

        MyState[] ls = new MyState[len];
        J_Result[] lr = new J_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new MyState();
            lr[c] = new J_Result();
        }

        // Created before the threads start, so both read the same first sync. Later syncs pass
        // control.stopping in the position where this one passes false.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failure to bind is ignored, and the test then runs unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing, we failed to bind
            }
        }

        final ArrayList<CounterThread<J_Result>> threads = new ArrayList<>(2);

        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<J_Result> t : threads) {
            t.start();
        }

        // With a time of zero or less the sleep is skipped and stopping is raised immediately.
        if (config.time > 0) {
             try {
                  TimeUnit.MILLISECONDS.sleep(config.time);
             } catch (InterruptedException e) {
                  /* nothing to do, we are stopping the test */
             }
        }

        // Workers check sync.stopping, and new syncs are built from control.stopping. So this
        // value reaches a worker through the next WorkerSync a worker installs.
        control.stopping = true;

        // Threads are returned without being joined, and each one's Counter is its internalRun
        // result.
        return threads;

    }

    /**
     * Records one half of the slots without reinitialising, as the last step before a worker
     * returns. Half a covers [a*len/2, (a+1)*len/2). With len 7, worker 0 takes slots 0 to 2 and
     * worker 1 takes 3 to 6, so together the two halves cover every slot exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<J_Result> cnt, MyState[] ls, J_Result[] lr, LongViewTest test, int len, int a) {
        int left  = (a    ) * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            MyState s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same split as the final consume, but also gives each slot a fresh MyState and
     * clears r1 after recording, so the next round starts from new state.
     */
    public static void evbelix_consume_reinit(Counter<J_Result> cnt, MyState[] ls, J_Result[] lr, LongViewTest test, int len, int a) {
        int left  = (a    ) * len / 2;
        int right = (a + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            MyState s = ls[c];
            ls[c] = new MyState();
            cnt.record(r, 1);
            r.r1 = 0L;
            }
    }

    /**
     * Worker for actor1. It is pinned to localAffinityMap[0] when local affinity is on and
     * consumes the first half of the slots.
     */
    public class EvbelixThread_actor1 extends CounterThread<J_Result> {
        MyState[] ss;
        J_Result[] rs;
        LongViewTest test;

        public EvbelixThread_actor1(MyState[] ss, J_Result[] rs, LongViewTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<J_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<J_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so the whole round uses one sync even if the other worker
                // installs a new one in the meantime.
                WorkerSync sync = ByteBufferViewsAtomicityTests_LongViewTest_evbelix.this.workerSync;
                int check = 0;
                int start = 0;
                while (start < len) {
                    evbelix_stride_actor1(start, start + stride);
                    // check rises by two per stride, and both workers pass the same sequence of
                    // values to awaitCheckpoint, one call after each stride.
                    check += 2;
                    sync.awaitCheckpoint(check);
                    start += stride;
                }
                // A stopping sync ends the worker after it records its half, with no reset.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                // Only a worker for which tryStartUpdate returns true installs the next sync,
                // built from control.stopping as it stands at that moment. Both workers then call
                // postUpdate on the old sync.
                if (sync.tryStartUpdate()) {
                    ByteBufferViewsAtomicityTests_LongViewTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor1 to the slots from start up to end minus one.
         */
        private void evbelix_stride_actor1(int start, int end) {
            LongViewTest lt = test;
            MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                MyState s = ls[c];
                lt.actor1(s);
            }
        }

        /**
         * Drops the array and test references so they can be collected after the run.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Worker for actor2. It is pinned to localAffinityMap[1] and consumes the second half of the
     * slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<J_Result> {
        MyState[] ss;
        J_Result[] rs;
        LongViewTest test;

        public EvbelixThread_actor2(MyState[] ss, J_Result[] rs, LongViewTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<J_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<J_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Same per-round read as in actor1's loop, so this worker also keeps one sync for
                // the whole round.
                WorkerSync sync = ByteBufferViewsAtomicityTests_LongViewTest_evbelix.this.workerSync;
                int check = 0;
                int start = 0;
                while (start < len) {
                    evbelix_stride_actor2(start, start + stride);
                    // This must advance exactly as in actor1's loop, because both workers pass
                    // these values to the same sync.
                    check += 2;
                    sync.awaitCheckpoint(check);
                    start += stride;
                }
                // On stopping, this worker records slots from len/2 to the end and returns.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                // Either worker may win tryStartUpdate, so the replacement logic must match
                // actor1's.
                if (sync.tryStartUpdate()) {
                    ByteBufferViewsAtomicityTests_LongViewTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor2 to each slot in [start, end), writing into the result at the same index.
         */
        private void evbelix_stride_actor2(int start, int end) {
            LongViewTest lt = test;
            MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                MyState s = ls[c];
                J_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
            }
        }

        /**
         * Drops the array and test references so they can be collected after the run.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
