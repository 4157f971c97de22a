/*
 * Runs a four-actor stress harness over S1_L1__S1_S2__S2__S2_Test. Each actor thread calls its own
 * actor method on every element of a shared array of test instances, and arbiter is then called
 * with each III_Result before the result is counted. sanityCheck first runs all four actors once
 * on a single instance, rethrowing any thread failure. It then gives config.adjustStrideCount an
 * estimator that measures allocation and time for a batch size. internalRun starts four
 * CounterThreads that walk the arrays stride by stride, meet at WorkerSync checkpoints, and each
 * round consume and reset their own quarter of the arrays until a round's WorkerSync carries the
 * stopping flag.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

/**
 * Binds Runner to III_Result, so every Counter and CounterThread here counts III_Result values.
 */
public final class S1_L1__S1_S2__S2__S2_Test_jcstress extends Runner<III_Result> {
    /**
     * Holds the barrier for the current round. Each worker reads it once at the start of a round,
     * and between rounds a worker may replace it. The field is volatile so the other workers see
     * the new instance when they read it for the next round.
     */
    volatile WorkerSync workerSync;
    public S1_L1__S1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs before the resource check, so a thread failure surfaces before any
        // sizing work is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }


    /**
     * Runs actor1 once on s, writing into r, inside a VoidThread so that a failure is kept for
     * throwable() rather than lost.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L1__S1_S2__S2__S2_Test t;
        S1_L1__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1_L1__S1_S2__S2__S2_Test t, S1_L1__S1_S2__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor method given the result object; the other three take no
            // argument.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // purge drops the references once the thread has been joined, so the instance and
            // result are no longer reachable through the thread object.
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Same wrapper as the actor1 one, but it calls actor2, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L1__S1_S2__S2__S2_Test t;
        S1_L1__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1_L1__S1_S2__S2__S2_Test t, S1_L1__S1_S2__S2__S2_Test s, III_Result r) {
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
     * Same wrapper, running actor3 once.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L1__S1_S2__S2__S2_Test t;
        S1_L1__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1_L1__S1_S2__S2__S2_Test t, S1_L1__S1_S2__S2__S2_Test s, III_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }
    /**
     * Same wrapper, running actor4 once.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1_L1__S1_S2__S2__S2_Test t;
        S1_L1__S1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1_L1__S1_S2__S2__S2_Test t, S1_L1__S1_S2__S2__S2_Test s, III_Result r) {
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
     * Runs all four actors concurrently on one fresh instance and one result. The threads are
     * joined in order 1 to 4, and the first failure found in that order is rethrown, which skips
     * the remaining joins, the arbiter and the record.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1_L1__S1_S2__S2__S2_Test s = new S1_L1__S1_S2__S2__S2_Test();
        III_Result r = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        // arbiter is called only after all four joins, so it sees every actor's writes; the result
        // is then recorded once.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size elements and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop as the thread's long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        /**
         * Both arrays must hold at least size elements, or the loop throws
         * ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Allocation-measuring counterpart for actor2. rs is held but not read, since actor2 takes no
     * result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor2(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
    /**
     * Allocation-measuring counterpart for actor3, looping over the same size elements.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor3(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Allocation-measuring counterpart for actor4, looping over the same size elements.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor4(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Given to config.adjustStrideCount. Each runWith call adds allocated bytes to result[0] and
     * elapsed nanoseconds to result[1]. It uses += throughout, so repeated calls with the same
     * array accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] result) {
            // initial stats
            long start = System.nanoTime();
            // Taken before the arrays are built, so the allocation total includes the test
            // instances and results themselves.
            long allocStart = AllocProfileSupport.getAllocatedBytes();

            // prepare
            S1_L1__S1_S2__S2__S2_Test[] ss = new S1_L1__S1_S2__S2__S2_Test[size];
            // Every index gets a fresh instance and result, so the four threads share elements
            // only by index.
            III_Result[] rs = new III_Result[size];
            for (int i = 0; i < size; i++) {
                S1_L1__S1_S2__S2__S2_Test s = new S1_L1__S1_S2__S2__S2_Test();
                rs[i] = new III_Result();
                ss[i] = s;
            }

            // fork threads
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            // All four threads start before any join, so the actors run concurrently on the same
            // elements.
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // join
            try {
                // An InterruptedException here is swallowed. That thread's bytes are then not
                // added and it is not purged, but the remaining joins and the arbiter pass still
                // run.
                t1.join();
                // Adds the allocation this worker measured around its own loop on top of the
                // totals taken at the start and end of runWith.
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // pass through
            }

            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // pass through
            }

            try {
                t3.join();
                result[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // pass through
            }

            try {
                t4.join();
                result[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // pass through
            }

            // arbiter runs only after every join has returned or been interrupted, and before any
            // result is recorded.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            // Each of the size results is recorded once, so a batch adds exactly size observations
            // to the counter.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            // final stats
            long end = System.nanoTime();
            long allocEnd = AllocProfileSupport.getAllocatedBytes();

            // The start-to-end readings add to result[0] on top of the per-worker sums, and wall
            // time from before allocation to after recording goes to result[1].
            result[0] += (allocEnd - allocStart);
            result[1] += (end - start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        // The estimator is handed to config, which decides the stride count; this method does not
        // change strideSize or strideCount itself.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total elements per round. With strideSize 100 and strideCount 3 this is 300 instances
        // and 300 results, reused every round.
        int size = config.strideSize * config.strideCount;
        S1_L1__S1_S2__S2__S2_Test[] ss = new S1_L1__S1_S2__S2__S2_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new S1_L1__S1_S2__S2__S2_Test();
            rs[i] = new III_Result();
        }
        // The first barrier is created before any worker starts, with stopping false. Every worker
        // therefore finishes at least one round that resets state, even if config.time is 0.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because later barriers copy control.stopping when they
        // are created.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run continues without affinity for this thread.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        // Each worker gets the same ss and rs arrays. The t argument is null for all four.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> t : threads) t.start();
        // With time 0 or less there is no sleep, and the stop flag is set right after the threads
        // start. Each worker still does the first non-stopping round, then a final round under a
        // barrier created with stopping true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        control.stopping = true;
        // Returns the started, still-running threads. Their counters become available as they
        // finish.
        return threads;
    }

    /**
     * Final consumption for one worker's quarter, with no reset. begin and end are threadId*size/4
     * and (threadId+1)*size/4. For size 10 the four workers get [0,2), [2,5), [5,7), [7,10), which
     * covers every index once with no overlap.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, S1_L1__S1_S2__S2__S2_Test t, int size, int threadId) {
        int begin = (threadId * size / 4);
        int end = ((threadId + 1) * size / 4);
        for (int i = begin; i < end; i++) {
            III_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1L);
        }
    }
    /**
     * Same quarter split as the final consume. After arbiter it zeroes x1 and x2 on the instance
     * and r1, r2, r3 on the result, so the next round starts from zeroed fields. record is called
     * before the result fields are cleared.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, S1_L1__S1_S2__S2__S2_Test t, int size, int threadId) {
        int begin = (threadId * size / 4);
        int end = ((threadId + 1) * size / 4);
        for (int i = begin; i < end; i++) {
            III_Result r = rs[i];
            S1_L1__S1_S2__S2__S2_Test ts = ss[i];
            ts.arbiter(r);
            ts.x1 = 0;
            ts.x2 = 0;
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Non-static inner class, because the loop reads the outer runner's config, control and
     * workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L1__S1_S2__S2__S2_Test t;
        public EvbelixThread_actor1(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, S1_L1__S1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs every stride, then either consumes finally and returns the counter, or
         * consumes with reset and moves to the next barrier. Counts accumulate in one Counter
         * across all rounds.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            S1_L1__S1_S2__S2__S2_Test[] ss;
            III_Result[] rs;
            int end = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Workers 1 to 4 bind to localAffinityMap slots 0 to 3, so the map needs at least
                // four entries when localAffinity is on.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every stride and the stop check in this round use the
                // same barrier even if another worker installs a new one.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                // checkpoint grows by 4, the worker count given to WorkerSync. With strideSize 100
                // and strideCount 3, this worker runs indices 0–99, 100–199 and 200–299, waiting
                // on 4, 8 and 12.
                for (int i = 0; i < end; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stop decision comes from the barrier read at the round start, not from
                // control.stopping directly. That way all four workers make the same choice for
                // the same round.
                if (sync.stopping) {
                    ss = this.ss;
                    rs = this.rs;
                    // threadId 0 here, so this worker consumes the first quarter; workers 2 to 4
                    // pass 1 to 3.
                    evbelix_ni_consume_final(counter, ss, rs, null, end, 0);
                    return counter;
                }
                ss = this.ss;
                rs = this.rs;
                evbelix_consume_reinit(counter, ss, rs, null, end, 0);
                // When tryStartUpdate returns true, this worker installs the next barrier. That
                // barrier copies control.stopping as it stands now, so a stop set during this
                // round takes effect on the next one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate whether or not it created the new barrier.
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 with the matching result for each index in [begin, end) of the current
         * stride.
         */
        private void evbelix_stride_actor1(int begin, int end) {
            S1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = begin; i < end; i++) {
                S1_L1__S1_S2__S2__S2_Test s = ss[i];
                III_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
    /**
     * Worker for actor2, built like the actor1 worker but using affinity slot 1 and threadId 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L1__S1_S2__S2__S2_Test t;
        public EvbelixThread_actor2(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, S1_L1__S1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            S1_L1__S1_S2__S2__S2_Test[] ss;
            III_Result[] rs;
            // Same element count as the other workers, so all four pass the same number of
            // checkpoints per round.
            int end = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < end; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    ss = this.ss;
                    rs = this.rs;
                    // Consumes the second quarter, from size/4 up to 2*size/4.
                    evbelix_ni_consume_final(counter, ss, rs, null, end, 1);
                    return counter;
                }
                ss = this.ss;
                rs = this.rs;
                evbelix_consume_reinit(counter, ss, rs, null, end, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so only ss is indexed here.
         */
        private void evbelix_stride_actor2(int begin, int end) {
            S1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = begin; i < end; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
    /**
     * Worker for actor3, using affinity slot 2 and threadId 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L1__S1_S2__S2__S2_Test t;
        public EvbelixThread_actor3(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, S1_L1__S1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            S1_L1__S1_S2__S2__S2_Test[] ss;
            III_Result[] rs;
            int end = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < end; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    ss = this.ss;
                    rs = this.rs;
                    // Consumes the third quarter, from 2*size/4 up to 3*size/4.
                    evbelix_ni_consume_final(counter, ss, rs, null, end, 2);
                    return counter;
                }
                ss = this.ss;
                rs = this.rs;
                evbelix_consume_reinit(counter, ss, rs, null, end, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each instance in the stride; no result is passed.
         */
        private void evbelix_stride_actor3(int begin, int end) {
            S1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = begin; i < end; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
    /**
     * Worker for actor4, using affinity slot 3 and threadId 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1_L1__S1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L1__S1_S2__S2__S2_Test t;
        public EvbelixThread_actor4(S1_L1__S1_S2__S2__S2_Test[] ss, III_Result[] rs, S1_L1__S1_S2__S2__S2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            S1_L1__S1_S2__S2__S2_Test[] ss;
            III_Result[] rs;
            int end = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < end; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    ss = this.ss;
                    rs = this.rs;
                    // Consumes the last quarter, from 3*size/4 up to size, which takes any
                    // remainder left by the integer division.
                    evbelix_ni_consume_final(counter, ss, rs, null, end, 3);
                    return counter;
                }
                ss = this.ss;
                rs = this.rs;
                evbelix_consume_reinit(counter, ss, rs, null, end, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each instance in the stride; no result is passed.
         */
        private void evbelix_stride_actor4(int begin, int end) {
            S1_L1__S1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = begin; i < end; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
}
