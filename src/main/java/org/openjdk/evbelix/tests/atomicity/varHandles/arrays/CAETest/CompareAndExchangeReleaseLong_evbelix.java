/*
 * Drives the CompareAndExchangeReleaseLong state from two worker threads and tallies every
 * JJJ_Result outcome into a Counter. sanityCheck first runs both actors once on one state. It then
 * hands a ResourceEstimator to the config, which measures bytes and nanoseconds for trials of a
 * given size. internalRun allocates strideSize*strideCount states and results shared by both
 * workers, which walk them stride by stride and meet at WorkerSync checkpoints. After each full
 * pass every worker arbitrates, records and resets its own half, and a fresh workerSync is
 * published for the next round. This repeats until a round's sync carries the stop request.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.arrays.CAETest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJJ_Result;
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

public final class CompareAndExchangeReleaseLong_evbelix extends Runner<JJJ_Result> {
    /**
     * Holds the sync of the current round. It is volatile because one worker replaces it while the
     * other reads it at the top of its next round. The runner also sets it before starting the
     * workers.
     */
    volatile WorkerSync workerSync;
    public CompareAndExchangeReleaseLong_evbelix(ForkedTestConfig config) {
        super(config);
    }
    /**
     * The API run goes first, and its outcome is recorded before the resource estimator starts. A
     * throwable from either check propagates to the caller.
     */
    @Override
    public void sanityCheck(Counter<JJJ_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }
    /**
     * One-shot thread that calls actor1 on the shared state and result. The caller reads any
     * throwable through throwable() after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndExchangeReleaseLong t;
        CompareAndExchangeReleaseLong s;
        JJJ_Result r;
        public EvbelixThread_APICheck_actor1(CompareAndExchangeReleaseLong t, CompareAndExchangeReleaseLong s, JJJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        @Override
        public void internalRun() {
            s.actor1(r);
        }
        /**
         * Clears the references after the join, so this thread object no longer keeps the state
         * and result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same as the actor1 API thread, but it calls actor2 on the same state and result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CompareAndExchangeReleaseLong t;
        CompareAndExchangeReleaseLong s;
        JJJ_Result r;
        public EvbelixThread_APICheck_actor2(CompareAndExchangeReleaseLong t, CompareAndExchangeReleaseLong s, JJJ_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }
    private void evbelix_sanityCheck_API(Counter<JJJ_Result> result) throws Throwable {
        // A single state is shared by both threads, so their two exchanges race on the same
        // element.
        CompareAndExchangeReleaseLong s = new CompareAndExchangeReleaseLong();
        final JJJ_Result r = new JJJ_Result();
        // The first constructor argument is not read by the API check, so null is passed.
        VoidThread evbelix_thread1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread evbelix_thread2 = new EvbelixThread_APICheck_actor2(null, s, r);
        evbelix_thread1.start();
        evbelix_thread2.start();
        evbelix_thread1.join();
        // The arbiter below runs only after both joins, so it sees both actors' writes. An actor's
        // exception is rethrown before anything is recorded.
        if (evbelix_thread1.throwable() != null) { throw evbelix_thread1.throwable(); }
        evbelix_thread1.purge();
        evbelix_thread2.join();
        if (evbelix_thread2.throwable() != null) { throw evbelix_thread2.throwable(); }
        evbelix_thread2.purge();
        s.arbiter1(r);
        // The API check contributes exactly one sample to the counter.
        result.record(r, 1);
    }
    /**
     * Runs actor1 over the first size states in order and returns the bytes allocated during that
     * loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndExchangeReleaseLong[] ss;
        JJJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(CompareAndExchangeReleaseLong[] ss, JJJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // The allocation delta covers only this thread's actor loop, not the setup arrays.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }
        private void evbelix_check_actor1(CompareAndExchangeReleaseLong[] ss, JJJ_Result[] rs, int size) {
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
    /**
     * Mirrors the actor1 resource thread. It runs actor2 over the same arrays at the same time.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndExchangeReleaseLong[] ss;
        JJJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(CompareAndExchangeReleaseLong[] ss, JJJ_Result[] rs, int size) {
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
        private void evbelix_check_actor2(CompareAndExchangeReleaseLong[] ss, JJJ_Result[] rs, int size) {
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
    /**
     * Measures one trial of a given size for the config's stride sizing. Each call adds to the
     * usages array and never resets it.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJJ_Result> result;
        public TestResourceEstimator(Counter<JJJ_Result> result) {
            this.result = result;
        }
        @Override
        public void runWith(int size, long[] usages) {
            long start = System.nanoTime();
            long t0 = AllocProfileSupport.getAllocatedBytes();
            // The states and results allocated here fall between t0 and t1, so setup is counted in
            // this thread's own delta.
            CompareAndExchangeReleaseLong[] ss = new CompareAndExchangeReleaseLong[size];
            JJJ_Result[] rs = new JJJ_Result[size];
            for (int i = 0; i < size; i++) {
                CompareAndExchangeReleaseLong s = new CompareAndExchangeReleaseLong();
                rs[i] = new JJJ_Result();
                ss[i] = s;
            }
            // Both threads get the same arrays, so each state sees actor1 and actor2 once per
            // trial.
            LongThread evbelix_thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread evbelix_thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            evbelix_thread1.start();
            evbelix_thread2.start();
            // If this join is interrupted, the thread's result is not added and it is not purged.
            // The arbiters below still run.
            try {
                evbelix_thread1.join();
                // usages[0] accumulates allocated bytes from both actor threads plus the calling
                // thread's own delta. usages[1] accumulates elapsed nanoseconds.
                usages[0] += evbelix_thread1.result();
                evbelix_thread1.purge();
            } catch (InterruptedException e) { }
            try {
                evbelix_thread2.join();
                usages[0] += evbelix_thread2.result();
                evbelix_thread2.purge();
            } catch (InterruptedException e) { }
            // Arbiters run only after both actor threads have been joined.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter1(rs[i]);
            }
            // Recording is a separate pass after all arbiters, and each state gives exactly one
            // sample, so a trial records size outcomes.
            for (int i = 0; i < size; i++) {
                result.record(rs[i], 1);
            }
            // The elapsed time spans setup, both actor threads, arbitration and recording.
            long end = System.nanoTime();
            long t1 = AllocProfileSupport.getAllocatedBytes();
            usages[0] += (t1 - t0);
            usages[1] += (end - start);
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<JJJ_Result> result) throws Throwable {
        ResourceEstimator e = new TestResourceEstimator(result);
        // Every result the estimator produces is recorded into the same counter as the API check.
        config.adjustStrideCount(e);
    }
    /**
     * Sets up the shared arrays, starts both workers, lets them run for config.time milliseconds
     * and then requests a stop. Since the threads come back still running, joining them and
     * collecting their counters falls to the caller.
     */
    @Override
    public ArrayList<CounterThread<JJJ_Result>> internalRun() {
        // Each of the n slots gets its own fresh state and result, so no two iterations share an
        // object.
        final int n = config.strideSize * config.strideCount;
        final CompareAndExchangeReleaseLong[] ss = new CompareAndExchangeReleaseLong[n];
        JJJ_Result[] rs = new JJJ_Result[n];
        for (int i = 0; i < n; i++) {
            ss[i] = new CompareAndExchangeReleaseLong();
            rs[i] = new JJJ_Result();
        }
        // The first sync is never stopping, so at least one full round with reinitialisation runs
        // even when config.time is zero.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Clear any earlier stop request before the actors start reading it through new WorkerSync
        // instances.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Exceptions from this bind are dropped, and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) { }
        }
        ArrayList<CounterThread<JJJ_Result>> evbelix_threads = new ArrayList<>(2);
        // Both workers get the same two arrays. The half split in the consume methods keeps them
        // from arbitrating or resetting the same index.
        evbelix_threads.add(new EvbelixThread_actor1(ss, rs, null));
        evbelix_threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<?> thread : evbelix_threads) { thread.start(); }
        // With a non-positive time there is no sleep, and the stop request follows the thread
        // start immediately.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // The threads are returned still running; they stop after the round that picks up this
        // flag.
        control.stopping = true;
        return evbelix_threads;
    }
    /**
     * Final-round consume. It arbitrates and records this thread's half but leaves states and
     * results in place, because no later round reads them.
     */
    public static void evbelix_ni_consume_final(Counter<JJJ_Result> result, CompareAndExchangeReleaseLong[] ss, JJJ_Result[] rs, CompareAndExchangeReleaseLong test, final int n, final int evbelix_gid) {
        // Thread gid takes the half [n*gid/2, n*(gid+1)/2), so every element is consumed by
        // exactly one actor thread. For n=7, gid 0 covers 0..2 and gid 1 covers 3..6.
        final int CHUNK_SIZE = n * (evbelix_gid + 1) / 2;
        for (int i = n * (evbelix_gid) / 2; i < CHUNK_SIZE; i++) {
            final JJJ_Result r = rs[i];
            final CompareAndExchangeReleaseLong s = ss[i];
            s.arbiter1(r);
            result.record(r, 1);
        }
    }
    /**
     * Used after every round that is not stopping: arbitrate, record, then ready each slot of this
     * thread's half for the next pass.
     */
    public static void evbelix_consume_reinit(Counter<JJJ_Result> result, CompareAndExchangeReleaseLong[] ss, JJJ_Result[] rs, CompareAndExchangeReleaseLong test, final int n, final int evbelix_gid) {
        // Same split as the final consume, so the two threads never arbitrate or reinitialise the
        // same element.
        final int CHUNK_SIZE = n * (evbelix_gid + 1) / 2;
        for (int i = n * (evbelix_gid) / 2; i < CHUNK_SIZE; i++) {
            final JJJ_Result r = rs[i];
            final CompareAndExchangeReleaseLong s = ss[i];
            // The arbiter must run on the old state before it is replaced, and the result must be
            // recorded before its fields are zeroed for the next round.
            s.arbiter1(r);
            // The arbiter has already copied the final value into r, so the old instance is no
            // longer needed. The new one starts its element at 0 again, so the next race begins
            // from the same expected value.
            ss[i] = new CompareAndExchangeReleaseLong();
            result.record(r, 1);
            // Zeroing lets the same result object serve the next round without allocating a new
            // one.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }
    /**
     * An inner class, so it can read the runner's config, control and workerSync. It returns its
     * own Counter holding the lower-half outcomes of every round.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJJ_Result> {
        CompareAndExchangeReleaseLong[] ss;
        JJJ_Result[] rs;
        CompareAndExchangeReleaseLong test;
        public EvbelixThread_actor1(CompareAndExchangeReleaseLong[] ss, JJJ_Result[] rs, CompareAndExchangeReleaseLong test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<JJJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<JJJ_Result> evbelix_iteration_actor1() {
            // Recomputed from config, so it equals the array length the runner allocated.
            final int n = config.strideSize * config.strideCount;
            final int s = config.strideSize;
            // Each worker fills its own counter, so the two threads never record into a shared
            // one.
            Counter<JJJ_Result> __result = new Counter<>();
            if (config.localAffinity) {
                // actor1 uses affinity map entry 0 and actor2 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            // Each round runs every stride with a checkpoint after it, consumes the lower half,
            // may publish a new sync, then calls postUpdate. The loop ends only through the
            // stopping branch.
            for (;;) {
                // Read the field once per round so the strides, the stopping check and postUpdate
                // all use one instance, even after another thread publishes a new one.
                WorkerSync sync = workerSync;
                int j = 0;
                // n is strideSize*strideCount, so the strides tile the array exactly. With
                // strideSize 4 and strideCount 3, strides are [0,4), [4,8), [8,12) and checkpoints
                // are 2, 4, 6.
                for (int i = 0; i < n; i += s) {
                    evbelix_stride_actor1(i, i + s);
                    j += 2;
                    // Both actors must pass the same sequence of checkpoint values on the same
                    // sync, so both stride loops must stay the same length.
                    sync.awaitCheckpoint(j);
                }
                // The stopping flag is fixed when a WorkerSync is created, so a stop request only
                // takes effect at a round boundary. The last round is consumed without
                // reinitialising.
                if (sync.stopping) {
                    // Index 0 selects the lower half [0, n/2). Actor2 passes 1 for [n/2, n).
                    evbelix_ni_consume_final(__result, ss, rs, test, n, 0);
                    return __result;
                } else {
                    evbelix_consume_reinit(__result, ss, rs, test, n, 0);
                }
                // Only the thread for which tryStartUpdate succeeds publishes the next WorkerSync.
                // It carries the value of control.stopping at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both workers call postUpdate on the old sync, whichever one won tryStartUpdate.
                // The winner has already written the new workerSync by this point.
                sync.postUpdate();
            }
        }
        /**
         * Applies actor1 to each index from i up to CHUNK_SIZE, exclusive, reading the two arrays
         * through locals.
         */
        private void evbelix_stride_actor1(int i, int CHUNK_SIZE) {
            CompareAndExchangeReleaseLong[] ss = this.ss;
            JJJ_Result[] rs = this.rs;
            for (int j = i; j < CHUNK_SIZE; j++) {
                final CompareAndExchangeReleaseLong s = ss[j];
                final JJJ_Result r = rs[j];
                int jct = r.evbelix_trap;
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
     * Same round structure as actor1, but it binds to affinity entry 1, calls actor2 and consumes
     * the upper half with index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJJ_Result> {
        CompareAndExchangeReleaseLong[] ss;
        JJJ_Result[] rs;
        CompareAndExchangeReleaseLong test;
        public EvbelixThread_actor2(CompareAndExchangeReleaseLong[] ss, JJJ_Result[] rs, CompareAndExchangeReleaseLong test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<JJJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<JJJ_Result> evbelix_iteration_actor2() {
            final int n = config.strideSize * config.strideCount;
            final int s = config.strideSize;
            Counter<JJJ_Result> __result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int j = 0;
                // Checkpoint numbers here must run 2, 4, ... exactly as in actor1's loop.
                for (int i = 0; i < n; i += s) {
                    evbelix_stride_actor2(i, i + s);
                    j += 2;
                    sync.awaitCheckpoint(j);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(__result, ss, rs, test, n, 1);
                    return __result;
                } else {
                    evbelix_consume_reinit(__result, ss, rs, test, n, 1);
                }
                // Either worker may win. The winner copies the current control.stopping into the
                // new sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int i, int CHUNK_SIZE) {
            CompareAndExchangeReleaseLong[] ss = this.ss;
            JJJ_Result[] rs = this.rs;
            for (int j = i; j < CHUNK_SIZE; j++) {
                final CompareAndExchangeReleaseLong s = ss[j];
                final JJJ_Result r = rs[j];
                int jct = r.evbelix_trap;
                s.actor2(r);
            }
        }
        /**
         * Drops the arrays once the caller is done with this thread.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
