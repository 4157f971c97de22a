/*
 * Runs the four actor methods of L1_S2__S1__S1_L1__S2_Test at the same time on many state and
 * result pairs, and tallies the outcomes that arbiter writes into each LLLL_Result. sanityCheck
 * first runs every actor once on a single pair in four threads. It then hands an estimator to the
 * config, which builds arrays of a given size, runs the actors over them, and adds allocated bytes
 * and elapsed nanoseconds into a samples array. internalRun allocates strideSize * strideCount
 * pairs, starts four CounterThreads sharing one WorkerSync, sleeps for the configured time and
 * then raises control.stopping. Each worker walks all pairs stride by stride, then arbitrates,
 * records and resets its own quarter of them; a fresh WorkerSync is published each round until a
 * round's sync carries the stopping flag.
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

public final class L1_S2__S1__S1_L1__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Read by every worker at the start of each round and replaced between rounds by whichever
     * worker wins tryStartUpdate, so it is volatile to make the new instance visible to the other
     * three threads.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S1_L1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state, writing into the shared result; purge clears the held
     * references after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1_L1__S2_Test t;
        L1_S2__S1__S1_L1__S2_Test s; LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1_L1__S2_Test t, L1_S2__S1__S1_L1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null; this.r = null;
        }
    }

    /**
     * actor2 takes no result argument, so r is held here only so that purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1_L1__S2_Test t;
        L1_S2__S1__S1_L1__S2_Test s; LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1_L1__S2_Test t, L1_S2__S1__S1_L1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null; this.r = null;
        }
    }

    /**
     * Same pattern as the actor1 check thread, but calls actor3 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1_L1__S2_Test t;
        L1_S2__S1__S1_L1__S2_Test s; LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1_L1__S2_Test t, L1_S2__S1__S1_L1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null; this.r = null;
        }
    }

    /**
     * Calls actor4, which, like actor2, takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1_L1__S2_Test t;
        L1_S2__S1__S1_L1__S2_Test s; LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1_L1__S2_Test t, L1_S2__S1__S1_L1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s; this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null; this.r = null;
        }
    }

    /**
     * All four threads are started before any is joined, so the actors can overlap on the one
     * state object. Joins run in order t1 to t4, and the first throwable found is rethrown at
     * once, which leaves any later threads unjoined and unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_S2__S1__S1_L1__S2_Test s = new L1_S2__S1__S1_L1__S2_Test();
        LLLL_Result r = new LLLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        if (t1.throwable() != null) { throw t1.throwable(); }
        t1.purge();

        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); }
        t2.purge();

        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); }
        t3.purge();

        t4.join();
        if (t4.throwable() != null) { throw t4.throwable(); }
        t4.purge();

        // arbiter runs only after all four joins, so it reads the state after every actor has
        // finished; the single outcome is then recorded with a count of 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first count pairs and returns the difference between the
     * getAllocatedBytes readings taken before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        LLLL_Result[] rs; int count;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1_L1__S2_Test[] ss, LLLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs; this.count = count;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Both arrays must hold at least count entries, or this loop throws
         * ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(L1_S2__S1__S1_L1__S2_Test[] ss, LLLL_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * count is left as is; only the array references are cleared.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, but calls actor2 and never reads rs.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        LLLL_Result[] rs; int count;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1_L1__S2_Test[] ss, LLLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs; this.count = count;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_S2__S1__S1_L1__S2_Test[] ss, LLLL_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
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
     * Same measurement, calling actor3 with the matching result at each index.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        LLLL_Result[] rs; int count;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1_L1__S2_Test[] ss, LLLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs; this.count = count;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_S2__S1__S1_L1__S2_Test[] ss, LLLL_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same measurement, calling actor4, which ignores rs.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        LLLL_Result[] rs; int count;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1_L1__S2_Test[] ss, LLLL_Result[] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs; this.count = count;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_S2__S1__S1_L1__S2_Test[] ss, LLLL_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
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
     * Gives the config a way to time a trial run of a given size; every outcome from those runs
     * goes into the counter passed to sanityCheck.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * samples[0] collects bytes and samples[1] collects nanoseconds, both by addition, so
         * repeated calls add up. samples[0] receives the four per-thread deltas plus the outer
         * delta taken from allocStart to allocStop.
         */
        @Override
        public void runWith(int size, long[] samples) {
            long start = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();

            // The arrays and pairs are built after allocStart and start are read, so their
            // allocation and construction time count toward this sample.
            L1_S2__S1__S1_L1__S2_Test[] ss = new L1_S2__S1__S1_L1__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S1_L1__S2_Test s = new L1_S2__S1__S1_L1__S2_Test();
                LLLL_Result r = new LLLL_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // All four threads share the same arrays, and each one walks every index from 0 to
            // size.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's result is not added and it is not purged;
            // the method moves on to the next thread.
            try {
                t1.join();
                samples[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }

            try {
                t2.join();
                samples[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }

            try {
                t3.join();
                samples[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }

            try {
                t4.join();
                samples[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) { }

            // Arbitration starts only after the joins, so each arbiter call sees its pair after
            // all four actors have touched it.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            // Each outcome is recorded once with a count of 1, giving size records for this call.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1L);
            }

            long stop = System.nanoTime();
            long allocStop = AllocProfileSupport.getAllocatedBytes();

            // The outer delta is added after the per-thread deltas, so samples[0] ends as their
            // sum plus this span.
            samples[0] += (allocStop - allocStart);
            samples[1] += (stop - start);
        }
    }

    /**
     * The estimator wraps the same counter, so outcomes recorded during the config's stride
     * adjustment go into the sanity-check tally.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Example: strideSize 100 and strideCount 4 give 400 pairs; the int product overflows if
        // it exceeds Integer.MAX_VALUE.
        int totalRuns = config.strideSize * config.strideCount;

        L1_S2__S1__S1_L1__S2_Test[] ss = new L1_S2__S1__S1_L1__S2_Test[totalRuns];
        LLLL_Result[] rs = new LLLL_Result[totalRuns];

        for (int i = 0; i < totalRuns; i++) {
            ss[i] = new L1_S2__S1__S1_L1__S2_Test();
            rs[i] = new LLLL_Result();
        }

        // The first round is built with stopping set to false, and its count of 4 matches the four
        // worker threads added below.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, because workers copy control.stopping into each new
        // WorkerSync they create.
        control.stopping = false;

        // Binding is attempted on the calling thread, and any Exception from tryBind is ignored,
        // so the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { }
        }

        // Each worker is given null as its test instance; that value is passed through to the
        // consume methods as s.
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread thread : threads) {
            thread.start();
        }

        // With a time of zero or less, stopping is raised right away; an interrupt only ends the
        // wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // Workers do not read this flag directly. The next worker to rebuild workerSync copies it
        // into the new sync, so at least one further full round runs before the workers exit.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits the indices into four ranges by actorId. Example: with totalRuns 10, actor 0 gets 0
     * to 2, actor 1 gets 2 to 5, actor 2 gets 5 to 7 and actor 3 gets 7 to 10. The four ranges for
     * actorId 0 to 3 cover every index exactly once, because each end equals the next start.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter,
            L1_S2__S1__S1_L1__S2_Test[] states,
            LLLL_Result[] results,
            L1_S2__S1__S1_L1__S2_Test s,
            int totalRuns,
            int actorId) {

        int start  = actorId * totalRuns / 4;
        int end    = (actorId + 1) * totalRuns / 4;

        for (int i = start; i < end; i++) {
            LLLL_Result r = results[i];
            states[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume, but also resets each pair after recording
     * it so the next round reuses the objects. x1 and x2 are cleared right after arbiter reads
     * them, and r's fields are cleared only after counter.record has run.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter,
            L1_S2__S1__S1_L1__S2_Test[] states,
            LLLL_Result[] results,
            L1_S2__S1__S1_L1__S2_Test s,
            int totalRuns,
            int actorId) {

        int start  = actorId * totalRuns / 4;
        int end    = (actorId + 1) * totalRuns / 4;

        for (int i = start; i < end; i++) {

            LLLL_Result r = results[i];
            L1_S2__S1__S1_L1__S2_Test ss = states[i];
            ss.arbiter(r);

            ss.x1 = null;
            ss.x2 = null;

            counter.record(r, 1);

            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * This is an inner class, so it reads config, workerSync and control from the enclosing runner
     * instance.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1_L1__S2_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S1_L1__S2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1_L1__S2_Test test) {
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
         * Example: stride 100 and totalRuns 400 give four strides with checkpoints 4, 8, 12 and
         * 16. The step of 4 equals the worker count given to every WorkerSync. If totalRuns is 0,
         * the stride loop is skipped and the checkpoint stays 0.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int totalRuns = config.strideSize * config.strideCount;
            int stride    = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Actor 1 uses slot 0 of the affinity map; the other workers use slots 1, 2 and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // workerSync is read once per round, so a replacement published by another worker
                // during this round does not change the sync this worker waits on.
                WorkerSync sync  = workerSync;
                int checkpoint   = 0;

                int start = 0;
                while (start < totalRuns) {
                    // Because totalRuns is strideSize * strideCount, the last end lands exactly on
                    // totalRuns and never runs past the arrays.
                    int end = start + stride;
                    evbelix_stride_actor1(start, end);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                    start += stride;
                }

                // The stopping value was fixed when this round's sync was built. When it is set,
                // the worker does a final consume without resetting and leaves the loop.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, this.test, totalRuns, 0);
                    break;
                }

                // Actor 1 passes actorId 0, so it arbitrates and resets only the first quarter of
                // the pairs.
                evbelix_consume_reinit(counter, ss, rs, this.test, totalRuns, 0);

                // Only a worker for which tryStartUpdate returns true builds the next sync,
                // copying the current control.stopping into it. Every worker calls postUpdate
                // whether or not it won.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 for each index in [start, end) using this thread's copies of the shared
         * arrays.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S1__S1_L1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S2__S1__S1_L1__S2_Test s = ss[i];
                LLLL_Result r = rs[i];
                int trap = r.evbelix_trap;

                s.actor1(r);
            }
        }

        /**
         * Clears the array and test references; the counter returned by internalRun is not held
         * here.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            this.test = null;
        }
    }

    /**
     * Same round and stride loop as actor 1, using affinity slot 1 and consuming quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1_L1__S2_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S1_L1__S2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1_L1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int totalRuns = config.strideSize * config.strideCount;
            int stride    = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync  = workerSync;
                int checkpoint   = 0;

                int start = 0;
                while (start < totalRuns) {
                    int end = start + stride;
                    evbelix_stride_actor2(start, end);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                    start += stride;
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, this.test, totalRuns, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, this.test, totalRuns, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * actor2 takes no result argument, so only the state array is indexed.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1__S1_L1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S2__S1__S1_L1__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            this.test = null;
        }
    }

    /**
     * Same round and stride loop as actor 1, using affinity slot 2 and consuming quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1_L1__S2_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S1_L1__S2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1_L1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int totalRuns = config.strideSize * config.strideCount;
            int stride    = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync  = workerSync;
                int checkpoint   = 0;

                int start = 0;
                while (start < totalRuns) {
                    int end = start + stride;
                    evbelix_stride_actor3(start, end);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                    start += stride;
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, this.test, totalRuns, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, this.test, totalRuns, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Passes each index's result to actor3, as actor 1 does with actor1.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1__S1_L1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S2__S1__S1_L1__S2_Test s = ss[i];
                LLLL_Result r = rs[i];
                int trap = r.evbelix_trap;

                s.actor3(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            this.test = null;
        }
    }

    /**
     * Same round and stride loop as actor 1, using affinity slot 3 and consuming the last quarter,
     * which ends at totalRuns.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1_L1__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1_L1__S2_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S1_L1__S2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1_L1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int totalRuns = config.strideSize * config.strideCount;
            int stride    = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync  = workerSync;
                int checkpoint   = 0;

                int start = 0;
                while (start < totalRuns) {
                    int end = start + stride;
                    evbelix_stride_actor4(start, end);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                    start += stride;
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, this.test, totalRuns, 3);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, this.test, totalRuns, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * actor4 takes no result argument, so, as with actor2, only the state array is indexed.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S1__S1_L1__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                L1_S2__S1__S1_L1__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            this.test = null;
        }
    }
}
