/*
 * Drives the state class under concurrency: two threads each run one actor over arrays of fresh
 * state and result objects, stride by stride, meeting at WorkerSync checkpoints. After a full
 * pass, each thread runs the arbiter on its half of the indices and records the outcomes in its
 * own Counter. It then either returns that Counter, when the pass's WorkerSync says stopping, or
 * resets its half and starts another pass under a WorkerSync that one of the two threads installs.
 * Before any of this, sanityCheck runs the actors once on plain threads and then lets the config
 * size the strides with a resource estimator.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.heap.little.WeakCASContendStrongTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZF_Result;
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

public final class WeakCompareAndSetAcquireFloat_evbelix extends Runner<ZZF_Result> {

    /**
     * Both worker threads share this field. Each pass reads it once, and whichever thread wins
     * tryStartUpdate replaces it, so volatile makes the replacement visible to the other thread's
     * next pass.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetAcquireFloat_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception from an actor or the arbiter is rethrown before
     * any sizing work starts.
     */
    @Override
    public void sanityCheck(Counter<ZZF_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state s and result r; purge drops the references once the
     * thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetAcquireFloat t, s;
        ZZF_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetAcquireFloat t, WeakCompareAndSetAcquireFloat s, ZZF_Result r) {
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
            s = null;
            r = null;
            t = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetAcquireFloat t, s;
        ZZF_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetAcquireFloat t, WeakCompareAndSetAcquireFloat s, ZZF_Result r) {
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
            r = null;
            t = null;
        }
    }

    /**
     * Runs both actors once, concurrently, on a single state object and result, and rethrows
     * whatever either thread caught. The arbiter runs only after both joins, so it reads the slot
     * after both CAS attempts, and that one outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<ZZF_Result> counter) throws Throwable {
        WeakCompareAndSetAcquireFloat s = new WeakCompareAndSetAcquireFloat();
        ZZF_Result r = new ZZF_Result();
        EvbelixThread_APICheck_actor1 t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        EvbelixThread_APICheck_actor2 t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        s.arbiter1(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every index from 0 to size - 1 and returns the bytes allocated on this
     * thread during the loop, as the difference of two getAllocatedBytes readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetAcquireFloat[] ss;
        ZZF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetAcquireFloat[] ss, ZZF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - t;
        }

        private void evbelix_check_actor1(WeakCompareAndSetAcquireFloat[] ss, ZZF_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ZZF_Result r = rs[i];
                WeakCompareAndSetAcquireFloat s = ss[i];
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
     * Same as the actor1 variant but runs actor2 on the same arrays, so each index sees both
     * actors contend.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetAcquireFloat[] ss;
        ZZF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetAcquireFloat[] ss, ZZF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long t = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - t;
        }

        private void evbelix_check_actor2(WeakCompareAndSetAcquireFloat[] ss, ZZF_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ZZF_Result r = rs[i];
                WeakCompareAndSetAcquireFloat s = ss[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config try a run of a given size. res[0] gathers allocated bytes and res[1] gathers
     * elapsed nanoseconds, both added to whatever the caller passed in.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZF_Result> counter;

        public TestResourceEstimator(Counter<ZZF_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            long start = System.nanoTime();
            long t1 = AllocProfileSupport.getAllocatedBytes();
            WeakCompareAndSetAcquireFloat[] ss = new WeakCompareAndSetAcquireFloat[size];
            ZZF_Result[] rs = new ZZF_Result[size];
            for (int i = 0; i < size; i++) {
                WeakCompareAndSetAcquireFloat s = new WeakCompareAndSetAcquireFloat();
                ZZF_Result r = new ZZF_Result();
                ss[i] = s;
                rs[i] = r;
            }
            EvbelixThread_ResourceCheck_actor1 t1_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            EvbelixThread_ResourceCheck_actor2 t1_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1_actor1.start();
            t1_actor2.start();
            // Each actor thread's own allocation is added to res[0], and the calling thread's
            // allocation over the whole run is added again at the end.
            try { t1_actor1.join(); res[0] += t1_actor1.result(); t1_actor1.purge(); } catch (InterruptedException e) {}
            try { t1_actor2.join(); res[0] += t1_actor2.result(); t1_actor2.purge(); } catch (InterruptedException e) {}
            // The arbiter and the recording run after both joins, so every slot has seen both CAS
            // attempts before it is read.
            for (int i = 0; i < size; i++) ss[i].arbiter1(rs[i]);
            for (int i = 0; i < size; i++) counter.record(rs[i], 1);
            long end = System.nanoTime();
            long t2 = AllocProfileSupport.getAllocatedBytes();
            res[0] += t2 - t1;
            res[1] += end - start;
        }
    }

    /**
     * The estimator is handed to the config, which may call runWith and adjust strideCount from
     * the numbers it collects.
     */
    private void evbelix_sanityCheck_Resource(Counter<ZZF_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up one pass's worth of objects, size = strideSize * strideCount; a stride of 10 and a
     * count of 4 give 40 index pairs. It starts both worker threads and returns them while they
     * are still running. After config.time milliseconds it sets control.stopping, and the threads
     * learn of this only through a WorkerSync built later.
     */
    @Override
    public ArrayList<CounterThread<ZZF_Result>> internalRun() {
        int size = config.strideSize * config.strideCount;
        WeakCompareAndSetAcquireFloat[] ss = new WeakCompareAndSetAcquireFloat[size];
        ZZF_Result[] rs = new ZZF_Result[size];
        for (int c = 0; c < size; c++) {
            WeakCompareAndSetAcquireFloat s = new WeakCompareAndSetAcquireFloat();
            ZZF_Result r = new ZZF_Result();
            ss[c] = s;
            rs[c] = r;
        }

        WorkerSync workerSync  = new WorkerSync(false, 2, config.spinLoopStyle);
        this.workerSync = workerSync;
        // Cleared before the threads start, because each replacement WorkerSync copies
        // control.stopping at the moment it is built.
        control.stopping = false;
        if (config.localAffinity) {
            try { AffinitySupport.tryBind(); } catch (Exception e) {}
        }
        ArrayList<CounterThread<ZZF_Result>> threads = new ArrayList<CounterThread<ZZF_Result>>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<ZZF_Result> evbelix_t : threads) {
            evbelix_t.start();
        }
        if (config.time > 0) {
            try { TimeUnit.MILLISECONDS.sleep(config.time); } catch (InterruptedException e) {}
        }
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass for one thread: runs the arbiter and records each outcome in its half of the
     * indices, without resetting anything. Actor 0 takes [0, size/2) and actor 1 takes [size/2,
     * size). With size 5 that is 0..1 and 2..4. Integer division makes each half's end the next
     * half's start, so no index is skipped or done twice.
     */
    public static void evbelix_ni_consume_final(Counter<ZZF_Result> counter, WeakCompareAndSetAcquireFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetAcquireFloat test, int size, int actorId) {
        final int start = (actorId) * size / 2;
        final int end = (actorId+1) * size / 2;
        for (int c = start; c < end; c++) {
            ZZF_Result r = rs[c];
            WeakCompareAndSetAcquireFloat s = ss[c];
            s.arbiter1(r);
            counter.record(r, 1);
        }
    }

    /**
     * Works like the final pass but readies the half for another round: each index gets a fresh
     * state object, and its result fields are reset to false, false, 0.
     */
    public static void evbelix_consume_reinit(Counter<ZZF_Result> counter, WeakCompareAndSetAcquireFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetAcquireFloat test, int size, int actorId) {
        final int start = (actorId) * size / 2;
        final int end = (actorId+1) * size / 2;
        for (int c = start; c < end; c++) {
            ZZF_Result r = rs[c];
            WeakCompareAndSetAcquireFloat s = ss[c];
            s.arbiter1(r);

            // A new instance allocates a new buffer, whose zero bytes read as 0.0F. That is the
            // value both CAS calls expect, so the next pass contends from the same starting state.
            ss[c] = new WeakCompareAndSetAcquireFloat();

            // Recording comes before the reset, so the counter sees the values just written by the
            // actors and the arbiter.
            counter.record(r, 1);
            r.r1 = false;
            r.r2 = false;
            r.r3 = (float) 0;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<ZZF_Result> {
        WeakCompareAndSetAcquireFloat[] ss;
        ZZF_Result[] rs;
        WeakCompareAndSetAcquireFloat test;

        public EvbelixThread_actor1(WeakCompareAndSetAcquireFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetAcquireFloat test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass walks the arrays stride by stride. After each stride it raises its checkpoint
         * by 2, the number of threads, and then waits on it; with 4 strides the checkpoints are 2,
         * 4, 6 and 8. It then consumes index half 0 and either returns the counter, if this pass's
         * sync is stopping, or resets that half and loops.
         */
        private Counter<ZZF_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<ZZF_Result> counter = new Counter<ZZF_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so the checkpoint waits and the stopping test all use the
                // same WorkerSync even if the field is replaced meanwhile.
                final WorkerSync localSync = WeakCompareAndSetAcquireFloat_evbelix.this.workerSync;
                int evbelix_checkpoint = 0;
                for (int evbelix_c = 0; evbelix_c < size; evbelix_c += stride) {
                    evbelix_stride_actor1(evbelix_c, evbelix_c + stride);
                    evbelix_checkpoint += 2;
                    localSync.awaitCheckpoint(evbelix_checkpoint);
                }
                // stopping is fixed when the sync is built, so a pass ends the run only if its
                // sync was built after control.stopping was set.
                if (localSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the thread whose tryStartUpdate succeeds installs the next WorkerSync,
                // which carries the current control.stopping; both threads then call postUpdate.
                if (localSync.tryStartUpdate()) {
                    WeakCompareAndSetAcquireFloat_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                localSync.postUpdate();
            }
        }

        /**
         * Runs actor1 on each index in [start, end), one stride of the shared arrays.
         */
        private void evbelix_stride_actor1(int start, int end) {
            WeakCompareAndSetAcquireFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                WeakCompareAndSetAcquireFloat s = ss[c];
                ZZF_Result r = rs[c];
                int t = r.evbelix_trap;      // read the trap field before running the actor
                s.actor1(r);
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
     * Mirror of the actor1 thread: it runs actor2, binds to localAffinityMap[1] and, as actorId 1,
     * consumes the upper half of the indices.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZF_Result> {
        WeakCompareAndSetAcquireFloat[] ss;
        ZZF_Result[] rs;
        WeakCompareAndSetAcquireFloat test;

        public EvbelixThread_actor2(WeakCompareAndSetAcquireFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetAcquireFloat test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZF_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<ZZF_Result> counter = new Counter<ZZF_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync localSync = WeakCompareAndSetAcquireFloat_evbelix.this.workerSync;
                int evbelix_checkpoint = 0;
                for (int evbelix_c = 0; evbelix_c < size; evbelix_c += stride) {
                    evbelix_stride_actor2(evbelix_c, evbelix_c + stride);
                    evbelix_checkpoint += 2;
                    localSync.awaitCheckpoint(evbelix_checkpoint);
                }
                if (localSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (localSync.tryStartUpdate()) {
                    WeakCompareAndSetAcquireFloat_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                localSync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            WeakCompareAndSetAcquireFloat[] ss = this.ss;
            ZZF_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                WeakCompareAndSetAcquireFloat s = ss[c];
                ZZF_Result r = rs[c];
                int t = r.evbelix_trap;      // read the trap field before running the actor
                s.actor2(r);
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
