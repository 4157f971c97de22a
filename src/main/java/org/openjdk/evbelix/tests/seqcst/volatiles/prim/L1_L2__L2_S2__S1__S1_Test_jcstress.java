/*
 * Drives a four-actor concurrency test on L1_L2__L2_S2__S1__S1_Test objects and tallies each
 * IIIII_Result outcome in a Counter. sanityCheck first runs the four actors once on a single
 * shared instance. It then hands a TestResourceEstimator to config.adjustStrideCount, which runs
 * batches of chosen sizes and reports allocated bytes and elapsed nanoseconds. internalRun
 * allocates strideSize*strideCount test and result objects, starts one CounterThread per actor,
 * sleeps for config.time milliseconds and then sets control.stopping. The actors walk the shared
 * arrays stride by stride, meeting at WorkerSync checkpoints; at each batch end each actor
 * arbitrates and records its own quarter, and the volatile workerSync is swapped before the next
 * batch, until a batch's sync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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
 * Actor pool runners implementation.
 *
 */
public final class L1_L2__L2_S2__S1__S1_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Shared batch coordinator, read by every actor at the start of each batch and replaced by the
     * actor whose tryStartUpdate succeeds. It is volatile so the object written by one actor is
     * visible to the others when they begin the next batch.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L2_S2__S1__S1_Test_jcstress(ForkedTestConfig spec) {
        super(spec);
    }

    /**
     * Runs the single-instance API check before the resource sizing; a throwable from any actor in
     * the API check propagates out, so the sizing step is then not reached.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> results) throws Throwable {
evbelix_sanityCheck_API(results);
evbelix_sanityCheck_Resource(results);
}

    /**
     * Single-shot API-check thread that calls actor1 once on the shared instance s, writing into
     * the shared result r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
    L1_L2__L2_S2__S1__S1_Test t;
    L1_L2__L2_S2__S1__S1_Test s;
    IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L2_S2__S1__S1_Test t, L1_L2__L2_S2__S1__S1_Test s, IIIII_Result r) {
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
         * Drops the references so this thread object no longer keeps the instance and result
         * reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same single-shot shape as the actor1 thread, calling actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
    L1_L2__L2_S2__S1__S1_Test t;
    L1_L2__L2_S2__S1__S1_Test s;
    IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L2_S2__S1__S1_Test t, L1_L2__L2_S2__S1__S1_Test s, IIIII_Result r) {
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
    /**
     * Same single-shot shape, but actor3 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
    L1_L2__L2_S2__S1__S1_Test t;
    L1_L2__L2_S2__S1__S1_Test s;
    IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L2_S2__S1__S1_Test t, L1_L2__L2_S2__S1__S1_Test s, IIIII_Result r) {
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
     * Same single-shot shape, calling actor4 with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
    L1_L2__L2_S2__S1__S1_Test t;
    L1_L2__L2_S2__S1__S1_Test s;
    IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L2_S2__S1__S1_Test t, L1_L2__L2_S2__S1__S1_Test s, IIIII_Result r) {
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
     * Runs each actor once, concurrently, on one fresh test instance sharing one result. Joins
     * happen in actor order and the first throwable found is rethrown at once, so later threads
     * are then neither checked nor purged. The outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> result) throws Throwable {
        L1_L2__L2_S2__S1__S1_Test t = new L1_L2__L2_S2__S1__S1_Test();
                IIIII_Result r = new IIIII_Result();
        VoidThread a1, a2, a3, a4;
        a1 = new EvbelixThread_APICheck_actor1(null, t, r);
        a2 = new EvbelixThread_APICheck_actor2(null, t, r);
        a3 = new EvbelixThread_APICheck_actor3(null, t, r);
        a4 = new EvbelixThread_APICheck_actor4(null, t, r);

        // All four are started before any join so the actors can overlap in time.
        a1.start();
        a2.start();
        a3.start();
        a4.start();

        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
        a4.join();
        if (a4.throwable() != null) throw a4.throwable();
        a4.purge();
        // Must follow all four joins: join gives happens-before from each actor's writes, so
        // arbiter observes all of them.
        t.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Resource-check worker for actor1: calls actor1 on the first size entries of the shared
     * arrays, pairing ss[c] with rs[c], and returns the allocation delta measured around that
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
    L1_L2__L2_S2__S1__S1_Test[] ss;
    IIIII_Result[] rs;
        int size;

    public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
    super("EvbelixThread_ResourceCheck_actor1");
    this.ss = ss;
    this.rs = rs;
            this.size = size;
    }

    @Override
    public long internalRun() {
            // Bytes reported before the loop; the difference after it becomes this thread's
            // result, which runWith reads back through result().
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
                    evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocBefore;
    }

    private void evbelix_check_actor1(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
        for (int c = 0; c < size; c++) {
                        ss[c].actor1(rs[c]);
                    }
        }

    @Override
    public void purge() {
            ss = null;
            rs = null;
    }

    }
    /**
     * Same shape as the actor1 worker, calling actor2 with each paired result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
    L1_L2__L2_S2__S1__S1_Test[] ss;
    IIIII_Result[] rs;
        int size;

    public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
    super("EvbelixThread_ResourceCheck_actor2");
    this.ss = ss;
    this.rs = rs;
            this.size = size;
    }

    @Override
    public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
                    evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocBefore;
    }

    private void evbelix_check_actor2(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
        for (int c = 0; c < size; c++) {
                        ss[c].actor2(rs[c]);
                    }
        }

    @Override
    public void purge() {
            ss = null;
            rs = null;
    }

    }
    /**
     * Same shape as the actor1 worker, but actor3 takes no result, so only ss[c] is used per
     * index.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
    L1_L2__L2_S2__S1__S1_Test[] ss;
    IIIII_Result[] rs;
        int size;

    public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
    super("EvbelixThread_ResourceCheck_actor3");
    this.ss = ss;
    this.rs = rs;
            this.size = size;
    }

    @Override
    public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
                    evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocBefore;
    }

    private void evbelix_check_actor3(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Same shape as the actor3 worker, calling actor4 on each test object.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
    L1_L2__L2_S2__S1__S1_Test[] ss;
    IIIII_Result[] rs;
        int size;

    public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
    super("EvbelixThread_ResourceCheck_actor4");
    this.ss = ss;
    this.rs = rs;
            this.size = size;
    }

    @Override
    public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
                    evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocBefore;
    }

    private void evbelix_check_actor4(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Sizing probe for config.adjustStrideCount; each runWith call runs one batch of the given
     * size end to end and adds its cost into the caller's sink.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
    final Counter<IIIII_Result> counter;

    public TestResourceEstimator(Counter<IIIII_Result> counter) {
    this.counter = counter;
    }

        /**
         * sink[0] gathers bytes, first each worker's own delta and then the delta over the whole
         * call including setup, arbitration and recording; sink[1] gathers elapsed nanoseconds for
         * the whole call. sink needs at least two slots, and values are added rather than
         * assigned, so repeated calls accumulate.
         */
        @Override
        public void runWith(int size, long[] sink) {
    long timeBefore = System.nanoTime();
    long allocBefore = AllocProfileSupport.getAllocatedBytes();
    // One fresh test instance and one fresh result per index, so all four workers meet on the same
    // pair at index c.
    L1_L2__L2_S2__S1__S1_Test[] ss = new L1_L2__L2_S2__S1__S1_Test[size];
    IIIII_Result[] rs = new IIIII_Result[size];
    for (int c = 0; c < size; c++) {
    L1_L2__L2_S2__S1__S1_Test s = new L1_L2__L2_S2__S1__S1_Test();
    rs[c] = new IIIII_Result();
    ss[c] = s;
                    }
                    LongThread t1, t2, t3, t4;
    t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
    t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
    t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
    t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
    t1.start();
    t2.start();
    t3.start();
    t4.start();
    // An interrupted join is swallowed: that worker's bytes are not added, it is not purged, and
    // the method moves on to the next join.
    try {
    t1.join();
    sink[0] += t1.result();
    t1.purge();
    } catch (InterruptedException e) {}
    try {
    t2.join();
    sink[0] += t2.result();
    t2.purge();
    } catch (InterruptedException e) {}
    try {
    t3.join();
    sink[0] += t3.result();
    t3.purge();
    } catch (InterruptedException e) {}
    try {
    t4.join();
    sink[0] += t4.result();
    t4.purge();
    } catch (InterruptedException e) {}
    // Arbitration starts only after the joins, so each index is judged with the actors' writes in
    // place.
    for (int c = 0; c < size; c++) {
                        ss[c].arbiter(rs[c]);
                    }
                    // Recorded after all arbitration, each with count 1, into the counter given to
                    // the estimator, which is the one sanityCheck received.
                    for (int c = 0; c < size; c++) {
                        counter.record(rs[c], 1);
                    }
                    long timeAfter = System.nanoTime();
    long allocAfter = AllocProfileSupport.getAllocatedBytes();
    sink[0] += allocAfter - allocBefore;
    sink[1] += timeAfter - timeBefore;
        }
    }

    /**
     * Lets config pick the stride count by probing with TestResourceEstimator; outcomes seen while
     * probing also go into result.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    /**
     * Sets up one batch of objects, launches the actors and returns once control.stopping is set,
     * while the threads may still be running; the caller gets the threads to collect each one's
     * Counter.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
            // Objects per batch; for example strideSize 3 and strideCount 4 give 12, which each
            // actor walks as 4 strides.
            int size = config.strideSize * config.strideCount;
    L1_L2__L2_S2__S1__S1_Test[] ss = new L1_L2__L2_S2__S1__S1_Test[size];
    IIIII_Result[] rs = new IIIII_Result[size];
    for (int c = 0; c < size; c++) {
    ss[c] = new L1_L2__L2_S2__S1__S1_Test();
    rs[c] = new IIIII_Result();
    }
            // The first coordinator is built with stopping false, so every actor completes at
            // least one full batch before any can stop.
            workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

    // Cleared before any actor starts. Actors never read it directly; it reaches them only as the
    // first argument of each WorkerSync built at a batch boundary.
    control.stopping = false;

    // Binding the launching thread is best effort; any Exception is ignored and setup continues
    // unbound.
    if (config.localAffinity) {
    try {
    AffinitySupport.tryBind();
    } catch (Exception e) {
    // do nothing: no affinity bindings
    }
    }

    // List order is actor order, matching the ids 0 to 3 each actor uses for its affinity slot and
    // its quarter.
    ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
                 threads.add(new EvbelixThread_actor1(ss, rs, null));
                 threads.add(new EvbelixThread_actor2(ss, rs, null));
                 threads.add(new EvbelixThread_actor3(ss, rs, null));
                 threads.add(new EvbelixThread_actor4(ss, rs, null));
    for (CounterThread<IIIII_Result> thread : threads) {
            thread.start();
        }

    // With time 0 or less no sleep happens and stopping is set at once; an interrupted sleep also
    // moves straight on to stopping.
    if (config.time > 0) {
            try {
            TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException e) {
            // break slightly early
        }
    }

    // Actors finish their current batch first; they pick this up only through the next replacement
    // WorkerSync.
    control.stopping = true;

    return threads;
        }

    /**
     * Arbitrates and records quarter id of the arrays without resetting, for the last batch whose
     * objects are not reused. The quarter is [size*id/4, size*(id+1)/4); with size 10 the four
     * actors take [0,2), [2,5), [5,7) and [7,10), so neighbouring ids share a bound and together
     * cover every index once even when size is not a multiple of 4. The products are int, so
     * size*4 must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S1_Test s, int size, int id) {
        int total = size * id / 4;
                int grains   = size * (id + 1) / 4;
                for (int c = total; c < grains; c++) {
                    IIIII_Result r = rs[c];
                    ss[c].arbiter(r);
                    counter.record(r, 1);
                }
            }
    /**
     * Same quarter split as the final consume, but each test object's x1 and x2 and each result's
     * r1 to r5 are zeroed, so the next batch starts the same objects from zero.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S1_Test s, int size, int id) {
        int total = size * id / 4;
                int grains   = size * (id + 1) / 4;
                for (int c = total; c < grains; c++) {
                    IIIII_Result r = rs[c];
                    L1_L2__L2_S2__S1__S1_Test tt = ss[c];
                    tt.arbiter(r);
                    // Zeroed only after arbiter has read this batch's state.
                    tt.x1 = 0;
                tt.x2 = 0;
                    // Recorded before the result fields are cleared, so the counter is handed this
                    // batch's values.
                    counter.record(r, 1);
                    r.r1 = 0;
                r.r2 = 0;
                r.r3 = 0;
                r.r4 = 0;
                r.r5 = 0;
                }
            }

    /**
     * Measuring worker for actor1, id 0. It is an inner class so it can reach config, control and
     * the shared workerSync, and it returns its own Counter holding the outcomes of its quarter
     * across all batches.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
    L1_L2__L2_S2__S1__S1_Test[] ss;
    IIIII_Result[] rs;
    L1_L2__L2_S2__S1__S1_Test s;

    public EvbelixThread_actor1(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S1_Test s) {
    super("EvbelixThread_actor1");
    this.ss = ss;
    this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
    return evbelix_iteration_actor1();
    }

    /**
     * Each outer pass is one batch on the sync read at its start: walk all strides with a
     * checkpoint wait after each, then consume quarter 0. If that sync reports stopping, the final
     * consume runs and the loop exits; otherwise the quarter is reset, a replacement coordinator
     * may be published, and postUpdate is called on the old sync before workerSync is read again.
     */
    private Counter<IIIII_Result> evbelix_iteration_actor1() {
        int size = config.strideSize * config.strideCount;
        int stride  = config.strideSize;
        Counter<IIIII_Result> pointCounter = new Counter<>();
        boolean affinity = config.localAffinity;

        if (affinity) {
            // Pins this actor to slot 0 of the affinity map; the other actors use slots 1 to 3.
            AffinitySupport.bind(config.localAffinityMap[0]);
        }
        while (true) {
            // Read once into a local, so every checkpoint wait and the stopping test in this batch
            // use the same coordinator.
            WorkerSync sync = workerSync;
            int checkpoint = 0;
            int start = 0;
            // With strideSize 3 and size 12 the strides are [0,3), [3,6), [6,9) and [9,12), and
            // since size is a whole number of strides the last end equals size.
            while (start < size) {
                evbelix_stride_actor1(start, start + stride);
                start += stride;
                // Check we can progress with the current batch,
                // or is it time to finish with it completely?
                checkpoint += 4;
                // The checkpoint grows by 4, the party count given to WorkerSync, per stride, so
                // the waits in the example above use 4, 8, 12 and 16.
                sync.awaitCheckpoint(checkpoint);
            }
            // Each actor consumes its own quarter of the results.
            if (sync.stopping) {
                evbelix_ni_consume_final(pointCounter, ss, rs, s, size, 0);
                break;
            } else {
                evbelix_consume_reinit(pointCounter, ss, rs, s, size, 0);
                // Only the actor for which tryStartUpdate returns true builds the replacement,
                // capturing control.stopping at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called on this batch's sync after any replacement has been written to
                // workerSync.
                sync.postUpdate();
            }
        }
        return pointCounter;
    }

    /**
     * Calls actor1 on indexes [start, end), pairing each test object with its result; the fields
     * are copied to locals once per stride.
     */
    private void evbelix_stride_actor1(int start, int end) {
    L1_L2__L2_S2__S1__S1_Test[] ss = this.ss;
    IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
            L1_L2__L2_S2__S1__S1_Test s0 = ss[c];
    IIIII_Result r = rs[c];
                    int evbelixTrap = r.evbelix_trap;
                    s0.actor1(r);
            }
        }

    /**
     * Clears the array references after the run so this thread object no longer holds the batch.
     */
    @Override
    public void purge() {
            ss = null;
            rs = null;
            s = null;
    }

    }
    /**
     * Same batch loop as actor1 with id 1: affinity slot 1 and quarter 1, calling actor2 with each
     * result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
    L1_L2__L2_S2__S1__S1_Test[] ss;
    IIIII_Result[] rs;
    L1_L2__L2_S2__S1__S1_Test s;

    public EvbelixThread_actor2(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S1_Test s) {
    super("EvbelixThread_actor2");
    this.ss = ss;
    this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
    return evbelix_iteration_actor2();
    }

    /**
     * Identical batch loop with id 1 for affinity, quarter and consume calls.
     */
    private Counter<IIIII_Result> evbelix_iteration_actor2() {
        int size = config.strideSize * config.strideCount;
        int stride  = config.strideSize;
        Counter<IIIII_Result> pointCounter = new Counter<>();
        boolean affinity = config.localAffinity;

        if (affinity) {
            AffinitySupport.bind(config.localAffinityMap[1]);
        }
        while (true) {
            WorkerSync sync = workerSync;
            int checkpoint = 0;
            int start = 0;
            while (start < size) {
                evbelix_stride_actor2(start, start + stride);
                start += stride;
                // Check we can progress with the current batch,
                // or is it time to finish with it completely?
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }
            // Each actor consumes its own quarter of the results.
            if (sync.stopping) {
                evbelix_ni_consume_final(pointCounter, ss, rs, s, size, 1);
                break;
            } else {
                evbelix_consume_reinit(pointCounter, ss, rs, s, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        return pointCounter;
    }

    private void evbelix_stride_actor2(int start, int end) {
    L1_L2__L2_S2__S1__S1_Test[] ss = this.ss;
    IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
            L1_L2__L2_S2__S1__S1_Test s0 = ss[c];
    IIIII_Result r = rs[c];
                    int evbelixTrap = r.evbelix_trap;
                    s0.actor2(r);
            }
        }

    @Override
    public void purge() {
            ss = null;
            rs = null;
            s = null;
    }

    }
    /**
     * Same batch loop with id 2; actor3 takes no result, so its stride loop touches only the test
     * objects.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
    L1_L2__L2_S2__S1__S1_Test[] ss;
    IIIII_Result[] rs;
    L1_L2__L2_S2__S1__S1_Test s;

    public EvbelixThread_actor3(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S1_Test s) {
    super("EvbelixThread_actor3");
    this.ss = ss;
    this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
    return evbelix_iteration_actor3();
    }

    /**
     * Identical batch loop with id 2 for affinity, quarter and consume calls.
     */
    private Counter<IIIII_Result> evbelix_iteration_actor3() {
        int size = config.strideSize * config.strideCount;
        int stride  = config.strideSize;
        Counter<IIIII_Result> pointCounter = new Counter<>();
        boolean affinity = config.localAffinity;

        if (affinity) {
            AffinitySupport.bind(config.localAffinityMap[2]);
        }
        while (true) {
            WorkerSync sync = workerSync;
            int checkpoint = 0;
            int start = 0;
            while (start < size) {
                evbelix_stride_actor3(start, start + stride);
                start += stride;
                // Check we can progress with the current batch,
                // or is it time to finish with it completely?
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }
            // Each actor consumes its own quarter of the results.
            if (sync.stopping) {
                evbelix_ni_consume_final(pointCounter, ss, rs, s, size, 2);
                break;
            } else {
                evbelix_consume_reinit(pointCounter, ss, rs, s, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        return pointCounter;
    }

    private void evbelix_stride_actor3(int start, int end) {
    L1_L2__L2_S2__S1__S1_Test[] ss = this.ss;
    IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
            L1_L2__L2_S2__S1__S1_Test s0 = ss[c];
                    s0.actor3();
            }
        }

    @Override
    public void purge() {
            ss = null;
            rs = null;
            s = null;
    }

    }
    /**
     * Same batch loop with id 3, whose quarter [size*3/4, size) ends exactly at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
    L1_L2__L2_S2__S1__S1_Test[] ss;
    IIIII_Result[] rs;
    L1_L2__L2_S2__S1__S1_Test s;

    public EvbelixThread_actor4(L1_L2__L2_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L2_S2__S1__S1_Test s) {
    super("EvbelixThread_actor4");
    this.ss = ss;
    this.rs = rs;
        this.s = s;
    }

    @Override
    public Counter<IIIII_Result> internalRun() {
    return evbelix_iteration_actor4();
    }

    /**
     * Identical batch loop with id 3 for affinity, quarter and consume calls.
     */
    private Counter<IIIII_Result> evbelix_iteration_actor4() {
        int size = config.strideSize * config.strideCount;
        int stride  = config.strideSize;
        Counter<IIIII_Result> pointCounter = new Counter<>();
        boolean affinity = config.localAffinity;

        if (affinity) {
            AffinitySupport.bind(config.localAffinityMap[3]);
        }
        while (true) {
            WorkerSync sync = workerSync;
            int checkpoint = 0;
            int start = 0;
            while (start < size) {
                evbelix_stride_actor4(start, start + stride);
                start += stride;
                // Check we can progress with the current batch,
                // or is it time to finish with it completely?
                checkpoint += 4;
                sync.awaitCheckpoint(checkpoint);
            }
            // Each actor consumes its own quarter of the results.
            if (sync.stopping) {
                evbelix_ni_consume_final(pointCounter, ss, rs, s, size, 3);
                break;
            } else {
                evbelix_consume_reinit(pointCounter, ss, rs, s, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        return pointCounter;
    }

    /**
     * Calls actor4 on indexes [start, end); only test objects are touched, as actor4 takes no
     * result.
     */
    private void evbelix_stride_actor4(int start, int end) {
    L1_L2__L2_S2__S1__S1_Test[] ss = this.ss;
    IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
            L1_L2__L2_S2__S1__S1_Test s0 = ss[c];
                    s0.actor4();
            }
        }

    @Override
    public void purge() {
            ss = null;
            rs = null;
            s = null;
    }

    }

}
