/*
 * Runs the four actor methods of S1__S1__S1__S1_S1_S1_Test at the same time over many instances,
 * and counts the I_Result that each instance's arbiter fills in. sanityCheck first runs a single
 * instance on four plain threads, then passes a resource estimator to the config. After that,
 * internalRun allocates strideSize times strideCount instances and starts four CounterThread
 * workers that sweep the same array in strides. The workers share one volatile WorkerSync per
 * round. They await a checkpoint after every stride, score and reset their own quarter of the
 * instances after every round, and one of them swaps in a fresh WorkerSync carrying the current
 * stopping flag. When a round's WorkerSync reports stopping, each worker scores its quarter a
 * final time and returns its own Counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.I_Result;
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

public final class S1__S1__S1__S1_S1_S1_Test_jcstress extends Runner<I_Result> {

    /**
     * Shared by all four workers and replaced between rounds. It is volatile so that a replacement
     * written by one worker is seen by the others the next time they read it at the top of their
     * loop.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1__S1_S1_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<I_Result> counter) throws Throwable {
        // The API check runs before the resource check, and both record into this same counter.
        // The API check adds exactly one result, and each estimator run adds one per instance it
        // built.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance. internalRun reads only sharedTest; test and r are
     * kept here just so purge can drop them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1__S1_S1_S1_Test test;
        S1__S1__S1__S1_S1_S1_Test sharedTest;
        I_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1__S1_S1_S1_Test test, S1__S1__S1__S1_S1_S1_Test sharedTest, I_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.sharedTest = sharedTest;
            this.r = r;
        }

        @Override
        public void internalRun() {
            sharedTest.actor1();
        }

        @Override
        public void purge() {
            test = null;
            sharedTest = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but it calls actor2 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1__S1_S1_S1_Test test;
        S1__S1__S1__S1_S1_S1_Test sharedTest;
        I_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1__S1_S1_S1_Test test, S1__S1__S1__S1_S1_S1_Test sharedTest, I_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.sharedTest = sharedTest;
            this.r = r;
        }

        @Override
        public void internalRun() {
            sharedTest.actor2();
        }

        @Override
        public void purge() {
            test = null;
            sharedTest = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but it calls actor3 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1__S1_S1_S1_Test test;
        S1__S1__S1__S1_S1_S1_Test sharedTest;
        I_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1__S1_S1_S1_Test test, S1__S1__S1__S1_S1_S1_Test sharedTest, I_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.test = test;
            this.sharedTest = sharedTest;
            this.r = r;
        }

        @Override
        public void internalRun() {
            sharedTest.actor3();
        }

        @Override
        public void purge() {
            test = null;
            sharedTest = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but it calls actor4 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1__S1_S1_S1_Test test;
        S1__S1__S1__S1_S1_S1_Test sharedTest;
        I_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1__S1_S1_S1_Test test, S1__S1__S1__S1_S1_S1_Test sharedTest, I_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.test = test;
            this.sharedTest = sharedTest;
            this.r = r;
        }

        @Override
        public void internalRun() {
            sharedTest.actor4();
        }

        @Override
        public void purge() {
            test = null;
            sharedTest = null;
            r = null;
        }
    }

    /**
     * All four actors run once, concurrently, on one fresh instance. Threads are joined in order 1
     * to 4, and the first one found with a throwable has it rethrown at once, so later threads are
     * then neither joined nor purged. arbiter fills r and r is recorded only if all four returned
     * without a throwable.
     */
    private void evbelix_sanityCheck_API(Counter<I_Result> counter) throws Throwable {
        S1__S1__S1__S1_S1_S1_Test test = new S1__S1__S1__S1_S1_S1_Test();
        I_Result r = new I_Result();
        // The test slot is passed as null because these threads read only sharedTest.
        VoidThread r1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread r2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread r3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread r4 = new EvbelixThread_APICheck_actor4(null, test, r);

        // All four are started before any join, so the actors can overlap on the one instance.
        r1.start();
        r2.start();
        r3.start();
        r4.start();

        r1.join();
        if (r1.throwable() != null) {
            throw r1.throwable();
        }
        r1.purge();

        r2.join();
        if (r2.throwable() != null) {
            throw r2.throwable();
        }
        r2.purge();

        r3.join();
        if (r3.throwable() != null) {
            throw r3.throwable();
        }
        r3.purge();

        r4.join();
        if (r4.throwable() != null) {
            throw r4.throwable();
        }
        r4.purge();

        // arbiter runs only after all four joins, so it sees every actor's effects.
        test.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Measures the allocation of actor1 alone: it runs actor1 over every prepared instance and
     * returns how much AllocProfileSupport's byte count grew across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // For example, readings of 1000 before and 1480 after return 480.
            return (AllocProfileSupport.getAllocatedBytes() - startBytes);
        }

        private void evbelix_check_actor1(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            // Visits indices 0 to size-1. runWith passes levels, which is the length of ss, so
            // every instance is visited once.
            for (int c = 0; c < size; c++) ss[c].actor1();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Allocation probe for actor2, built the same way as the actor1 probe.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startBytes);
        }

        private void evbelix_check_actor2(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            for (int c = 0; c < size; c++) ss[c].actor2();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Allocation probe for actor3, built the same way as the actor1 probe.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startBytes);
        }

        private void evbelix_check_actor3(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            for (int c = 0; c < size; c++) ss[c].actor3();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Allocation probe for actor4, built the same way as the actor1 probe.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startBytes);
        }

        private void evbelix_check_actor4(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, int size) {
            for (int c = 0; c < size; c++) ss[c].actor4();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Gives the config a way to measure cost. runWith builds levels instances, runs all four
     * actors over them on four LongThreads, scores them, and adds the bytes and nanoseconds into
     * sink.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Receives one record per instance on each runWith call.
         */
        final Counter<I_Result> counter;

        public TestResourceEstimator(Counter<I_Result> counter) {
            this.counter = counter;
        }

        /**
         * sink[0] collects bytes and sink[1] collects elapsed nanoseconds. Both are added to
         * rather than overwritten, so repeated calls accumulate in the same array.
         */
        @Override
        public void runWith(int levels, long[] sink) {
            // The time and byte readings are taken before allocation, so the totals include setup
            // and scoring as well as the actor loops.
            long startNS = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1__S1_S1_S1_Test[] ss = new S1__S1__S1__S1_S1_S1_Test[levels];
            I_Result[] rs = new I_Result[levels];
            for (int c = 0; c < levels; c++) {
                S1__S1__S1__S1_S1_S1_Test s = new  S1__S1__S1__S1_S1_S1_Test();
                I_Result r = new I_Result();
                rs[c] = r;
                ss[c] = s;
            }
            LongThread r1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, levels);
            LongThread r2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, levels);
            LongThread r3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, levels);
            LongThread r4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, levels);

            // All four threads start before any join so that they work on the same instances
            // concurrently.
            r1.start();
            r2.start();
            r3.start();
            r4.start();

            // An interrupted join skips that thread's result and purge, and execution moves on to
            // the next thread.
            try {
                r1.join();
                sink[0] += r1.result();
                r1.purge();
            } catch(InterruptedException e) {
            }
            try {
                r2.join();
                sink[0] += r2.result();
                r2.purge();
            } catch(InterruptedException e) {
            }
            try {
                r3.join();
                sink[0] += r3.result();
                r3.purge();
            } catch(InterruptedException e) {
            }
            try {
                r4.join();
                sink[0] += r4.result();
                r4.purge();
            } catch(InterruptedException e) {
            }

            // Scoring waits for all four joins, so each arbiter call sees finished actors.
            for (int c = 0; c < levels; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Results are recorded only after every instance has been scored.
            for (int c = 0; c < levels; c++) {
                counter.record(rs[c], 1);
            }
            long endNS = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // sink[0] receives this whole-call delta on top of the four per-thread deltas added
            // above.
            sink[0] += (endBytes - startBytes);
            sink[1] += (endNS - startNS);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<I_Result> counter) throws Throwable {
        // The estimator goes to adjustStrideCount, and that method decides how often runWith is
        // called and with which levels.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<I_Result>> internalRun() {
        // For example, strideSize 5 and strideCount 4 give 20 instances, swept in strides [0,5),
        // [5,10), [10,15) and [15,20).
        int totalThreads = config.strideSize * config.strideCount;
        S1__S1__S1__S1_S1_S1_Test[] ss = new S1__S1__S1__S1_S1_S1_Test[totalThreads];
        I_Result[] rs = new I_Result[totalThreads];
        for (int c = 0; c < totalThreads; c++) {
            ss[c] = new S1__S1__S1__S1_S1_S1_Test();
            rs[c] = new I_Result();
        }
        // The first WorkerSync starts with stopping false and is told about four workers, one per
        // actor thread. Because of that, the first round always ends in reinit, never in the final
        // consume.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the workers start, because every replacement WorkerSync copies this flag.
        control.stopping = false;

        if (config.localAffinity) {
            // This binds the thread calling internalRun. Each worker binds itself later through
            // its own entry in localAffinityMap.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Oh well, no binding this time.
            }
        }

        // List order follows the actor number, which matches the myId 0 to 3 that each worker
        // class passes to the consume methods.
        ArrayList<CounterThread<I_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<I_Result> t : threads) {
            t.start();
        }

        // With a time of 0 or less there is no sleep, and stopping is raised straight after the
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers never read this flag directly. It reaches them only when a worker builds the
        // next WorkerSync from it, so they stop at the end of the round after that replacement.
        control.stopping = true;
        return threads;
    }

    public static
    void evbelix_ni_consume_final(Counter<I_Result> counter,
            S1__S1__S1__S1_S1_S1_Test[] ss,
            I_Result[] rs,
            S1__S1__S1__S1_S1_S1_Test sharedTest,
            int totalThreads, int myId) {
        // This worker's slice is [myId*n/4, (myId+1)*n/4) using integer division. For n = 10 the
        // four workers get [0,2), [2,5), [5,7) and [7,10), which together cover every index
        // exactly once. Nothing is reset here, because no round follows.
        for (int id = myId * totalThreads / 4;
                id < (myId + 1) * totalThreads / 4;
                id++) {
            I_Result r = rs[id];
            S1__S1__S1__S1_S1_S1_Test s = ss[id];
            // arbiter fills r from the instance's end state before r is recorded.
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /** Reinitialize the test environment */
    public static
    void evbelix_consume_reinit(Counter<I_Result> counter,
            S1__S1__S1__S1_S1_S1_Test[] ss,
            I_Result[] rs,
            S1__S1__S1__S1_S1_S1_Test sharedTest,
            int totalThreads, int myId) {
        // This uses the same four-way slicing as evbelix_ni_consume_final. Each worker scores and
        // resets only its own indices, so the four workers never touch the same element.
        for (int id = myId * totalThreads / 4;
                id < (myId + 1) * totalThreads / 4;
                id++) {
            I_Result r = rs[id];
            S1__S1__S1__S1_S1_S1_Test s = ss[id];
            // Scored before anything is cleared, so the recorded value reflects the round that
            // just finished.
            s.arbiter(r);

            // Clears x1 so the next round's actors start from 0 in that field.
            s.x1 = 0;
            counter.record(r, 1);

            // r1 is cleared only after record, so the recorded value is still this round's.
            r.r1 = 0;;
        }
    }

    /**
     * Worker for actor1. It is an inner class, so it reads config, control and workerSync from the
     * enclosing runner. It sweeps every instance and scores the slice for id 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<I_Result> {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        S1__S1__S1__S1_S1_S1_Test test;

        public EvbelixThread_actor1(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1__S1_S1_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Runs round after round until a round's WorkerSync reports stopping. It returns a Counter
         * that only this thread has filled.
         */
        private Counter<I_Result> evbelix_iteration_actor1() {
            int totalThreads = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<I_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to entry 0 of localAffinityMap; the other workers use entries 1 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so every checkpoint and the stopping test in this round use
                // the same WorkerSync even if another worker replaces the field.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalThreads; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    // checkpoint rises by 4 per stride, matching the four workers given to
                    // WorkerSync. With strideCount 3 the waits happen at 4, 8 and 12.
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // The decision comes from this round's WorkerSync rather than from
                // control.stopping, so all four workers reading the same object choose the same
                // branch.
                if (s.stopping) {
                    S1__S1__S1__S1_S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalThreads, 0);
                    return counter;
                } else {
                    // Scores and resets only indices in slice 0 while the other workers handle
                    // theirs.
                    evbelix_consume_reinit(counter, ss, rs, null, totalThreads, 0);
                }
                // Only a worker for which tryStartUpdate returns true builds the next WorkerSync,
                // and that new object copies the current control.stopping. postUpdate is then
                // called by every worker.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor1 on indices from to to-1. The last stride ends exactly at totalThreads,
         * because totalThreads is strideSize times strideCount.
         */
        private void evbelix_stride_actor1(int from, int to) {
            final S1__S1__S1__S1_S1_S1_Test[] ss = this.ss;
            final I_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor1();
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
     * Worker for actor2. It follows the same round loop as the actor1 worker, but binds to
     * affinity entry 1 and scores slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<I_Result> {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        S1__S1__S1__S1_S1_S1_Test test;

        public EvbelixThread_actor2(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1__S1_S1_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Each round sweeps all strides with actor2, then either finishes or reinitializes slice
         * 1.
         */
        private Counter<I_Result> evbelix_iteration_actor2() {
            int totalThreads = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<I_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Captured once per round for the same reason as in the actor1 worker.
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalThreads; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // When stopping, it makes a last scoring pass over slice 1 with no reset and
                // returns.
                if (s.stopping) {
                    S1__S1__S1__S1_S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalThreads, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalThreads, 1);
                }
                // Any of the four workers may be the one that builds the replacement WorkerSync.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor2 on each index in [from, to).
         */
        private void evbelix_stride_actor2(int from, int to) {
            final S1__S1__S1__S1_S1_S1_Test[] ss = this.ss;
            final I_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor2();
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
     * Worker for actor3. It follows the same round loop, but binds to affinity entry 2 and scores
     * slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<I_Result> {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        S1__S1__S1__S1_S1_S1_Test test;

        public EvbelixThread_actor3(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1__S1_S1_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Each round sweeps all strides with actor3, then either finishes or reinitializes slice
         * 2.
         */
        private Counter<I_Result> evbelix_iteration_actor3() {
            int totalThreads = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<I_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalThreads; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 4;
                    // Each wait uses the same running total as the other workers, four per
                    // completed stride.
                    s.awaitCheckpoint(checkpoint);
                }
                // When stopping, it makes a last scoring pass over slice 2 and returns.
                if (s.stopping) {
                    S1__S1__S1__S1_S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalThreads, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalThreads, 2);
                }
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Calls actor3 on each index in [from, to).
         */
        private void evbelix_stride_actor3(int from, int to) {
            final S1__S1__S1__S1_S1_S1_Test[] ss = this.ss;
            final I_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor3();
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
     * Worker for actor4. It follows the same round loop, but binds to affinity entry 3 and scores
     * slice 3, which always ends at totalThreads.
     */
    public class EvbelixThread_actor4 extends CounterThread<I_Result> {
        S1__S1__S1__S1_S1_S1_Test[] ss;
        I_Result[] rs;
        S1__S1__S1__S1_S1_S1_Test test;

        public EvbelixThread_actor4(S1__S1__S1__S1_S1_S1_Test[] ss, I_Result[] rs, S1__S1__S1__S1_S1_S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<I_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Each round sweeps all strides with actor4, then either finishes or reinitializes slice
         * 3.
         */
        private Counter<I_Result> evbelix_iteration_actor4() {
            int totalThreads = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<I_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < totalThreads; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // When stopping, it makes a last scoring pass over slice 3 and returns.
                if (s.stopping) {
                    S1__S1__S1__S1_S1_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, totalThreads, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalThreads, 3);
                }
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called every round whether or not this worker built the replacement.
                s.postUpdate();
            }
        }

        /**
         * Calls actor4 on each index in [from, to).
         */
        private void evbelix_stride_actor4(int from, int to) {
            final S1__S1__S1__S1_S1_S1_Test[] ss = this.ss;
            final I_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor4();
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
