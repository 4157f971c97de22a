/*
 * Runs a four-thread concurrency test on instances of L1_L1__L1_S1__S1__S1_Test and counts the
 * IIII_Result outcome of each instance. sanityCheck first runs each actor method once on a single
 * shared instance, then sizes the workload through a ResourceEstimator. internalRun builds
 * strideSize*strideCount instance/result pairs and starts four worker threads that run
 * actor1..actor4 over every pair, stride by stride. The workers meet at checkpoints of a shared
 * WorkerSync, which is swapped for a new one between rounds. After config.time milliseconds the
 * stopping flag set here ends the workers, and each returns a Counter of the results it judged.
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
 * Runner supplies config and control; the worker classes below are inner classes so they can read
 * both and the shared workerSync.
 */
public final class L1_L1__L1_S1__S1__S1_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Written by internalRun and then by whichever worker wins tryStartUpdate at the end of a
     * round; volatile so every worker sees the new barrier when it starts its next round.
     */
    volatile WorkerSync workerSync;

    public L1_L1__L1_S1__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance for the API check; nothing is looped or timed here.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L1__L1_S1__S1__S1_Test t;
        L1_L1__L1_S1__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1__L1_S1__S1__S1_Test t, L1_L1__L1_S1__S1__S1_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 and actor2 take the result object, while actor3 and actor4 are called without
            // it, so only the first two can write outcomes into r.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Clearing the references after join lets the test instance and result be collected
            // while the thread object itself stays reachable.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L1__L1_S1__S1__S1_Test t;
        L1_L1__L1_S1__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1__L1_S1__S1__S1_Test t, L1_L1__L1_S1__S1__S1_Test s, IIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L1__L1_S1__S1__S1_Test t;
        L1_L1__L1_S1__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1__L1_S1__S1__S1_Test t, L1_L1__L1_S1__S1__S1_Test s, IIII_Result r) {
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

        L1_L1__L1_S1__S1__S1_Test t;
        L1_L1__L1_S1__S1__S1_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1__L1_S1__S1__S1_Test t, L1_L1__L1_S1__S1__S1_Test s, IIII_Result r) {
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
     * Runs one instance of the test with each actor on its own thread, then judges and records the
     * single outcome; any exception from an actor fails the sanity check.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_L1__L1_S1__S1__S1_Test s = new L1_L1__L1_S1__S1__S1_Test();
        IIII_Result r = new IIII_Result();

        // The t argument is null here; internalRun only ever calls methods on s.
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads start before any join, so the actor methods can really overlap on the
        // same instance.
        a1.start();
        a2.start();
        a3.start();
        a4.start();

        // Joins run in actor order; the first thread that reports a throwable is rethrown at once,
        // and the later threads are not joined or purged.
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

        a4.join();
        if (a4.throwable() != null) {
            throw a4.throwable();
        }

        a4.purge();

        // arbiter runs only after all four joins, so it sees every write the actors made to s and
        // r.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every pair in the arrays and returns how many bytes this thread allocated
     * while doing so, as reported by AllocProfileSupport before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L1__L1_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L1_S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startB = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size);

            long endB = AllocProfileSupport.getAllocatedBytes();
            return endB - startB;
        }

        private void evbelix_check_actor1(L1_L1__L1_S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            // Index c pairs ss[c] with rs[c]; both arrays must hold at least size entries.
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            // size is a primitive and needs no clearing; only the array references are dropped.
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L1__L1_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L1_S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startB = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size);

            long endB = AllocProfileSupport.getAllocatedBytes();
            return endB - startB;
        }

        private void evbelix_check_actor2(L1_L1__L1_S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same as the actor1 check but calls actor3, which takes no result object, so rs is held only
     * to match the other checks.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L1__L1_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L1_S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startB = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size);

            long endB = AllocProfileSupport.getAllocatedBytes();
            return endB - startB;
        }

        private void evbelix_check_actor3(L1_L1__L1_S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L1__L1_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L1_S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startB = AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor4(ss, rs, size);

            long endB = AllocProfileSupport.getAllocatedBytes();
            return endB - startB;
        }

        private void evbelix_check_actor4(L1_L1__L1_S1__S1__S1_Test[] ss, IIII_Result[] rs, int size) {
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
     * Measures the cost of one full run of size instances so the caller can pick a stride count;
     * results are also recorded into the real counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] estimations) {
            long startT = System.nanoTime();
            long startB = AllocProfileSupport.getAllocatedBytes();

            L1_L1__L1_S1__S1__S1_Test[] ss = new L1_L1__L1_S1__S1__S1_Test[size];
            IIII_Result[] rs = new IIII_Result[size];

            // Every pair is allocated before any thread starts, so the per-thread byte counts
            // exclude this setup.
            for (int c = 0; c < size; c++) {
                L1_L1__L1_S1__S1__S1_Test s = new L1_L1__L1_S1__S1__S1_Test();
                IIII_Result r = new IIII_Result();

                rs[c] = r;
                ss[c] = s;
            }

            // Each thread walks the whole array with its own actor, so with size 100 every
            // instance gets all four actor calls, 400 calls in total.
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            a1.start();
            a2.start();
            a3.start();
            a4.start();

            // An interrupted join skips that thread's byte count and purge, and the loop goes on
            // to the next thread.
            try {
                a1.join();
                // Per-thread allocation is added to slot 0 here, and the whole-run allocation on
                // this thread is added again at the end.
                estimations[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // expected
            }
            try {
                a2.join();
                estimations[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // expected
            }
            try {
                a3.join();
                estimations[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // expected
            }
            try {
                a4.join();
                estimations[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {
                // expected
            }

            // Judging happens only after all four joins, so each arbiter call sees the finished
            // state of its instance.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // endB holds the time and endT the allocated byte count; slot 0 gets endT - startB
            // bytes and slot 1 gets endB - startT nanoseconds.
            long endB = System.nanoTime();
            long endT = AllocProfileSupport.getAllocatedBytes();

            estimations[0] += endT - startB;
            estimations[1] += endB - startT;
        }
    }

    /**
     * Hands the estimator to config.adjustStrideCount, which decides how and how often runWith is
     * called.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(counter);

        config.adjustStrideCount(est);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example strideSize 10 and strideCount 3 give 30 pairs, run as three strides of 10.
        int totalSize = config.strideSize * config.strideCount;

        L1_L1__L1_S1__S1__S1_Test[] ss = new L1_L1__L1_S1__S1__S1_Test[totalSize];
        IIII_Result[] rs = new IIII_Result[totalSize];

        for (int c = 0; c < totalSize; c++) {
            ss[c] = new L1_L1__L1_S1__S1__S1_Test();
            rs[c] = new IIII_Result();
        }

        // The 4 matches the four worker threads, and false means the first round does not stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because a worker reads control.stopping when it builds
        // the next round's WorkerSync.
        control.stopping = false;

        // A failed bind is ignored; the test still runs, only without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do not care
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        // Every worker gets the same ss and rs arrays, and test is null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }

        // With config.time of zero or less there is no wait, so stopping is set right after start
        // and the workers end once the round they are in finishes.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // closing time
            }
        }

        // Workers do not read this flag directly; it reaches them through the next WorkerSync a
        // worker creates.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records this actor's quarter of the pairs without resetting them, for the last
     * round. With totalSize 30, actorId 0 covers 0..6, 1 covers 7..14, 2 covers 15..21 and 3
     * covers 22..29, so the integer divisions cover every index exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L1__L1_S1__S1__S1_Test[] ss, IIII_Result[] rs, L1_L1__L1_S1__S1__S1_Test test, int totalSize, int actorId) {
        for ( int c = actorId*totalSize/4; c < (actorId+1)*totalSize/4; c++) {
            IIII_Result r  = rs[c];

            L1_L1__L1_S1__S1__S1_Test s = ss[c];
            s.arbiter(r);

            counter.record(r, 1);
        }
    }

    /**
     * Judges and records the same quarter as evbelix_ni_consume_final, then zeroes each pair so
     * the next round starts from the same values.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L1__L1_S1__S1__S1_Test[] ss, IIII_Result[] rs, L1_L1__L1_S1__S1__S1_Test test, int totalSize, int actorId) {
        for ( int c = actorId*totalSize/4; c < (actorId+1)*totalSize/4; c++) {
            IIII_Result r  = rs[c];
            L1_L1__L1_S1__S1__S1_Test s = ss[c];

            s.arbiter(r);

            // x1 is set back to zero before the instance is used again.
            s.x1 = 0;

            counter.record(r, 1);

            // The result is recorded before these fields are cleared, so the counted outcome is
            // the one arbiter saw.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1; internalRun returns the Counter built over all rounds, covering index
     * range 0 of the four.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_L1__L1_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__L1_S1__S1__S1_Test test;

        public EvbelixThread_actor1(L1_L1__L1_S1__S1__S1_Test[] ss, IIII_Result[] rs, L1_L1__L1_S1__S1__S1_Test test) {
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
            // Recomputed from config in each worker, so it equals the totalSize used by
            // internalRun only if config is not changed while the workers run.
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            // Index 0 of localAffinityMap belongs to this actor; actors 2 to 4 use indices 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so all strides of a round wait on the same barrier even if
                // another worker has already put in a new one.
                WorkerSync sync = workerSync;

                int checkpoints = 0;
                // After each stride the target grows by 4, one arrival per worker, so with three
                // strides the waits are for 4, 8 and 12. No worker begins a stride before all four
                // have finished the one before it.
                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }

                // stopping was fixed when this WorkerSync was created, so all four workers see the
                // same value for the round and all leave together.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, totalSize, 0);
                    return counter;
                }

                // Each worker judges and resets only its own quarter, so the four workers split
                // the arbiter work with no index handled twice.
                evbelix_consume_reinit(counter, ss, rs, test, totalSize, 0);

                // Only the worker that wins tryStartUpdate swaps in a new barrier; it carries the
                // current value of control.stopping into the next round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Called by every worker, winner or not, after its reset work; the loop then reads
                // workerSync again for the next round.
                sync.postUpdate();
            }
        }

        /**
         * Runs actor1 on the pairs from index from up to but not including to, with local copies
         * of the arrays.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1__L1_S1__S1__S1_Test[] sss = ss;
            IIII_Result[] rrs = rs;
            for (int c = from; c < to; c++) {
                L1_L1__L1_S1__S1__S1_Test s = sss[c];
                IIII_Result r = rrs[c];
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
     * Worker for actor2, the same round loop as actor1 but with affinity slot 1 and index range 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_L1__L1_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__L1_S1__S1__S1_Test test;

        public EvbelixThread_actor2(L1_L1__L1_S1__S1__S1_Test[] ss, IIII_Result[] rs, L1_L1__L1_S1__S1__S1_Test test) {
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
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Index 1 of localAffinityMap belongs to this actor.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoints = 0;
                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }

                if (sync.stopping) {
                    // Range 1 is the second quarter of the arrays, for example 7..14 when
                    // totalSize is 30.
                    evbelix_ni_consume_final(counter, ss, rs, test, totalSize, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, totalSize, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L1__L1_S1__S1__S1_Test[] sss = ss;
            IIII_Result[] rrs = rs;
            for (int c = from; c < to; c++) {
                L1_L1__L1_S1__S1__S1_Test s = sss[c];
                IIII_Result r = rrs[c];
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
     * Worker for actor3, the same round loop with affinity slot 2 and index range 2; its stride
     * passes no result object.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        L1_L1__L1_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__L1_S1__S1__S1_Test test;

        public EvbelixThread_actor3(L1_L1__L1_S1__S1__S1_Test[] ss, IIII_Result[] rs, L1_L1__L1_S1__S1__S1_Test test) {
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
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoints = 0;
                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, totalSize, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, totalSize, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L1__L1_S1__S1__S1_Test[] sss = ss;
            // rrs is copied but not used, since actor3 takes no result object.
            IIII_Result[] rrs = rs;
            for (int c = from; c < to; c++) {
                L1_L1__L1_S1__S1__S1_Test s = sss[c];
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
     * Worker for actor4, the same round loop with affinity slot 3 and the last quarter of the
     * arrays.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {

        L1_L1__L1_S1__S1__S1_Test[] ss;
        IIII_Result[] rs;
        L1_L1__L1_S1__S1__S1_Test test;

        public EvbelixThread_actor4(L1_L1__L1_S1__S1__S1_Test[] ss, IIII_Result[] rs, L1_L1__L1_S1__S1__S1_Test test) {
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
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoints = 0;
                for (int base = 0; base < totalSize; base += strideSize) {
                    evbelix_stride_actor4(base, base + strideSize);
                    checkpoints += 4;
                    sync.awaitCheckpoint(checkpoints);
                }

                if (sync.stopping) {
                    // Range 3 runs up to totalSize itself, so any remainder from the integer
                    // division by 4 falls into this last quarter.
                    evbelix_ni_consume_final(counter, ss, rs, test, totalSize, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, test, totalSize, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            L1_L1__L1_S1__S1__S1_Test[] sss = ss;
            // As in the actor3 worker, actor4 receives no result object, so rrs goes unused.
            IIII_Result[] rrs = rs;
            for (int c = from; c < to; c++) {
                L1_L1__L1_S1__S1__S1_Test s = sss[c];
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
