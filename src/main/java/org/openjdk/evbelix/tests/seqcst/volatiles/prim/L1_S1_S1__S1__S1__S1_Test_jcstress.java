/*
 * Runs a four-thread concurrency test over many instances of L1_S1_S1__S1__S1__S1_Test and tallies
 * each outcome as an II_Result in a Counter. sanityCheck first runs the four actors once on a
 * single instance. It then hands a resource estimator to the config to size the run. internalRun
 * builds size = strideCount * strideSize instances and starts four CounterThreads. Each thread
 * sweeps all instances in strides, synchronising on a shared WorkerSync, and each arbitrates and
 * records its own quarter after every full pass. A newly published WorkerSync carries the stop
 * flag, which ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class L1_S1_S1__S1__S1__S1_Test_jcstress extends Runner<II_Result> {

    /**
     * Shared by all four actor threads and replaced between rounds by whichever thread wins
     * tryStartUpdate. Because it is volatile, the other threads see the replacement the next time
     * they read it at the top of their loops.
     */
    volatile WorkerSync workerSync;

    public L1_S1_S1__S1__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first and rethrows any actor failure. The resource check then lets the
     * config tune the stride count.
     */
    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check. It is the only actor that is
     * handed the result object; the other three API-check threads ignore r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1_S1__S1__S1__S1_Test t;
        L1_S1_S1__S1__S1__S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1_S1__S1__S1__S1_Test t, L1_S1_S1__S1__S1__S1_Test s, II_Result r) {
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
     * Same shape as the actor1 check thread, but it calls actor2 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1_S1__S1__S1__S1_Test t;
        L1_S1_S1__S1__S1__S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1_S1__S1__S1__S1_Test t, L1_S1_S1__S1__S1__S1_Test s, II_Result r) {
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
     * API-check thread for actor3, with no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1_S1__S1__S1__S1_Test t;
        L1_S1_S1__S1__S1__S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1_S1__S1__S1__S1_Test t, L1_S1_S1__S1__S1__S1_Test s, II_Result r) {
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
     * API-check thread for actor4, with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1_S1__S1__S1__S1_Test t;
        L1_S1_S1__S1__S1__S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1_S1__S1__S1__S1_Test t, L1_S1_S1__S1__S1__S1_Test s, II_Result r) {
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
     * One instance and one result are shared by all four threads, so every actor touches the same
     * state once. The t argument passed to each thread is null.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        L1_S1_S1__S1__S1__S1_Test s = new L1_S1_S1__S1__S1__S1_Test();
        II_Result r = new II_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads are started before any join, so the actors can overlap.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in order 1 to 4. The first throwable found in that order is rethrown,
        // and the later threads are then neither joined nor purged.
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

        // The arbiter runs only after all four joins return, so it sees every actor's effect.
        // Exactly one result is recorded.
        s.arbiter(r);
        counter.record(r, 1);

    }

    /**
     * Runs actor1 over the first size instances, passing each its matching result. It returns the
     * bytes allocated during that loop, as the difference of two AllocProfileSupport readings
     * taken before and after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1_S1__S1__S1__S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1_S1__S1__S1__S1_Test[] ss, II_Result[] rs, int size) {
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

        private void evbelix_check_actor1(L1_S1_S1__S1__S1__S1_Test[] ss, II_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * Drops the array references so this thread object no longer keeps the instances
         * reachable; size is left as it is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check thread for actor2. It reports the allocation delta of calling actor2 on every
     * instance.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1_S1__S1__S1__S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1_S1__S1__S1__S1_Test[] ss, II_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S1_S1__S1__S1__S1_Test[] ss, II_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource-check thread for actor3, with the same allocation measurement as the others.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1_S1__S1__S1__S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1_S1__S1__S1__S1_Test[] ss, II_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_S1_S1__S1__S1__S1_Test[] ss, II_Result[] rs, int size) {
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

    /**
     * Resource-check thread for actor4, with the same allocation measurement as the others.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1_S1__S1__S1__S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1_S1__S1__S1__S1_Test[] ss, II_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_S1_S1__S1__S1__S1_Test[] ss, II_Result[] rs, int size) {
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
     * Estimator passed to config.adjustStrideCount. Each runWith call performs a full four-actor
     * run over size fresh instances and records every outcome into the shared counter. It adds
     * bytes into ds[0] and elapsed nanoseconds into ds[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] ds) {
            // Time and allocation are sampled before the arrays are built, so the totals added at
            // the end include creating the instances.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            L1_S1_S1__S1__S1__S1_Test[] ss = new L1_S1_S1__S1__S1__S1_Test[size];
            II_Result[] rs = new II_Result[size];

            for (int s = 0; s < size; s++) {
                L1_S1_S1__S1__S1__S1_Test t = new L1_S1_S1__S1__S1__S1_Test();
                II_Result r = new II_Result();
                ss[s] = t;
                rs[s] = r;
            }

            // All four threads share the same arrays, so each index is touched by every actor in
            // the same run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's allocation count is not added and it is not
            // purged. The method then moves on to the next thread.
            try {
                t1.join();
                ds[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }

            try {
                t2.join();
                ds[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }

            try {
                t3.join();
                ds[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }

            try {
                t4.join();
                ds[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration for every index waits until all joins have been attempted, then a
            // separate pass records each result once.
            for (int s = 0; s < size; s++) {
                ss[s].arbiter(rs[s]);
            }

            for (int s = 0; s < size; s++) {
                counter.record(rs[s], 1);
            }

            long stopTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // ds[0] receives the whole-run allocation on top of the four per-thread deltas added
            // above. ds[1] receives wall time from before allocation to after recording.
            ds[0] += (endAlloc - startAlloc);
            ds[1] += (stopTime - startTime);
        }
    }

    /**
     * Whatever stride count the config chooses from these runs feeds into internalRun's size =
     * strideCount * strideSize.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // Example: strideCount 3 and strideSize 4 give size 12, with one instance and one result
        // per index.
        int size = config.strideCount * config.strideSize;
        L1_S1_S1__S1__S1__S1_Test[] ss = new L1_S1_S1__S1__S1__S1_Test[size];
        II_Result[] rs = new II_Result[size];

        for (int i = 0; i < size; i++) {
            ss[i] = new L1_S1_S1__S1__S1__S1_Test();
            rs[i] = new II_Result();
        }

        // The first sync object is created with stopping false and a party count of 4, matching
        // the four actor threads.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // The stop flag is cleared before any thread starts. Later sync objects copy it when they
        // are published.
        control.stopping = false;

        // A failed bind is ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // continue
            }
        }

        // The last constructor argument, w, is null for every actor thread.
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<CounterThread<II_Result>>(4);
        
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        
        for (CounterThread thread : threads) {
            thread.start();
        }

        // With time 0 or less there is no wait, and stopping is set right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }

        // This flag only takes effect when a thread next publishes a WorkerSync built from it. The
        // threads finish the round they are in first and then one more, whose sync carries the
        // flag.
        control.stopping = true;

        // The threads are returned still running; this method does not join them.
        return threads;
    }

    /**
     * Arbitrates and records only thread t's quarter of the indices, so the four threads together
     * handle every index once. Nothing is reset, because this is the last round.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, L1_S1_S1__S1__S1__S1_Test w, int size, int t) {
        // The bounds use integer division. For size 10 the ranges are t=0: 0..2, t=1: 2..5, t=2:
        // 5..7 and t=3: 7..10. Each end equals the next start, and t=3 ends exactly at size.
        int start = t * size / 4;
        int end = (t+1) * size / 4;
        for (int c = start; c < end; c++) {
            II_Result delta_r = r[c];
            s[c].arbiter(delta_r);
            counter.record(delta_r, 1);
        }
    }

    /**
     * Same quarter split as the final consume. After each index is arbitrated and recorded, its
     * instance field x1 and both result fields are zeroed so the next round starts from cleared
     * state.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, L1_S1_S1__S1__S1__S1_Test[] s, II_Result[] r, L1_S1_S1__S1__S1__S1_Test w, int size, int t) {
        int start = t * size / 4;
        int end = (t+1) * size / 4;
        for (int c = start; c < end; c++) {
            II_Result delta_r = r[c];
            L1_S1_S1__S1__S1__S1_Test delta_s = s[c];
            // reset the state of the test for the early restarts
            delta_s.arbiter(delta_r);
            // The reset comes after arbiter and record, so neither of them ever sees the zeroed
            // values.
            delta_s.x1 = 0;
            counter.record(delta_r, 1);
            delta_r.r1 = 0;
            delta_r.r2 = 0;
        }
    }


    /**
     * Inner rather than static, because the loop reads the outer config, workerSync and control.
     * It is the main worker for actor1 and produces this thread's own Counter.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        L1_S1_S1__S1__S1__S1_Test[] ss;
        II_Result[] rs;
        L1_S1_S1__S1__S1__S1_Test w;

        public EvbelixThread_actor1(L1_S1_S1__S1__S1__S1_Test[] ss, II_Result[] rs, L1_S1_S1__S1__S1__S1_Test w) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.w = w;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<II_Result> evbelix_iteration_actor1() {
            // size is a multiple of stride, so the strides end exactly at size and never run past
            // the arrays.
            int size = config.strideCount * config.strideSize;
            int stride = config.strideSize;

            Counter<II_Result> counter = new Counter<II_Result>();
            int nextStride = 0;
            int checkpoint = 0;
            WorkerSync s;

            // Actor threads 1 to 4 bind to localAffinityMap entries 0 to 3 in turn.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Pick up the current sync object, volatile load+acquire.
                s = workerSync;

                // Each pass covers every index, not just this thread's quarter. With size 12 and
                // stride 4, the strides are [0,4), [4,8) and [8,12), and the checkpoint values
                // passed are 4, 8 and 12.
                while (nextStride < size) {

                    // Do the stride work
                    evbelix_stride_actor1(nextStride, nextStride + stride);
                    nextStride += stride;
                    // each of the 4 actors checks in once per stride
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);

                }

                // The stopping flag is read from the sync object of this round, not from control,
                // so all four threads take the same branch.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, w, size, 0);
                    break;
                } else {
                    // reset for next run
                    nextStride = 0;
                    checkpoint = 0;
                    evbelix_consume_reinit(counter, ss, rs, w, size, 0);
                }

                // Publishing happens only after this thread's quarter has been consumed or reset.
                // The new object takes control.stopping as its stop flag.
                if (s.tryStartUpdate()) {
                    // publish a fresh sync object for the next round
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every thread whether or not it published the new sync, before the loop
                // re-reads workerSync.
                s.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on indices s inclusive to e exclusive, passing each instance its own result
         * object. The arrays are copied into locals before the loop.
         */
        private void evbelix_stride_actor1(int s, int e) {
            L1_S1_S1__S1__S1__S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                L1_S1_S1__S1__S1__S1_Test s0 = ss[c];
                II_Result r0 = rs[c];
                int observedTrap = r0.evbelix_trap;
                s0.actor1(r0);
            }

        }

        /**
         * Releases the arrays and w so a finished thread does not keep them reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.w = null;
        }
    }

    /**
     * Main worker for actor2. It follows the same round protocol as actor1 but calls actor2 with
     * no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        L1_S1_S1__S1__S1__S1_Test[] ss;
        II_Result[] rs;
        L1_S1_S1__S1__S1__S1_Test w;

        public EvbelixThread_actor2(L1_S1_S1__S1__S1__S1_Test[] ss, II_Result[] rs, L1_S1_S1__S1__S1__S1_Test w) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.w = w;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int size = config.strideCount * config.strideSize;
            int stride = config.strideSize;

            Counter<II_Result> counter = new Counter<II_Result>();
            int nextStride = 0;
            int checkpoint = 0;
            WorkerSync s;

            // Binds to the second affinity slot.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Pick up the current sync object, volatile load+acquire.
                s = workerSync;

                while (nextStride < size) {

                    // Do the stride work
                    evbelix_stride_actor2(nextStride, nextStride + stride);
                    nextStride += stride;
                    // each of the 4 actors checks in once per stride
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);

                }

                // On stop, this thread consumes quarter 1, which is indices size/4 to 2*size/4.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, w, size, 1);
                    break;
                } else {
                    // reset for next run
                    nextStride = 0;
                    checkpoint = 0;
                    evbelix_consume_reinit(counter, ss, rs, w, size, 1);
                }

                if (s.tryStartUpdate()) {
                    // publish a fresh sync object for the next round
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int s, int e) {
            L1_S1_S1__S1__S1__S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                L1_S1_S1__S1__S1__S1_Test s0 = ss[c];
                s0.actor2();
            }

        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.w = null;
        }
    }

    /**
     * Main worker for actor3, using affinity slot 2 and quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        L1_S1_S1__S1__S1__S1_Test[] ss;
        II_Result[] rs;
        L1_S1_S1__S1__S1__S1_Test w;

        public EvbelixThread_actor3(L1_S1_S1__S1__S1__S1_Test[] ss, II_Result[] rs, L1_S1_S1__S1__S1__S1_Test w) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.w = w;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            int size = config.strideCount * config.strideSize;
            int stride = config.strideSize;

            Counter<II_Result> counter = new Counter<II_Result>();
            int nextStride = 0;
            int checkpoint = 0;
            WorkerSync s;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Pick up the current sync object, volatile load+acquire.
                s = workerSync;

                while (nextStride < size) {

                    // Do the stride work
                    evbelix_stride_actor3(nextStride, nextStride + stride);
                    nextStride += stride;
                    // each of the 4 actors checks in once per stride
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);

                }

                // On stop, this thread consumes quarter 2, which is indices 2*size/4 to 3*size/4.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, w, size, 2);
                    break;
                } else {
                    // reset for next run
                    nextStride = 0;
                    checkpoint = 0;
                    evbelix_consume_reinit(counter, ss, rs, w, size, 2);
                }

                if (s.tryStartUpdate()) {
                    // publish a fresh sync object for the next round
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int s, int e) {
            L1_S1_S1__S1__S1__S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                L1_S1_S1__S1__S1__S1_Test s0 = ss[c];
                s0.actor3();
            }

        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.w = null;
        }
    }

    /**
     * Main worker for actor4, using affinity slot 3 and the last quarter, which ends at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        L1_S1_S1__S1__S1__S1_Test[] ss;
        II_Result[] rs;
        L1_S1_S1__S1__S1__S1_Test w;

        public EvbelixThread_actor4(L1_S1_S1__S1__S1__S1_Test[] ss, II_Result[] rs, L1_S1_S1__S1__S1__S1_Test w) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.w = w;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            int size = config.strideCount * config.strideSize;
            int stride = config.strideSize;

            Counter<II_Result> counter = new Counter<II_Result>();
            int nextStride = 0;
            int checkpoint = 0;
            WorkerSync s;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                // Pick up the current sync object, volatile load+acquire.
                s = workerSync;

                while (nextStride < size) {

                    // Do the stride work
                    evbelix_stride_actor4(nextStride, nextStride + stride);
                    nextStride += stride;
                    // each of the 4 actors checks in once per stride
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);

                }

                // On stop, this thread consumes quarter 3. That quarter runs up to index size, so
                // any remainder from the integer division falls to this thread.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, w, size, 3);
                    break;
                } else {
                    // reset for next run
                    nextStride = 0;
                    checkpoint = 0;
                    evbelix_consume_reinit(counter, ss, rs, w, size, 3);
                }

                if (s.tryStartUpdate()) {
                    // publish a fresh sync object for the next round
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor4(int s, int e) {
            L1_S1_S1__S1__S1__S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int c = s; c < e; c++) {
                L1_S1_S1__S1__S1__S1_Test s0 = ss[c];
                s0.actor4();
            }

        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.w = null;
        }
    }

}
