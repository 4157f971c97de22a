/*
 * Runs a four-thread test in which each thread calls one actor method (actor1 to actor4) of
 * S1_S2__S2__S2__S2_S1_Test on many shared test objects; arbiter then fills an II_Result per
 * object, and the results are tallied in Counters. sanityCheck first runs every actor once on a
 * single object, then hands a TestResourceEstimator to config.adjustStrideCount, which can run it
 * with a given size and collect allocation and timing figures. internalRun builds the object and
 * result arrays, starts four CounterThreads that share the volatile workerSync, sleeps for
 * config.time milliseconds and then raises control.stopping. Each worker runs rounds of strides,
 * waits at checkpoints, and between rounds scores and resets its quarter of the arrays.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.II_Result;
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
 * Runner over II_Result whose nested thread classes carry out the API check, the resource check
 * and the timed run for the four actors.
 */
public final class S1_S2__S2__S2__S2_S1_Test_jcstress extends Runner<II_Result> {
    /**
     * Shared by all four workers and replaced between rounds by whichever worker wins
     * tryStartUpdate; volatile so that the replacement set by one worker is seen by the others
     * when they read it at the start of their next round.
     */
    volatile WorkerSync workerSync;

    public S1_S2__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
     }

    /**
     * The API check runs first, so an actor that throws stops the sanity check before any resource
     * estimation is done.
     */
    @Override
    public void sanityCheck(Counter<II_Result> results) throws Throwable {
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    /**
     * Runs actor1 once on the given test object for the API check; t and r are only held and
     * cleared by purge, since internalRun touches s alone.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        S1_S2__S2__S2__S2_S1_Test t;
        S1_S2__S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1_S2__S2__S2__S2_S1_Test t,
S1_S2__S2__S2__S2_S1_Test s, II_Result r) {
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
         * Drops the references so the joined thread object keeps neither the test nor its result
         * alive.
         */
        @Override
        public void purge() {
                        t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 API check thread, but calls actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        S1_S2__S2__S2__S2_S1_Test t;
        S1_S2__S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1_S2__S2__S2__S2_S1_Test t,
S1_S2__S2__S2__S2_S1_Test s, II_Result r) {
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
     * Same as the actor1 API check thread, but calls actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        S1_S2__S2__S2__S2_S1_Test t;
        S1_S2__S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1_S2__S2__S2__S2_S1_Test t,
S1_S2__S2__S2__S2_S1_Test s, II_Result r) {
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
     * Same as the actor1 API check thread, but calls actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        S1_S2__S2__S2__S2_S1_Test t;
        S1_S2__S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1_S2__S2__S2__S2_S1_Test t,
S1_S2__S2__S2__S2_S1_Test s, II_Result r) {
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
     * Runs all four actors at the same time on one shared test object and then scores it once, so
     * any exception an actor throws reaches the caller.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> results) throws Throwable {
        S1_S2__S2__S2__S2_S1_Test t = new S1_S2__S2__S2__S2_S1_Test();
        II_Result r = new II_Result();
        // All four threads share the same t and r; the first constructor argument is passed as
        // null.
        final VoidThread ts1 = new EvbelixThread_APICheck_actor1(null, t, r);
        final VoidThread ts2 = new EvbelixThread_APICheck_actor2(null, t, r);
        final VoidThread ts3 = new EvbelixThread_APICheck_actor3(null, t, r);
        final VoidThread ts4 = new EvbelixThread_APICheck_actor4(null, t, r);

        ts1.start();
        ts2.start();
        ts3.start();
        ts4.start();

        // Threads are joined in actor order, so if several fail, the throwable of the
        // lowest-numbered actor is the one rethrown, and the threads after it are left unjoined
        // and unpurged.
        ts1.join();
        if (ts1.throwable() != null) {
            throw ts1.throwable();
        }
        ts1.purge();
        ts2.join();
        if (ts2.throwable() != null) {
            throw ts2.throwable();
        }
        ts2.purge();
        ts3.join();
        if (ts3.throwable() != null) {
            throw ts3.throwable();
        }
        ts3.purge();
        ts4.join();
        if (ts4.throwable() != null) {
            throw ts4.throwable();
        }
        ts4.purge();

        // arbiter runs only after all four joins have returned, so it sees every actor's effects;
        // the single outcome is recorded with count 1.
        t.arbiter(r);
        results.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size test objects and returns the bytes this thread allocated
     * while doing so, as reported by AllocProfileSupport.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S1_S2__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The byte count is read just before and just after the loop, so the result is the
            // difference, for example 4096 minus 1024 gives 3072.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        /**
         * Touches only ss; rs is passed in but the loop reads no result objects.
         */
        private void evbelix_check_actor1(final S1_S2__S2__S2__S2_S1_Test[] ss, final II_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource check thread for actor2; it works like the actor1 version.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        S1_S2__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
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

        private void evbelix_check_actor2(final S1_S2__S2__S2__S2_S1_Test[] ss, final II_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource check thread for actor3; it works like the actor1 version.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        S1_S2__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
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

        private void evbelix_check_actor3(final S1_S2__S2__S2__S2_S1_Test[] ss, final II_Result[] rs, int size) {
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
     * Resource check thread for actor4; it works like the actor1 version.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        S1_S2__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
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

        private void evbelix_check_actor4(final S1_S2__S2__S2__S2_S1_Test[] ss, final II_Result[] rs, int size) {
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
     * ResourceEstimator that runs one full round on size fresh objects and records each outcome
     * into the Counter it was built with.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to freeSpace and never resets it, so freeSpace needs at least two slots: slot 0
         * collects allocated bytes and slot 1 collects elapsed nanoseconds.
         */
        @Override
        public void runWith(int size, long[] freeSpace) {
            long s1 = System.nanoTime();
            long m1 = AllocProfileSupport.getAllocatedBytes();

            // One fresh test object and one result per index; the four threads all walk the same
            // arrays in the same order.
            S1_S2__S2__S2__S2_S1_Test[] ss = new S1_S2__S2__S2__S2_S1_Test[size];
            II_Result[] rs = new II_Result[size];
            for (int c = 0; c < size; c++) {
                S1_S2__S2__S2__S2_S1_Test s = new S1_S2__S2__S2__S2_S1_Test();
                II_Result r = new II_Result();
                ss[c] = s;
                rs[c] = r;
            }

            final LongThread ts1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            final LongThread ts2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            final LongThread ts3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            final LongThread ts4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            ts1.start();
            ts2.start();
            ts3.start();
            ts4.start();

            // If a join is interrupted, that thread's allocation is not added and the thread is
            // not purged; the next join still runs.
            try {
                ts1.join();
                freeSpace[0] += ts1.result();
                ts1.purge();
            } catch (InterruptedException e) {}
            try {
                ts2.join();
                freeSpace[0] += ts2.result();
                ts2.purge();
            } catch (InterruptedException e) {}
            try {
                ts3.join();
                freeSpace[0] += ts3.result();
                ts3.purge();
            } catch (InterruptedException e) {}
            try {
                ts4.join();
                freeSpace[0] += ts4.result();
                ts4.purge();
            } catch (InterruptedException e) {}

            // Every object is scored only after all four joins, then all outcomes are recorded in
            // a separate pass.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            long s2 = System.nanoTime();
            long m2 = AllocProfileSupport.getAllocatedBytes();

            // Slot 0 gets each thread's own allocation plus the total allocated over the whole
            // call, setup and scoring included; slot 1 gets wall time from before setup to after
            // recording.
            freeSpace[0] += (m2 - m1);
            freeSpace[1] += (s2 - s1);
        }
    }

    /**
     * Any runs that adjustStrideCount makes through runWith record their outcomes into results,
     * alongside the API check outcome.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> results) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(results));
    }

    /**
     * Sets up the timed run and returns the started threads while they may still be running; each
     * thread's Counter comes from its own internalRun.
     */
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        // One slot per test object for the whole run, for example strideSize 100 and strideCount 5
        // give 500 objects.
        final int size = config.strideSize * config.strideCount;
        final S1_S2__S2__S2__S2_S1_Test[] ss = new S1_S2__S2__S2__S2_S1_Test[size];
        final II_Result[] rs = new II_Result[size];
        for (int c = 0; c < size; c++) {
            S1_S2__S2__S2__S2_S1_Test s = new S1_S2__S2__S2__S2_S1_Test();
            II_Result r = new II_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first sync is created with stopping false, so every worker always finishes at least
        // one round through consume_reinit before it can stop.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start so that syncs made during the run carry a false stop
        // flag until the sleep ends.
        this.control.stopping = false;

        // Binding failures are ignored, so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }

        // All four workers share ss and rs and are given a null t.
        ArrayList<CounterThread<II_Result>> threads = new ArrayList<CounterThread<II_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<II_Result> t : threads) {
            t.start();
        }

        // With a zero or negative time the stop flag is raised at once; an interrupted sleep also
        // raises it early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                                                }
        }
        // Workers do not see this flag directly; it reaches them only through the next WorkerSync
        // a worker creates from control.stopping.
        this.control.stopping = true;
        return threads;
    }

    /**
     * Scores and records one quarter of the arrays for the given actor index (0 to 3) without
     * resetting anything, for the last round.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter, S1_S2__S2__S2__S2_S1_Test[] ss,
                                                                                     II_Result[] rs, S1_S2__S2__S2__S2_S1_Test t,
                                                                                     int size, int actor) {
        // Bounds split size into four ranges that meet end to end; for size 10 they are 0 to 2, 2
        // to 5, 5 to 7 and 7 to 10, so each index is scored exactly once.
        int from = (actor*size)/4;
        int to = ((actor+1)*size)/4;
                                                for (int index = from; index < to; index++) {
            II_Result r = rs[index];
            ss[index].arbiter(r);
            counter.record(r, 1L);
        }
                                            }

    /**
     * Same quarter split as the final pass, but after scoring it returns each test object and
     * result to zero so the next round starts from a fresh state.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter, S1_S2__S2__S2__S2_S1_Test[] ss,
                                                                           II_Result[] rs, S1_S2__S2__S2__S2_S1_Test t,
                                                                           int size, int actor) {
        int from = (actor*size)/4;
        int to = ((actor+1)*size)/4;
                                                for (int index = from; index < to; index++) {
            // Reads objects that all four threads wrote this round, so it must run after the
            // round's last awaitCheckpoint.
            II_Result r = rs[index];
            S1_S2__S2__S2__S2_S1_Test test = ss[index];
            test.arbiter(r);
            // Fields are cleared only after arbiter has read them; clearing first would score the
            // reset state instead of what the actors left.
            test.x1 = 0;
            test.x2 = 0;
            counter.record(r, 1L);
            // The result is cleared after counter.record, so record sees the observed r1 and r2.
            r.r1 = 0;
            r.r2 = 0;
        }
                                            }

/**
 * Inner, non-static worker for actor1; it reads the outer runner's config, control and workerSync
 * and returns the Counter of outcomes from its quarter.
 */
public class EvbelixThread_actor1 extends CounterThread<II_Result> {

    S1_S2__S2__S2__S2_S1_Test[] ss;
    II_Result[] rs;
    S1_S2__S2__S2__S2_S1_Test t;

    public EvbelixThread_actor1(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1_S2__S2__S2__S2_S1_Test t) {
        super("EvbelixThread_actor1");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor1();
    }

    /**
     * Repeats rounds over all strides until it runs under a WorkerSync whose stopping flag is set,
     * consuming its quarter after each round.
     */
    private Counter<II_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<II_Result>();
// Worker N binds to entry N-1 of localAffinityMap, so the map needs at least four entries when
// localAffinity is set.
if (config.localAffinity) {
           AffinitySupport.bind(config.localAffinityMap[0]);
       }
            while (true) {
                // Held in a local for the whole round, so a replacement installed by another
                // worker takes effect only from the next round.
                WorkerSync ws = workerSync;

                int step = 0;
                // Since size is strideSize times strideCount, the loop makes exactly strideCount
                // chunks that end at size; for 500 and 100 these are 0 to 100 up to 400 to 500.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                                                                // The checkpoint number rises by four per stride,
                                                                // one per worker, so all workers pass the same
                                                                // sequence 4, 8, 12 and so on within a round.
                                                                step += 4;
ws.awaitCheckpoint(step);

                }

                                                // The flag comes from the sync this round used,
                                                // which copied control.stopping when it was created,
                                                // so stopping takes effect on the round after a sync
                                                // is made once internalRun has raised the flag.
                                                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                } else {
evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                    // Only the worker for which tryStartUpdate returns true installs the next
                    // sync; every worker still calls postUpdate on the old one.
                    if (ws.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    ws.postUpdate();
                }
                            }
            return counter;
    }

    /**
     * Runs actor1 on the objects from index from up to, but not including, index to; rs is copied
     * to a local but not used in the loop.
     */
    private void evbelix_stride_actor1(int from, int to) {
        final S1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;
        for (int c = from; c < to; c++) {
            ss[c].actor1();
        }
    }

    /**
     * Clears the arrays and t so the finished thread holds no test objects.
     */
    @Override
    public void purge() {
        ss = null;
        rs = null;
        t = null;
    }
}

/**
 * Worker for actor2; it works like the actor1 worker but uses affinity entry 1 and consumes
 * quarter index 1.
 */
public class EvbelixThread_actor2 extends CounterThread<II_Result> {

    S1_S2__S2__S2__S2_S1_Test[] ss;
    II_Result[] rs;
    S1_S2__S2__S2__S2_S1_Test t;

    public EvbelixThread_actor2(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1_S2__S2__S2__S2_S1_Test t) {
        super("EvbelixThread_actor2");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor2();
    }

    /**
     * Same round, checkpoint and stop logic as the actor1 iteration.
     */
    private Counter<II_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<II_Result>();
if (config.localAffinity) {
           AffinitySupport.bind(config.localAffinityMap[1]);
       }
            while (true) {
                WorkerSync ws = workerSync;

                int step = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                                                                step += 4;
ws.awaitCheckpoint(step);

                }

                                                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                } else {
evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                    if (ws.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    ws.postUpdate();
                }
                            }
            return counter;
    }

    private void evbelix_stride_actor2(int from, int to) {
        final S1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;
        for (int c = from; c < to; c++) {
            ss[c].actor2();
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
 * Worker for actor3; it works like the actor1 worker but uses affinity entry 2 and consumes
 * quarter index 2.
 */
public class EvbelixThread_actor3 extends CounterThread<II_Result> {

    S1_S2__S2__S2__S2_S1_Test[] ss;
    II_Result[] rs;
    S1_S2__S2__S2__S2_S1_Test t;

    public EvbelixThread_actor3(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1_S2__S2__S2__S2_S1_Test t) {
        super("EvbelixThread_actor3");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor3();
    }

    /**
     * Same round, checkpoint and stop logic as the actor1 iteration.
     */
    private Counter<II_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<II_Result>();
if (config.localAffinity) {
           AffinitySupport.bind(config.localAffinityMap[2]);
       }
            while (true) {
                WorkerSync ws = workerSync;

                int step = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                                                                step += 4;
ws.awaitCheckpoint(step);

                }

                                                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                } else {
evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                    if (ws.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    ws.postUpdate();
                }
                            }
            return counter;
    }

    private void evbelix_stride_actor3(int from, int to) {
        final S1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;
        for (int c = from; c < to; c++) {
            ss[c].actor3();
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
 * Worker for actor4; it works like the actor1 worker but uses affinity entry 3 and consumes the
 * last quarter, which ends exactly at size.
 */
public class EvbelixThread_actor4 extends CounterThread<II_Result> {

    S1_S2__S2__S2__S2_S1_Test[] ss;
    II_Result[] rs;
    S1_S2__S2__S2__S2_S1_Test t;

    public EvbelixThread_actor4(S1_S2__S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1_S2__S2__S2__S2_S1_Test t) {
        super("EvbelixThread_actor4");
        this.ss = ss;
        this.rs = rs;
        this.t = t;
    }

    @Override
    public Counter<II_Result> internalRun() {
        return evbelix_iteration_actor4();
    }

    /**
     * Same round, checkpoint and stop logic as the actor1 iteration.
     */
    private Counter<II_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<II_Result> counter = new Counter<II_Result>();
if (config.localAffinity) {
           AffinitySupport.bind(config.localAffinityMap[3]);
       }
            while (true) {
                WorkerSync ws = workerSync;

                int step = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                                                                step += 4;
ws.awaitCheckpoint(step);

                }

                                                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;
                } else {
evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                    if (ws.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    ws.postUpdate();
                }
                            }
            return counter;
    }

    /**
     * Runs actor4 on one stride; the other workers run their own actors on the same indices at the
     * same time.
     */
    private void evbelix_stride_actor4(int from, int to) {
        final S1_S2__S2__S2__S2_S1_Test[] ss = this.ss;
        final II_Result[] rs = this.rs;
        for (int c = from; c < to; c++) {
            ss[c].actor4();
        }
    }

    @Override
    public void purge() {
        ss = null;
        rs = null;
        t = null;
    }
}

}
