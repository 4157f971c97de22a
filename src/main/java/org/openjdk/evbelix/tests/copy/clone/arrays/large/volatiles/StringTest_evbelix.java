/*
 * Drives a two-actor stress test over StringTest instances whose outcomes are recorded as
 * ZII_Result values. sanityCheck first runs actor1 and actor2 once on a single shared instance. It
 * then hands the config a resource estimator that times batch runs and measures their allocation,
 * so the config can tune the stride count. internalRun allocates strideSize × strideCount
 * instance/result pairs and starts two workers that call actor1 and actor2 stride by stride,
 * meeting at WorkerSync checkpoints. It stops them after config.time milliseconds by raising
 * control.stopping, and each worker tallies and resets its half of the results after every pass.
 */
package org.openjdk.evbelix.tests.copy.clone.arrays.large.volatiles;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZII_Result;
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

public final class StringTest_evbelix extends Runner<ZII_Result> {

    /**
     * Both workers read this field at the start of each pass, and whichever worker wins
     * tryStartUpdate replaces it. Being volatile, the new instance is visible to the other worker
     * when it rereads the field.
     */
    volatile WorkerSync workerSync;

    public StringTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZII_Result> results) throws Throwable {
        // The single-instance check runs first, so an exception thrown by either actor surfaces
        // before any stride tuning starts.
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        StringTest target;
        StringTest m;
        ZII_Result r;

        public EvbelixThread_APICheck_actor1(StringTest m, StringTest target, ZII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.m = m;
            this.target = target;
            this.r = r;
        }

        @Override
        public void internalRun() {
            target.actor1();
        }

        @Override
        public void purge() {
            m = null;
            target = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        StringTest target;
        StringTest m;
        ZII_Result r;

        public EvbelixThread_APICheck_actor2(StringTest m, StringTest target, ZII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.m = m;
            this.target = target;
            this.r = r;
        }

        @Override
        public void internalRun() {
            target.actor2(r);
        }

        @Override
        public void purge() {
            m = null;
            target = null;
            r = null;
        }
    }

    /**
     * Runs both actors concurrently once on one shared instance and result. The outcome is
     * recorded only if neither thread stored a throwable; actor1 is checked first, and if it
     * failed, actor2 is not joined.
     */
    private void evbelix_sanityCheck_API(Counter<ZII_Result> counter) throws Throwable {
        StringTest s = new StringTest();
        ZII_Result r = new ZII_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        a1.start();
        a2.start();
        // Joining before reading throwable() ensures the thread has finished, and purge drops its
        // references only after that check.
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns the allocation-counter growth across
     * that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        StringTest[] ss;
        ZII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(StringTest[] ss, ZII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long ab = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The result is the difference between two readings of the allocation counter; for
            // example, readings of 1000 and then 1640 give 640.
            return AllocProfileSupport.getAllocatedBytes() - ab;
        }



private void evbelix_check_actor1(StringTest[] sss, ZII_Result[] rrs, int size) {
    for (int i = 0; i < size; i++) {
        sss[i].actor1();
    }
}

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        StringTest[] ss;
        ZII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(StringTest[] ss, ZII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long ab = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - ab;
        }



/**
 * Each instance is paired with the result at the same index, so both arrays must hold at least
 * size elements.
 */
private void evbelix_check_actor2(StringTest[] sss, ZII_Result[] rrs, int size) {
    for (int i = 0; i < size; i++) {
        sss[i].actor2(rrs[i]);
    }
}

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures one trial of a given size for the config. It adds allocated bytes to values[0] and
     * elapsed nanoseconds to values[1], accumulating onto whatever the caller passed in.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZII_Result> counter;

        public TestResourceEstimator(Counter<ZII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] values) {
            long testStart = System.nanoTime();
            long ab = AllocProfileSupport.getAllocatedBytes();
            StringTest[] ss = new StringTest[size];
            ZII_Result[] rs = new ZII_Result[size];
            for (int r  = 0; r < size; r++) {
                StringTest s = new StringTest();
                ZII_Result result = new ZII_Result();
                ss[r] = s;
                rs[r] = result;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            a1.start();
            a2.start();
            // If a join is interrupted, that thread's allocation figure is not added and its purge
            // is skipped, but every result is still recorded below.
            try { a1.join(); values[0] += a1.result(); a1.purge(); } catch (InterruptedException e) {}
            try { a2.join(); values[0] += a2.result(); a2.purge(); } catch (InterruptedException e) {}
            for (int r = 0; r < size; r++) {
                counter.record(rs[r], 1L);
            }
            long testFinish = System.nanoTime();
            // This delta is read on the calling thread and covers the arrays and pairs built here,
            // on top of the per-actor figures already added.
            long abDelta = AllocProfileSupport.getAllocatedBytes() - ab;
            values[0] += abDelta;
            values[1] += testFinish - testStart;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZII_Result> counter) throws Throwable {
        // The estimator records into the same counter, so trial outcomes join the sanity-check
        // results.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<ZII_Result>> internalRun() {
        // Each pass covers every stride; for example, 3 strides of 100 elements give 300 pairs.
        int size = config.strideSize * config.strideCount;
        StringTest[] ss = new StringTest[size];
        ZII_Result[] rs = new ZII_Result[size];
        for (int s = 0; s < size; s++) {
            StringTest t = new StringTest();
            ss[s] = t;
            ZII_Result r = new ZII_Result();
            rs[s] = r;
        }
        // Built for 2 workers before the threads start, because each worker reads workerSync at
        // the top of its first pass.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared first so that the WorkerSync instances built at pass boundaries start out not
        // stopping.
        control.stopping = false;

        if (config.localAffinity) {
            try { AffinitySupport.tryBind();  } catch (Exception e) { /* ignore */ }
        }

        ArrayList<CounterThread<ZII_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<ZII_Result> thread : threads) thread.start();
        // When time is zero or below, there is no sleep and the stop flag is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { /* ignore */ }
        }
        // Workers see this flag only through WorkerSync instances built after it is set. They
        // therefore exit only at the end of a pass whose sync was created with the flag on.
        control.stopping = true;
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<ZII_Result> counter, StringTest[] ss, ZII_Result[] rs, StringTest s, int size, int threadIndex) {
        // Splits the index range between thread 0 and thread 1 without overlap. For size 5, thread
        // 0 covers 0 to 1 (0*5/2=0, 1*5/2=2) and thread 1 covers 2 to 4 (end 2*5/2=5).
        final int start = threadIndex * size / 2;
        final int end = (threadIndex + 1) * size / 2;
        for (int i = start; i < end; i++) {
            ZII_Result r = rs[i];
            StringTest t = ss[i];
            counter.record(r, 1L);
        }
    }

 /**
  * Does the same as the final consume, but also clears copy on each instance and resets r1, r2 and
  * r3 after recording. Recording must come before the reset, or the tally would see the cleared
  * values.
  */
 public static void evbelix_consume_reinit(Counter<ZII_Result> counter, StringTest[] ss, ZII_Result[] rs, StringTest s, int size, int threadIndex) {
        final int start = threadIndex * size / 2;
        final int end = (threadIndex + 1) * size / 2;
        for (int i = start; i < end; i++) {
            ZII_Result r = rs[i];
            StringTest t = ss[i];
            t.copy = null;
            counter.record(r, 1L);
            r.r1 = false;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<ZII_Result> {
        StringTest[] ss;
        ZII_Result[] rs;
        StringTest s;

        public EvbelixThread_actor1(StringTest[] ss, ZII_Result[] rs, StringTest s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<ZII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        
/**
 * Loops over whole passes until the sync captured for a pass reports stopping, then returns this
 * worker's tally of the first half of the results.
 */
private Counter<ZII_Result> evbelix_iteration_actor1() {
    int size = config.strideCount * config.strideSize;
    int stride = config.strideSize;
    Counter<ZII_Result> counter = new Counter<ZII_Result>();
    if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);
    while (true) {
        WorkerSync sync = workerSync;
        int baseCP = 0;
        // Stride k, counted from 1, waits on checkpoint 2k; for example, strides starting at 0,
        // 100 and 200 wait on 2, 4 and 6.
        for (int i = 0; i < size; i += stride) {
            evbelix_stride_actor1(i, i + stride);
            baseCP += 2;
            sync.awaitCheckpoint(baseCP);
        }
        // Only the stopping flag on the sync captured for this pass is checked here, not
        // control.stopping directly.
        if (sync.stopping) {
            evbelix_ni_consume_final(counter, ss, rs, s, size, 0);
            break;
        }
        evbelix_consume_reinit(counter, ss, rs, s, size, 0);
        // Only the worker whose tryStartUpdate returns true installs the next WorkerSync, copying
        // the current control.stopping into it; postUpdate is called either way.
        if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
    }
    return counter;
}

/**
 * Local copies of the arrays are read once per stride rather than through the fields on each
 * element.
 */
private void evbelix_stride_actor1(int from, int to) {
    StringTest[] sss = ss;
    ZII_Result[] rrs = rs;
    for (int i = from; i < to; i++) {
        sss[i].actor1();
    }
}
        /**
         * Drops the array references so the pairs can be collected once the worker is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<ZII_Result> {
        StringTest[] ss;
        ZII_Result[] rs;
        StringTest s;

        public EvbelixThread_actor2(StringTest[] ss, ZII_Result[] rs, StringTest s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<ZII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        
private Counter<ZII_Result> evbelix_iteration_actor2() {
    int size = config.strideCount * config.strideSize;
    int stride = config.strideSize;
    Counter<ZII_Result> counter = new Counter<ZII_Result>();
    // Mirrors actor1, but binds to affinity map entry 1 and consumes the second half of the
    // results as thread index 1.
    if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);
    while (true) {
        WorkerSync sync = workerSync;
        int baseCP = 0;
        for (int i = 0; i < size; i += stride) {
            evbelix_stride_actor2(i, i + stride);
            baseCP += 2;
            sync.awaitCheckpoint(baseCP);
        }
        if (sync.stopping) {
            evbelix_ni_consume_final(counter, ss, rs, s, size, 1);
            break;
        }
        evbelix_consume_reinit(counter, ss, rs, s, size, 1);
        if (sync.tryStartUpdate()) {
            workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
        }
        sync.postUpdate();
    }
    return counter;
}

/**
 * Passes each instance the result at the same index, so actor2 writes into the pair that the
 * consume step later records.
 */
private void evbelix_stride_actor2(int from, int to) {
    StringTest[] sss = ss;
    ZII_Result[] rrs = rs;
    for (int i = from; i < to; i++) {
        StringTest st = sss[i];
        ZII_Result r = rrs[i];
        int tr = r.evbelix_trap;
st.actor2(r);
    }
}
        /**
         * Clears the references held by this worker, as in actor1.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
