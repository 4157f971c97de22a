/*
 * Runs four actor methods of S1__S1__S1_S2_L1__S2_Test at the same time and counts the III_Result
 * outcomes that arbiter leaves. sanityCheck first runs each actor once on one shared instance in
 * four threads. It then runs TestResourceEstimator, which times a batch run and measures its
 * allocation, through config.adjustStrideCount. internalRun builds strideSize*strideCount
 * instances and starts four CounterThreads, each running one actor over every instance stride by
 * stride. After each round a worker judges, counts and resets its own quarter of the instances,
 * and the workers share a WorkerSync that one of them swaps for a new one between rounds until the
 * stop flag set after config.time reaches them.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.III_Result;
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

public final class S1__S1__S1_S2_L1__S2_Test_jcstress extends Runner<III_Result> {
    /**
     * Read once per round by each worker into a local. The worker that wins tryStartUpdate
     * replaces it. volatile makes the replacement visible to the other three workers on their next
     * read.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_S2_L1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a failing actor throws out of
        // sanityCheck before any batch is sized or timed.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on s during the API check. r is held only so purge can drop it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1__S1_S2_L1__S2_Test t;
        S1__S1__S1_S2_L1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_S2_L1__S2_Test t, S1__S1__S1_S2_L1__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1__S1_S2_L1__S2_Test t;
        S1__S1__S1_S2_L1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_S2_L1__S2_Test t, S1__S1__S1_S2_L1__S2_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * The only API-check thread that passes the shared result r to its actor, because actor3 is
     * the one actor that writes into a result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1__S1_S2_L1__S2_Test t;
        S1__S1__S1_S2_L1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_S2_L1__S2_Test t, S1__S1__S1_S2_L1__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1__S1_S2_L1__S2_Test t;
        S1__S1__S1_S2_L1__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_S2_L1__S2_Test t, S1__S1__S1_S2_L1__S2_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Each actor runs once in its own thread on a single instance t and result r. The threads are
     * joined in actor order, and the first throwable found in that order is rethrown. If actor1
     * fails, the method exits without joining the other three threads. If all succeed, arbiter
     * runs and the outcome is recorded once into counter.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1__S1__S1_S2_L1__S2_Test t = new S1__S1__S1_S2_L1__S2_Test();
        III_Result r = new III_Result();
        // The first constructor argument is passed as null. Only the s argument, here t, is used
        // by internalRun.
        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, t, r);
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();
        // arbiter runs only after all four joins, so the join ordering makes every actor's writes
        // visible to it.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size instances and returns the change in
     * AllocProfileSupport.getAllocatedBytes() across that loop, read before and after on this
     * thread.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long origSize = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - origSize;
        }

        /**
         * Walks indices 0 to size-1, so ss must hold at least size instances.
         */
        private void evbelix_check_actor1(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Clears the array references so the batch can be collected once its result has been read.
         * size is a primitive and is left as is.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long origSize = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - origSize;
        }

        private void evbelix_check_actor2(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long origSize = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - origSize;
        }

        /**
         * Only actor3 takes the matching result rs[i]. The other actors change only the instance.
         */
        private void evbelix_check_actor3(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long origSize = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - origSize;
        }

        private void evbelix_check_actor4(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Lets config measure how long a batch of a given size takes and how much it allocates. Every
     * outcome it produces is also recorded into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            // All instances and results are built before any actor thread starts, so allocation
            // inside the actor threads covers only the actor calls.
            S1__S1__S1_S2_L1__S2_Test[] ss = new S1__S1__S1_S2_L1__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1__S1_S2_L1__S2_Test s = new S1__S1__S1_S2_L1__S2_Test();
                rs[c] = new III_Result();
                ss[c] = s;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // If a join is interrupted, that actor's allocation is not added and the thread is not
            // purged. The method still moves on to the next actor.
            try {
                actor1.join();
                res[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException ignored) {
                // Skip
            }
            try {
                actor2.join();
                res[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException ignored) {
                // Skip
            }
            try {
                actor3.join();
                res[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException ignored) {
                // Skip
            }
            try {
                actor4.join();
                res[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException ignored) {
                // Skip
            }
            // arbiter runs only after every actor thread has been joined or skipped. An
            // interrupted join leaves that thread possibly still running while arbiter reads.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }
            // End time and allocation are read after recording, so res[1] includes the arbiter and
            // counter work.
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            res[0] += (endAlloc - startAlloc);
            res[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The estimator's counter is the same one passed to sanityCheck, so resource-check
        // outcomes land there alongside the API-check outcome.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Stays null. It is passed to every worker and consumer but never read there.
        S1__S1__S1_S2_L1__S2_Test s = null;
        // Total number of instances, one slot per instance and result. For example, strideSize 10
        // and strideCount 4 give 40 instances. Because sc is an exact multiple of strideSize, the
        // stride loops below end exactly at sc.
        int sc = config.strideSize * config.strideCount;
        S1__S1__S1_S2_L1__S2_Test[] ss = new S1__S1__S1_S2_L1__S2_Test[sc];
        III_Result[] rs = new III_Result[sc];
        for (int c = 0; c < sc; c++) {
            ss[c] = new S1__S1__S1_S2_L1__S2_Test();
            rs[c] = new III_Result();
        }
        // Sized for four parties, matching the four workers and the step of 4 in each worker's
        // checkpoint counter. Starting with stopping false guarantees at least one full round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts. Workers copy this flag only when they create the next
        // WorkerSync.
        control.stopping = false;
        if (config.localAffinity) {
            // Failure to bind this thread is ignored. Each worker still binds itself later if
            // localAffinity is set.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, s));
        threads.add(new EvbelixThread_actor2(ss, rs, s));
        threads.add(new EvbelixThread_actor3(ss, rs, s));
        threads.add(new EvbelixThread_actor4(ss, rs, s));
        for (CounterThread<III_Result> t : threads) {
            t.start();
        }
        // A time of zero or less skips the sleep, so stopping is set right away. Workers still
        // finish the round they are in plus the round whose WorkerSync copies the flag. An
        // interrupt cuts the sleep short the same way.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignore) {
                // Do nothing
            }
        }
        control.stopping = true;
        // The threads are returned while they may still be running. Their counters become
        // available only when each internalRun returns.
        return threads;
    }

    /**
     * Judges and records the quarter of the instances owned by tid, without resetting them, for
     * the last round. The bounds tid*sc/4 and (tid+1)*sc/4 meet end to end and the last equals sc,
     * so the four quarters cover every index once even when sc is not divisible by 4. For example,
     * sc=10 gives [0,2), [2,5), [5,7) and [7,10).
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L1__S2_Test s, int sc, int tid) {
        // tid*sc is computed in int before the division, so sc must stay below Integer.MAX_VALUE/3
        // to avoid overflow for tid 3.
        int is = tid * sc / 4;
        int ie = (tid + 1) * sc / 4;
        for (int i = is; i < ie; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same split as the final consume, but after arbiter the instance fields x1 and x2 and the
     * result fields r1 to r3 are set back to 0. The next round then starts from zeroed state
     * without allocating new objects.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L1__S2_Test s, int sc, int tid) {
        int is = tid * sc / 4;
        int ie = (tid + 1) * sc / 4;
        for (int i = is; i < ie; i++) {
            III_Result r = rs[i];
            S1__S1__S1_S2_L1__S2_Test current = ss[i];
            current.arbiter(r);
            current.x1 = 0;
            current.x2 = 0;
            // The record happens before the result fields are zeroed, so the counted outcome is
            // the one arbiter produced.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Runs actor1 over every instance in each round and owns quarter 0 of the instances for
     * judging and resetting. It is an inner class because it reads config, control and workerSync
     * from the runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S2_L1__S2_Test s;

        public EvbelixThread_actor1(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round takes one WorkerSync. After every stride it waits on a checkpoint that rises
         * by 4. With sc=40 and stride 10 the checkpoints are 4, 8, 12 and 16. After the last wait,
         * a sync marked stopping ends the thread with a final consume. Otherwise the worker resets
         * its quarter, at most one worker installs a new WorkerSync carrying the current
         * control.stopping, and every worker calls postUpdate on the old one.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int sc = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to slot 0 of localAffinityMap. Each worker uses its own slot, 0 to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The local copy keeps the whole round on one sync object, even if another worker
                // replaces workerSync partway through.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int interval = sc;
                for (int lc = 0; lc < interval; lc += stride) {
                    evbelix_stride_actor1(lc, lc + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping was fixed when this sync was created, so all four workers see the same
                // value in a round and either all stop or all continue.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, sc, 0);
                    return counter;
                }
                // Quarter 0 holds instances that all four actors touched. The consume therefore
                // comes after the round's last checkpoint and not per stride.
                evbelix_consume_reinit(counter, ss, rs, s, sc, 0);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * The second parameter is the exclusive end index, lc + stride, not a length.
         */
        private void evbelix_stride_actor1(int lc, int interval) {
            S1__S1__S1_S2_L1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = lc; i < interval; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S2_L1__S2_Test s;

        public EvbelixThread_actor2(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, with slot 1 for affinity and quarter 1 for consuming.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int sc = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int interval = sc;
                for (int lc = 0; lc < interval; lc += stride) {
                    evbelix_stride_actor2(lc, lc + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, sc, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, s, sc, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int lc, int interval) {
            S1__S1__S1_S2_L1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = lc; i < interval; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S2_L1__S2_Test s;

        public EvbelixThread_actor3(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1, with slot 2 for affinity and quarter 2 for consuming.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int sc = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int interval = sc;
                for (int lc = 0; lc < interval; lc += stride) {
                    evbelix_stride_actor3(lc, lc + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, sc, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, s, sc, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Fetches the instance and its matching result by the same index, so rs and ss must stay
         * aligned slot by slot.
         */
        private void evbelix_stride_actor3(int lc, int interval) {
            S1__S1__S1_S2_L1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = lc; i < interval; i++) {
                S1__S1__S1_S2_L1__S2_Test s = ss[i];
                III_Result r = rs[i];
                // Touch the result before the actor runs
                int trap = r.evbelix_trap;
                // The local trap is never read after this, so the load of r.evbelix_trap is its
                // only effect.
                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1__S1_S2_L1__S2_Test[] ss;
        III_Result[] rs;
        S1__S1__S1_S2_L1__S2_Test s;

        public EvbelixThread_actor4(S1__S1__S1_S2_L1__S2_Test[] ss, III_Result[] rs, S1__S1__S1_S2_L1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as actor1, with slot 3 for affinity and quarter 3 for consuming.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int sc = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                int interval = sc;
                for (int lc = 0; lc < interval; lc += stride) {
                    evbelix_stride_actor4(lc, lc + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, sc, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, s, sc, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int lc, int interval) {
            S1__S1__S1_S2_L1__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = lc; i < interval; i++) {
                ss[i].actor4();
            }
        }

        /**
         * Drops the arrays and the unused s so the shared state can be collected once all four
         * workers are purged.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
}
