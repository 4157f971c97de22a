/*
 * Runs a four-actor concurrency test over arrays of test objects and result holders, and counts
 * how often each result outcome appears. sanityCheck first runs every actor once on a single
 * instance and rethrows any actor failure, then passes a resource estimator to the config to size
 * the strides. internalRun builds size = strideSize * strideCount instances and starts four
 * CounterThreads, each running one actor across all instances in stride-sized steps; it then
 * sleeps for config.time milliseconds and sets control.stopping. The workers share the volatile
 * workerSync and meet at a checkpoint after every stride, and at the end of each round every
 * worker runs arbiter and records results for its own quarter of the indices.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * Extends Runner with LLL_Result, so every Counter in this class tallies the LLL_Result values
 * that arbiter fills in.
 */
public final class L1_S2_S1__S1__S1__S2_Test_jcstress extends Runner<LLL_Result> {

    // Checkpoint-driven flow-control for Runners
    volatile WorkerSync workerSync;

    public L1_S2_S1__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> result) throws Throwable {
        // The API check runs before the resource check, so an actor that throws on a single
        // instance fails the run before any stride sizing starts.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the single shared instance. actor1 is the only actor method here that is
     * called with the result object.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_S1__S1__S1__S2_Test t;
        L1_S2_S1__S1__S1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_S1__S1__S1__S2_Test t, L1_S2_S1__S1__S1__S2_Test s, LLL_Result r) {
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
         * The sanity check calls purge only after a join, and only when the thread ended without a
         * throwable, since a throwable is rethrown first.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 thread, but actor2 takes no arguments, so its effect shows only
     * when arbiter later reads the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_S1__S1__S1__S2_Test t;
        L1_S2_S1__S1__S1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_S1__S1__S1__S2_Test t, L1_S2_S1__S1__S1__S2_Test s, LLL_Result r) {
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
     * Runs actor3 once with no arguments; its writes are seen only through the shared instance
     * when arbiter runs after all four joins.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_S1__S1__S1__S2_Test t;
        L1_S2_S1__S1__S1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_S1__S1__S1__S2_Test t, L1_S2_S1__S1__S1__S2_Test s, LLL_Result r) {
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
     * Runs actor4 once with no arguments, on the same instance that the other three API-check
     * threads use.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2_S1__S1__S1__S2_Test t;
        L1_S2_S1__S1__S1__S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2_S1__S1__S1__S2_Test t, L1_S2_S1__S1__S1__S2_Test s, LLL_Result r) {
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
     * All four threads start before any join, so the actors can overlap on the one instance. The
     * joins go in actor order; the first throwable found is rethrown, which skips the remaining
     * joins, arbiter and the record.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> result) throws Throwable {
        L1_S2_S1__S1__S1__S2_Test s = new L1_S2_S1__S1__S1__S2_Test(); LLL_Result r = new LLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable(); t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable(); t4.purge();
        // arbiter runs only after all four joins have returned cleanly, and its single outcome is
        // recorded with count 1.
        s.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Runs actor1 across all size instances and returns the bytes allocated during that loop,
     * taken as the difference of two AllocProfileSupport readings; for example, readings of 1000
     * and 1400 give 400.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_S1__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_S1__S1__S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * Visits indices 0 to size-1 in order and pairs ss[c] with rs[c], so both arrays need at
         * least size entries.
         */
        private void evbelix_check_actor1(L1_S2_S1__S1__S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_S1__S1__S1__S2_Test s = ss[c];
                LLL_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Same allocation measurement as the actor1 thread, but only actor2 runs, and the loop reads
     * only the instance array.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_S1__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_S1__S1__S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_S2_S1__S1__S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_S1__S1__S1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Allocation-measuring runner for actor3 over all size instances, built like the actor2
     * thread.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_S1__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_S1__S1__S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_S2_S1__S1__S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_S1__S1__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Allocation-measuring runner for actor4 over all size instances; its byte count is the last
     * of the four that runWith adds to consumed[0].
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2_S1__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2_S1__S1__S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_S2_S1__S1__S1__S2_Test[] ss, LLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_S1__S1__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator passed to config.adjustStrideCount. Each runWith call does one full round at the
     * given size, records its outcomes into counter, and adds bytes to consumed[0] and elapsed
     * nanoseconds to consumed[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] consumed) {
            // Time and allocation are read before the arrays are built, so the final deltas cover
            // building the instances, running arbiter and recording, not only the actor threads.
            long lastTime = System.nanoTime();
            long seenAlloc = AllocProfileSupport.getAllocatedBytes();

            L1_S2_S1__S1__S1__S2_Test[] ss = new L1_S2_S1__S1__S1__S2_Test[size];
            LLL_Result[] rs = new LLL_Result[size];

            // Every slot gets its own new instance and result, so no two indices share state.
            for (int c = 0; c < size; c++) {
                L1_S2_S1__S1__S1__S2_Test s = new L1_S2_S1__S1__S1__S2_Test();
                LLL_Result r = new LLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's result and purge, but the later joins still
            // go ahead, and that thread's bytes are then missing from consumed[0].
            try {
                t1.join();
                // For example, if the four threads report 400, 0, 120 and 80 bytes, consumed[0]
                // grows by 600 before the whole-call delta below is added.
                consumed[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t2.join();
                consumed[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t3.join();
                consumed[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t4.join();
                consumed[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // pass
            }

            // arbiter runs for every index only after all four joins were attempted, and then each
            // result is recorded once with count 1.
            for (int c = 0; c < size; c++) {
                L1_S2_S1__S1__S1__S2_Test s = ss[c];
                LLL_Result r = rs[c];
                s.arbiter(r);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long newTime = System.nanoTime();
            long newAlloc = AllocProfileSupport.getAllocatedBytes();
            // This delta spans the whole call and is added on top of the per-thread sums above, so
            // consumed[0] counts the actor loops' bytes once in each.
            consumed[0] += (newAlloc - seenAlloc);
            consumed[1] += (newTime - lastTime);

        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        // adjustStrideCount decides how often and at which sizes runWith is called; every round it
        // runs is recorded into the same counter that the API check used.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        // size is always a whole multiple of strideSize, so the workers' strides cover the arrays
        // exactly. For example, strideSize 10 and strideCount 5 give 50 instances in 5 strides.
        int size = config.strideSize * config.strideCount;

        L1_S2_S1__S1__S1__S2_Test[] ss = new L1_S2_S1__S1__S1__S2_Test[size];
        LLL_Result[] rs = new LLL_Result[size];

        for (int c = 0; c < size; c++) {
            L1_S2_S1__S1__S1__S2_Test s = new L1_S2_S1__S1__S1__S2_Test();
            LLL_Result r = new LLL_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // Built with stopping false and 4 parties, which matches the four worker threads and the
        // step of 4 in their checkpoint counters.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so any WorkerSync a worker builds before the sleep
        // ends carries stopping false.
        control.stopping = false;

        // A binding failure is swallowed, and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // oh well
            }
        }

        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        // All four workers get the same two arrays and a null test, so index c of each array is
        // shared by all four actors.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLL_Result> t : threads) t.start();

        // With a time of 0 or less there is no sleep and stopping is set at once. Even then, the
        // first WorkerSync was built with stopping false, so each worker finishes at least one
        // full round with the reinit consume.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass-through
            }
        }
        // Workers never read this flag directly. It reaches them only when a worker builds the
        // next WorkerSync, so the round in progress finishes, and the following round then ends
        // with the final consume.
        control.stopping = true;

        // The threads are returned while still running; each one hands back its own Counter from
        // internalRun.
        return threads;
    }

    /**
     * Splits the indices into four contiguous chunks by cpu; for example, size 50 gives 0-11,
     * 12-24, 25-36 and 37-49 for cpu 0 to 3. Neighbouring workers compute the same boundary, so
     * every index is scored by exactly one worker. The fields are left as they are, because this
     * variant runs only on the stopping round.
     */
    public static void evbelix_ni_consume_final(Counter<LLL_Result> counter, L1_S2_S1__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S1__S1__S1__S2_Test test, int size, int cpu) {
        int chunkStart = cpu * size / 4;
        int chunkEnd   = (cpu + 1) * size / 4;
        for (int c = chunkStart; c < chunkEnd; c++) {
            LLL_Result r = rs[c];
            // Accumulate the result
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Same quarter split as evbelix_ni_consume_final, but after counting it clears the test and
     * result fields so that the next round starts from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLL_Result> counter, L1_S2_S1__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S1__S1__S1__S2_Test test, int size, int cpu) {
        int chunkStart = cpu * size / 4;
        int chunkEnd   = (cpu + 1) * size / 4;
        for (int c = chunkStart; c < chunkEnd; c++) {
            LLL_Result r = rs[c];
            // Accumulate the result, then reset state for the next round
            L1_S2_S1__S1__S1__S2_Test test2 = ss[c];
            test2.arbiter(r);
            test2.x1 = null;
            test2.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
        }
    }


    /**
     * Worker for actor1. It runs actor1 on every index stride by stride, keeps in step with the
     * other three workers through workerSync, and accumulates its own Counter across rounds, which
     * it returns once a round ends with stopping set.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        L1_S2_S1__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2_S1__S1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_S2_S1__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int chunks = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();

            // Binds to entry 0 of localAffinityMap. The other workers use entries 1 to 3, so the
            // map needs at least four entries when localAffinity is on.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Cache volatile access
                WorkerSync sync = workerSync;
                int checkpoint = 0; // checkpoint counter

                // strides loop
                for (int c = 0; c < size; c += chunks) {
                    evbelix_stride_actor1(c, c + chunks);
                    // The target rises by 4 per stride, one per worker; for example, 5 strides
                    // wait on 4, 8, 12, 16 and 20.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // stopping comes from the WorkerSync captured at the start of this round, not from
                // control.stopping. On a stopping round the worker scores its quarter without
                // clearing it and returns its counter.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }

                // On any other round the worker scores its quarter and clears it, because the next
                // round reuses the same instances.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // When tryStartUpdate returns true, this worker publishes the next WorkerSync with
                // the current control.stopping. postUpdate is then called by every worker, whether
                // its update attempt succeeded or not.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Processes indices from from, inclusive, up to to, exclusive, reading the arrays through
         * locals copied from the fields.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2_S1__S1__S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2_S1__S1__S1__S2_Test s = ss[c];
                LLL_Result r = rs[c];
                // Touch the trap field before the action
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the shared arrays and test so that this thread object no longer holds them.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Worker for actor2, built like the actor1 worker, but it uses affinity entry 1 and scores the
     * second quarter of the indices.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        L1_S2_S1__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2_S1__S1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_S2_S1__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int chunks = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Cache volatile access
                WorkerSync sync = workerSync;
                int checkpoint = 0; // checkpoint counter

                // strides loop
                for (int c = 0; c < size; c += chunks) {
                    evbelix_stride_actor2(c, c + chunks);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 with no arguments on each instance in the stride; the result array is
         * copied to a local but not read.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S2_S1__S1__S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2_S1__S1__S1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Worker for actor3. It uses affinity entry 2, scores the third quarter, and follows the same
     * checkpoint and update protocol as the other workers.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        L1_S2_S1__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2_S1__S1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_S2_S1__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int chunks = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Cache volatile access
                WorkerSync sync = workerSync;
                int checkpoint = 0; // checkpoint counter

                // strides loop
                for (int c = 0; c < size; c += chunks) {
                    evbelix_stride_actor3(c, c + chunks);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 with no arguments on each instance from from to to, exclusive.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S2_S1__S1__S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2_S1__S1__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
    /**
     * Worker for actor4. It uses affinity entry 3 and scores the last quarter, whose end is
     * exactly size, so no trailing index is left unscored.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        L1_S2_S1__S1__S1__S2_Test[] ss;
        LLL_Result[] rs;
        L1_S2_S1__S1__S1__S2_Test test;

        public EvbelixThread_actor4(L1_S2_S1__S1__S1__S2_Test[] ss, LLL_Result[] rs, L1_S2_S1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int chunks = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                // Cache volatile access
                WorkerSync sync = workerSync;
                int checkpoint = 0; // checkpoint counter

                // strides loop
                for (int c = 0; c < size; c += chunks) {
                    evbelix_stride_actor4(c, c + chunks);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    // With cpu 3 the chunk ends at 4 * size / 4, which is exactly size, so the
                    // final consume reaches the last index.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each instance in the stride. The strides always end within the arrays
         * because size is a whole multiple of the stride length.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_S2_S1__S1__S1__S2_Test[] ss = this.ss;
            LLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2_S1__S1__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }
}
