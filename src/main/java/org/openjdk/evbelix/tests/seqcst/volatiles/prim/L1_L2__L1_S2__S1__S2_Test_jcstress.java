/*
 * Runs a four-thread concurrency test over shared arrays of test-state and result objects and
 * counts how often each outcome occurs. sanityCheck first runs each actor once on a single
 * instance, then hands a ResourceEstimator to the config, which times and measures allocation for
 * full passes. internalRun builds refSize = strideSize * strideCount entries, starts four
 * CounterThreads over the same arrays, sleeps for the configured time and then raises
 * control.stopping. In each round every worker walks all entries stride by stride, meeting the
 * others at WorkerSync checkpoints, then judges and counts its own quarter of entries. The
 * volatile workerSync and control.stopping together decide when the next round starts and when
 * workers stop.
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
 * Runner whose internalRun returns the four started worker threads; each worker returns a Counter
 * of the outcomes it judged.
 */
public final class L1_L2__L1_S2__S1__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Barrier for the current round. It is volatile so that a worker swapping in the next round's
     * sync publishes it to the others, which read it again at the top of each round.
     */
    volatile WorkerSync workerSync;
    public L1_L2__L1_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-shot API check runs before resource sizing, so any exception from an actor or
     * from arbiter is thrown before the stride count is adjusted.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once against the shared instance s, writing into r; purge drops all three
     * references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L1_S2__S1__S2_Test t;
        L1_L2__L1_S2__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L1_S2__S1__S2_Test t, L1_L2__L1_S2__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 and actor2 take the result object; actor3 and actor4 take no arguments.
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
     * Same as the actor1 wrapper, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L1_S2__S1__S2_Test t;
        L1_L2__L1_S2__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L1_S2__S1__S2_Test t, L1_L2__L1_S2__S1__S2_Test s, IIIII_Result r) {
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
     * Same shape, but actor3 takes no result, so r is only held and later cleared.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L1_S2__S1__S2_Test t;
        L1_L2__L1_S2__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L1_S2__S1__S2_Test t, L1_L2__L1_S2__S1__S2_Test s, IIIII_Result r) {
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
     * Same shape as the actor3 wrapper, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L1_S2__S1__S2_Test t;
        L1_L2__L1_S2__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L1_S2__S1__S2_Test t, L1_L2__L1_S2__S1__S2_Test s, IIIII_Result r) {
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
     * Starts all four actors on one instance and one result, then joins them in the order 1 to 4.
     * A failure in a later thread is only seen after the earlier threads have been joined. One
     * outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> output) throws Throwable {
        L1_L2__L1_S2__S1__S2_Test test = new L1_L2__L1_S2__S1__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, test, r);
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        a1.join();
        // Rethrows the actor's own failure, so sanityCheck ends here and arbiter is never reached.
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
        // arbiter runs only after all four joins have returned, so each actor call has completed
        // before the result is judged.
        test.arbiter(r);
        output.record(r, 1);
    }
    /**
     * Runs actor1 over entries 0 to size-1 and returns the bytes allocated while doing so,
     * measured as a before/after difference around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The reading is taken inside run, in the same thread that runs the loop.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        @SuppressWarnings("cast")
        private void evbelix_check_actor1(L1_L2__L1_S2__S1__S2_Test[] s, IIIII_Result[] r, int size) {
            for (int i = 0; i < size; i++) {
                // Entry i of the state array is always paired with entry i of the result array;
                // the other three threads use the same pairing.
                s[i].actor1(r[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same as the actor1 resource check, but calls actor2 with each result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        @SuppressWarnings("cast")
        private void evbelix_check_actor2(L1_L2__L1_S2__S1__S2_Test[] s, IIIII_Result[] r, int size) {
            for (int i = 0; i < size; i++) {
                s[i].actor2(r[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same shape, but actor3 takes no result; rs is held only so that purge can clear it.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        @SuppressWarnings("cast")
        private void evbelix_check_actor3(L1_L2__L1_S2__S1__S2_Test[] s, IIIII_Result[] r, int size) {
            for (int i = 0; i < size; i++) {
                // Walks the same indices as the other three threads, at the same time.
                s[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same shape as the actor3 resource check, but calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        @SuppressWarnings("cast")
        private void evbelix_check_actor4(L1_L2__L1_S2__S1__S2_Test[] s, IIIII_Result[] r, int size) {
            for (int i = 0; i < size; i++) {
                s[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Measures one complete pass of refSize entries. It adds bytes to est[0] and elapsed
     * nanoseconds to est[1], and it records every judged outcome into cnt, so sizing runs also
     * count as results.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> cnt;
        public TestResourceEstimator(Counter<IIIII_Result> cnt) {
            this.cnt = cnt;
        }
        @Override
        public void runWith(int refSize, long[] est) {
            // Both readings are taken before the arrays are allocated, so the totals include
            // building the arrays, the four threads, arbiter and recording.
            long startTime = System.nanoTime();
            long before = AllocProfileSupport.getAllocatedBytes();
            L1_L2__L1_S2__S1__S2_Test[] ss = new L1_L2__L1_S2__S1__S2_Test[refSize];
            IIIII_Result[] rs = new IIIII_Result[refSize];
            // A fresh state and result are made for every index, so no entry carries values over
            // from an earlier call.
            for (int i = 0; i < refSize; i++) {
                L1_L2__L1_S2__S1__S2_Test s = new L1_L2__L1_S2__S1__S2_Test();
                IIIII_Result r = new IIIII_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, refSize);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, refSize);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, refSize);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, refSize);
            a1.start();
            a2.start();
            a3.start();
            a4.start();
            try {
                a1.join();
                // Adds the bytes that worker allocated. The outer difference taken at the end adds
                // what this estimator thread allocated.
                est[0] += a1.result();
                // Each thread is purged straight after its result is read, because result() must
                // be read before purge.
                a1.purge();
            } catch (InterruptedException e) {
            }
            try {
                a2.join();
                est[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
            }
            try {
                a3.join();
                est[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
            }
            try {
                a4.join();
                est[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {
            }
            // Judging starts only after every worker has been joined or interrupted.
            for (int i = 0; i < refSize; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Outcomes are recorded in a separate pass after all entries have been judged, in
            // index order.
            for (int i = 0; i < refSize; i++) {
                cnt.record(rs[i], 1);
            }
            long endTime = System.nanoTime();
            long after = AllocProfileSupport.getAllocatedBytes();
            // Uses += rather than assignment, so repeated calls add to the same two slots.
            est[0] += (after - before);
            est[1] += (endTime - startTime);
        }
    }
    /**
     * Outcomes from every runWith call made by adjustStrideCount end up in output.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> output) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(output));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // For example, strideSize 10 and strideCount 4 give 40 entries, which the worker loop
        // covers in 4 strides.
        int refSize = config.strideSize * config.strideCount;
        L1_L2__L1_S2__S1__S2_Test[] ss = new L1_L2__L1_S2__S1__S2_Test[refSize];
        IIIII_Result[] rs = new IIIII_Result[refSize];
        for (int i = 0; i < refSize; i++) {
            L1_L2__L1_S2__S1__S2_Test s = new L1_L2__L1_S2__S1__S2_Test();
            IIIII_Result r = new IIIII_Result();
            ss[i] = s;
            rs[i] = r;
        }
        // The first round's sync is built with stopping false and 4 participants, matching the
        // four workers added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so control.stopping is false when the first
        // replacement sync is built.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Any exception from the bind attempt is swallowed and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<CounterThread<IIIII_Result>>(4);
        // All four workers share the same ss and rs arrays, so every entry is touched by all four
        // actors in each round.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread c : threads) {
            c.start();
        }
        // With time zero or below there is no sleep; stopping is raised at once, and workers stop
        // after their current round once a sync built with stopping set is in place.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass-through
            }
        }
        // Workers do not read this flag directly. It reaches them through the next WorkerSync
        // built at the end of a round, whose stopping field each worker checks.
        control.stopping = true;
        // The threads are still running when returned.
        return threads;
    }

    /**
     * Judges and counts one quarter of the entries for the thread numbered current (0 to 3) and
     * leaves their state as it is. With refSize 10, the ranges are 0 to 2, 2 to 5, 5 to 7 and 7 to
     * 10.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> cnt,
                                                              L1_L2__L1_S2__S1__S2_Test[] ss,
                                                              IIIII_Result[] rs,
                                                              L1_L2__L1_S2__S1__S2_Test test,
                                                              int refSize,
                                                              int current) {
        L1_L2__L1_S2__S1__S2_Test s;
        IIIII_Result r;
        // Multiplying before dividing makes each quarter's end equal the next quarter's start, so
        // no index is skipped or counted twice, even when refSize is not a multiple of 4.
        int from = (current * refSize) / 4;
        int to = ((current + 1) * refSize) / 4;
        for (int i = from; i < to; i++) {
            r = rs[i];
            s = ss[i];
            s.arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Same per-thread quarter as evbelix_ni_consume_final, but after each result is judged and
     * counted, the test state and result fields are zeroed. The next round then starts from the
     * initial values. This runs only after the last checkpoint of the round, so no actor is still
     * touching these entries.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> cnt,
                                               L1_L2__L1_S2__S1__S2_Test[] ss,
                                               IIIII_Result[] rs,
                                               L1_L2__L1_S2__S1__S2_Test test,
                                               int refSize,
                                               int current) {
        L1_L2__L1_S2__S1__S2_Test s;
        IIIII_Result r;
        // Uses the same quarter split as the final consume, so in each round every index is judged
        // exactly once.
        int from = (current * refSize) / 4;
        int to = ((current + 1) * refSize) / 4;
    for (int i = from; i < to; i++) {
            r = rs[i];
            s = ss[i];
            // Judging and recording come before the clears on these entries; the result is
            // recorded before its own fields are set to zero.
            s.arbiter(r);
            s.x1 = 0;
       s.x2 = 0;
    cnt.record(r, 1);
    r.r1 = 0;
    r.r2 = 0;
    r.r3 = 0;
    r.r4 = 0;
    r.r5 = 0;
}
}

    /**
     * Worker 0. As an inner class it reads the enclosing runner's config, control and workerSync
     * fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S2_Test target) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = target;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds until a round's sync reports stopping. It then consumes its quarter
         * without resetting it and returns its Counter.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int refSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            WorkerSync sync;
            Counter<IIIII_Result> cnt = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                // Each worker binds to its own entry in localAffinityMap; this one uses slot 0.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every checkpoint in the round uses the same sync even
                // after another worker replaces the field.
                sync = workerSync;
                int progress = 0;
                // For example, refSize 40 with strideSize 10 runs strides starting at 0, 10, 20
                // and 30.
                for (int s = 0; s < refSize; s += strideSize) {
                    evbelix_stride_actor1(s, s + strideSize);
                    progress += 4; // stepping by the number of threads
                    // Progress goes 4, 8, 12 and so on, so at the k-th stride all four workers
                    // pass the same value, 4k.
                    sync.awaitCheckpoint(progress);
                }
                // Reads stopping from this round's sync, which was fixed when that sync was
                // created, so all four workers decide the same way.
                if (sync.stopping) {
                    L1_L2__L1_S2__S1__S2_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, refSize, 0);
                    return cnt;
                }
                // Slot 0 judges, counts and resets the first quarter before the next round reuses
                // those entries.
                L1_L2__L1_S2__S1__S2_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, refSize, 0);
// Only a worker for which tryStartUpdate returns true installs the next sync, copying the current
// control.stopping into it. Every worker then calls postUpdate on the old sync before reading
// workerSync again.
if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor1 to each entry in the index range [from, to), pairing state i with result
         * i.
         */
        private void evbelix_stride_actor1(int from, int to) {
            IIIII_Result r;
            L1_L2__L1_S2__S1__S2_Test s;
            L1_L2__L1_S2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                s = ss[i];
                r = rs[i];
    int trap = r.evbelix_trap;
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
     * Worker 1: the same round loop as worker 0, using affinity slot 1 and quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S2_Test target) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = target;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Round loop with the same structure as worker 0; only the actor call and slot number
         * differ.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int refSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            WorkerSync sync;
            Counter<IIIII_Result> cnt = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                sync = workerSync;
                int progress = 0;
                for (int s = 0; s < refSize; s += strideSize) {
                    // Checkpoint values match the other workers stride for stride.
                    evbelix_stride_actor2(s, s + strideSize);
                    progress += 4; // stepping by the number of threads
                    sync.awaitCheckpoint(progress);
                }
                if (sync.stopping) {
                    // Stopping here takes the second quarter, from refSize/4 up to 2*refSize/4.
                    L1_L2__L1_S2__S1__S2_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, refSize, 1);
                    return cnt;
                }
                L1_L2__L1_S2__S1__S2_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, refSize, 1);
// Any of the four workers may be the one to install the next sync.
if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor2 over [from, to) with each entry's matching result.
         */
        private void evbelix_stride_actor2(int from, int to) {
            IIIII_Result r;
            L1_L2__L1_S2__S1__S2_Test s;
            L1_L2__L1_S2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                s = ss[i];
                r = rs[i];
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
    /**
     * Worker 2: the same round loop, using affinity slot 2 and quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S2_Test target) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = target;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Round loop with the same structure as the other workers.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int refSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            WorkerSync sync;
            Counter<IIIII_Result> cnt = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                sync = workerSync;
                int progress = 0;
                for (int s = 0; s < refSize; s += strideSize) {
                    evbelix_stride_actor3(s, s + strideSize);
                    progress += 4; // stepping by the number of threads
                    sync.awaitCheckpoint(progress);
                }
                if (sync.stopping) {
                    // Consumes the third quarter, from 2*refSize/4 up to 3*refSize/4, when this
                    // round's sync says stop.
                    L1_L2__L1_S2__S1__S2_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, refSize, 2);
                    return cnt;
                }
                L1_L2__L1_S2__S1__S2_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, refSize, 2);
// The new sync has 4 participants, the same count as the one it replaces.
if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so only the state array is indexed in this loop.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L1_S2__S1__S2_Test s;
            L1_L2__L1_S2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                s = ss[i];
    s.actor3();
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
     * Worker 3: the same round loop, using affinity slot 3 and the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L2__L1_S2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S2_Test target) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = target;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Round loop with the same structure as the other workers.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int refSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            WorkerSync sync;
            Counter<IIIII_Result> cnt = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                sync = workerSync;
                int progress = 0;
                for (int s = 0; s < refSize; s += strideSize) {
                    evbelix_stride_actor4(s, s + strideSize);
                    progress += 4; // stepping by the number of threads
                    sync.awaitCheckpoint(progress);
                }
                if (sync.stopping) {
                    // The last quarter runs up to 4*refSize/4, which equals refSize, so the final
                    // index is included.
                    L1_L2__L1_S2__S1__S2_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, null, refSize, 3);
                    return cnt;
                }
                L1_L2__L1_S2__S1__S2_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, null, refSize, 3);
// The replacement sync reads control.stopping at this moment, so a stop raised in the middle of a
// round takes effect only in the round after.
if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called whether or not this worker built the new sync.
                sync.postUpdate();
            }
        }

        /**
         * Applies actor4 to each state entry in [from, to); like actor3, it takes no result.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__L1_S2__S1__S2_Test s;
            L1_L2__L1_S2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                s = ss[i];
    s.actor4();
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
