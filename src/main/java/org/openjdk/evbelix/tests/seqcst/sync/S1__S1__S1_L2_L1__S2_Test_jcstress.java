/*
 * Drives a four-actor concurrency test on S1__S1__S1_L2_L1__S2_Test objects, with an arbiter that
 * fills an IIII_Result for each. sanityCheck first runs the four actors once on one shared
 * instance. It then lets the config size the stride through a resource estimator that measures
 * time and allocation over a full trial pass. internalRun builds one test object and one result
 * per slot, starts four CounterThreads, and lets them run for config.time milliseconds before
 * raising control.stopping. The threads sweep the slots in lockstep under a shared WorkerSync;
 * after each pass each thread arbitrates, counts and resets its own quarter, and one thread swaps
 * in a fresh WorkerSync.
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

public final class S1__S1__S1_L2_L1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Replaced once per round by whichever actor thread wins tryStartUpdate. It is volatile so
     * each actor reads the latest instance at the top of its loop.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2_L1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * The t field is always null here, as evbelix_sanityCheck_API passes null. Only s and r are
     * used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_L2_L1__S2_Test t;
        S1__S1__S1_L2_L1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2_L1__S2_Test t, S1__S1__S1_L2_L1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops the references so the finished thread object no longer keeps the sample or the
         * result reachable.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_L2_L1__S2_Test t;
        S1__S1__S1_L2_L1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2_L1__S2_Test t, S1__S1__S1_L2_L1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_L2_L1__S2_Test t;
        S1__S1__S1_L2_L1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2_L1__S2_Test t, S1__S1__S1_L2_L1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_L2_L1__S2_Test t;
        S1__S1__S1_L2_L1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2_L1__S2_Test t, S1__S1__S1_L2_L1__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        S1__S1__S1_L2_L1__S2_Test sample = new S1__S1__S1_L2_L1__S2_Test();
        IIII_Result result = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, sample, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, sample, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, sample, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, sample, result);
        // All four threads start before any join, so the actors can run concurrently against the
        // one sample.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Joins in actor order and rethrows the first failure found in that order. After such a
        // throw the later threads are neither checked nor purged, and the arbiter never runs.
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
        // The arbiter runs only after all four joins, so it sees every actor's effects; the single
        // result is then recorded once, with count 1.
        sample.arbiter(result);
        counter.record(result, 1L);
    }

    /**
     * Runs actor1 on each of the first size instances and returns the getAllocatedBytes difference
     * across that loop as its long result, which runWith adds up.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor1(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2_L1__S2_Test s = ss[c];
                s.actor1();
            }
        }

        /**
         * size is kept; only the arrays are dropped, so the thread object no longer keeps the
         * instances and results reachable.
         */
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2_L1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2_L1__S2_Test s = ss[c];
                // actor3 is the only actor that takes a result, so this loop indexes rs as well as
                // ss.
                IIII_Result r = rs[c];
                s.actor3(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor4(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2_L1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config measure one trial run of size instances. Each runWith call adds allocated
     * bytes into results[0] and elapsed nanoseconds into results[1], so repeated calls accumulate
     * into the same array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Timing and allocation start before the arrays are built, so construction, the four
            // actor threads, arbitration and recording all count toward both totals.
            long ctStart = System.nanoTime();
            long memStart = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1_L2_L1__S2_Test[] ss = new S1__S1__S1_L2_L1__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2_L1__S2_Test s = new S1__S1__S1_L2_L1__S2_Test();
                rs[c] = new IIII_Result();
                ss[c] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            try {
                t1.join();
                // results[0] receives each actor thread's own delta here and, at the end, the
                // delta measured from memStart on the calling thread; both sums land in the same
                // slot.
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {}
            // Arbiters run only after every join. All arbitrations finish before any result is
            // recorded.
            for (int c = 0; c < size; c++) {
                S1__S1__S1_L2_L1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.arbiter(r);
            }
            for (int c = 0; c < size; c++) {
                IIII_Result r = rs[c];
                counter.record(r, 1);
            }
            long ctEnd = System.nanoTime();
            long memEnd = AllocProfileSupport.getAllocatedBytes();
            results[0] += (memEnd - memStart);
            results[1] += (ctEnd - ctStart);
        }
    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        // adjustStrideCount drives the estimator; the strideCount it leaves in config feeds stride
        // in internalRun and in every actor loop.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Total slots for one round. For example, strideCount 4 and strideSize 50 give 200 test
        // objects and 200 results, all created before any thread starts.
        final int stride = config.strideCount * config.strideSize;
        final S1__S1__S1_L2_L1__S2_Test[] ss = new S1__S1__S1_L2_L1__S2_Test[stride];
        final IIII_Result[] rs = new IIII_Result[stride];
        for (int v = 0; v < stride; v++) {
            ss[v] = new S1__S1__S1_L2_L1__S2_Test();
            rs[v] = new IIII_Result();
        }
        // Four parties, one per actor thread. The first sync gets false in the position where
        // later replacements get control.stopping, which is cleared on the next line.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // With local affinity on, tries to bind the calling thread and ignores any exception; each
        // actor thread binds itself to its own map entry later.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<IIII_Result>> actors = new ArrayList<CounterThread<IIII_Result>>(4);
        actors.add(new EvbelixThread_actor1(ss, rs, null));
        actors.add(new EvbelixThread_actor2(ss, rs, null));
        actors.add(new EvbelixThread_actor3(ss, rs, null));
        actors.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : actors) {
            t.start();
        }
        // With time zero or less there is no sleep, so stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Actors read stopping only through a WorkerSync, and a replacement sync takes
        // control.stopping when it is built after a round. So the actors may still be running when
        // this returns, and each ends only after a full round under a sync that reports stopping.
        control.stopping = true;
        return actors;
    }

    /**
     * Arbitrates and counts one quarter of the slots without resetting them; actor loops call it
     * on the last round. count picks the quarter, from count*stride/4 up to (count+1)*stride/4.
     * With stride 10 the quarters are 0..1, 2..4, 5..6 and 7..9, so every slot is covered once
     * even when stride is not a multiple of 4. The product is taken before the division, so
     * 4*stride must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L1__S2_Test test, int stride, int count) {
        int se = (count + 1) * stride / 4;
        for (int c = count * stride / 4; c < se; c++) {
            IIII_Result r = rs[c];
            S1__S1__S1_L2_L1__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as evbelix_ni_consume_final. After arbitrating and recording
     * each slot, it zeroes x1, x2 and the four result fields, so the next round starts every slot
     * from zero. The reset comes after record, which is passed r.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L1__S2_Test test, int stride, int count) {
        int se = (count + 1) * stride / 4;
        for (int c = count * stride / 4; c < se; c++) {
            IIII_Result r = rs[c];
            S1__S1__S1_L2_L1__S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Inner class so it can reach config, control and the runner's workerSync. It runs actor1 on
     * every slot each round and returns its Counter once a round ends under a sync that reports
     * stopping.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2_L1__S2_Test test;

        public EvbelixThread_actor1(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int stride = config.strideCount * config.strideSize;
            int stepSize = config.strideSize;
            Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            if (config.localAffinity) {
                // Binds this thread to entry 0 of the affinity map; the other three actors use
                // entries 1, 2 and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Copied into a local so the whole round, including the stopping check and the
                // update handshake, uses one instance even after another thread publishes a new
                // one.
                WorkerSync workerSync = S1__S1__S1_L2_L1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                // Walks the slots in steps of strideSize; because stride is strideCount times
                // strideSize, the last step ends exactly at stride. After each step
                // awaitCheckpoint is called with a value grown by 4, matching the four parties, so
                // with 4 steps the checkpoints are 4, 8, 12 and 16.
                for (int c = 0; c < stride; c += stepSize) {
                    evbelix_stride_actor1(c, c + stepSize);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                // Stopping is checked only after a full pass, so a round is never cut short. This
                // thread then consumes quarter 0 without resetting it and returns.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
                    return counter;
                }
                // Each thread consumes only its own quarter, so the four threads together cover
                // all slots with no overlap.
                evbelix_consume_reinit(counter, ss, rs, null, stride, 0);
                // tryStartUpdate picks one thread to publish the next sync, built from
                // control.stopping as read at that moment. Every thread, winner or not, then calls
                // postUpdate on the old sync before the loop re-reads the field.
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1_L2_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * Calls actor1 on slots start through end - 1.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1__S1_L2_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1__S1__S1_L2_L1__S2_Test s = ss[c];
                s.actor1();
            }
        }

        /**
         * Drops the arrays so the finished thread no longer keeps every test object and result
         * reachable.
         */
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2_L1__S2_Test test;

        public EvbelixThread_actor2(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int stride = config.strideCount * config.strideSize;
            int stepSize = config.strideSize;
            Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            if (config.localAffinity) {
                // Uses affinity map entry 1 and, in both consume calls below, quarter 1 of the
                // slots.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync workerSync = S1__S1__S1_L2_L1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                // Same lockstep as actor1: the checkpoint must grow identically in all four
                // threads for the waits to line up.
                for (int c = 0; c < stride; c += stepSize) {
                    evbelix_stride_actor2(c, c + stepSize);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, stride, 1);
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1_L2_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1__S1__S1_L2_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1__S1__S1_L2_L1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2_L1__S2_Test test;

        public EvbelixThread_actor3(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int stride = config.strideCount * config.strideSize;
            int stepSize = config.strideSize;
            Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            if (config.localAffinity) {
                // Uses affinity map entry 2 and quarter 2 of the slots.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync workerSync = S1__S1__S1_L2_L1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < stride; c += stepSize) {
                    evbelix_stride_actor3(c, c + stepSize);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, stride, 2);
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1_L2_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * Unlike the other actors, actor3 receives the slot's result, so this loop reads rs[c]
         * alongside ss[c].
         */
        private void evbelix_stride_actor3(int start, int end) {
            S1__S1__S1_L2_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1__S1__S1_L2_L1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int x = r.evbelix_trap;
                s.actor3(r);
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1__S1_L2_L1__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1__S1_L2_L1__S2_Test test;

        public EvbelixThread_actor4(S1__S1__S1_L2_L1__S2_Test[] ss, IIII_Result[] rs, S1__S1__S1_L2_L1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int stride = config.strideCount * config.strideSize;
            int stepSize = config.strideSize;
            Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<IIII_Result>();
            if (config.localAffinity) {
                // Uses affinity map entry 3 and quarter 3, the quarter that ends at stride.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync workerSync = S1__S1__S1_L2_L1__S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int c = 0; c < stride; c += stepSize) {
                    evbelix_stride_actor4(c, c + stepSize);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 3);
                    return counter;
                }
                // The last quarter starts at 3*stride/4 and runs to stride itself, since
                // 4*stride/4 equals stride.
                evbelix_consume_reinit(counter, ss, rs, null, stride, 3);
                if (workerSync.tryStartUpdate()) {
                    S1__S1__S1_L2_L1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                workerSync.postUpdate();
            }
        }

        /**
         * Calls actor4 on slots start through end - 1.
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1__S1__S1_L2_L1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1__S1__S1_L2_L1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
