/*
 * Runs a four-actor concurrency test. The harness builds size = strideSize * strideCount test
 * objects and result holders. Four worker threads each call one actor method on every object,
 * stride by stride, and sync on a shared WorkerSync after each stride. At the end of a round each
 * worker arbitrates and records its own quarter of the results. Before the timed run, sanityCheck
 * runs a single instance on four plain threads so actor exceptions surface, then hands a resource
 * estimator to the config to size the stride count. Each round, the worker that wins
 * tryStartUpdate replaces the shared workerSync, copying control.stopping into it, so all four
 * workers leave after the same round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LL_Result;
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

public final class S1__S1_S1__S1_S2__S2_Test_jcstress extends Runner<LL_Result> {
    /**
     * Volatile because every worker reads this field at the start of each round, and one worker
     * may replace it; volatile makes the new object visible to the other three.
     */
    volatile WorkerSync workerSync;

    /**
     * The config kept by the superclass supplies strideSize, strideCount, time, spinLoopStyle and
     * the affinity settings read throughout this class.
     */
    public S1__S1_S1__S1_S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first and the resource check second; a throwable raised by an actor in
     * the API check propagates out of this method before any resource estimation starts.
     */
    @Override
    public void sanityCheck(Counter<LL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on the shared instance s; internalRun uses only s, and purge drops
     * all three references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_S1__S1_S2__S2_Test t;
        S1__S1_S1__S1_S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S1__S1_S2__S2_Test t, S1__S1_S1__S1_S2__S2_Test s, LL_Result r) {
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

    /**
     * Same as the actor1 check thread, but calls actor2 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_S1__S1_S2__S2_Test t;
        S1__S1_S1__S1_S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S1__S1_S2__S2_Test t, S1__S1_S1__S1_S2__S2_Test s, LL_Result r) {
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
     * Same as the actor1 check thread, but calls actor3 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_S1__S1_S2__S2_Test t;
        S1__S1_S1__S1_S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S1__S1_S2__S2_Test t, S1__S1_S1__S1_S2__S2_Test s, LL_Result r) {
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
     * Same as the actor1 check thread, but calls actor4 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_S1__S1_S2__S2_Test t;
        S1__S1_S1__S1_S2__S2_Test s;
        LL_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_S1__S1_S2__S2_Test t, S1__S1_S1__S1_S2__S2_Test s, LL_Result r) {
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
     * All four threads are started before any join, so the actors can overlap on the one instance.
     * Joins happen in actor order, and the first joined thread that reports a throwable aborts the
     * check; threads after it are then neither checked nor purged.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> counter) throws Throwable {
        S1__S1_S1__S1_S2__S2_Test s = new S1__S1_S1__S1_S2__S2_Test();
        LL_Result r = new LL_Result();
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
        // arbiter runs only after all four joins, so join's happens-before edge makes every
        // actor's writes visible to it. The single outcome is then recorded once with count 1.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 on the first size objects and returns the difference between two
     * AllocProfileSupport readings taken around that loop; rs and size are passed in but the loop
     * only touches ss.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S1__S1_S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The reading is taken immediately before the loop and subtracted immediately after,
            // so thread start-up is kept out of the figure.
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            mem = AllocProfileSupport.getAllocatedBytes() - mem;
            return mem;
        }

        private void evbelix_check_actor1(S1__S1_S1__S1_S2__S2_Test[] ss, LL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 on every object.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S1__S1_S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            mem = AllocProfileSupport.getAllocatedBytes() - mem;
            return mem;
        }

        private void evbelix_check_actor2(S1__S1_S1__S1_S2__S2_Test[] ss, LL_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, but calls actor3 on every object.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S1__S1_S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            mem = AllocProfileSupport.getAllocatedBytes() - mem;
            return mem;
        }

        private void evbelix_check_actor3(S1__S1_S1__S1_S2__S2_Test[] ss, LL_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, but calls actor4 on every object.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_S1__S1_S2__S2_Test[] ss, LL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long mem = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            mem = AllocProfileSupport.getAllocatedBytes() - mem;
            return mem;
        }

        private void evbelix_check_actor4(S1__S1_S1__S1_S2__S2_Test[] ss, LL_Result[] rs, int size) {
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
     * Handed to config.adjustStrideCount. Each runWith call runs one full pass of the test over
     * size fresh objects and adds its costs to objectCount: index 0 collects bytes and index 1
     * collects nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> counter;

        public TestResourceEstimator(Counter<LL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] objectCount) {
            // Both start readings come before the arrays are allocated, so the totals below
            // include building the arrays and all 2 * size objects.
            long start = System.nanoTime();
            long base = AllocProfileSupport.getAllocatedBytes();
            S1__S1_S1__S1_S2__S2_Test[] ss = new S1__S1_S1__S1_S2__S2_Test[size];
            LL_Result[] rs = new LL_Result[size];
            // Every slot is filled before any thread starts, so no actor can see a null entry.
            for (int t = 0; t < size; t++) {
                S1__S1_S1__S1_S2__S2_Test s = new S1__S1_S1__S1_S2__S2_Test();
                LL_Result r = new LL_Result();
                rs[t] = r;
                ss[t] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's byte count is not added and the thread is
            // not purged. The method still goes on to join the next thread.
            try {
                t1.join();
                objectCount[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex2) {
                // Nothing to do
            }
            try {
                t2.join();
                objectCount[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex2) {
                // Nothing to do
            }
            try {
                t3.join();
                objectCount[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ex2) {
                // Nothing to do
            }
            try {
                t4.join();
                objectCount[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ex2) {
                // Nothing to do
            }
            // Arbitration starts only after all joins, and recording runs as a separate pass
            // afterwards. The counter therefore receives size entries, each with count 1.
            for (int t = 0; t < size; t++) {
                ss[t].arbiter(rs[t]);
            }
            for (int t = 0; t < size; t++) {
                counter.record(rs[t], 1L);
            }
            long end = System.nanoTime();
            long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            // This delta is measured on the calling thread and is added on top of the four
            // per-thread sums. For example, base 1000 and afterAlloc 5000 add 4000 more.
            objectCount[0] += afterAlloc - base;
            objectCount[1] += end - start;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LL_Result> counter) throws Throwable {
        // The estimator records into the same counter that sanityCheck received, so the outcomes
        // of every estimation pass are counted too.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * For example, strideSize 100 and strideCount 5 give 500 objects and 500 results, shared by
     * all four workers. The threads are returned without being joined.
     */
    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        int size = config.strideSize * config.strideCount;
        S1__S1_S1__S1_S2__S2_Test[] ss = new S1__S1_S1__S1_S2__S2_Test[size];
        LL_Result[] rs = new LL_Result[size];
        for (int t = 0; t < size; t++) {
            ss[t] = new S1__S1_S1__S1_S2__S2_Test();
            rs[t] = new LL_Result();
        }

        // A fresh WorkerSync with stopping false is installed before any worker starts. Workers
        // stop only when a round's sync has stopping set, so at least two full rounds always run.
        // The 4 matches the four workers.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Must be false before the workers start, because whichever worker builds the next
        // WorkerSync copies this flag into it.
        control.stopping = false;

        // Failure to bind this thread is ignored, and the run goes ahead unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // Nothing to do
            }
        }

        // The third argument is null for every worker, so each worker's s field stays null; the
        // consume methods take it but never read it.
        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LL_Result> t : threads) {
            t.start();
        }

        // When time is zero or negative there is no sleep, and stopping is set at once. The first
        // round still runs, because its sync was built with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // Do nothing
            }
        }

        // Workers see this flag only through the next WorkerSync built from it. The round in
        // progress, and possibly one more, complete before the workers return their counters.
        control.stopping = true;
        return threads;
    }

    /**
     * Splits the results into four ranges by worker index. With size 10 the ranges are 0..2, 2..5,
     * 5..7 and 7..10 (end exclusive). Each range ends where the next one begins, so every index is
     * handled exactly once. The products must fit in an int, so 4 * size must not exceed
     * Integer.MAX_VALUE.
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> c, S1__S1_S1__S1_S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S1__S1_S2__S2_Test s, int size, int index) {
        int stride_begin = (index * size) / 4;
        int stride_end = ((index + 1) * size) / 4;
        // On the final round nothing is reset, because no further round reads these objects.
        for (int t = stride_begin; t < stride_end; t++) {
            LL_Result r = rs[t];
            S1__S1_S1__S1_S2__S2_Test tt = ss[t];
            tt.arbiter(r);
            c.record(r, 1L);
        }
    }

    /**
     * Uses the same quarter split as the final consume. It also resets the fields that actors and
     * arbiter wrote, so the next round starts from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> c, S1__S1_S1__S1_S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S1__S1_S2__S2_Test s, int size, int index) {
        int stride_begin = (index * size) / 4;
        int stride_end = ((index + 1) * size) / 4;
        for (int t = stride_begin; t < stride_end; t++) {
            LL_Result r = rs[t];
            S1__S1_S1__S1_S2__S2_Test tt = ss[t];
            // arbiter reads x1 and x2 before they are cleared. The record call takes r before r1
            // and r2 are cleared.
            tt.arbiter(r);
            tt.x1 = null;
            tt.x2 = null;
            c.record(r, 1L);
            r.r1 = null;
            r.r2 = null;
        }
    }

    /**
     * A non-static inner class, because it reads the runner's config, control and workerSync on
     * every round.
     */
    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S1__S1_S2__S2_Test s;
        public EvbelixThread_actor1(S1__S1_S1__S1_S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Returns this worker's counter once a round's sync has stopping set. Until then it
         * repeats rounds over all size objects.
         */
        private Counter<LL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<LL_Result> cnt = new Counter<>();

            // Worker n binds to localAffinityMap[n - 1], so the map needs at least four entries
            // when localAffinity is on.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is copied once per round, so the checkpoints, the stopping check and
                // postUpdate all use the same object even after another worker replaces the field.
                WorkerSync sync = workerSync;
                int lastSeenStride = 0;
                for (int c = 0; c < size; c += stride_size) {
                    evbelix_stride_actor1(c, c + stride_size);
                    // The value passed rises by 4 for each stride, one step per worker. With
                    // strideCount 3 the calls pass 4, 8 and 12.
                    lastSeenStride += 4;
                    sync.awaitCheckpoint(lastSeenStride);
                }

                // The decision comes from this round's sync, not from control.stopping directly,
                // so all four workers choose the same branch.
                if (sync.stopping) {
                    S1__S1_S1__S1_S2__S2_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, s, size, 0);
                    return cnt;
                }
                evbelix_consume_reinit(cnt, ss, rs, s, size, 0);

                // Only the worker whose tryStartUpdate returns true builds the next sync, copying
                // control.stopping at that moment. Every worker then calls postUpdate on the old
                // sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on indices begin up to end, exclusive. The caller passes c and c +
         * stride_size, so size must be a whole number of strides for the last stride to stay in
         * bounds.
         */
        private void evbelix_stride_actor1(int begin, int end) {
            S1__S1_S1__S1_S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int t = begin; t < end; t++) {
                S1__S1_S1__S1_S2__S2_Test s = ss[t];
                s.actor1();
            }
        }

        /**
         * Drops the shared arrays so this thread no longer keeps them reachable once its counter
         * has been collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }


    /**
     * Worker for actor2. Its round loop matches the actor1 worker, and it uses consume index 1 and
     * affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S1__S1_S2__S2_Test s;
        public EvbelixThread_actor2(S1__S1_S1__S1_S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<LL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Read once per round for the same reason as in the actor1 worker: a replacement
                // by another worker must not split a round across two syncs.
                WorkerSync sync = workerSync;
                int lastSeenStride = 0;
                for (int c = 0; c < size; c += stride_size) {
                    evbelix_stride_actor2(c, c + stride_size);
                    lastSeenStride += 4;
                    sync.awaitCheckpoint(lastSeenStride);
                }

                if (sync.stopping) {
                    S1__S1_S1__S1_S2__S2_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, s, size, 1);
                    return cnt;
                }
                // Handles the second quarter of the results, the same range as index 1 in the
                // final consume.
                evbelix_consume_reinit(cnt, ss, rs, s, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor2 on each object in the half-open stride range.
         */
        private void evbelix_stride_actor2(int begin, int end) {
            S1__S1_S1__S1_S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int t = begin; t < end; t++) {
                S1__S1_S1__S1_S2__S2_Test s = ss[t];
                s.actor2();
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
     * Worker for actor3. Its round loop matches the actor1 worker, and it uses consume index 2 and
     * affinity slot 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LL_Result> {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S1__S1_S2__S2_Test s;
        public EvbelixThread_actor3(S1__S1_S1__S1_S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<LL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // The round's sync is held locally, so this worker's checkpoints and postUpdate
                // stay on one object.
                WorkerSync sync = workerSync;
                int lastSeenStride = 0;
                for (int c = 0; c < size; c += stride_size) {
                    evbelix_stride_actor3(c, c + stride_size);
                    lastSeenStride += 4;
                    sync.awaitCheckpoint(lastSeenStride);
                }

                if (sync.stopping) {
                    S1__S1_S1__S1_S2__S2_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, s, size, 2);
                    return cnt;
                }
                // Handles the third quarter of the results.
                evbelix_consume_reinit(cnt, ss, rs, s, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor3 on each object in the half-open stride range.
         */
        private void evbelix_stride_actor3(int begin, int end) {
            S1__S1_S1__S1_S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int t = begin; t < end; t++) {
                S1__S1_S1__S1_S2__S2_Test s = ss[t];
                s.actor3();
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
     * Worker for actor4. Its round loop matches the actor1 worker, and it uses consume index 3 and
     * affinity slot 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LL_Result> {
        S1__S1_S1__S1_S2__S2_Test[] ss;
        LL_Result[] rs;
        S1__S1_S1__S1_S2__S2_Test s;
        public EvbelixThread_actor4(S1__S1_S1__S1_S2__S2_Test[] ss, LL_Result[] rs, S1__S1_S1__S1_S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride_size = config.strideSize;
            Counter<LL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                // The round's sync is held locally, so this worker's checkpoints and postUpdate
                // stay on one object.
                WorkerSync sync = workerSync;
                int lastSeenStride = 0;
                for (int c = 0; c < size; c += stride_size) {
                    evbelix_stride_actor4(c, c + stride_size);
                    lastSeenStride += 4;
                    sync.awaitCheckpoint(lastSeenStride);
                }

                if (sync.stopping) {
                    // Index 3 ends at 4 * size / 4, which is size, so the last range reaches the
                    // final element even when size is not divisible by four.
                    S1__S1_S1__S1_S2__S2_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, s, size, 3);
                    return cnt;
                }
                // Handles the last quarter of the results; with size 10 this is indices 7 to 9.
                evbelix_consume_reinit(cnt, ss, rs, s, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each object in the half-open stride range.
         */
        private void evbelix_stride_actor4(int begin, int end) {
            S1__S1_S1__S1_S2__S2_Test[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int t = begin; t < end; t++) {
                S1__S1_S1__S1_S2__S2_Test s = ss[t];
                s.actor4();
            }
        }

        /**
         * Clears the references the same way the other workers do once this worker's counter has
         * been collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
