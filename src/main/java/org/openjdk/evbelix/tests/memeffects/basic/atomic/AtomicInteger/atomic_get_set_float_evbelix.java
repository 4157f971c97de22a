/*
 * Drives the atomic_get_set_float test, running actor1 and actor2 on their own threads over shared
 * arrays of state objects and IF_Result holders paired by index. sanityCheck first runs the actors
 * once to surface exceptions, then lets config size strideCount through TestResourceEstimator.
 * internalRun fills the arrays, installs the first WorkerSync, starts both workers, sleeps for
 * config.time and raises control.stopping. Each worker walks every stride and meets the other at
 * checkpoints. It then counts and resets its own half of the results, and one of the two publishes
 * the next WorkerSync carrying the stop flag.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicInteger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IF_Result;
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

/**
 * Runs actor1 and actor2 of atomic_get_set_float on two threads over shared arrays of state
 * objects and IF_Result holders, counting each outcome.
 */
public final class atomic_get_set_float_evbelix extends Runner<IF_Result> {
    /**
     * Replaced between passes by whichever worker wins tryStartUpdate and read by both at the top
     * of each pass; volatile so the new instance is seen by the other thread.
     */
    volatile WorkerSync workerSync;

    /**
     * The config passed here later supplies strideSize, strideCount, time, spinLoopStyle and the
     * affinity settings.
     */
    public atomic_get_set_float_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Both checks record into the same counter: the API check adds one outcome, and each runWith
     * call of the estimator adds size more.
     */
    @Override
    public void sanityCheck(Counter<IF_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once for the API check; evbelix_sanityCheck_API reads throwable() after join to
     * learn whether it failed.
     */
    private static
    class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * t is always passed as null here; actor1 writes no result, so r is carried but not read.
         */
        atomic_get_set_float t;
        atomic_get_set_float s;
        IF_Result r;

        public EvbelixThread_APICheck_actor1(atomic_get_set_float t, atomic_get_set_float s, IF_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops the references so the state and result can be collected while the thread object is
         * still held.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once, writing into the same IF_Result that the API check records afterwards.
     */
    private static
    class EvbelixThread_APICheck_actor2 extends VoidThread {
        atomic_get_set_float t;
        atomic_get_set_float s;
        IF_Result r;

        public EvbelixThread_APICheck_actor2(atomic_get_set_float t, atomic_get_set_float s, IF_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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

    /**
     * Runs each actor once on one fresh state, on its own thread. A throwable from actor1 is
     * rethrown before actor2's is looked at, and the single outcome is recorded only if neither
     * threw.
     */
    private void evbelix_sanityCheck_API(Counter<IF_Result> result) throws Throwable {
        atomic_get_set_float s = new atomic_get_set_float();
        IF_Result r_trap = new IF_Result();
        VoidThread th1 = new EvbelixThread_APICheck_actor1(null, s, r_trap);
        VoidThread th2 = new EvbelixThread_APICheck_actor2(null, s, r_trap);
        // Both threads start before either is joined, so the two actors may overlap just as in the
        // real run.
        th1.start();
        th2.start();
        th1.join();
        if (th1.throwable() != null) {
            throw th1.throwable();
        }
        th1.purge();
        th2.join();
        if (th2.throwable() != null) {
            throw th2.throwable();
        }
        th2.purge();

        result.record(r_trap, 1);

    }

    /**
     * Runs actor1 over the first size states and returns, through result(), the bytes
     * AllocProfileSupport reports as allocated during that loop.
     */
    private static
    class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        atomic_get_set_float[] ss;
        IF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(atomic_get_set_float[] ss, IF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return  AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(atomic_get_set_float[] ss, IF_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            // size is a primitive and holds nothing alive, so only the arrays are cleared.
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 with the result at the same index.
     */
    private static
    class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        atomic_get_set_float[] ss;
        IF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(atomic_get_set_float[] ss, IF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return  AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(atomic_get_set_float[] ss, IF_Result[] rs, int size) {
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
     * Serves stride-count sizing: each runWith builds size fresh pairs, runs both actors over them
     * once and records every result into counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IF_Result> counter;

        public TestResourceEstimator(Counter<IF_Result> counter) {
            this.counter = counter;
        }

        /**
         * arr[0] collects allocated bytes and arr[1] elapsed nanoseconds. Bytes are counted twice
         * over: once from each actor thread's own delta and once from the delta around the whole
         * run on this thread.
         */
        @Override
        public void runWith(int size, long[] arr) {
            // Timing starts before any allocation, so arr[1] covers building the arrays as well as
            // the actor runs.
            long startTime = System.nanoTime();
            long startMem = 0L;
            startMem = AllocProfileSupport.getAllocatedBytes();
            // The arrays are allocated after startMem is taken, so their bytes fall into the
            // whole-run delta at the end.
            atomic_get_set_float[] s = new atomic_get_set_float[size];
            IF_Result[] r = new IF_Result[size];
            for (int i = 0; i < size; i++) {
                atomic_get_set_float e = new atomic_get_set_float();
                IF_Result re = new IF_Result();
                r[i] = re;
                s[i] = e;
            }
            // Declared as Thread, so the joins below cast back to the concrete classes to reach
            // result() and purge().
            Thread t1 = new EvbelixThread_ResourceCheck_actor1(s, r, size);
            Thread t2 = new EvbelixThread_ResourceCheck_actor2(s, r, size);
            t1.start();
            t2.start();
            try {
                // If this join is interrupted, neither result() nor purge() runs and that actor's
                // bytes are missing from arr[0].
                t1.join();
                arr[0] += ((EvbelixThread_ResourceCheck_actor1) t1).result();
                ((EvbelixThread_ResourceCheck_actor1) t1).purge();
            }
            catch (InterruptedException ignored) {

            }
            try {
                t2.join();
                arr[0] += ((EvbelixThread_ResourceCheck_actor2) t2).result();
                ((EvbelixThread_ResourceCheck_actor2) t2).purge();
            }
            catch (InterruptedException ignored) {

            }
            // Records every result exactly once, so the counter gains size outcomes per call.
            for (int i = 0; i < size; i++) {
                counter.record(r[i], 1);
            }
            // Taken after recording, so arr[1] also includes the time spent filling the counter.
            long effectTime = System.nanoTime();
            long effectMem = AllocProfileSupport.getAllocatedBytes();
            arr[0] += (effectMem - startMem);
            arr[1] += (effectTime - startTime);
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount; outcomes from any runWith calls made there
     * go into result.
     */
    private void evbelix_sanityCheck_Resource(Counter<IF_Result> result) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(result);
        config.adjustStrideCount(estimator);
    }

    /**
     * length = strideSize * strideCount. For example, 256 * 40 gives 10240 state/result pairs. The
     * threads are returned without being joined.
     */
    public ArrayList<CounterThread<IF_Result>> internalRun() {
        // THREADS feeds WorkerSync and the list capacity; the per-pass checkpoint step of 2 and
        // the threads = 2 in the consume methods must agree with it.
        final int THREADS = 2;
        final int CPUs = THREADS;
        // The product is an int, so strideSize * strideCount must stay within int range.
        final int length = config.strideSize * config.strideCount;
        atomic_get_set_float[] ss = new atomic_get_set_float[length];
        IF_Result[] rs = new IF_Result[length];
        // Every slot is filled before any thread starts, so no worker sees a null state or result.
        for (int i = 0; i < length; i++) {
            ss[i] = new atomic_get_set_float();
            rs[i] = new IF_Result();
        }
        // Must exist before the threads start, because each worker reads it at the top of every
        // pass.
        workerSync = new WorkerSync(false, THREADS, config.spinLoopStyle);
        // The first WorkerSync is built with stopping false. Workers read control.stopping only
        // when building the next sync, so this reset keeps the first rollover from ending the run.
        control.stopping = false;
        // Binds the calling thread; any Exception from tryBind is swallowed, so binding is
        // best-effort.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { }
        }
        ArrayList<CounterThread<IF_Result>> threads = new ArrayList<CounterThread<IF_Result>>(THREADS);
        // Both workers get the same two arrays and null for test, so each index pairs one state
        // with one result across the threads.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<IF_Result> thread : threads) {
            thread.start();
        }
        // With time <= 0 stopping is set at once, yet workers still finish two full passes. The
        // first sync has stopping false, and the second captures true.
        if (config.time > 0) {
            try {
                // An interrupted sleep only cuts the wait short; stopping is still raised below.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {}
        }
        control.stopping = true;
        return threads;
    }

    public static
    void evbelix_ni_consume_final(Counter<IF_Result> counter,
                                   atomic_get_set_float[] ss,
                                   IF_Result[] rs,
                                   atomic_get_set_float test,
                                   int length,
                                   int tid) {
        // Must equal the number of worker threads, or the halves would miss or overlap indices.
        int threads = 2;
        int size = length;
        // Splits the arrays between the two threads with integer division. With length 5, tid 0
        // gets [0,2) and tid 1 gets [2,5). The halves never overlap and together cover every
        // index. 2 * length must fit in an int.
        int from = tid * size / threads;
        int to   = (tid + 1) * size / threads;
        for (int i = from; i < to; i++) {
            IF_Result r = rs[i];
            atomic_get_set_float t = ss[i];
            // Last pass: results are counted but nothing is reset, since no pass follows.
            counter.record(r, 1);
        }
    }
    /**
     * Called by each worker after the last checkpoint of a pass whose sync is not stopping; it
     * counts this pass's results and readies its half for the next pass.
     */
    public static
    void evbelix_consume_reinit(Counter<IF_Result> counter,
                                 atomic_get_set_float[] ss,
                                 IF_Result[] rs,
                                 atomic_get_set_float test,
                                 int length,
                                 int tid) {
        int threads = 2;
        int size = length;
        // Same split as the final pass, so each index is counted once per pass.
        int from = tid * size / threads;
        int to   = (tid + 1) * size / threads;
        for (int i = from; i < to; i++) {
            IF_Result r = rs[i];
            atomic_get_set_float t = ss[i];
            // Replaces the state with a fresh instance and zeroes the result, so the next pass
            // starts from defaults. Each thread resets only its own half.
            ss[i] = new atomic_get_set_float();
            // Recorded before r1 and r2 are zeroed, so the count holds this pass's values.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Non-static, so it reads the runner's config, workerSync and control directly; it runs actor1
     * pass after pass and returns its own Counter once a pass ends with stopping set.
     */
    public
    class EvbelixThread_actor1 extends CounterThread<IF_Result> {
        atomic_get_set_float[] ss;
        IF_Result[] rs;
        atomic_get_set_float test;

        public EvbelixThread_actor1(atomic_get_set_float[] ss, IF_Result[] rs, atomic_get_set_float test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IF_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IF_Result> evbelix_iteration_actor1() {
            WorkerSync l_sync;
            // Must equal the length used to fill the arrays in internalRun.
            final int l_length = config.strideSize * config.strideCount;
            final int l_step = config.strideSize;
            // Local to this thread and returned at the end, so actor1's and actor2's counts stay
            // separate.
            final Counter<IF_Result> counter = new Counter<IF_Result>();
            if (config.localAffinity) {
                // actor1 binds to map entry 0 and actor2 to entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per pass so the checkpoints and the stopping check all use the same
                // sync, even if the other thread publishes a new one.
                l_sync = workerSync;
                int checkpoint = 0;
                // l_length is a multiple of l_step, so a pass has strideCount strides; with
                // strideSize 256 and strideCount 40, checkpoints run 2, 4, up to 80.
                for (int from = 0; from < l_length; from += l_step) {
                    int to = from + l_step;
                    evbelix_stride_actor1(from, to);
                    // Steps by 2 per stride, the number of actor threads given to WorkerSync. This
                    // must change together with THREADS.
                    checkpoint += 2;
                    // Both workers use the same count at each stride, so they pass the same
                    // checkpoint numbers in the same order.
                    l_sync.awaitCheckpoint(checkpoint);
                }
                if (l_sync.stopping) {
                    // Counts tid 0's half of the last pass and ends this thread's run.
                    evbelix_ni_consume_final(counter, ss, rs, null, l_length, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, l_length, 0);
                // Only the thread that wins tryStartUpdate publishes the next sync. That sync
                // captures control.stopping as it is at that moment.
                if (l_sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both workers call postUpdate, whether or not they won tryStartUpdate.
                l_sync.postUpdate();
            }
        }

        private
        void evbelix_stride_actor1(int from, int to) {
            // Local copies so the loop does not reread the fields.
            atomic_get_set_float[] ss = this.ss;
            IF_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                atomic_get_set_float s = ss[i];
                s.actor1();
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
     * Mirror of EvbelixThread_actor1 for actor2: it binds to affinity map entry 1, writes into rs
     * and consumes the upper half as tid 1.
     */
    public
    class EvbelixThread_actor2 extends CounterThread<IF_Result> {
        atomic_get_set_float[] ss;
        IF_Result[] rs;
        atomic_get_set_float test;

        public EvbelixThread_actor2(atomic_get_set_float[] ss, IF_Result[] rs, atomic_get_set_float test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IF_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IF_Result> evbelix_iteration_actor2() {
            WorkerSync l_sync;
            final int l_length = config.strideSize * config.strideCount;
            final int l_step = config.strideSize;
            final Counter<IF_Result> counter = new Counter<IF_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                l_sync = workerSync;
                int checkpoint = 0;
                for (int from = 0; from < l_length; from += l_step) {
                    int to = from + l_step;
                    evbelix_stride_actor2(from, to);
                    checkpoint += 2;
                    l_sync.awaitCheckpoint(checkpoint);
                }
                // Both workers read stopping from the same sync object, so they stop after the
                // same pass.
                if (l_sync.stopping) {
                    // Counts the upper half, indices length/2 up to length.
                    evbelix_ni_consume_final(counter, ss, rs, null, l_length, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, l_length, 1);
                if (l_sync.tryStartUpdate()) {
                    // The same creation as in actor1; only one of the two calls runs per pass.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                l_sync.postUpdate();
            }
        }

        private
        void evbelix_stride_actor2(int from, int to) {
            atomic_get_set_float[] ss = this.ss;
            IF_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                atomic_get_set_float s = ss[i];
                // Result at the same index as the state, so actor2's reading of ss[i] lands in
                // rs[i].
                IF_Result r = rs[i];
                int trap = r.evbelix_trap;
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
