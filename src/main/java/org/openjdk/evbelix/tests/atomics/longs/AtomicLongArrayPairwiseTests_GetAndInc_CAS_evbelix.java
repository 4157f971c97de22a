/*
 * Runs actor1 and actor2 of AtomicLongArrayPairwiseTests.GetAndInc_CAS at the same time against
 * shared S instances and tallies the JJ_Result outcomes they write into a Counter. sanityCheck
 * first runs the pair once on a single S. It then hands a TestResourceEstimator to
 * config.adjustStrideCount, which runs the pair over arrays of a requested size and reports bytes
 * and nanoseconds. internalRun fills strideSize*strideCount slots, starts one CounterThread per
 * actor, sleeps for config.time milliseconds and raises control.stopping. Each worker walks every
 * slot stride by stride, meeting the other at WorkerSync checkpoints, then records and resets its
 * own half of the results before a new WorkerSync is swapped in for the next pass.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongArrayPairwiseTests_GetAndInc_CAS_evbelix extends Runner<JJ_Result> {

     /**
      * Replaced between passes by whichever worker wins tryStartUpdate, and read afresh by both
      * workers at the start of each pass; volatile so each worker sees the instance the other one
      * wrote.
      */
     volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndInc_CAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> result) throws Throwable {
        // The API check runs first, so an exception thrown by either actor is rethrown before any
        // stride sizing is attempted.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

/**
 * Runs actor1 once on the single S and JJ_Result of the API check; purge drops the references
 * after the thread has been joined.
 */
private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    AtomicLongArrayPairwiseTests.GetAndInc_CAS t;
    AtomicLongArrayPairwiseTests.S s;
    JJ_Result r;
    public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndInc_CAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
        super("EvbelixThread_APICheck_actor1");
        this.t = t;
        this.s = s;
        this.r = r;
    }
    @Override
    public void internalRun() {
        t.actor1(s, r);
    }
    @Override
    public void purge() {
        t = null;
        s = null;
        r = null;
    }
}

/**
 * Counterpart of the actor1 API-check thread, calling actor2 on the same S and JJ_Result.
 */
private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    AtomicLongArrayPairwiseTests.GetAndInc_CAS t;
    AtomicLongArrayPairwiseTests.S s;
    JJ_Result r;
    public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndInc_CAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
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
        t = null;
        s = null;
        r = null;
    }
}

    /**
     * Both actors share one S and one JJ_Result, so the single recorded outcome reflects whatever
     * interleaving happened in this one run. a1 is joined and its throwable rethrown before a2 is
     * joined, so a failure in a1 propagates without a2 being checked or purged.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> result) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.GetAndInc_CAS t = new AtomicLongArrayPairwiseTests.GetAndInc_CAS();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(t, s, r);
        // Start actors:
        a1.start();
        a2.start();
        // Wait for actors to join:
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        // Perform the final recording:
        result.record(r, 1);
    }

/**
 * Runs actor1 over the first size slots and returns the difference of two getAllocatedBytes
 * readings taken around that loop.
 */
private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    AtomicLongArrayPairwiseTests.S[] ss;
    JJ_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor1");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }
    @Override
    public long internalRun() {
        long time1 = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor1(ss, rs, size);
        long time2 = AllocProfileSupport.getAllocatedBytes();
        return time2 - time1;
    }
 
    /**
     * Builds its own GetAndInc_CAS instance rather than sharing one with actor2, while each index
     * c still pairs the same S and JJ_Result that actor2's thread uses.
     */
    private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
        AtomicLongArrayPairwiseTests.GetAndInc_CAS t = new AtomicLongArrayPairwiseTests.GetAndInc_CAS();
        for (int c = 0; c < size; c++) {
            AtomicLongArrayPairwiseTests.S s = ls[c];
            JJ_Result r = lr[c];
            t.actor1(s, r);
        }
    }
    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

/**
 * Counterpart of the actor1 resource thread, calling actor2 over the same size slots.
 */
private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    AtomicLongArrayPairwiseTests.S[] ss;
    JJ_Result[] rs;
    int size;
    public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
        super("EvbelixThread_ResourceCheck_actor2");
        this.ss = ss;
        this.rs = rs;
        this.size = size;
    }
    @Override
    public long internalRun() {
        long time1 = AllocProfileSupport.getAllocatedBytes();
        evbelix_check_actor2(ss, rs, size);
        long time2 = AllocProfileSupport.getAllocatedBytes();
        return time2 - time1;
    }
 
    private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
        AtomicLongArrayPairwiseTests.GetAndInc_CAS t = new AtomicLongArrayPairwiseTests.GetAndInc_CAS();
        for (int c = 0; c < size; c++) {
            AtomicLongArrayPairwiseTests.S s = ls[c];
            JJ_Result r = lr[c];
            t.actor2(s, r);
        }
    }
    @Override
    public void purge() {
        ss = null;
        rs = null;
    }
}

    private static class TestResourceEstimator implements ResourceEstimator {

         final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> result) {
            this.counter = result;
        }

        /**
         * r[0] collects getAllocatedBytes differences and r[1] collects elapsed nanoseconds; both
         * are added to rather than overwritten, so the caller's array accumulates. Example: actor1
         * reports 400, actor2 reports 300 and the method's own readings differ by 2000, so r[0]
         * grows by 2700.
         */
        @Override
        public void runWith(int size, long[] r) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongArrayPairwiseTests.S[] ss = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] rs = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.GetAndInc_CAS t = new AtomicLongArrayPairwiseTests.GetAndInc_CAS();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r1 = new JJ_Result();
                rs[c] = r1;
                ss[c] = s;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            // Start actors:
            a1.start();
            a2.start();
            // Wait for actors to join:
            try {
                // An interrupted join skips adding that actor's figure and its purge, and the
                // method carries on with the other actor.
                a1.join();
                r[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a2.join();
                r[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Perform the final recording:
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            r[0] += alloc2 - alloc1;
            r[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> result) throws Throwable {
        // Adjust strides against heap size and estimated object size:
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        // One GetAndInc_CAS instance is shared by both workers, unlike the resource check, where
        // each thread builds its own.
        AtomicLongArrayPairwiseTests.GetAndInc_CAS test = new AtomicLongArrayPairwiseTests.GetAndInc_CAS();
        // Pre-allocate arrays
        int len = config.strideSize * config.strideCount;
        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // Prepare for the run
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // Bind to a particular local cluster if requested
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // binding is best-effort
            }
        }
        ArrayList<CounterThread<JJ_Result>> workers = new ArrayList<>(2);
        workers.add(new EvbelixThread_actor1(ls, lr, test));
        workers.add(new EvbelixThread_actor2(ls, lr, test));
        // Kick the threads
        for (CounterThread<JJ_Result> worker : workers) {
            worker.start();
        }
        // Kick the timer
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // fall through
            }
        }
        // Only WorkerSync instances built after this point carry true; the instance a pass is
        // already using keeps its own stopping value.
        control.stopping = true;
        return workers;
    }

    /**
     * Records one actor's half of the results without resetting them, for the last pass. Bounds
     * use integer division: with len 7, actor 0 gets l=0 and r=3, and actor 1 gets l=3 and r=7.
     * Because both use the shared bound (actorIndex+1)*len/2, the halves never overlap and
     * together cover every slot.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> counter, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndInc_CAS test, int len, int actorIndex) {
        int l = actorIndex * len / 2;
        int r = (actorIndex + 1) * len / 2;
        for (int c = l; c < r; c++) {
            JJ_Result lr1 = lr[c];
            AtomicLongArrayPairwiseTests.S ls1 = ls[c];
            counter.record(lr1, 1);
        }
    }

    /**
     * Also replaces each S in the half with a fresh one and zeroes r1 and r2, so the next pass
     * starts every slot from a new S and a cleared result. The record call comes before the reset,
     * so the counted outcome is the one just produced.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> counter, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndInc_CAS test, int len, int actorIndex) {
        int l = actorIndex * len / 2;
        int r = (actorIndex + 1) * len / 2;
        for (int c = l; c < r; c++) {
            JJ_Result lr1 = lr[c];
            AtomicLongArrayPairwiseTests.S ls1 = ls[c];
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            counter.record(lr1, 1);
            lr1.r1 = 0;
            lr1.r2 = 0;
        }
    }

/**
 * Non-static so it can read the enclosing runner's config, control and workerSync; the actor2
 * thread differs only in the actor called, the affinity map entry and the half it consumes.
 */
public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
     AtomicLongArrayPairwiseTests.S[] ss;
     JJ_Result[] rs;
     AtomicLongArrayPairwiseTests.GetAndInc_CAS test;
     public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndInc_CAS test) {
        super("EvbelixThread_actor1");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
     }
     @Override
     public Counter<JJ_Result> internalRun() { return evbelix_iteration_actor1(); }
 private Counter<JJ_Result> evbelix_iteration_actor1() {
     int len = config.strideSize * config.strideCount;
     int stride = config.strideSize;
     Counter<JJ_Result> counter = new Counter<JJ_Result>();
     // Binds this thread using entry 0 of localAffinityMap; the actor2 thread uses entry 1.
     if (config.localAffinity) {
         AffinitySupport.bind(config.localAffinityMap[0]);
     }

while (true) {
    // Read once per pass, so the checkpoints, the stopping test and tryStartUpdate all use the
    // same instance even if the other worker publishes a new one meanwhile.
    WorkerSync waitOn = workerSync;
    int checkpoint = 0;
    for (int c = 0; c < len; c += stride) {
        evbelix_stride_actor1(c, c + stride);
        // checkpoint rises by 2 after each stride, matching the 2 given as the worker count to
        // every WorkerSync here; with strideCount 50 the last call passes 100.
        checkpoint += 2;
        waitOn.awaitCheckpoint(checkpoint);
    }

    // stopping comes from the WorkerSync read at the start of the pass, so the run ends only after
    // a full pass over all len slots.
    if (waitOn.stopping) {
        // consume now
        evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
        return counter;
    }

    // consume this actor's half and reset it
    evbelix_consume_reinit(counter, ss, rs, test, len, 0);

    // After the run, try to update the workerSync: exactly one thread can win that.
    if (waitOn.tryStartUpdate()) {
        // The new instance takes control.stopping as it stands now, which is how the timer's stop
        // reaches the workers on the following pass.
        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
    }

    waitOn.postUpdate();
}
 }
/**
 * Applies actor1 to slots from through to-1. actor2 walks the same indices, so in each slot both
 * actors work on the same S and JJ_Result. Objects.requireNonNull throws NullPointerException on
 * an empty slot before actor1 runs.
 */
private void evbelix_stride_actor1(int from, int to) {
    AtomicLongArrayPairwiseTests.GetAndInc_CAS lt = test;
    AtomicLongArrayPairwiseTests.S[] ls = ss;
    JJ_Result[] lr = rs;
    
    for (int c = from; c < to; c++) {
        AtomicLongArrayPairwiseTests.S s = ls[c];
        JJ_Result r = lr[c];
        int trap_r = r.evbelix_trap;
        Objects.requireNonNull(s);
        int trap_s = 256;
        lt.actor1(s, r);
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
 * Mirror of EvbelixThread_actor1 that calls actor2 and consumes the upper half, actorIndex 1.
 */
public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
     AtomicLongArrayPairwiseTests.S[] ss;
     JJ_Result[] rs;
     AtomicLongArrayPairwiseTests.GetAndInc_CAS test;
     public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndInc_CAS test) {
        super("EvbelixThread_actor2");
         this.ss = ss;
         this.rs = rs;
         this.test = test;
     }
     @Override
     public Counter<JJ_Result> internalRun() { return evbelix_iteration_actor2(); }
 private Counter<JJ_Result> evbelix_iteration_actor2() {
     int len = config.strideSize * config.strideCount;
     int stride = config.strideSize;
     Counter<JJ_Result> counter = new Counter<JJ_Result>();
     // Uses entry 1 of localAffinityMap, so the two workers can be bound to different CPUs.
     if (config.localAffinity) {
         AffinitySupport.bind(config.localAffinityMap[1]);
     }

while (true) {
    WorkerSync waitOn = workerSync;
    int checkpoint = 0;
    for (int c = 0; c < len; c += stride) {
        evbelix_stride_actor2(c, c + stride);
        checkpoint += 2;
        waitOn.awaitCheckpoint(checkpoint);
    }

    if (waitOn.stopping) {
        // consume now
        evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
        return counter;
    }

    // consume this actor's half and reset it
    evbelix_consume_reinit(counter, ss, rs, test, len, 1);

    // After the run, try to update the workerSync: exactly one thread can win that.
    if (waitOn.tryStartUpdate()) {
        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
    }

    waitOn.postUpdate();
}
 }
/**
 * Covers the same slot range as evbelix_stride_actor1 in the same pass, calling actor2 on each
 * slot.
 */
private void evbelix_stride_actor2(int from, int to) {
    AtomicLongArrayPairwiseTests.GetAndInc_CAS lt = test;
    AtomicLongArrayPairwiseTests.S[] ls = ss;
    JJ_Result[] lr = rs;
    
    for (int c = from; c < to; c++) {
        AtomicLongArrayPairwiseTests.S s = ls[c];
        JJ_Result r = lr[c];
        int trap_r = r.evbelix_trap;
        Objects.requireNonNull(s);
        int trap_s = 256;
        lt.actor2(s, r);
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
