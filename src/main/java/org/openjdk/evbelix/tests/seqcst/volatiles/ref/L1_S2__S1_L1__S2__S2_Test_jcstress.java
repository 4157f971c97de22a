/*
 * Drives four concurrent actor threads over arrays of L1_S2__S1_L1__S2__S2_Test instances and
 * LLLL_Result slots, and tallies each slot's outcome in a Counter. sanityCheck first runs every
 * actor once on a single instance and rethrows any thread failure. It then hands
 * config.adjustStrideCount a ResourceEstimator that measures allocation and elapsed time.
 * internalRun fills strideSize * strideCount slots, starts the four workers, and sets
 * control.stopping after config.time milliseconds. Each worker walks all slots stride by stride,
 * meeting the others at WorkerSync checkpoints, then arbitrates and records its own quarter of the
 * slots, resetting them unless the round's sync is stopping, in which case the worker exits.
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

public final class L1_S2__S1_L1__S2__S2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Shared by all four workers and replaced once per round by whichever worker wins
     * tryStartUpdate; volatile so a replacement written by one worker is seen by the others when
     * they read it at the start of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> __evbelix_counter) throws Throwable {
        evbelix_sanityCheck_API(__evbelix_counter);
        evbelix_sanityCheck_Resource(__evbelix_counter);
    }
    /**
     * Runs actor1 once on the shared instance with the shared result slot; any failure is kept by
     * VoidThread and read back through throwable() in evbelix_sanityCheck_API.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1_L1__S2__S2_Test t;
        L1_S2__S1_L1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1_L1__S2__S2_Test t, L1_S2__S1_L1__S2__S2_Test s, LLLL_Result r) {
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
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1_L1__S2__S2_Test t;
        L1_S2__S1_L1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1_L1__S2__S2_Test t, L1_S2__S1_L1__S2__S2_Test s, LLLL_Result r) {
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
     * Unlike actor1 and actor2, actor3 is called without the result slot, so r is held here only
     * to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1_L1__S2__S2_Test t;
        L1_S2__S1_L1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1_L1__S2__S2_Test t, L1_S2__S1_L1__S2__S2_Test s, LLLL_Result r) {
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
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1_L1__S2__S2_Test t;
        L1_S2__S1_L1__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1_L1__S2__S2_Test t, L1_S2__S1_L1__S2__S2_Test s, LLLL_Result r) {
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
     * Builds one instance and one result, runs all four actors on them at once, then arbitrates
     * and records the single outcome with count 1. The first argument to every thread is null.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> __evbelix_counter) throws Throwable {
        L1_S2__S1_L1__S2__S2_Test s = new L1_S2__S1_L1__S2__S2_Test();
        LLLL_Result r = new LLLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Threads are joined in order 1 to 4; the first one found with a stored throwable is
        // rethrown, and threads after it are then neither joined nor purged here.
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

        // arbiter runs only after all four joins, so it sees every actor's writes to s and r.
        s.arbiter(r);
        __evbelix_counter.record(r, 1);
    }
    /**
     * Runs actor1 over the first size slots and returns the allocated-bytes difference measured
     * around that loop as the thread's long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }
        /**
         * Slot i of ss is always paired with slot i of rs, so the caller must pass arrays at least
         * size long.
         */
        private void evbelix_check_actor1(L1_S2__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__S1_L1__S2__S2_Test s = ss[i];
                s.actor1(rs[i]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }
        /**
         * Same pairing as actor1: instance i works on result slot i.
         */
        private void evbelix_check_actor2(L1_S2__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__S1_L1__S2__S2_Test s = ss[i];
                s.actor2(rs[i]);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }
        /**
         * actor3 takes no result, so rs is read here only to be cleared in purge.
         */
        private void evbelix_check_actor3(L1_S2__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__S1_L1__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - before);
        }
        /**
         * actor4 takes no result, so only the instance array is indexed in this loop.
         */
        private void evbelix_check_actor4(L1_S2__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_S2__S1_L1__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Measures one trial run of a given size, recording every slot's outcome into the counter
     * passed to the constructor.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }
        /**
         * Adds to res[0] (bytes) and res[1] (nanoseconds) rather than overwriting them, so
         * repeated calls by the caller accumulate totals.
         */
        @Override
        public void runWith(int size, long[] res) {
            long elapsed0 = System.nanoTime();
            long alloc0   = AllocProfileSupport.getAllocatedBytes();

            // Fresh instances and results are built on every call, and their allocation falls
            // inside the alloc0 to alloc1 window measured below.
            L1_S2__S1_L1__S2__S2_Test[] ss = new L1_S2__S1_L1__S2__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S2__S1_L1__S2__S2_Test s = new L1_S2__S1_L1__S2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An interrupted join skips that thread's result and purge, but the remaining threads
            // are still joined.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }
            try {
                t3.join();
                res[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }
            try {
                t4.join();
                res[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ie) {
                // do nothing
            }

            // Arbitration happens only after all four joins, then every slot is recorded once with
            // count 1.
            for (int i = 0; i < size; i++) {
                L1_S2__S1_L1__S2__S2_Test s = ss[i];
                s.arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long elapsed1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            // res[0] ends up holding each worker's own delta from the joins above plus the delta
            // measured across this whole method.
            res[0] += (alloc1 - alloc0);
            res[1] += elapsed1 - elapsed0;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> __evbelix_counter) throws Throwable {
        // The estimator carries the sanity-check counter, so outcomes from the trial runs are
        // recorded into the same counter.
        config.adjustStrideCount(new TestResourceEstimator(__evbelix_counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 slots, walked by every worker as
        // four strides of 100.
        int __evbelix_lSize = config.strideSize * config.strideCount;
        L1_S2__S1_L1__S2__S2_Test[] tt = new L1_S2__S1_L1__S2__S2_Test[__evbelix_lSize];
        LLLL_Result[] rr = new LLLL_Result[__evbelix_lSize];
        for (int i = 0; i < __evbelix_lSize; i++) {
            tt[i] = new L1_S2__S1_L1__S2__S2_Test();
            rr[i] = new LLLL_Result();
        }
        // The first sync is built with stopping set to false, so the first round always ends in
        // evbelix_consume_reinit, even when config.time is zero or less.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before any worker starts, because a worker that wins tryStartUpdate copies this
        // flag into the next WorkerSync.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        // The test argument is null for every worker; each one reaches its instances only through
        // tt and rr.
        threads.add(new EvbelixThread_actor1(tt, rr, null));
        threads.add(new EvbelixThread_actor2(tt, rr, null));
        threads.add(new EvbelixThread_actor3(tt, rr, null));
        threads.add(new EvbelixThread_actor4(tt, rr, null));

        for (CounterThread<LLLL_Result> t : threads) {
            t.start();
        }

        // A non-positive config.time skips the sleep, and an interrupt only ends the wait early;
        // in both cases stopping is then set.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers do not observe this flag directly: only the next WorkerSync built after this
        // point carries it, so the round in progress still finishes.
        control.stopping = true;

        return threads;
    }

    /**
     * Last-round consumption: arbitrates and records this worker's quarter of the slots without
     * resetting them, since no further round will reuse them.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> __evbelix_counter, L1_S2__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2__S1_L1__S2__S2_Test test, int length, int tid) {
        // With length 10: tid 0 covers 0 to 2, tid 1 covers 2 to 5, tid 2 covers 5 to 7, and tid 3
        // covers 7 to 10, so the four ranges are contiguous and cover every slot.
        int __evbelix_from = tid * length / 4;
        int __evbelix_to = (tid + 1) * length / 4;
        for (int i = __evbelix_from; i < __evbelix_to; i++) {
            LLLL_Result r = rs[i];
            ss[i].arbiter(r);
            __evbelix_counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<LLLL_Result> __evbelix_counter, L1_S2__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2__S1_L1__S2__S2_Test test, int length, int tid) {
        // This uses the same quarter split as evbelix_ni_consume_final, so that each index is
        // read and reset by exactly one worker.
        int __evbelix_from = tid * length / 4;
        int __evbelix_to = (tid + 1) * length / 4;
        for (int i = __evbelix_from; i < __evbelix_to; i++) {
            LLLL_Result r = rs[i];
            L1_S2__S1_L1__S2__S2_Test s = ss[i];
            // arbiter must run before x1 and x2 are cleared, and the result is recorded before r1
            // to r4 are cleared, so the recorded outcome is the one the actors produced.
            s.arbiter(r);
            s.x1 = null; // trap
            s.x2 = null; // trap
            __evbelix_counter.record(r, 1);

            // Clearing r1 to r4 after recording prepares the slot for the next round's actors.
            r.r1 = null; // trap
            r.r2 = null; // trap
            r.r3 = null; // trap
            r.r4 = null; // trap
        }
    }

    /*
      ACTOR1
     */

    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1_L1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_S2__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2__S1_L1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * One round per loop pass: run every stride, consume this worker's quarter, then help
         * publish the next WorkerSync; it only exits through the stopping branch.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            final int evbelix_lSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize * L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            final int evbelix_strideSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> evbelix_counter = new Counter<>();
            if (L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinity) {
                // Map index 0 matches tid 0 used below, so each worker binds to its own entry.
                AffinitySupport.bind(L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            do {
                // Read once per round, so a sync published by another worker mid-round does not
                // affect this round's checkpoints.
                WorkerSync sync = L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync;
                int evbelix_checkpoint = 0;
                // The checkpoint value grows by 4 per stride, matching the 4 workers given to
                // WorkerSync; with strideCount 3 the awaited values are 4, 8 and 12.
                for (int base = 0; base < evbelix_lSize; base += evbelix_strideSize) {
                    evbelix_stride_actor1(base, base + evbelix_strideSize);
                    evbelix_checkpoint += 4;
                    sync.awaitCheckpoint(evbelix_checkpoint);
                }
                // stopping was fixed when this sync was built, so all workers holding the same
                // sync take the same branch.
                if (sync.stopping) {
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, null, evbelix_lSize, 0);
                    break;
                } else {
                    evbelix_consume_reinit(evbelix_counter, ss, rs, null, evbelix_lSize, 0);
                }

                // Only the caller for which tryStartUpdate returns true builds the next sync,
                // copying control.stopping into it; once internalRun has set that flag, the next
                // round is the last.
                if (sync.tryStartUpdate()) {
                    L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // Called by every worker, winner or not, before any of them moves on to read
                // workerSync for the next round.
                sync.postUpdate();
            } while (true);
            // Reached only through the break in the stopping branch.
            return evbelix_counter;
        }
        /**
         * Runs actor1 on slots from (inclusive) to to (exclusive), reading the array fields into
         * locals once per stride.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2__S1_L1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__S1_L1__S2__S2_Test test = ss[i];
                LLLL_Result r = rs[i];
                // The result's evbelix_trap field is read before each actor call on that slot.
                int trap = r.evbelix_trap;
                test.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /*
      ACTOR2
     */

    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1_L1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_S2__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2__S1_L1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        /**
         * Same round structure as actor1, using tid 1 and localAffinityMap[1], so this worker
         * consumes the second quarter of the slots.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            final int evbelix_lSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize * L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            final int evbelix_strideSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> evbelix_counter = new Counter<>();
            if (L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            do {
                WorkerSync sync = L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync;
                int evbelix_checkpoint = 0;
                // Checkpoint values must advance in the same steps as in the other workers, since
                // they all wait on the same sync.
                for (int base = 0; base < evbelix_lSize; base += evbelix_strideSize) {
                    evbelix_stride_actor2(base, base + evbelix_strideSize);
                    evbelix_checkpoint += 4;
                    sync.awaitCheckpoint(evbelix_checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, null, evbelix_lSize, 1);
                    break;
                } else {
                    evbelix_consume_reinit(evbelix_counter, ss, rs, null, evbelix_lSize, 1);
                }

                if (sync.tryStartUpdate()) {
                    L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return evbelix_counter;
        }
        /**
         * Runs actor2 on each slot in the range, reading the result's evbelix_trap before the call
         * as actor1 does.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S2__S1_L1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__S1_L1__S2__S2_Test test = ss[i];
                LLLL_Result r = rs[i];
                int trap = r.evbelix_trap;
                test.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /*
      ACTOR3
     */

    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1_L1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_S2__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2__S1_L1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        /**
         * Same round structure as actor1, using tid 2 and localAffinityMap[2], so this worker
         * consumes the third quarter of the slots.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            final int evbelix_lSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize * L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            final int evbelix_strideSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> evbelix_counter = new Counter<>();
            if (L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            do {
                WorkerSync sync = L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync;
                int evbelix_checkpoint = 0;
                for (int base = 0; base < evbelix_lSize; base += evbelix_strideSize) {
                    evbelix_stride_actor3(base, base + evbelix_strideSize);
                    evbelix_checkpoint += 4;
                    sync.awaitCheckpoint(evbelix_checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, null, evbelix_lSize, 2);
                    break;
                } else {
                    evbelix_consume_reinit(evbelix_counter, ss, rs, null, evbelix_lSize, 2);
                }

                if (sync.tryStartUpdate()) {
                    L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return evbelix_counter;
        }
        /**
         * actor3 takes no result, so this loop neither reads nor passes any result slot.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S2__S1_L1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__S1_L1__S2__S2_Test test = ss[i];
                test.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /*
      ACTOR4
     */

    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1_L1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_S2__S1_L1__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S2__S1_L1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        /**
         * Same round structure as actor1, using tid 3 and localAffinityMap[3], so this worker
         * consumes the last quarter, up to length.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            final int evbelix_lSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize * L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            final int evbelix_strideSize = L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.strideSize;

            Counter<LLLL_Result> evbelix_counter = new Counter<>();
            if (L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }
            do {
                WorkerSync sync = L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync;
                int evbelix_checkpoint = 0;
                for (int base = 0; base < evbelix_lSize; base += evbelix_strideSize) {
                    evbelix_stride_actor4(base, base + evbelix_strideSize);
                    evbelix_checkpoint += 4;
                    sync.awaitCheckpoint(evbelix_checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(evbelix_counter, ss, rs, null, evbelix_lSize, 3);
                    break;
                } else {
                    evbelix_consume_reinit(evbelix_counter, ss, rs, null, evbelix_lSize, 3);
                }

                if (sync.tryStartUpdate()) {
                    L1_S2__S1_L1__S2__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, L1_S2__S1_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);
            return evbelix_counter;
        }
        /**
         * actor4 takes no result, so only the instance array is read in this stride.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S2__S1_L1__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_S2__S1_L1__S2__S2_Test test = ss[i];
                test.actor4();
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
