/*
 * Runs the four actor methods of S1_L2__S1_S1__S2__S2_Test at the same time on shared instances,
 * then calls arbiter on each instance to fill its III_Result and tallies the filled results in a
 * Counter. sanityCheck first drives one instance through four plain threads and then hands an
 * allocation and time estimator to the config. internalRun allocates strideSize * strideCount
 * instance/result pairs and starts four CounterThreads. Each thread runs its actor over every
 * instance, one stride at a time, with a WorkerSync checkpoint after each stride. Each thread then
 * arbitrates, records and resets its own quarter of the arrays before the next round. Rounds
 * repeat until the WorkerSync read at the start of a round carries the stopping flag.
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
 * Runner specialised for three-int results; the four actor threads are inner classes so they can
 * read config, control and workerSync from this runner.
 */
public final class S1_L2__S1_S1__S2__S2_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared round coordinator for the four actor threads; each thread reads it once into a local
     * at the top of a round, and the thread that wins tryStartUpdate replaces it for the next
     * round, so the field is volatile to publish that replacement.
     */
    volatile WorkerSync workerSync;

    public S1_L2__S1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        // The API check runs before the resource check, and both record into the same counter.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }


    /**
     * Runs actor1 once for the API check; only actor1 is given the result object, the other three
     * actors are called without it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2__S1_S1__S2__S2_Test t;
        S1_L2__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2__S1_S1__S2__S2_Test t, S1_L2__S1_S1__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Clearing the references after the join drops this thread's hold on the test instance
            // and result.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2__S1_S1__S2__S2_Test t;
        S1_L2__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2__S1_S1__S2__S2_Test t, S1_L2__S1_S1__S2__S2_Test s, III_Result r) {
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
        S1_L2__S1_S1__S2__S2_Test t;
        S1_L2__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2__S1_S1__S2__S2_Test t, S1_L2__S1_S1__S2__S2_Test s, III_Result r) {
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
        S1_L2__S1_S1__S2__S2_Test t;
        S1_L2__S1_S1__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1_L2__S1_S1__S2__S2_Test t, S1_L2__S1_S1__S2__S2_Test s, III_Result r) {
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
     * Builds one instance and one result, runs all four actors on it in parallel, and records
     * exactly one arbitrated sample.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        S1_L2__S1_S1__S2__S2_Test s = new S1_L2__S1_S1__S2__S2_Test();
        III_Result r = new III_Result();

        // The first constructor argument is passed as null; only s and r are read in internalRun.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        // A failure in any actor is rethrown right after its join; threads later in join order are
        // then neither joined nor purged.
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

        // arbiter runs only after all four joins, so it reads the state left by every actor, since
        // join gives happens-before for the joined thread's writes.
        s.arbiter(r);

        counter.record(r, 1);
    }


    /**
     * Like the API-check thread but over a whole array; internalRun returns a long rather than
     * nothing.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The returned value is the difference between two
            // AllocProfileSupport.getAllocatedBytes readings taken around the loop, so it covers
            // only the actor calls.
            long af1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - af1;
        }

        /**
         * Calls actor1 on indices 0 to size-1, pairing each instance with the result at the same
         * index.
         */
        private void evbelix_check_actor1(S1_L2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long af1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - af1;
        }

        /**
         * Same loop shape as actor1, but actor2 takes no result, so rs is passed along and never
         * indexed.
         */
        private void evbelix_check_actor2(S1_L2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long af1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - af1;
        }

        private void evbelix_check_actor3(S1_L2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
        S1_L2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1_L2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long af1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - af1;
        }

        private void evbelix_check_actor4(S1_L2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Estimator whose runWith accumulates into the caller's array: arr[0] collects allocated bytes
     * and arr[1] collects elapsed nanoseconds; both are added to, never reset, so the caller owns
     * zeroing.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] arr) {
            // The time and allocation readings are taken before array setup, so the totals include
            // building the size instance/result pairs.
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();

            // Each call allocates fresh pairs, so sizes from different calls never share state.
            S1_L2__S1_S1__S2__S2_Test[] ss = new S1_L2__S1_S1__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            for (int c = 0; c < size; c++) {
                S1_L2__S1_S1__S2__S2_Test s = new S1_L2__S1_S1__S2__S2_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1_t = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2_t = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3_t = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4_t = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1_t.start();
            t2_t.start();
            t3_t.start();
            t4_t.start();

            // If a join is interrupted, that thread's bytes are not added and its purge is
            // skipped; the remaining joins still run.
            try {
                t1_t.join();
                arr[0] += t1_t.result();
                t1_t.purge();
            } catch (InterruptedException ie) {
                // do nothing for result
            }
            try {
                t2_t.join();
                arr[0] += t2_t.result();
                t2_t.purge();
            } catch (InterruptedException ie) {
                // do nothing for result
            }
            try {
                t3_t.join();
                arr[0] += t3_t.result();
                t3_t.purge();
            } catch (InterruptedException ie) {
                // do nothing for result
            }
            try {
                t4_t.join();
                arr[0] += t4_t.result();
                t4_t.purge();
            } catch (InterruptedException ie) {
                // do nothing for result
            }

            // Arbitration starts only after every actor thread has been joined, so each instance
            // is complete when arbiter reads it.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Every one of the size results is recorded once, so the shared counter grows by size
            // samples per call.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // arr[0] receives both the per-thread deltas added above and this thread's own delta
            // from a1 to a2; the two sums are added together, not kept apart.
            arr[0] += (a2 - a1);
            arr[1] += (t2 - t1);
        }
    }

    /**
     * The estimator records into the same counter as the API check, so samples taken during
     * estimation are counted as well.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        ResourceEstimator re = new TestResourceEstimator(counter);
        config.adjustStrideCount(re);
    }


    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total instances per round, for example strideSize 100 and strideCount 10 give 1000 pairs
        // that every actor walks in each round.
        int strides = config.strideSize * config.strideCount;
        S1_L2__S1_S1__S2__S2_Test[] ss = new S1_L2__S1_S1__S2__S2_Test[strides];
        III_Result[] rs = new III_Result[strides];
        for (int c = 0; c < strides; c++) {
            ss[c] = new S1_L2__S1_S1__S2__S2_Test();
            rs[c] = new III_Result();
        }

        // The party count 4 equals the number of actor threads started below; the first
        // coordinator is built with stopping false, so at least one full round always runs.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before any thread starts, so a value left from an earlier run cannot end the first
        // round.
        control.stopping = false;

        // Binding failures are ignored; the run goes on without binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<III_Result>> list = new ArrayList<>(4);

        // All four threads share the same ss and rs arrays; the test argument is null.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : list) {
            t.start();
        }

        // With config.time of zero or less the sleep is skipped and stopping is raised at once,
        // yet the threads still finish a round, because they read stopping from a WorkerSync built
        // at the end of a round, not from control directly.
        if (config.time > 0) try {
            TimeUnit.MILLISECONDS.sleep(config.time);
        } catch (InterruptedException e) {
            // do nothing
        }
        // Setting this flag alone does not stop the threads; it takes effect when the next
        // WorkerSync is built with it.
        control.stopping = true;
        // The list is returned while the threads may still be running; each thread's counter is
        // its internalRun result.
        return list;
    }

    /**
     * Arbitrates and records one quarter of the arrays without resetting them; actor k covers
     * indices from k*size/4 up to but not including (k+1)*size/4. For size 10 the ranges are 0-1,
     * 2-4, 5-6 and 7-9, so the four quarters cover every index once even when size is not a
     * multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> counter, S1_L2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, S1_L2__S1_S1__S2__S2_Test t, int size, int actor) {
        int from = actor * size / 4;
        int to = (actor + 1) * size / 4;
        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as the final pass, but each entry is reset after recording so the next
     * round starts from zero state; record must come before the result fields are zeroed, or zeros
     * would be counted.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> counter, S1_L2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, S1_L2__S1_S1__S2__S2_Test t, int size, int actor) {
        int from = actor * size / 4;
        int to = (actor + 1) * size / 4;
        for (int c = from; c < to; c++) {
            III_Result r = rs[c];
            S1_L2__S1_S1__S2__S2_Test s = ss[c];
            s.arbiter(r);
            // Only x1 and x2 are cleared on the instance, and r1 to r3 on the result.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Inner class bound to this runner; it reads config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1_L2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L2__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor1(S1_L2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, S1_L2__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds until a round's WorkerSync reports stopping, then returns the
         * per-thread counter holding the samples from quarter 0.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int strides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                // Actor k binds to entry k of localAffinityMap, so the map needs at least four
                // entries when localAffinity is set.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so every checkpoint and the stopping test in this round use
                // the same coordinator, even if another thread swaps the field.
                WorkerSync sync = workerSync;
                int pos = 0;
                // With strideSize 100 and strides 1000 this makes ten passes, covering indices
                // 0-99, 100-199 and so on up to 900-999.
                for (int c = 0; c < strides; c += strideSize) {

                    evbelix_stride_actor1(c, c + strideSize);
                    // pos grows by 4 after each stride, matching the four parties, and every actor
                    // passes the same sequence of values 4, 8, 12 and so on to awaitCheckpoint.
                    pos += 4;
                    sync.awaitCheckpoint(pos);

                }
                // Stopping is tested only after the full pass, so the last round is always
                // completed and then consumed with the non-resetting variant.
                if (sync.stopping) {
                    S1_L2__S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, strides, 0);
                    return counter;
                }
                // Each actor consumes only its own quarter, so the four threads together arbitrate
                // and reset every instance once per round without overlapping.
                S1_L2__S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, strides, 0);

                // The winning thread publishes a new coordinator carrying the current
                // control.stopping before calling postUpdate, which every thread calls in this
                // round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }

        /**
         * Runs actor1 over the half-open range from to to, paired with the result at the same
         * index.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1_L2__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1_L2__S1_S1__S2__S2_Test t = ss[c];
                III_Result r = rs[c];
                int trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1_L2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L2__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor2(S1_L2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, S1_L2__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as actor1, but binds to localAffinityMap[1] and consumes quarter 1
         * of the arrays.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            int strides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int pos = 0;
                for (int c = 0; c < strides; c += strideSize) {

                    evbelix_stride_actor2(c, c + strideSize);
                    pos += 4;
                    sync.awaitCheckpoint(pos);

                }
                if (sync.stopping) {
                    S1_L2__S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, strides, 1);
                    return counter;
                }
                S1_L2__S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, strides, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }

        /**
         * Unlike actor1, actor2 is called without a result, so rs is only copied into a local.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1_L2__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1_L2__S1_S1__S2__S2_Test t = ss[c];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1_L2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L2__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor3(S1_L2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, S1_L2__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as actor1, but binds to localAffinityMap[2] and consumes quarter 2.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            int strides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int pos = 0;
                for (int c = 0; c < strides; c += strideSize) {

                    evbelix_stride_actor3(c, c + strideSize);
                    pos += 4;
                    sync.awaitCheckpoint(pos);

                }
                if (sync.stopping) {
                    S1_L2__S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, strides, 2);
                    return counter;
                }
                S1_L2__S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, strides, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }

        /**
         * actor3 takes no result; only the instance at each index in the half-open range is
         * touched.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1_L2__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1_L2__S1_S1__S2__S2_Test t = ss[c];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1_L2__S1_S1__S2__S2_Test[] ss;
        III_Result[] rs;
        S1_L2__S1_S1__S2__S2_Test test;

        public EvbelixThread_actor4(S1_L2__S1_S1__S2__S2_Test[] ss, III_Result[] rs, S1_L2__S1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as actor1, but binds to localAffinityMap[3] and consumes the last
         * quarter, which ends at index strides.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            int strides = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;

            Counter<III_Result> counter = new Counter<III_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int pos = 0;
                for (int c = 0; c < strides; c += strideSize) {

                    evbelix_stride_actor4(c, c + strideSize);
                    pos += 4;
                    sync.awaitCheckpoint(pos);

                }
                if (sync.stopping) {
                    S1_L2__S1_S1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, strides, 3);
                    return counter;
                }
                S1_L2__S1_S1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, strides, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }

        /**
         * actor4 takes no result; the loop covers from up to but not including to.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1_L2__S1_S1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1_L2__S1_S1__S2__S2_Test t = ss[c];
                t.actor4();
            }
        }

        @Override
        public void purge() {
            // Clearing the arrays after the thread finishes releases its references to the shared
            // instance and result arrays.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
