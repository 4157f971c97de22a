/*
 * Runs the three actors of L1_L2_L3__S2_S1__S3_Test at the same time over large arrays of
 * instances and counts the six-int outcomes that the arbiter leaves. sanityCheck first runs every
 * actor once on one instance. It then lets config size the strides through TestResourceEstimator,
 * which runs whole batches and measures bytes and time. internalRun builds strideSize*strideCount
 * instances, starts one CounterThread per actor, sleeps for config.time and then raises
 * control.stopping. Each worker walks all instances stride by stride and meets the others at a
 * WorkerSync checkpoint after each stride. At the end of each pass it arbitrates, records and
 * resets its own third, and one worker swaps in a new shared WorkerSync for the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIIII_Result;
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
 * Drives three workers over shared arrays of test instances. Each worker runs one actor across
 * every instance per pass, then arbitrates and counts its own third of the results.
 */
public final class L1_L2_L3__S2_S1__S3_Test_evbelix extends Runner<IIIIII_Result> {
    /**
     * Volatile because every worker rereads it at the start of each pass, and any one of them may
     * swap in a new instance between passes.
     */
    volatile WorkerSync workerSync;


    /**
     * config here and control below are inherited from Runner; the constructor only passes config
     * up.
     */
    public L1_L2_L3__S2_S1__S3_Test_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor that throws fails fast on a single
     * instance before any sizing runs.
     */
    @Override
    public void sanityCheck(Counter<IIIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs one actor once on one instance for the API check. The owner reference is unused here
     * and is always passed as null.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_L3__S2_S1__S3_Test owner;
        L1_L2_L3__S2_S1__S3_Test test;
        IIIIII_Result result;

        public EvbelixThread_APICheck_actor1(L1_L2_L3__S2_S1__S3_Test owner, L1_L2_L3__S2_S1__S3_Test test, IIIIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        @Override
        public void purge() {
            // Called only after the join and a null throwable(), so a thread that threw keeps its
            // references.
            owner = null;
            test = null;
            result = null;
        }
    }
    /**
     * Same as the actor1 variant but calls actor2, which takes no result; result is stored but
     * internalRun never reads it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_L3__S2_S1__S3_Test owner;
        L1_L2_L3__S2_S1__S3_Test test;
        IIIIII_Result result;

        public EvbelixThread_APICheck_actor2(L1_L2_L3__S2_S1__S3_Test owner, L1_L2_L3__S2_S1__S3_Test test, IIIIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }
    /**
     * Same pattern for actor3, which also takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_L3__S2_S1__S3_Test owner;
        L1_L2_L3__S2_S1__S3_Test test;
        IIIIII_Result result;

        public EvbelixThread_APICheck_actor3(L1_L2_L3__S2_S1__S3_Test owner, L1_L2_L3__S2_S1__S3_Test test, IIIIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            owner = null;
            test = null;
            result = null;
        }
    }

    /**
     * All three actors share one instance and one result. Only the first thread that threw, in
     * join order, is rethrown.
     */
    private void evbelix_sanityCheck_API(Counter<IIIIII_Result> counter) throws Throwable {
        // One instance and one result are shared by all three actors, as in a single iteration of
        // the main run.
        L1_L2_L3__S2_S1__S3_Test test = new L1_L2_L3__S2_S1__S3_Test();
        IIIIII_Result result = new IIIIII_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, test, result);
        // All three start before any join, so the actors can interleave on the one shared
        // instance.
        a1.start();
        a2.start();
        a3.start();
        // Joins go in a fixed order, so a throw from a1 is reported even when a2 or a3 also
        // failed.
        a1.join();
        // A throw here skips the remaining joins, so a2 and a3 may still be running when the
        // exception leaves this method.
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
        // The arbiter runs only after every actor has joined, so it sees all their writes.
        test.arbiter(result);
        // One sample with weight 1 goes into the same counter that the sizing runs add to
        // afterwards.
        counter.record(result, 1L);
    }

    /**
     * Runs one actor across all instances and reports the allocated-byte counter's change over
     * that run.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_L3__S2_S1__S3_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_L3__S2_S1__S3_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The delta covers just the loop over instances 0 to size-1; size must not exceed the
            // length of either array.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(L1_L2_L3__S2_S1__S3_Test[] ss, IIIIII_Result[] rs, int size) {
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
    /**
     * Same as the actor1 variant but drives actor2, which takes no result; rs is stored but never
     * indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_L3__S2_S1__S3_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_L3__S2_S1__S3_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_L2_L3__S2_S1__S3_Test[] ss, IIIIII_Result[] rs, int size) {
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
     * Same again for actor3; rs is likewise never indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_L3__S2_S1__S3_Test[] ss;
        IIIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_L3__S2_S1__S3_Test[] ss, IIIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_L2_L3__S2_S1__S3_Test[] ss, IIIIII_Result[] rs, int size) {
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
     * Used by config.adjustStrideCount to measure what running a given number of instances costs.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * result[0] accumulates bytes and result[1] nanoseconds. It adds to both rather than
         * overwriting them.
         */
        @Override
        public void runWith(int count, long[] result) {
            // Both readings are taken before the arrays are built, so the allocation and
            // construction of count instances fall inside the time and byte totals.
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            // A count of 0 gives empty arrays: the threads loop zero times and nothing is
            // recorded, but the elapsed time is still added.
            L1_L2_L3__S2_S1__S3_Test[] ss = new L1_L2_L3__S2_S1__S3_Test[count];
            IIIIII_Result[] rs = new IIIIII_Result[count];
            for (int c = 0; c < count; c++) {
                L1_L2_L3__S2_S1__S3_Test s = new L1_L2_L3__S2_S1__S3_Test();
                IIIIII_Result r = new IIIIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // Unlike the main run, each thread here walks the whole array in one go, with no
            // checkpoints between strides.
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);

            // Starting all three before joining lets the actors overlap on the same instances, as
            // they do in the real run.
            a1.start();
            a2.start();
            a3.start();

            // An interrupted join is swallowed. That actor's bytes are then left out and its purge
            // is skipped.
            try {
                a1.join();
                result[0] += a1.result();
                a1.purge();
            } catch (InterruptedException ie) {}
            try {
                a2.join();
                result[0] += a2.result();
                a2.purge();
            } catch (InterruptedException ie) {}
            try {
                a3.join();
                result[0] += a3.result();
                a3.purge();
            } catch (InterruptedException ie) {}

            // Arbitration waits until all three joins so the actors' writes are complete.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Recording follows a separate arbitration loop, and every instance adds one sample,
            // so count 500 adds 500.
            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1L);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // Each actor's own delta is already in result[0], and this adds the delta for the
            // whole run.
            result[0] += (endBytes - startBytes);
            // result[1] gets the wall time of the whole call, from before allocation to after
            // recording.
            result[1] += (endTime - startTime);
        }
     }

    private void evbelix_sanityCheck_Resource(Counter<IIIIII_Result> counter) throws Throwable {
        // Every runWith call records its outcomes into counter, so the sanity-check counter also
        // holds the outcomes of the sizing runs.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIIII_Result>> internalRun() {
        // One instance per iteration, and strides tile it exactly. For example, strideSize 100 and
        // strideCount 10 give 1000 instances in 10 strides.
        int iters = config.strideSize * config.strideCount;
        // The arrays are filled once here and reused for every pass; consume_reinit zeroes the
        // fields instead of allocating new objects.
        L1_L2_L3__S2_S1__S3_Test[] ss = new L1_L2_L3__S2_S1__S3_Test[iters];
        IIIIII_Result[] rs = new IIIIII_Result[iters];

        // Instance c and result c always belong together, and every loop over these arrays indexes
        // both with the same c.
        for (int c = 0; c < iters; c++) {
            ss[c] = new L1_L2_L3__S2_S1__S3_Test();
            rs[c] = new IIIIII_Result();
        }

        // Three parties, one per actor thread. It starts as not stopping, so every worker runs at
        // least one full pass through consume_reinit.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Must be cleared before the workers start, since the next WorkerSync copies this flag.
        control.stopping = false;

        // Binding here is best effort. A failure only loses the pinning.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }
        // The list holds one worker per actor, and each worker hardcodes its own slice index and
        // affinity entry: 0, 1 and 2.
        ArrayList<CounterThread<IIIIII_Result>> threads = new ArrayList<>(3);
        // All three workers share the same ss and rs arrays; the s argument is null and the
        // workers never read that field.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread<IIIIII_Result> thread : threads) {
            thread.start();
        }

        // With a time of zero or less there is no sleep, and stopping is raised at once.
        if (config.time > 0) {
            try {
                // An interrupted sleep is swallowed, which ends the run early instead of failing
                // it.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }

        // Workers see this only when the next WorkerSync is built from it, so they always finish
        // the current pass.
        control.stopping = true;

        // The workers are still running here, and the caller collects their counters.
        return threads;
    }

    /**
     * Worker index takes slice [index*count/3, (index+1)*count/3). The three slices cover every
     * instance once without overlap.
     */
    public static void evbelix_ni_consume_final(Counter<IIIIII_Result> counter, L1_L2_L3__S2_S1__S3_Test[] ss, IIIIII_Result[] rs, L1_L2_L3__S2_S1__S3_Test s, int count, int index) {
        // With count 1000 the slices are 0..333, 333..666 and 666..1000.
        int start = (index + 0) * count / 3;
        int end   = (index + 1) * count / 3;
        // ss and rs are the full arrays, but only indices start to end-1 are touched, so the three
        // workers never write the same result.
        for (int c = start; c < end; c++) {
            IIIIII_Result r = rs[c];
            ss[c].arbiter(r);
            // Each instance adds exactly one sample, with weight 1, to this worker's counter.
            counter.record(r, 1L);
        }
    }
    /**
     * Same slicing as the final pass, but it also zeroes state and results so the next pass starts
     * from defaults.
     */
    public static void evbelix_consume_reinit(Counter<IIIIII_Result> counter, L1_L2_L3__S2_S1__S3_Test[] ss, IIIIII_Result[] rs, L1_L2_L3__S2_S1__S3_Test s, int count, int index) {
        // Multiplying before dividing makes the last end equal count even when count is not a
        // multiple of 3: count 10 gives 0..3, 3..6 and 6..10.
        int start = (index + 0) * count / 3;
        int end   = (index + 1) * count / 3;
        for (int c = start; c < end; c++) {
            IIIIII_Result r = rs[c];
            L1_L2_L3__S2_S1__S3_Test q = ss[c];
            // The arbiter has to read x1..x3 before they are zeroed.
            q.arbiter(r);
            // Zero is the default for new int fields, so a reset instance starts out like a new
            // one.
            q.x1 = 0;
            q.x2 = 0;
            q.x3 = 0;
            // Recording has to come before r1..r6 are cleared, since those values are what gets
            // counted.
            counter.record(r, 1L);
            // Clearing all six slots returns the result to a new object's state before the next
            // pass writes to it.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
            r.r6 = 0;
        }
    }


    /**
     * An inner class rather than a static one, because it reads the runner's config, control and
     * workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIIII_Result> {
        L1_L2_L3__S2_S1__S3_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2_L3__S2_S1__S3_Test s;

        public EvbelixThread_actor1(L1_L2_L3__S2_S1__S3_Test[] ss, IIIIII_Result[] rs, L1_L2_L3__S2_S1__S3_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass runs every stride, then waits at a checkpoint. Results are consumed only after
         * all workers pass the last checkpoint of the pass.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor1() {
            // Every worker derives count and size from the same config, so all of them take the
            // same number of strides and reach the same tickets.
            int count = config.strideSize * config.strideCount;
            int size  = config.strideSize;
            WorkerSync s;
            int ticket = 0;
            // Holds only this worker's third of the outcomes, summed over all passes, and is
            // returned once a pass ends with stopping set.
            Counter<IIIIII_Result> counter = new Counter<>();

            // Worker k binds to entry k of the affinity map.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Taken once per pass, so the stop check below uses the same WorkerSync the pass
                // ran under.
                s = workerSync;
                // ticket restarts at 0 because each pass waits on the checkpoints of a new
                // WorkerSync.
                ticket = 0;
                // count is a multiple of size, so c + size never passes count.
                for (int c = 0; c < count; c += size) {
                    evbelix_stride_actor1(c, c + size);
                    // Each stride adds 3, one per worker, so all workers wait on the same ticket
                    // after the same stride. With 10 strides, the tickets run 3, 6, ... 30.
                    ticket += 3;
                    s.awaitCheckpoint(ticket);
                }
                // On the last pass state is not reset, since no further pass will use it.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, count, 0);
                    return counter;
                }
                // Each worker consumes only its own slice, although its actor wrote to every
                // instance during the pass.
                evbelix_consume_reinit(counter, ss, rs, null, count, 0);
                // Only one worker builds the next WorkerSync, and it carries the current stop
                // request.
                if (s.tryStartUpdate()) {
                    // control.stopping is read when the new WorkerSync is built, so a stop raised
                    // during a pass takes effect at the end of the following pass.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not its tryStartUpdate returned true.
                s.postUpdate();
            }
        }

        /**
         * Local copies keep the loop from rereading the fields.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L2_L3__S2_S1__S3_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;

            // Runs actor1 on each instance from start to end-1, passing it the result at the same
            // index.
            for (int c = start; c < end; c++) {
                L1_L2_L3__S2_S1__S3_Test s = ss[c];
                IIIIII_Result r = rs[c];
                int t = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references so this thread object does not keep them reachable.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }


    }

    /**
     * Same loop as EvbelixThread_actor1, but with slice and affinity entry 1, running actor2 on
     * each instance.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIIII_Result> {
        L1_L2_L3__S2_S1__S3_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2_L3__S2_S1__S3_Test s;

        public EvbelixThread_actor2(L1_L2_L3__S2_S1__S3_Test[] ss, IIIIII_Result[] rs, L1_L2_L3__S2_S1__S3_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same pass structure as actor1. Only the stride body and the index 1 given to the
         * consumers differ, and its strides and tickets must stay in step with the other workers.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor2() {
            int count = config.strideSize * config.strideCount;
            int size  = config.strideSize;
            WorkerSync s;
            int ticket = 0;
            Counter<IIIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                s = workerSync;
                ticket = 0;
                for (int c = 0; c < count; c += size) {
                    evbelix_stride_actor2(c, c + size);
                    ticket += 3;
                    s.awaitCheckpoint(ticket);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, count, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, count, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * actor2 takes no result, so rs is copied but never indexed.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L2_L3__S2_S1__S3_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                ss[c].actor2();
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
     * Worker for actor3, using slice and affinity entry 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIIII_Result> {
        L1_L2_L3__S2_S1__S3_Test[] ss;
        IIIIII_Result[] rs;
        L1_L2_L3__S2_S1__S3_Test s;

        public EvbelixThread_actor3(L1_L2_L3__S2_S1__S3_Test[] ss, IIIIII_Result[] rs, L1_L2_L3__S2_S1__S3_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass loop. The index 2 given to both consumers picks the last slice, which also
         * takes any remainder of count divided by 3.
         */
        private Counter<IIIIII_Result> evbelix_iteration_actor3() {
            int count = config.strideSize * config.strideCount;
            int size  = config.strideSize;
            WorkerSync s;
            int ticket = 0;
            Counter<IIIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                s = workerSync;
                ticket = 0;
                for (int c = 0; c < count; c += size) {
                    evbelix_stride_actor3(c, c + size);
                    ticket += 3;
                    s.awaitCheckpoint(ticket);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, count, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, count, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Runs actor3 on each instance in the stride; like actor2, it needs no result.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L2_L3__S2_S1__S3_Test[] ss = this.ss;
            IIIIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            // Same as actor1's purge: drops this worker's references to the shared arrays.
            ss = null;
            rs = null;
            s = null;
        }


    }

}
