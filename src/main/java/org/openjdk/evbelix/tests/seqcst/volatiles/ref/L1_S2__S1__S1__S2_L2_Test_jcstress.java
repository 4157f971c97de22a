/*
 * Runs one four-actor concurrency test over arrays of test-state instances and paired result
 * objects, and tallies each arbitrated result in a Counter. sanityCheck first runs every actor
 * once on a single shared instance, then lets TestResourceEstimator do sized trial runs so the
 * config can adjust its stride count. internalRun then builds strideSize * strideCount pairs,
 * starts four CounterThread workers on the same arrays, sleeps config.time milliseconds and raises
 * control.stopping. Each worker walks the arrays stride by stride, waiting on the shared
 * WorkerSync after each stride. At the end of each round a worker arbitrates and records its
 * quarter of the pairs, and then either stops or resets them and swaps in a new WorkerSync.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * Holds the per-run WorkerSync. Its four worker classes are inner classes, so they can read
 * config, control and this field directly.
 */
public final class L1_S2__S1__S1__S2_L2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Volatile because workers re-read it at the start of every round, and the worker whose
     * tryStartUpdate succeeds replaces it mid-run. Without volatile, other workers could keep
     * spinning on a stale instance.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S1__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception thrown by any actor or by arbiter propagates out
     * before any resource sizing is attempted.
     */
    @Override
    public void sanityCheck(final Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared instance s, passing the shared result, because actor1
     * takes the result object as an argument.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1__S2_L2_Test t;
        L1_S2__S1__S1__S2_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S2_L2_Test t,L1_S2__S1__S1__S2_L2_Test s,LLLL_Result r) {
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
         * Drops the references after join, so the instance and result can be collected once the
         * check no longer needs them.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }
    /**
     * Runs actor2 once on the shared instance; actor2 takes no result argument, so r is only
     * carried along.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1__S2_L2_Test t;
        L1_S2__S1__S1__S2_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S2_L2_Test t,L1_S2__S1__S1__S2_L2_Test s,LLLL_Result r) {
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
     * Runs actor3 once on the shared instance; like actor2 it is called without the result object.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1__S2_L2_Test t;
        L1_S2__S1__S1__S2_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S2_L2_Test t,L1_S2__S1__S1__S2_L2_Test s,LLLL_Result r) {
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
     * Runs actor4 once on the shared instance with the shared result, as actor1 does.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1__S2_L2_Test t;
        L1_S2__S1__S1__S2_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S2_L2_Test t,L1_S2__S1__S1__S2_L2_Test s,LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }
    /**
     * One instance and one result are shared by all four threads, so the actors touch the same
     * fields concurrently. All threads are started before any join, which lets them overlap. The
     * threads are joined in order, and the first stored throwable found is rethrown, ending the
     * check there.
     */
    private void evbelix_sanityCheck_API(final Counter<LLLL_Result> counter) throws Throwable {
        L1_S2__S1__S1__S2_L2_Test t = new L1_S2__S1__S1__S2_L2_Test();
        L1_S2__S1__S1__S2_L2_Test s = t;
        LLLL_Result r = new LLLL_Result();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor4(null, s, r);

        a0.start();
        a1.start();
        a2.start();
        a3.start();

        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }

        a0.purge();

        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }

        a1.purge();

        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }

        a2.purge();

        a3.join();
        if (a3.throwable() != null) {
            throw a3.throwable();
        }

        a3.purge();

        // arbiter runs only after all four joins, so it sees every actor's writes. The single
        // outcome is recorded with a count of 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every pair in the arrays and returns the difference between two
     * getAllocatedBytes readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S2_L2_Test[] ss,LLLL_Result[] rs,int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sysBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - sysBefore);
        }

        /**
         * Visits indices 0 to size-1 and pairs instance j with result j. Both arrays must
         * therefore hold at least size elements.
         */
        private void evbelix_check_actor1(L1_S2__S1__S1__S2_L2_Test[] t, LLLL_Result[] r, int size) {
            for (int j = 0; j < size; j++) {
                t[j].actor1(r[j]);
            }
        }

        /**
         * Clears only the array references; size is a primitive and holds nothing to release.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Same measured loop as the actor1 variant, but calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S2_L2_Test[] ss,LLLL_Result[] rs,int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sysBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - sysBefore);
        }

        private void evbelix_check_actor2(L1_S2__S1__S1__S2_L2_Test[] t, LLLL_Result[] r, int size) {
            for (int j = 0; j < size; j++) {
                t[j].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Same measured loop again, calling actor3 without a result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S2_L2_Test[] ss,LLLL_Result[] rs,int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sysBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - sysBefore);
        }

        private void evbelix_check_actor3(L1_S2__S1__S1__S2_L2_Test[] t, LLLL_Result[] r, int size) {
            for (int j = 0; j < size; j++) {
                t[j].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Same measured loop, calling actor4 with its matching result, as actor1 does.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S2_L2_Test[] ss,LLLL_Result[] rs,int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long sysBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - sysBefore);
        }

        private void evbelix_check_actor4(L1_S2__S1__S1__S2_L2_Test[] t, LLLL_Result[] r, int size) {
            for (int j = 0; j < size; j++) {
                t[j].actor4(r[j]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }
    /**
     * Performs one trial run of a given size and adds its cost into totalResource. Slot 0 receives
     * allocated bytes and slot 1 receives elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Slot 0 accumulates the four per-thread allocation readings plus the whole-run reading.
         * For example, if each thread reports 100 bytes and the whole run reports 1000, slot 0
         * grows by 1400. Values are added, never reset, so the caller can sum across several
         * calls.
         */
        @Override
        public void runWith(int size, long[] totalResource) {
            // Both readings are taken before the arrays are allocated, so the allocation and the
            // setup time count toward the totals.
            long sysBefore = System.nanoTime();
            long heapBefore = AllocProfileSupport.getAllocatedBytes();
            L1_S2__S1__S1__S2_L2_Test[] ss = new L1_S2__S1__S1__S2_L2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];

            // Each index gets a fresh instance and result, so no state carries over between pairs.
            for (int j = 0; j < size; j++) {
                L1_S2__S1__S1__S2_L2_Test s = new L1_S2__S1__S1__S2_L2_Test();
                LLLL_Result r = new LLLL_Result();
                rs[j] = r;
                ss[j] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // All four threads are started before any join, so the actors run concurrently over
            // the same pairs, as they do in the real run.
            a0.start();
            a1.start();
            a2.start();
            a3.start();
            // Each join has its own try. An interrupt skips only that thread's result and purge,
            // and the remaining threads are still joined.
            try {
                a0.join();
                totalResource[0] += a0.result();
                a0.purge();
            } catch (InterruptedException ie) {}
            try {
                a1.join();
                totalResource[0] += a1.result();
                a1.purge();
            } catch (InterruptedException ie) {}
            try {
                a2.join();
                totalResource[0] += a2.result();
                a2.purge();
            } catch (InterruptedException ie) {}
            try {
                a3.join();
                totalResource[0] += a3.result();
                a3.purge();
            } catch (InterruptedException ie) {}
            // Arbitration waits until every join has been attempted, so it reads each instance
            // after the actors have finished with it.
            for (int j = 0; j < size; j++) {
                ss[j].arbiter(rs[j]);
            }
            // Recording happens in a separate pass after all arbitration, and each outcome counts
            // once.
            for (int j = 0; j < size; j++) {
                counter.record(rs[j], 1);
            }
            // The end readings come after recording, so slot 1 covers setup, actors, arbitration
            // and counting.
            long sysAfter = System.nanoTime();
            long heapAfter = AllocProfileSupport.getAllocatedBytes();
            totalResource[0] += heapAfter - heapBefore;
            totalResource[1] += (sysAfter - sysBefore);
        }

    }
    /**
     * Hands the config an estimator bound to this counter, so outcomes from trial runs are tallied
     * in the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(final Counter<LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up the shared arrays and the first WorkerSync, starts four workers and returns them
     * after the timed window. The stop signal travels indirectly: workers read control.stopping
     * only when one of them builds the next WorkerSync.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // One slot per test pair, e.g. strideSize 100 and strideCount 4 give 400 pairs, each
        // visited once per round by every actor.
        int size = (config.strideSize * config.strideCount);

        L1_S2__S1__S1__S2_L2_Test[] ss = new L1_S2__S1__S1__S2_L2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int j = 0; j < size; j++) {
            L1_S2__S1__S1__S2_L2_Test s = new L1_S2__S1__S1__S2_L2_Test();
            LLLL_Result r = new LLLL_Result();
            rs[j] = r;
            ss[j] = s;
        }

        // A fresh WorkerSync for four parties with stopping false, so the first round always ends
        // in the reset path rather than the final one.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so a WorkerSync built at the end of the first round
        // does not inherit a raised flag.
        control.stopping = false;
        // Binding is best effort here; any exception from tryBind is ignored and the run goes on
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignored) { }
        }

        // All four workers share the same ss and rs arrays; each one calls a different actor on
        // every instance.
        ArrayList<CounterThread<LLLL_Result>> workers = new ArrayList<>(4);
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        workers.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> worker : workers) {
            worker.start();
        }

        // With time 0 or less there is no sleep, and stopping is raised right away. Workers then
        // finish their current round and one more before they leave.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignored) { }
        }
        // After this flag is raised, the next WorkerSync built carries stopping true, and the
        // round run under it ends with the final consume. The returned workers may still be
        // running at this point.
        control.stopping = true;

        return workers;
    }

    /**
     * Arbitrates and records one quarter of the pairs without resetting them, for the last round.
     * The bounds size*id/4 and size*(id+1)/4 tile the range exactly. For size 10 the four slices
     * are 0–2, 2–5, 5–7 and 7–10, so every pair is counted once across ids 0 to 3.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter,
                                                 L1_S2__S1__S1__S2_L2_Test[] ss,
                                                 LLLL_Result[] rs,
                                                 L1_S2__S1__S1__S2_L2_Test t,
                                                 int size,
                                                 int id) {
        int start = size * id / 4;
        int end   = size * (id+1) / 4;
        for (int j = start; j < end; j++) {
            LLLL_Result r = rs[j];
            ss[j].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as the final consume, but after recording each pair it clears the state
     * so the next round starts from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter,
                                               L1_S2__S1__S1__S2_L2_Test[] ss,
                                               LLLL_Result[] rs,
                                               L1_S2__S1__S1__S2_L2_Test t,
                                               int size,
                                               int id) {
        int start = size * id / 4;
        int end   = size * (id+1) / 4;
        for (int j = start; j < end; j++) {
            LLLL_Result r = rs[j];
            L1_S2__S1__S1__S2_L2_Test s = ss[j];
            // arbiter runs before x1 and x2 are cleared, so it sees what the actors wrote in this
            // round.
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            // The result is recorded before r1–r4 are nulled, so the recorded outcome is the
            // arbitrated one.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Worker for actor1. It is an inner class, so it reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1__S2_L2_Test t;

        public EvbelixThread_actor1(L1_S2__S1__S1__S2_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1__S2_L2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * myId 0 picks both this worker's entry in localAffinityMap and its slice of the pairs in
         * the consume step.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int myId = 0;
            final int size = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize * L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize;
            final Counter<LLLL_Result> counter = new Counter<>();
            if (L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinityMap[myId]);
            }
            // Each pass is one round over all pairs. The WorkerSync is read into a local once, so
            // the checkpoints and stopping check of a round all use the same instance even if the
            // field is replaced.
            do {
                WorkerSync workerSync = L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync;
                int workerCheckpoint = 0;
                // The checkpoint target grows by 4 per stride, matching the four parties given to
                // WorkerSync. For 400 pairs and strideSize 100, the awaited values are 4, 8, 12
                // and 16.
                for (int start = 0; start < size; start += strideSize) {
                    evbelix_stride_actor1(start, start + strideSize);
                    workerCheckpoint += 4;
                    workerSync.awaitCheckpoint(workerCheckpoint);
                }
                // This is the stopping flag the round's WorkerSync was built with. When it is set,
                // this worker records its last quarter and leaves without reset or postUpdate.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, size, myId);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, size, myId);

                    // If tryStartUpdate returns true, this worker publishes the next round's
                    // WorkerSync, built from the current control.stopping. This is how a raised
                    // stop flag reaches the workers.
                    if (workerSync.tryStartUpdate()) {
                        L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S2_L2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                }
                // postUpdate is called on the local, old instance on every non-final round, after
                // the reset and any replacement.
                workerSync.postUpdate();
            } while (true);
            return counter;
        }

        /**
         * The arrays are copied into locals, so the loop reads them without going through this
         * worker's fields.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S1__S1__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int j = start; j < end; j++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[j];
                LLLL_Result r = rs[j];
                // touch the result object before the actor runs
                int key = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops this worker's array references once the caller no longer needs them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }
    /**
     * Worker for actor2, driven by the same round and checkpoint scheme as the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1__S2_L2_Test t;

        public EvbelixThread_actor2(L1_S2__S1__S1__S2_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1__S2_L2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * myId 1 selects the second affinity entry and the second quarter of the pairs, size/4 up
         * to size*2/4.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int myId = 1;
            final int size = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize * L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize;
            final Counter<LLLL_Result> counter = new Counter<>();
            if (L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinityMap[myId]);
            }
            do {
                WorkerSync workerSync = L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync;
                int workerCheckpoint = 0;
                for (int start = 0; start < size; start += strideSize) {
                    evbelix_stride_actor2(start, start + strideSize);
                    workerCheckpoint += 4;
                    workerSync.awaitCheckpoint(workerCheckpoint);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, size, myId);
                    break;
                } else {
                    // The reset covers only this worker's quarter; the other three workers reset
                    // the rest in their own consume calls.
                    evbelix_consume_reinit(counter, ss, rs, t, size, myId);

                    if (workerSync.tryStartUpdate()) {
                        L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S2_L2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                }
                workerSync.postUpdate();
            } while (true);
            return counter;
        }

        /**
         * actor2 takes no result, so only the instance array is indexed in this loop.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1__S1__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int j = start; j < end; j++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[j];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }
    /**
     * Worker for actor3, using the same round and checkpoint scheme with myId 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1__S2_L2_Test t;

        public EvbelixThread_actor3(L1_S2__S1__S1__S2_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1__S2_L2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * myId 2 selects the third affinity entry and the third quarter, size*2/4 up to size*3/4.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int myId = 2;
            final int size = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize * L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize;
            final Counter<LLLL_Result> counter = new Counter<>();
            if (L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinityMap[myId]);
            }
            do {
                WorkerSync workerSync = L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync;
                int workerCheckpoint = 0;
                for (int start = 0; start < size; start += strideSize) {
                    evbelix_stride_actor3(start, start + strideSize);
                    workerCheckpoint += 4;
                    workerSync.awaitCheckpoint(workerCheckpoint);
                }
                // As in the other workers, breaking here skips postUpdate on this round's
                // WorkerSync.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, size, myId);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, size, myId);

                    if (workerSync.tryStartUpdate()) {
                        L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S2_L2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                }
                workerSync.postUpdate();
            } while (true);
            return counter;
        }

        /**
         * Like actor2, actor3 is called without a result, so rs is not indexed here.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1__S1__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int j = start; j < end; j++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[j];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }
    /**
     * Worker for actor4, using the same round scheme with myId 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1__S2_L2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1__S2_L2_Test t;

        public EvbelixThread_actor4(L1_S2__S1__S1__S2_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1__S2_L2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * myId 3 selects the last affinity entry and the last quarter, which ends exactly at size
         * because size*4/4 equals size.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int myId = 3;
            final int size = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize * L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideCount;
            final int strideSize = L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.strideSize;
            final Counter<LLLL_Result> counter = new Counter<>();
            if (L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1__S1__S2_L2_Test_jcstress.this.config.localAffinityMap[myId]);
            }
            do {
                WorkerSync workerSync = L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync;
                int workerCheckpoint = 0;
                for (int start = 0; start < size; start += strideSize) {
                    evbelix_stride_actor4(start, start + strideSize);
                    workerCheckpoint += 4;
                    workerSync.awaitCheckpoint(workerCheckpoint);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, t, size, myId);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, t, size, myId);

                    // Any of the four workers may be the one that replaces the shared WorkerSync;
                    // the code does not tie this to a fixed id.
                    if (workerSync.tryStartUpdate()) {
                        L1_S2__S1__S1__S2_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S2_L2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                }
                workerSync.postUpdate();
            } while (true);
            return counter;
        }

        /**
         * Like the actor1 stride, this reads the matching result before calling actor4 with it.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S1__S1__S2_L2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int j = start; j < end; j++) {
                L1_S2__S1__S1__S2_L2_Test s = ss[j];
                LLLL_Result r = rs[j];
                // touch the result object before the actor runs
                int key = r.evbelix_trap;
                s.actor4(r);
            }
        }

        /**
         * Clears the arrays and t, leaving this worker holding no test state once it is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }

    }}
