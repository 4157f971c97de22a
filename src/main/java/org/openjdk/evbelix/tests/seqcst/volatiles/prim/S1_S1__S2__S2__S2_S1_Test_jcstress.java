/*
 * Runs a four-actor concurrency test over S1_S1__S2__S2__S2_S1_Test objects and tallies the
 * II_Result outcomes in Counters. sanityCheck first runs each actor once on a shared object. It
 * then calls config.adjustStrideCount with an estimator that times a batch of a given size and
 * measures its allocation. internalRun allocates strideSize*strideCount object/result pairs and
 * starts four worker threads, each applying one actor method across all objects stride by stride;
 * it then waits config.time milliseconds and raises control.stopping. Workers coordinate through
 * the shared volatile workerSync, which is replaced each round, and after each round each worker
 * judges and resets its quarter of the arrays into its own Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

public final class S1_S1__S2__S2__S2_S1_Test_jcstress extends Runner<II_Result> {
    /**
     * Shared by the four worker threads for the current round and swapped for a fresh instance at
     * every round boundary; volatile so that the replacement written by one worker is seen by the
     * others at the top of their next round.
     */
    volatile WorkerSync workerSync;

    public S1_S1__S2__S2__S2_S1_Test_jcstress(ForkedTestConfig c) {
        super(c);
    }

    /**
     * The single-shot API check runs before the resource check; a throwable from any actor in the
     * first step propagates, and the resource check does not run.
     */
    @Override
    public void sanityCheck(Counter<II_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared test object for the API check; the other three APICheck
     * classes differ only in which actor method they call.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_S1__S2__S2__S2_S1_Test t;
        S1_S1__S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor1(S1_S1__S2__S2__S2_S1_Test t, S1_S1__S2__S2__S2_S1_Test s, II_Result r) {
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
         * Drops the references so the finished thread object no longer keeps the test object and
         * result reachable.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_S1__S2__S2__S2_S1_Test t;
        S1_S1__S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor2(S1_S1__S2__S2__S2_S1_Test t, S1_S1__S2__S2__S2_S1_Test s, II_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_S1__S2__S2__S2_S1_Test t;
        S1_S1__S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor3(S1_S1__S2__S2__S2_S1_Test t, S1_S1__S2__S2__S2_S1_Test s, II_Result r) {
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
        S1_S1__S2__S2__S2_S1_Test t;
        S1_S1__S2__S2__S2_S1_Test s;
        II_Result r;

        public EvbelixThread_APICheck_actor4(S1_S1__S2__S2__S2_S1_Test t, S1_S1__S2__S2__S2_S1_Test s, II_Result r) {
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
     * All four actors start on one object before any join, so their calls can overlap. Joins go in
     * actor order and rethrow the first throwable met; in that case the later threads are neither
     * joined nor purged. Only after all four joins does arbiter fill r, which is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<II_Result> counter) throws Throwable {
        S1_S1__S2__S2__S2_S1_Test s = new S1_S1__S2__S2__S2_S1_Test();
        II_Result r = new II_Result();

        VoidThread t;
        VoidThread t0;
        VoidThread t1;
        VoidThread t2;

        t = new EvbelixThread_APICheck_actor1(null, s, r);
        t0 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1 = new EvbelixThread_APICheck_actor3(null, s, r);
        t2 = new EvbelixThread_APICheck_actor4(null, s, r);

        t.start();
        t0.start();
        t1.start();
        t2.start();

        t.join();
        if (t.throwable() != null) {
            throw t.throwable();
        }
        t.purge();

        t0.join();
        if (t0.throwable() != null) {
            throw t0.throwable();
        }
        t0.purge();

        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();

        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();

        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs one actor across a whole batch; internalRun returns the difference between the
     * AllocProfileSupport byte counts read before and after the loop. The actor2 to actor4
     * variants are identical apart from the method called.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - m0;
        }

        /**
         * Calls actor1 on elements 0 to size-1 in order, so size must not exceed ss.length.
         */
        private void evbelix_check_actor1(S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - m0;
        }

        private void evbelix_check_actor2(S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - m0;
        }

        private void evbelix_check_actor3(S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long m0 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - m0;
        }

        private void evbelix_check_actor4(S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures the cost of running the test at a given batch size for config.adjustStrideCount;
     * every outcome it produces is also recorded into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<II_Result> counter;

        public TestResourceEstimator(Counter<II_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to results[0] the bytes reported by the four actor threads, plus those reported on
         * the calling thread from before allocation to after recording. Adds to results[1] the
         * elapsed nanoseconds for the whole batch, including thread start and join, arbiter and
         * record. Both use +=, so repeated calls accumulate into the caller's array.
         */
        @Override
        public void runWith(int size, long[] results) {

            // time0 and m1 are taken before the arrays are built, so object allocation counts in
            // both totals.
            long time0 = System.nanoTime();
            long m1 = AllocProfileSupport.getAllocatedBytes();

            S1_S1__S2__S2__S2_S1_Test[] ss = new S1_S1__S2__S2__S2_S1_Test[size];
            II_Result[] rs = new II_Result[size];

            for (int c = 0; c < size; c++) {
                S1_S1__S2__S2__S2_S1_Test s = new S1_S1__S2__S2__S2_S1_Test();
                II_Result r = new II_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t;
            LongThread t0;
            LongThread t1;
            LongThread t2;

            t = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            t0 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t2 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t.start();
            t0.start();
            t1.start();
            t2.start();

            // An interrupted join skips adding that thread's result and skips its purge, then
            // moves on to the next thread; the arbiter loop below still runs over every object.
            try {
                t.join();
                results[0] += t.result();
                t.purge();
            } catch (InterruptedException e) { /* do nothing */ }

            try {
                t0.join();
                results[0] += t0.result();
                t0.purge();
            } catch (InterruptedException e) { /* do nothing */ }

            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { /* do nothing */ }

            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { /* do nothing */ }

            // Arbiter runs only after all four joins, so each result reflects all four actors'
            // calls on its object; recording follows in a separate pass.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long time1 = System.nanoTime();
            long m2 = AllocProfileSupport.getAllocatedBytes();

            results[0] += m2 - m1;
            results[1] += time1 - time0;
        }
    }

    /**
     * Hands config.adjustStrideCount an estimator that records into the same counter as the API
     * check.
     */
    private void evbelix_sanityCheck_Resource(Counter<II_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Example: strideSize 50 and strideCount 20 give 1000 object/result pairs, shared by all four
     * workers, each walking the whole array with its own actor.
     */
    @Override
    public ArrayList<CounterThread<II_Result>> internalRun() {
        int actors = 4;

        int strSize = config.strideSize;
        int strCount = config.strideCount;
        int size = strSize * strCount;

        S1_S1__S2__S2__S2_S1_Test[] ss = new S1_S1__S2__S2__S2_S1_Test[size];
        II_Result[] rs = new II_Result[size];

        for (int c = 0; c < size; c++) {
            ss[c] = new S1_S1__S2__S2__S2_S1_Test();
            rs[c] = new II_Result();
        }

        // Must be set before the threads start, because each worker reads workerSync at the top of
        // its first round; the first round's WorkerSync is built with false regardless of
        // control.stopping.
        workerSync = new WorkerSync(false, actors, config.spinLoopStyle);
        control.stopping = false;
        // A binding failure is ignored here, so the run continues unpinned; the workers bind
        // themselves separately from config.localAffinityMap.
        if (config.localAffinity) {
            try {
                // default is to bind this thread
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<II_Result>> threads = new ArrayList<>(actors);
        // Each worker is an inner instance, so it reads config, control and workerSync of this
        // runner.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<II_Result> t : threads) {
            t.start();
        }

        // A non-positive config.time skips the wait, and an interrupted sleep ends it early;
        // either way stopping is raised right away.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) { /* do nothing */ }
        }
        // Workers do not read control.stopping directly; it reaches them only through the
        // WorkerSync built at a later round boundary, so the returned threads may still be
        // running.
        control.stopping = true;

        return threads;
    }

    /**
     * Judges and records the objects in one lane of the arrays without resetting them, and is used
     * after a worker's last round. Callers pass the full array length as strSize, and lane 0 to 3
     * selects a quarter.
     */
    public static void evbelix_ni_consume_final(Counter<II_Result> counter,
                                               S1_S1__S2__S2__S2_S1_Test[] objs, II_Result[] res, S1_S1__S2__S2__S2_S1_Test current, int strSize, int lane) {
        // Integer division makes the four lanes contiguous and non-overlapping. Example: strSize
        // 10 gives lanes [0,2), [2,5), [5,7) and [7,10); strSize 3 leaves lane 0 empty as [0,0).
        int startIndex = (lane + 0) * strSize / 4;
        int endIndex = (lane + 1) * strSize / 4;
        for (int index = startIndex; index < endIndex; index++) {
            II_Result r = res[index];
            S1_S1__S2__S2__S2_S1_Test s = objs[index];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between rounds, judges each object in the lane and records its result, then zeroes x1, x2,
     * r1 and r2 so that the next round starts from fresh state on the same objects.
     */
    public static void evbelix_consume_reinit(Counter<II_Result> counter,
                                               S1_S1__S2__S2__S2_S1_Test[] objs, II_Result[] res, S1_S1__S2__S2__S2_S1_Test current, int strSize, int lane) {
        int startIndex = (lane + 0) * strSize / 4;
        int endIndex = (lane + 1) * strSize / 4;
        for (int index = startIndex; index < endIndex; index++) {
            II_Result r = res[index];
            S1_S1__S2__S2__S2_S1_Test s = objs[index];
            // arbiter must run before x1 and x2 are cleared, and record before r1 and r2 are
            // cleared; otherwise the recorded outcome would reflect the reset values instead of
            // the round's.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Worker thread for actor1: it binds to localAffinityMap[0] when local affinity is on and
     * judges lane 0 of the arrays. The other three workers match it except for the actor, map
     * index and lane.
     */
    public class EvbelixThread_actor1 extends CounterThread<II_Result> {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1_S1__S2__S2__S2_S1_Test current;

        public EvbelixThread_actor1(S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1_S1__S2__S2__S2_S1_Test current) {
            super("EvbelixThread_actor1");

            this.ss = ss;
            this.rs = rs;
            this.current = current;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs actor1 over every stride of the whole array, waiting at a checkpoint
         * after each stride. It then either stops, or judges and resets its lane and takes part in
         * replacing workerSync. The Counter is private to this thread and is returned from
         * internalRun.
         */
        private Counter<II_Result> evbelix_iteration_actor1() {
            int strCount = config.strideCount;
            int strSize = config.strideSize;
            int size = strCount * strSize;

            Counter<II_Result> counter = new Counter<>();
            WorkerSync l;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            do {
                // The round uses this snapshot throughout, so a replacement published by a faster
                // worker does not change the checkpoints of the round in progress.
                l = workerSync;

                int cnt = 0;
                for (int c = 0; c < size; c += strSize) {
                    evbelix_stride_actor1(c, c + strSize);
                    // cnt grows by four per stride, one per actor; with strideCount 3 the
                    // checkpoints awaited are 4, 8 and 12.
                    cnt += 4;
                    l.awaitCheckpoint(cnt);
                }

                // The stop flag is checked only after all strides of the round have finished. On
                // stop, reinit is skipped and evbelix_ni_consume_final still records this round's
                // results.
                if (l.stopping)
                    break;

                // Passing size as the stride argument makes the lane a quarter of the whole array
                // rather than of one stride.
                S1_S1__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, current, size, 0);

                // Only a worker for which tryStartUpdate returns true builds the next WorkerSync,
                // carrying control.stopping into it; every worker calls postUpdate whatever the
                // outcome.
                if (l.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                l.postUpdate();
            } while (true);

            // The lane here must match the lane passed to reinit, so that each object is judged by
            // exactly one worker.
            S1_S1__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, current, size, 0);
            return counter;
        }

        /**
         * Copies the fields into locals once, so the loop does not reread them per element; from
         * and to are consecutive strideSize-wide bounds from the round loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = from; i < to; i++) ss[i].actor1();
        }

        /**
         * Called after the thread finishes; clears the references so this thread object no longer
         * keeps the shared arrays reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            current = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but it calls actor2, binds to localAffinityMap[1]
     * and judges lane 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<II_Result> {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1_S1__S2__S2__S2_S1_Test current;

        public EvbelixThread_actor2(S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1_S1__S2__S2__S2_S1_Test current) {
            super("EvbelixThread_actor2");

            this.ss = ss;
            this.rs = rs;
            this.current = current;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<II_Result> evbelix_iteration_actor2() {
            int strCount = config.strideCount;
            int strSize = config.strideSize;
            int size = strCount * strSize;

            Counter<II_Result> counter = new Counter<>();
            WorkerSync l;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            do {
                l = workerSync;

                int cnt = 0;
                for (int c = 0; c < size; c += strSize) {
                    evbelix_stride_actor2(c, c + strSize);
                    cnt += 4;
                    l.awaitCheckpoint(cnt);
                }

                if (l.stopping)
                    break;

                // Lane 1 covers the second quarter, for example [250,500) when size is 1000.
                S1_S1__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, current, size, 1);

                if (l.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                l.postUpdate();
            } while (true);

            S1_S1__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, current, size, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = from; i < to; i++) ss[i].actor2();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            current = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but it calls actor3, binds to localAffinityMap[2]
     * and judges lane 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<II_Result> {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1_S1__S2__S2__S2_S1_Test current;

        public EvbelixThread_actor3(S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1_S1__S2__S2__S2_S1_Test current) {
            super("EvbelixThread_actor3");

            this.ss = ss;
            this.rs = rs;
            this.current = current;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<II_Result> evbelix_iteration_actor3() {
            int strCount = config.strideCount;
            int strSize = config.strideSize;
            int size = strCount * strSize;

            Counter<II_Result> counter = new Counter<>();
            WorkerSync l;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            do {
                l = workerSync;

                int cnt = 0;
                for (int c = 0; c < size; c += strSize) {
                    evbelix_stride_actor3(c, c + strSize);
                    cnt += 4;
                    l.awaitCheckpoint(cnt);
                }

                if (l.stopping)
                    break;

                // Lane 2 of 1000 objects is [500,750).
                S1_S1__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, current, size, 2);

                if (l.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                l.postUpdate();
            } while (true);

            S1_S1__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, current, size, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = from; i < to; i++) ss[i].actor3();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            current = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but it calls actor4, binds to localAffinityMap[3]
     * and judges lane 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<II_Result> {
        S1_S1__S2__S2__S2_S1_Test[] ss;
        II_Result[] rs;
        S1_S1__S2__S2__S2_S1_Test current;

        public EvbelixThread_actor4(S1_S1__S2__S2__S2_S1_Test[] ss, II_Result[] rs, S1_S1__S2__S2__S2_S1_Test current) {
            super("EvbelixThread_actor4");

            this.ss = ss;
            this.rs = rs;
            this.current = current;
        }

        @Override
        public Counter<II_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<II_Result> evbelix_iteration_actor4() {
            int strCount = config.strideCount;
            int strSize = config.strideSize;
            int size = strCount * strSize;

            Counter<II_Result> counter = new Counter<>();
            WorkerSync l;

            // localAffinityMap must have at least four entries when local affinity is on, since
            // this worker reads index 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            do {
                l = workerSync;

                int cnt = 0;
                for (int c = 0; c < size; c += strSize) {
                    evbelix_stride_actor4(c, c + strSize);
                    cnt += 4;
                    l.awaitCheckpoint(cnt);
                }

                if (l.stopping)
                    break;

                S1_S1__S2__S2__S2_S1_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, current, size, 3);

                if (l.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                l.postUpdate();
            } while (true);

            // Lane 3 ends at size, so the last objects are judged; for size 10 it is [7,10).
            S1_S1__S2__S2__S2_S1_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, current, size, 3);
            return counter;
        }

        private void evbelix_stride_actor4(int from, int to) {
            S1_S1__S2__S2__S2_S1_Test[] ss = this.ss;
            II_Result[] rs = this.rs;
            for (int i = from; i < to; i++) ss[i].actor4();
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            current = null;
        }
    }
}
