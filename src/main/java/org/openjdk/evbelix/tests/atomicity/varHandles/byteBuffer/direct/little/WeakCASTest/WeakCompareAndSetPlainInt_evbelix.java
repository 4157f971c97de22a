/*
 * Runs a two-actor concurrency test on WeakCompareAndSetPlainInt state objects and tallies each
 * run's ZZI_Result into a Counter. sanityCheck first runs one state once on two plain threads,
 * then hands a resource estimator to config.adjustStrideCount. internalRun allocates
 * strideSize*strideCount state/result pairs, starts two CounterThreads, sleeps config.time
 * milliseconds and sets control.stopping. Each worker runs its actor over the whole array one
 * stride at a time, meeting the other at WorkerSync checkpoints, then arbitrates and records its
 * own half. The shared workerSync field is read at the start of each round and replaced by
 * whichever worker wins tryStartUpdate.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.little.WeakCASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZI_Result;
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

public final class WeakCompareAndSetPlainInt_evbelix extends Runner<ZZI_Result> {
    /**
     * Volatile so that a WorkerSync installed by one worker between rounds is visible to the other
     * worker when it rereads the field.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetPlainInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZI_Result> counter) throws Throwable {
        // The single API run happens before resource estimation, so any exception an actor throws
        // surfaces before stride sizing starts.
        evbelix_sanityCheck_API(counter);evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state and result; purge drops the references after the thread
     * is joined and checked.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    WeakCompareAndSetPlainInt t; WeakCompareAndSetPlainInt s; ZZI_Result r;
    public EvbelixThread_APICheck_actor1(WeakCompareAndSetPlainInt t, WeakCompareAndSetPlainInt s, ZZI_Result r) {
        super("EvbelixThread_APICheck_actor1");
        this.t = t; this.s = s; this.r = r;
    }
    @Override
    public void internalRun() {
        s.actor1(r);
    }
    @Override
    public void purge() {
        t = null; s = null; r = null;
    }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    WeakCompareAndSetPlainInt t; WeakCompareAndSetPlainInt s; ZZI_Result r;
    public EvbelixThread_APICheck_actor2(WeakCompareAndSetPlainInt t, WeakCompareAndSetPlainInt s, ZZI_Result r) {
        super("EvbelixThread_APICheck_actor2");
        this.t = t; this.s = s; this.r = r;
    }
    @Override
    public void internalRun() {
        s.actor2(r);
    }
    @Override
    public void purge() {
        t = null; s = null; r = null;
    }
    }
    /**
     * Both actors run concurrently on one fresh state, and arbiter1 runs only after both joins, so
     * r3 holds the final value. Exactly one outcome is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<ZZI_Result> counter) throws Throwable {
            WeakCompareAndSetPlainInt s = new WeakCompareAndSetPlainInt();
            ZZI_Result r = new ZZI_Result();
            VoidThread thr0 = new EvbelixThread_APICheck_actor1(null, s, r);
            VoidThread thr1 = new EvbelixThread_APICheck_actor2(null, s, r);
            thr0.start(); thr1.start();
            thr0.join();
            // The throwable is checked before purge so an actor failure aborts the check before
            // the second thread is examined.
            if (thr0.throwable() != null) throw thr0.throwable();
            thr0.purge();
            thr1.join();
            if (thr1.throwable() != null) throw thr1.throwable();
            thr1.purge();
            s.arbiter1(r);
            counter.record(r, 1);
    }

    /**
     * Runs actor1 over every element and returns the bytes this thread allocated during the loop,
     * measured as the difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetPlainInt[] s;
        ZZI_Result[] r;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetPlainInt[] s, ZZI_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.s = s;
            this.r = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(s, r, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor1(WeakCompareAndSetPlainInt[] s, ZZI_Result[] r, int size) {
            for (int i = 0; i < size; i++) {
                s[i].actor1(r[i]);
            }
        }

    @Override
    public void purge() {
        s = null; r = null;
    }
    }

    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetPlainInt[] s;
        ZZI_Result[] r;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetPlainInt[] s, ZZI_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.s = s;
            this.r = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startMem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(s, r, size);
            return AllocProfileSupport.getAllocatedBytes() - startMem;
        }

        private void evbelix_check_actor2(WeakCompareAndSetPlainInt[] s, ZZI_Result[] r, int size) {
            for (int i = 0; i < size; i++) {
                s[i].actor2(r[i]);
            }
        }

    @Override
    public void purge() {
        s = null; r = null;
    }
    }

    /**
     * Used by adjustStrideCount to measure one run of the given size: memory is summed into
     * consumedResources[0] and elapsed nanoseconds into consumedResources[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZI_Result> counter;

        public TestResourceEstimator(Counter<ZZI_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] consumedResources) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            WeakCompareAndSetPlainInt[] s = new WeakCompareAndSetPlainInt[size];
            ZZI_Result[] r = new ZZI_Result[size];
            for (int i = 0; i < size; i++) {
                WeakCompareAndSetPlainInt t = new WeakCompareAndSetPlainInt();
                ZZI_Result res = new ZZI_Result();
                r[i] = res;
                s[i] = t;
            }

            LongThread thr0 = new EvbelixThread_ResourceCheck_actor1(s, r, size);
            LongThread thr1 = new EvbelixThread_ResourceCheck_actor2(s, r, size);

            thr0.start();
            thr1.start();

            try {
                thr0.join();
                // The worker thread's own allocation is added on top of the outer measurement
                // taken around the whole run.
                consumedResources[0] += thr0.result();
                thr0.purge();
            } catch (InterruptedException e) { /* no-op */ }
            try {
                thr1.join();
                consumedResources[0] += thr1.result();
                thr1.purge();
            } catch (InterruptedException e) { /* no-op */ }
            // Arbitration waits until both threads are joined, so each r3 reads the value left
            // after both actors ran.
            for (int i = 0; i < size; i++) {
                s[i].arbiter1(r[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(r[i], 1);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // Slot 0 thus sums the outer allocation delta plus each thread delta that was added
            // after a successful join.
            consumedResources[0] += (endMem - startMem);
            consumedResources[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> counter) throws Throwable {
            config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZZI_Result>> internalRun() {
        // Total number of state/result pairs; for example strideSize 3 and strideCount 4 give 12.
        int strides = config.strideSize * config.strideCount;
        WeakCompareAndSetPlainInt[] tests = new WeakCompareAndSetPlainInt[strides];
        ZZI_Result[] results = new ZZI_Result[strides];
        for (int c = 0; c < strides; c++) {
            tests[c] = new WeakCompareAndSetPlainInt();
            results[c] = new ZZI_Result();
        }
        // Two parties; the first argument starts false, where later rounds pass control.stopping
        // in the same position.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start so a flag left set by an earlier run does not reach the
        // first replacement WorkerSync.
        control.stopping = false;

        if (config.localAffinity) {
            // A failed bind is ignored and the test runs unpinned.
            try { AffinitySupport.tryBind(); } catch (Exception ignore) {}
        }

        ArrayList<CounterThread<ZZI_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(tests, results, null));
        threads.add(new EvbelixThread_actor2(tests, results, null));

        for (CounterThread<ZZI_Result> t : threads) {
            t.start();
        }

        // With time <= 0 there is no sleep and stopping is set right after the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { /* ignore */ }
        }

        // Workers see this flag only through a WorkerSync built from control.stopping at the end
        // of a round. The threads are returned still running, so the caller must collect their
        // counters.
        control.stopping = true;
        return threads;
    }

    /**
     * Each actor arbitrates and records its own half: from = actor*strides/2 and to =
     * (actor+1)*strides/2. With strides 12, actor 0 covers 0..5 and actor 1 covers 6..11; with
     * strides 5, the halves are 0..1 and 2..4. Integer division keeps the halves adjacent with no
     * gap or overlap. States are not reset because this is the last round.
     */
    public static void evbelix_ni_consume_final(Counter<ZZI_Result> counter, WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt s, int strides, int actor) {
            int from = actor * strides / 2;
            int to = (actor + 1) * strides / 2;
            for (int i = from; i < to; i++) {
                ZZI_Result res = rs[i];
                ss[i].arbiter1(res);
                counter.record(res, 1);
            }
    }

    /**
     * Same split as the final consume. After recording, it replaces the state object and clears
     * the result fields so the next round starts from fresh state and empty results.
     */
    public static void evbelix_consume_reinit(Counter<ZZI_Result> counter, WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt s, int strides, int actor) {
            int from = actor * strides / 2;
            int to = (actor + 1) * strides / 2;

            for (int i = from; i < to; i++) {
                ZZI_Result res = rs[i];
                ss[i].arbiter1(res);
                ss[i] = new WeakCompareAndSetPlainInt();
                counter.record(res, 1);
                // The reset follows record, so the recorded values are this round's values.
                res.r1 = false; res.r2 = false; res.r3 = 0;
            }
    }

    /**
     * An inner non-static class, so it reads the enclosing runner's config, control and
     * workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {
        WeakCompareAndSetPlainInt[] ss; ZZI_Result[] rs; WeakCompareAndSetPlainInt s;
        public EvbelixThread_actor1(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt s) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.s = s;
        }
        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        private Counter<ZZI_Result> evbelix_iteration_actor1() {
            int strides = WeakCompareAndSetPlainInt_evbelix.this.config.strideSize * WeakCompareAndSetPlainInt_evbelix.this.config.strideCount;
            int lockStep = WeakCompareAndSetPlainInt_evbelix.this.config.strideSize;

            Counter<ZZI_Result> counter = new Counter<ZZI_Result>();
            if (WeakCompareAndSetPlainInt_evbelix.this.config.localAffinity) {
                // Pins this worker to affinity map entry 0; actor2 uses entry 1.
                AffinitySupport.bind(WeakCompareAndSetPlainInt_evbelix.this.config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so the whole round uses one WorkerSync even if the other
                // worker installs a new one partway through.
                WorkerSync sync = WeakCompareAndSetPlainInt_evbelix.this.workerSync;
                int checkpoint = 0;
                for (int i = 0; i < strides; i += lockStep) {
                    evbelix_stride_actor1(i, i + lockStep);
                    // Checkpoints advance by 2 per stride; with strides 12 and lockStep 3 this
                    // worker waits on 2, 4, 6 and 8, the same sequence the other worker uses.
                    sync.awaitCheckpoint(checkpoint += 2);
                }
                // The stopping flag of this round's WorkerSync decides between a final consume and
                // a reinit for another round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, strides, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, strides, 0);
                    // Only the worker that wins tryStartUpdate installs the next WorkerSync; both
                    // call postUpdate afterwards.
                    if (sync.tryStartUpdate()) {
                        WeakCompareAndSetPlainInt_evbelix.this.workerSync = new WorkerSync(WeakCompareAndSetPlainInt_evbelix.this.control.stopping, 2, WeakCompareAndSetPlainInt_evbelix.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }
        private void evbelix_stride_actor1(int from, int to) {
            WeakCompareAndSetPlainInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                WeakCompareAndSetPlainInt s = ss[i];
                ZZI_Result r = rs[i];
                // The result's evbelix_trap field is read before each actor call.
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }
    @Override
    public void purge() {
        ss = null; rs = null; s = null;
    }
    }
    /**
     * Mirror of actor1's worker, running actor2 and using actor index 1 and affinity entry 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {
        WeakCompareAndSetPlainInt[] ss; ZZI_Result[] rs; WeakCompareAndSetPlainInt s;
        public EvbelixThread_actor2(WeakCompareAndSetPlainInt[] ss, ZZI_Result[] rs, WeakCompareAndSetPlainInt s) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.s = s;
        }
        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<ZZI_Result> evbelix_iteration_actor2() {
            int strides = WeakCompareAndSetPlainInt_evbelix.this.config.strideSize * WeakCompareAndSetPlainInt_evbelix.this.config.strideCount;
            int lockStep = WeakCompareAndSetPlainInt_evbelix.this.config.strideSize;

            Counter<ZZI_Result> counter = new Counter<ZZI_Result>();
            if (WeakCompareAndSetPlainInt_evbelix.this.config.localAffinity) {
                AffinitySupport.bind(WeakCompareAndSetPlainInt_evbelix.this.config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = WeakCompareAndSetPlainInt_evbelix.this.workerSync;
                int checkpoint = 0;
                for (int i = 0; i < strides; i += lockStep) {
                    evbelix_stride_actor2(i, i + lockStep);
                    sync.awaitCheckpoint(checkpoint += 2);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, strides, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, strides, 1);
                    if (sync.tryStartUpdate()) {
                        WeakCompareAndSetPlainInt_evbelix.this.workerSync = new WorkerSync(WeakCompareAndSetPlainInt_evbelix.this.control.stopping, 2, WeakCompareAndSetPlainInt_evbelix.this.config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }
        private void evbelix_stride_actor2(int from, int to) {
            WeakCompareAndSetPlainInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                WeakCompareAndSetPlainInt s = ss[i];
                ZZI_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }
    @Override
    public void purge() {
        ss = null; rs = null; s = null;
    }
    }
}
