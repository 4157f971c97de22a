/*
 * Runs a four-actor concurrency test over arrays of S1__S1_L1_L2__S2__S2_Test instances and
 * IIII_Result holders, and tallies each observed result in a Counter. Before the main run,
 * sanityCheck runs every actor once on a single instance in four threads. It then drives a
 * resource estimator that measures allocation and time for a batch, and config.adjustStrideCount
 * uses those figures. internalRun allocates strideSize * strideCount instance/result pairs shared
 * by four worker threads, starts the workers, sleeps for config.time milliseconds and then raises
 * control.stopping. Each worker applies its own actor to every index in chunks, coordinating
 * through the volatile workerSync, then arbitrates, records and resets its own quarter of the
 * indices until a sync built after the stop flag ends its loop.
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

public final class S1__S1_L1_L2__S2__S2_Test_jcstress extends Runner<IIII_Result> {
    /**
     * Holds the sync for the current round; a worker whose tryStartUpdate succeeds replaces it, so
     * the field is volatile to publish the new object to the other workers.
     */
    volatile WorkerSync workerSync;

    public S1__S1_L1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance; the other API-check thread classes differ only in
     * which actor they call, and only actor2 also receives the result holder.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1_L2__S2__S2_Test t;
        S1__S1_L1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1_L2__S2__S2_Test t, S1__S1_L1_L2__S2__S2_Test s, IIII_Result r) {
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
            t = null; s = null;  r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1_L2__S2__S2_Test t;
        S1__S1_L1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1_L2__S2__S2_Test t, S1__S1_L1_L2__S2__S2_Test s, IIII_Result r) {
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
            t = null; s = null;  r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1_L2__S2__S2_Test t;
        S1__S1_L1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1_L2__S2__S2_Test t, S1__S1_L1_L2__S2__S2_Test s, IIII_Result r) {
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
            t = null; s = null;  r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1_L2__S2__S2_Test t;
        S1__S1_L1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1_L2__S2__S2_Test t, S1__S1_L1_L2__S2__S2_Test s, IIII_Result r) {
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
            t = null; s = null;  r = null;
        }
    }

    /**
     * Runs all four actors concurrently on one fresh instance and result. The threads are then
     * checked in start order, and the first throwable found is rethrown, which skips the later
     * purges, the arbiter and the record.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1__S1_L1_L2__S2__S2_Test s = new S1__S1_L1_L2__S2__S2_Test();
        IIII_Result r = new IIII_Result();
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
        // The arbiter runs only after all four joins, so it sees every actor's writes through the
        // happens-before edge of join; the single outcome is recorded with a count of 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Applies actor1 to every instance of a batch and returns the difference in
     * AllocProfileSupport.getAllocatedBytes measured on this thread across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");

            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Sampling just around the loop keeps thread start and join out of this figure.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor1(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");

            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Same measurement as the actor1 check, but each instance is paired with its result
            // holder by index for actor2.
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor4(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }

    /**
     * Supplies config.adjustStrideCount with measurements of one batch run at a given stride, and
     * records the batch's results into the sanity counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to res instead of overwriting it, so repeated calls accumulate. res[0] gets each
         * actor thread's allocation delta plus the delta around the whole method, and res[1] gets
         * the elapsed nanoseconds. Example: stride 100 builds 100 pairs, each of the four threads
         * runs its actor 100 times, then 100 arbiter calls and 100 records follow.
         */
        @Override
        public void runWith(int stride, long[] res) {
            // Sampling starts before the batch is built, so the totals include allocating the
            // pairs, thread start-up, arbitration and recording.
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();

            S1__S1_L1_L2__S2__S2_Test[] ss = new S1__S1_L1_L2__S2__S2_Test[stride];
            IIII_Result[] rs = new IIII_Result[stride];
            for (int i = 0; i < stride; i++) {
                S1__S1_L1_L2__S2__S2_Test s = new S1__S1_L1_L2__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            LongThread t1_1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread t2_2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);
            LongThread t3_3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, stride);
            LongThread t4_4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, stride);
            t1_1.start();
            t2_2.start();
            t3_3.start();
            t4_4.start();

            // Threads are joined in start order, and each result is read only after its join
            // returns.
            try {
                t1_1.join();
                res[0] += t1_1.result();
                t1_1.purge();
            } catch (InterruptedException e) { /* should not reach here */ }
            try {
                t2_2.join();
                res[0] += t2_2.result();
                t2_2.purge();
            } catch (InterruptedException e) { /* should not reach here */ }
            try {
                t3_3.join();
                res[0] += t3_3.result();
                t3_3.purge();
            } catch (InterruptedException e) { /* should not reach here */ }
            try {
                t4_4.join();
                res[0] += t4_4.result();
                t4_4.purge();
            } catch (InterruptedException e) { /* should not reach here */ }

            // Arbitration starts only after all four joins, so it sees every actor's writes.
            for (int i = 0; i < stride; i++) {
                ss[i].arbiter(rs[i]);
            }
            // Recording is a separate pass that runs once every pair has been arbitrated.
            for (int i = 0; i < stride; i++) {
                counter.record(rs[i], 1);
            }

            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            res[0] += (a2 - a1);
            res[1] += (t2 - t1);
        }

    }

    /**
     * Results recorded while estimating go to the sanity counter passed in here, not to the
     * counters returned by the worker threads.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // The pairs are built once and reused every round. Example: strideSize 4 and strideCount 3
        // give 12 pairs, walked in chunks of 4.
        int stride = config.strideSize * config.strideCount;
        S1__S1_L1_L2__S2__S2_Test[] ss = new S1__S1_L1_L2__S2__S2_Test[stride];
        IIII_Result[] rs = new IIII_Result[stride];
        for (int c = 0; c < stride; c++) {
            S1__S1_L1_L2__S2__S2_Test s = new S1__S1_L1_L2__S2__S2_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first sync has stopping false and 4 parties; control.stopping is cleared before the
        // workers start, so syncs they build keep going until the timer ends.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // Binding is attempted only when local affinity is configured, and a failure leaves the
        // run unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // bad luck
            }
        }

        // Each worker gets the shared arrays and a null test reference; the list order matches the
        // order index 0 to 3 that selects affinity slots and result quarters.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // A zero or negative time skips the sleep, so the stop flag is raised at once, and an
        // interrupt cuts the wait short.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {

            }
        }
        // Workers never read this flag directly. It reaches them only when a new WorkerSync is
        // built from it, so each worker completes a full round under that sync before returning.
        control.stopping = true;

        // The threads are returned already started and are not joined here.
        return threads;
    }

    /**
     * Arbitrates and records one worker's quarter without resetting any state, since no further
     * round follows. The bounds use integer division, so the four quarters tile 0 to stride
     * exactly: for stride 10, orders 0 to 3 get [0,2), [2,5), [5,7) and [7,10).
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L2__S2__S2_Test s, int stride, int order) {
        int start = order * stride / 4;
        int stop = (order + 1) * stride / 4;
        for (int c = start; c < stop; c++) {
             IIII_Result r = rs[c];
             S1__S1_L1_L2__S2__S2_Test s1 = ss[c];
            s1.arbiter( r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final pass. After arbitrating it zeroes x1 and x2 on the
     * instance, so the next round starts from a clean state.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L2__S2__S2_Test s, int stride, int order) {
        int start = order * stride / 4;
        int stop = (order + 1) * stride / 4;
        for (int c = start; c < stop; c++) {
             IIII_Result r = rs[c];
             S1__S1_L1_L2__S2__S2_Test s1 = ss[c];
            s1.arbiter( r);
            s1.x1 = 0;
            s1.x2 = 0;
            counter.record(r, 1);
            // The result is zeroed only after record has been called with it.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker that applies actor1 round after round; as an inner class it reads config, control and
     * workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1_L2__S2__S2_Test test;

        public EvbelixThread_actor1(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor1");

            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs actor1 chunk by chunk with a checkpoint after each chunk. It then either
         * does a final consume of quarter 0 and returns, or consumes and resets quarter 0 and
         * continues with the next sync.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int strides = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Reading the volatile field once keeps every checkpoint, the stopping test and
                // postUpdate of this round on the same sync, even if another worker replaces the
                // field midway.
                WorkerSync s = workerSync;

                int check = 0;
                // Chunks of strideSize tile the array exactly because stride is a multiple of it.
                // The checkpoint target grows by 4, the party count given to WorkerSync, for each
                // chunk: 4, 8 and 12 for three chunks.
                for (int c = 0; c < stride; c += strides) {
                    evbelix_stride_actor1(c, c+strides);
                    check += 4;
                    s.awaitCheckpoint(check);
                }

                // stopping is read from this round's sync, which copied control.stopping when it
                // was built.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 0);
                    return counter;
                }

                // Each worker consumes only its own quarter, so the four workers together cover
                // every index once per round.
                evbelix_consume_reinit(counter, ss, rs, null, stride, 0);

                // The replacement sync takes the current control.stopping value; every worker
                // calls postUpdate whether or not it built the replacement.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                s.postUpdate();
            }
        }

        /**
         * Applies actor1 to indices from start inclusive to end exclusive; actor1 takes no result
         * holder.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1_L1_L2__S2__S2_Test[] ss  = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, using affinity slot 1 and quarter 1.
     */
    public  class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1_L2__S2__S2_Test test;

        public EvbelixThread_actor2(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L2__S2__S2_Test test) {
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
            int stride = config.strideSize * config.strideCount;
            int strides = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;

                int check = 0;
                for (int c = 0; c < stride; c += strides) {
                    evbelix_stride_actor2(c, c+strides);
                    check += 4;
                    s.awaitCheckpoint(check);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, stride, 1);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                s.postUpdate();
            }
        }

        /**
         * Unlike the other chunk loops, this one passes each index's result holder to actor2.
         */
        private void evbelix_stride_actor2(int start, int end) {
            S1__S1_L1_L2__S2__S2_Test[] ss  = this.ss;
            IIII_Result[] rs = this.rs;
            S1__S1_L1_L2__S2__S2_Test s1;
            IIII_Result r;
            for (int c = start; c < end; c++) {
                s1 = ss[c];
                r = rs[c];

                // touch the result object before the actor runs
                int v = r.evbelix_trap;
                s1.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

    /**
     * Same round structure, using affinity slot 2 and quarter 2, and applying actor3.
     */
    public  class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1_L2__S2__S2_Test test;

        public EvbelixThread_actor3(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L2__S2__S2_Test test) {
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
            int stride = config.strideSize * config.strideCount;
            int strides = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;

                int check = 0;
                for (int c = 0; c < stride; c += strides) {
                    evbelix_stride_actor3(c, c+strides);
                    check += 4;
                    s.awaitCheckpoint(check);
                }

                // Quarter 2 of stride 12 is indices 6 to 8, from 2*12/4 up to but not including
                // 3*12/4.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, stride, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                s.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1_L1_L2__S2__S2_Test[] ss  = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

    /**
     * Same round structure, using affinity slot 3 and quarter 3, and applying actor4; the four
     * workers differ only in actor, slot and order index.
     */
    public  class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1_L1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        S1__S1_L1_L2__S2__S2_Test test;

        public EvbelixThread_actor4(S1__S1_L1_L2__S2__S2_Test[] ss, IIII_Result[] rs, S1__S1_L1_L2__S2__S2_Test test) {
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
            int stride = config.strideSize * config.strideCount;
            int strides = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = workerSync;

                int check = 0;
                for (int c = 0; c < stride; c += strides) {
                    evbelix_stride_actor4(c, c+strides);
                    check += 4;
                    s.awaitCheckpoint(check);
                }

                if (s.stopping) {
                    // The last quarter ends at (3+1)*stride/4, which equals stride, so any indices
                    // left over by integer division when stride is not a multiple of 4 fall to
                    // this worker.
                    evbelix_ni_consume_final(counter, ss, rs, null, stride, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, stride, 3);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                s.postUpdate();
            }
        }

        /**
         * Applies actor4 to indices from start inclusive to end exclusive, with no result holder
         * passed.
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1__S1_L1_L2__S2__S2_Test[] ss  = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

}
