/*
 * Runs a four-thread stress harness that drives the actor1–actor4 and arbiter methods of
 * L1_S2__S1_L1__S2__S2_Test and tallies the IIII_Result outcomes in Counter objects. sanityCheck
 * first runs one instance through all four actors and then sizes the stride count with a resource
 * estimator. internalRun then fills matching arrays of test objects and results and starts one
 * CounterThread per actor. The threads meet at WorkerSync checkpoints after each stride, judge and
 * reset their slice of indices between rounds, and finish once a WorkerSync created after the stop
 * flag is set reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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
 * Runner over IIII_Result whose inner thread classes each call one actor method, so all four
 * actors touch the same test objects concurrently.
 */
public final class L1_S2__S1_L1__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared round barrier, replaced once per round by whichever worker wins tryStartUpdate. It is
     * volatile because every worker rereads it at the top of its loop and must see that
     * replacement.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1_L1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared instance s with the shared result r. Field t is kept only so
     * purge can clear it along with the others.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1_L1__S2__S2_Test t;
        L1_S2__S1_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1_L1__S2__S2_Test t, L1_S2__S1_L1__S2__S2_Test s, IIII_Result r) {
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
         * Drops the references after the join so the check's objects are no longer reachable from
         * the finished thread.
         */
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
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1_L1__S2__S2_Test t, L1_S2__S1_L1__S2__S2_Test s, IIII_Result r) {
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
     * actor3 takes no result argument, so r is carried only to match the other check threads'
     * constructors.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1_L1__S2__S2_Test t;
        L1_S2__S1_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1_L1__S2__S2_Test t, L1_S2__S1_L1__S2__S2_Test s, IIII_Result r) {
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
     * Like the actor3 check thread, this calls an actor that takes no result, so r is never used
     * here.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1_L1__S2__S2_Test t;
        L1_S2__S1_L1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1_L1__S2__S2_Test t, L1_S2__S1_L1__S2__S2_Test s, IIII_Result r) {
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
     * Runs one test instance through all four actors at once and records the arbiter's verdict
     * with a count of 1. Any exception from an actor is rethrown here, which ends sanityCheck
     * before the resource step.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__S1_L1__S2__S2_Test s = new L1_S2__S1_L1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        L1_S2__S1_L1__S2__S2_Test t = null;

        VoidThread ta1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread ta2 = new EvbelixThread_APICheck_actor2(t, s, r);
        VoidThread ta3 = new EvbelixThread_APICheck_actor3(t, s, r);
        VoidThread ta4 = new EvbelixThread_APICheck_actor4(t, s, r);

        // All four threads start before any join, so the actors overlap on the same s and r rather
        // than running one after another.
        ta1.start();
        ta2.start();
        ta3.start();
        ta4.start();

        // Joins in actor order and rethrows the first stored throwable found in that order. A
        // failure in actor1 therefore hides one in actor2 even if actor2 failed first.
        ta1.join();
        if (ta1.throwable() != null) throw ta1.throwable();
        ta1.purge();
        ta2.join();
        if (ta2.throwable() != null) throw ta2.throwable();
        ta2.purge();
        ta3.join();
        if (ta3.throwable() != null) throw ta3.throwable();
        ta3.purge();
        ta4.join();
        if (ta4.throwable() != null) throw ta4.throwable();
        ta4.purge();

        // The arbiter runs only after all four joins, so it sees every write the actors made.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries and returns the difference between getAllocatedBytes
     * readings taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Indexes ss and rs with the same c, so both arrays must hold at least size entries with
         * matching positions.
         */
        private void evbelix_check_actor1(L1_S2__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S2__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same allocation measurement as the other resource threads, but actor3 ignores rs and uses
     * only ss.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_S2__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Measures allocation around the actor4 loop. Like actor3, actor4 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_S2__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Gives config.adjustStrideCount a way to try a batch size and learn what it costs. Every
     * result produced while trying is also recorded into the supplied counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] estimates) {
            long time = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();

            // Builds a fresh object and result for every index, so no actor sees state left by an
            // earlier trial.
            L1_S2__S1_L1__S2__S2_Test[] ss = new L1_S2__S1_L1__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2__S1_L1__S2__S2_Test s = new L1_S2__S1_L1__S2__S2_Test();
                rs[c] = new IIII_Result();
                ss[c] = s;
            }

            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            // The four actors run concurrently over the same arrays, as they do in the real run.
            a1.start();
            a2.start();
            a3.start();
            a4.start();

            // Each actor's allocation delta is added as soon as it joins. If the join is
            // interrupted, that actor's delta is not added and it is not purged.
            try {
                a1.join();
                estimates[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {

            }
            try {
                a2.join();
                estimates[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {

            }
            try {
                a3.join();
                estimates[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {

            }
            try {
                a4.join();
                estimates[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {

            }

            // The arbiters run only after all four actors have been joined or skipped.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Each trial result goes into the real counter with weight 1, so the resource check
            // also adds to the recorded outcomes.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // The end readings span the whole method, including array setup, the arbiters and the
            // recording. That full allocation delta is added on top of the per-actor deltas
            // already summed.
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            estimates[0] += (endAlloc - alloc);
            estimates[1] += (endTime - time);
        }
    }

    /**
     * adjustStrideCount decides which sizes to try through runWith and sets the stride count that
     * internalRun later reads.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Starts the workers and returns them without joining. The caller collects each thread's
     * Counter once the thread returns.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total slots per round. For example, strideSize 100 and strideCount 3 give 300 objects,
        // which the workers walk in three strides of 100.
        int size = config.strideSize * config.strideCount;

        L1_S2__S1_L1__S2__S2_Test[] ss = new L1_S2__S1_L1__S2__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S2__S1_L1__S2__S2_Test();
            rs[c] = new IIII_Result();
        }

        // Starts the first round with stopping false and 4 workers. It is created before the
        // threads start, so each worker's first read finds it.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start because new WorkerSync objects copy control.stopping
        // when they are created.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Binding failures are swallowed, so the run continues without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        // The s argument is null for all four workers. They use only the arrays, and the consume
        // methods receive s without reading it.
        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : list) {
            t.start();
        }

        // The main thread sleeps for config.time milliseconds while the workers run. A value of 0
        // or less skips the wait entirely, and an interrupt only shortens it.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // break early
            }
        }
        // Workers do not read this flag directly. It reaches them through the next WorkerSync
        // built by the winner of tryStartUpdate, so at least one further round runs after it is
        // set.
        control.stopping = true;
        return list;
    }

    /**
     * Final judging pass with no reset, used only in the round where sync.stopping is true. Each
     * actor covers the quarter of indices given by actorId.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L1__S2__S2_Test s, int size, int actorId) {
        // Integer division splits size into four ranges that cover every index once. For example,
        // size 10 gives actor 0 indices 0–1, actor 1 indices 2–4, actor 2 indices 5–6 and actor 3
        // indices 7–9, because 4*10/4 is exactly 10.
        int begin = (actorId + 0) * size / 4;
        int end = (actorId + 1) * size / 4;
        for (int c = begin; c < end; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L1__S2__S2_Test s, int size, int actorId) {
        // Uses the same slicing as evbelix_ni_consume_final, so each index is judged, recorded
        // and reset by exactly one actor.
        int begin = (actorId + 0) * size / 4;
        int end = (actorId + 1) * size / 4;
        for (int c = begin; c < end; c++) {
            IIII_Result r = rs[c];
            L1_S2__S1_L1__S2__S2_Test xxx = ss[c];
            xxx.arbiter(r);
            // Zeroes the test object's fields after the arbiter has read them, so the next round's
            // actors start from zero.
            xxx.x1 = 0;
            xxx.x2 = 0;
            // Records the result before clearing r1–r4; recording after the clear would count
            // zeros instead.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1 in the timed run. It is an inner class because it reads config, control
     * and the shared workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1_L1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_S2__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * One round means walking every stride, then judging and resetting this actor's quarter,
         * then possibly replacing workerSync. The loop repeats until a round's WorkerSync reports
         * stopping.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            // Index 0 of localAffinityMap belongs to actor1. The other workers use indices 1, 2
            // and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The barrier is read once per round, so a replacement made mid-round by another
                // worker is not used until the next loop.
                WorkerSync sync = workerSync;
                int v = 0;

                // v grows by 4, the worker count given to WorkerSync, after each stride. With 3
                // strides the checkpoints are 4, 8 and 12.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                // Critical phase
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 0);
                    return counter;
                }

                // Judging and resetting run after the last checkpoint, and each worker handles
                // only its own quarter, so slices are not shared between threads.
                evbelix_consume_reinit(counter, ss, rs, s, size, 0);
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync. It copies the current control.stopping, which is how a stop request
                // reaches every worker.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker, winner or not, after the replacement step.
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on each index in [start, limit). The arrays are copied to locals first, so
         * the loop reads the fields only once.
         */
        private void evbelix_stride_actor1(int start, int limit) {
            L1_S2__S1_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < limit; c++) {
                L1_S2__S1_L1__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int evbelix_counter = r.evbelix_trap;
                s.actor1(r);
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
     * Worker for actor2, matching actor1's loop but using affinity index 1 and actorId 1 for its
     * slice.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1_L1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_S2__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // The round structure must match the other workers exactly, with the same stride
            // count, the same checkpoint values and the same consume calls. Otherwise the shared
            // barrier counts would differ between threads.
            while (true) {
                WorkerSync sync = workerSync;
                int v = 0;

                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                // Critical phase
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, s, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int limit) {
            L1_S2__S1_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < limit; c++) {
                L1_S2__S1_L1__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int evbelix_counter = r.evbelix_trap;
                s.actor2(r);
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
     * Worker for actor3, which runs with affinity index 2 and slice 2. Its stride loop reads only
     * ss, because actor3 takes no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1_L1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_S2__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            // The round logic is identical to actor1's. This worker may equally be the one that
            // installs the next WorkerSync.
            while (true) {
                WorkerSync sync = workerSync;
                int v = 0;

                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                // Critical phase
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, s, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int start, int limit) {
            L1_S2__S1_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < limit; c++) {
                L1_S2__S1_L1__S2__S2_Test s = ss[c];
                s.actor3();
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
     * Worker for actor4 using affinity index 3 and slice 3, the last quarter, whose end is always
     * exactly size.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__S1_L1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1_L1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_S2__S1_L1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            // This worker's rounds mirror the other three, and its checkpoint values are the same
            // multiples of 4.
            while (true) {
                WorkerSync sync = workerSync;
                int v = 0;

                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                // Critical phase
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, s, size, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Like actor3's stride method, this touches only the test objects, since actor4 takes no
         * result argument.
         */
        private void evbelix_stride_actor4(int start, int limit) {
            L1_S2__S1_L1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < limit; c++) {
                L1_S2__S1_L1__S2__S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Clears the arrays and s so the finished thread no longer keeps the round's objects
         * reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
