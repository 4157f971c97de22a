/*
 * Runs four actor methods of an L1_S1__L1_S1__S1__S1_Test state object concurrently and tallies
 * the III_Result each arbiter call produces into counters. sanityCheck first runs each actor once
 * on a shared object, then drives a resource estimate through config.adjustStrideCount.
 * internalRun allocates strideSize*strideCount state/result pairs, starts four CounterThreads that
 * walk the arrays in strides and meet at WorkerSync checkpoints, sleeps for config.time
 * milliseconds, then raises control.stopping. After each full pass every thread arbitrates,
 * records and resets its own quarter of the arrays, and one of them installs the next WorkerSync,
 * which carries the stop request into the following pass.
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

public final class L1_S1__L1_S1__S1__S1_Test_jcstress extends Runner<III_Result> {

    /**
     * Shared by all four workers and replaced once per pass by whichever worker wins
     * tryStartUpdate. It is volatile so the others see the replacement when they read it at the
     * top of their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_S1__L1_S1__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }


    /**
     * The API check runs before the resource check, so a failing actor ends the check with its
     * throwable before any stride estimate is made.
     */
    @Override
    public void sanityCheck(Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state object for the API check. evbelix_sanityCheck_API
     * passes t as null, and r is the same result object that actor2 receives.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__L1_S1__S1__S1_Test t;
        L1_S1__L1_S1__S1__S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__L1_S1__S1__S1_Test t, L1_S1__L1_S1__S1__S1_Test s, III_Result r) {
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
         * Drops the held references once the thread has been joined.
         */
        @Override
        public void purge() {
          t = null;
          s = null;
          r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__L1_S1__S1__S1_Test t;
        L1_S1__L1_S1__S1__S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__L1_S1__S1__S1_Test t, L1_S1__L1_S1__S1__S1_Test s, III_Result r) {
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
          t = null;
          s = null;
          r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__L1_S1__S1__S1_Test t;
        L1_S1__L1_S1__S1__S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__L1_S1__S1__S1_Test t, L1_S1__L1_S1__S1__S1_Test s, III_Result r) {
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
        L1_S1__L1_S1__S1__S1_Test t;
        L1_S1__L1_S1__S1__S1_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__L1_S1__S1__S1_Test t, L1_S1__L1_S1__S1__S1_Test s, III_Result r) {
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
     * Runs one instance of every actor on a single shared state object and result, each on its own
     * thread, then arbitrates and records that one outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> counter) throws Throwable {
        L1_S1__L1_S1__S1__S1_Test s = new L1_S1__L1_S1__S1__S1_Test();
        III_Result r = new III_Result();

        // Each thread's first constructor argument is null; only s and r are used by internalRun.
        VoidThread t_actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t_actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t_actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t_actor4 = new EvbelixThread_APICheck_actor4(null, s, r);

        // All four threads start before any join, so the actors can overlap.
        t_actor1.start();
        t_actor2.start();
        t_actor3.start();
        t_actor4.start();

        // Joins happen in actor order. If an actor left a throwable it is rethrown here, and the
        // threads after it are then neither joined nor purged.
        t_actor1.join();
        if (t_actor1.throwable() != null) throw t_actor1.throwable();
        t_actor1.purge();

        t_actor2.join();
        if (t_actor2.throwable() != null) throw t_actor2.throwable();
        t_actor2.purge();

        t_actor3.join();
        if (t_actor3.throwable() != null) throw t_actor3.throwable();
        t_actor3.purge();

        t_actor4.join();
        if (t_actor4.throwable() != null) throw t_actor4.throwable();
        t_actor4.purge();

        // arbiter runs only after all four joins, so by the join ordering of the language it sees
        // every actor's writes.
        s.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Resource-estimate worker: it applies actor1 to each of the first size state objects and
     * returns the difference between the AllocProfileSupport readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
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
            // A worked case: readings of 1000 before and 1480 after yield 480.
            return (after - before);
        }

        /**
         * Index i pairs ss[i] with rs[i]; size is the count passed by runWith, equal to both array
         * lengths.
         */
        private void evbelix_check_actor1(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }
        
        @Override
        public void purge() {
          ss = null;
          rs = null;
        }
    }

    /**
     * Same as the actor1 estimate worker, but it calls actor2 with each result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }
        
        @Override
        public void purge() {
          ss = null;
          rs = null;
        }
    }

    /**
     * Same as the actor1 estimate worker, but it calls actor3, which takes no result, so rs is
     * only held and later cleared.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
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

    /**
     * Same as the actor3 estimate worker, calling actor4 without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, int size) {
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
     * Estimator handed to config.adjustStrideCount. Every outcome it produces is recorded into the
     * sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> counter;

        public TestResourceEstimator(Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Runs one full round on count fresh state/result pairs and adds to data: data[0] gains
         * allocated bytes and data[1] gains elapsed nanoseconds. With count 0 the arrays are empty
         * and only the cost of the empty round is added.
         */
        @Override
        public void runWith(int count, long[] data) {
            final long beforeTime = System.nanoTime();
            // This thread's readings span the array and object construction below as well as
            // arbitration and recording.
            final long beforeAlloc = AllocProfileSupport.getAllocatedBytes();

            final L1_S1__L1_S1__S1__S1_Test[] ss = new L1_S1__L1_S1__S1__S1_Test[count];
            final III_Result[] rs = new III_Result[count];

            for (int c = 0; c < count; c++) {
                L1_S1__L1_S1__S1__S1_Test s = new L1_S1__L1_S1__S1__S1_Test();
                III_Result r = new III_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // All four workers share the same arrays and walk indices 0 to count-1 in the same
            // order, each calling only its own actor.
            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread t_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread t_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);

            t_actor1.start();
            t_actor2.start();
            t_actor3.start();
            t_actor4.start();

            // Each join adds that worker's own allocation figure to data[0]. If this thread is
            // interrupted during a join, that worker's figure and purge are skipped and the next
            // join proceeds.
            try {
                t_actor1.join();
                data[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException ignore) {
                // actor thread dead?..
            }

            try {
                t_actor2.join();
                data[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException ignore) {
                // actor thread dead?..
            }

            try {
                t_actor3.join();
                data[0] += t_actor3.result();
                t_actor3.purge();
            } catch (InterruptedException ignore) {
                // actor thread dead?..
            }

            try {
                t_actor4.join();
                data[0] += t_actor4.result();
                t_actor4.purge();
            } catch (InterruptedException ignore) {
                // actor thread dead?..
            }

            // Arbitration starts only after the joins, so each result reflects every actor's call
            // on that index.
            for (int c = 0; c < count; c++) {
                ss[c].arbiter(rs[c]);
            }
            
            // Recording is a separate pass after all arbitration; each pair counts once.
            for (int c = 0; c < count; c++) {
                counter.record(rs[c], 1L);
            }

            final long afterTime = System.nanoTime();
            final long afterAlloc = AllocProfileSupport.getAllocatedBytes();
            final long actualAlloc = afterAlloc - beforeAlloc;

            // data[0] thus sums the four workers' figures plus this thread's own, while data[1] is
            // wall time from before allocation to after recording.
            data[0] += actualAlloc;
            data[1] += (afterTime - beforeTime);
        }

    }

    /**
     * adjustStrideCount receives the estimator, which runs rounds through runWith; the counter
     * passed in also collects their outcomes.
     */
    private void evbelix_sanityCheck_Resource(Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }




    /**
     * Allocates all pairs up front and starts the workers. It waits config.time milliseconds, then
     * raises the stop flag and returns the threads while they may still be running.
     */
    @Override
    public ArrayList<CounterThread<III_Result>> internalRun() {
        // Total pairs: for example, strideSize 100 and strideCount 40 give 4000, walked by every
        // worker in 40 strides of 100.
        int size = config.strideSize * config.strideCount;
        L1_S1__L1_S1__S1__S1_Test[] ss = new L1_S1__L1_S1__S1__S1_Test[size];
        III_Result[] rs = new III_Result[size];

        for (int c = 0; c < size; c++) {
            L1_S1__L1_S1__S1__S1_Test s = new L1_S1__L1_S1__S1__S1_Test();
            III_Result r = new III_Result();
            ss[c] = s;
            rs[c] = r;
        }

        // The first WorkerSync has stopping false and 4 parties, one per worker, so every worker
        // completes at least one pass with reset before a stop can take effect.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before any worker starts; workers copy this flag into each new WorkerSync they
        // create.
        control.stopping = false;
        // A binding failure is swallowed so the run proceeds unbound; each worker later binds
        // itself to its own localAffinityMap entry.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // Each worker's third argument, the test, is null.
        ArrayList<CounterThread<III_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        
        for (CounterThread t : threads) {
            t.start();
        }

        // With config.time zero or less, stopping is raised at once. Passes already under way
        // still run to completion, because the stop only takes effect through the next WorkerSync
        // a worker creates.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Done with the test
            }
        }

        // Workers see this only when one of them creates the next WorkerSync, and the pass under
        // that sync is their last.
        control.stopping = true;

        return threads;
    }


    /**
     * Arbitrates and records the index-th quarter of the pairs without resetting them; each worker
     * calls it on its last pass.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> sink, L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_S1__L1_S1__S1__S1_Test sampleTest, int size, int index) {
        // The integer bounds split size into four contiguous, non-overlapping slices covering 0 to
        // size-1. For example, size 10 gives 0-2, 2-5, 5-7 and 7-10 for indexes 0 to 3, so slice
        // sizes can differ by one.
        int from = index * size / 4;
        int to   = (index + 1) * size / 4;
        for (int off = from; off < to; off++) {
            III_Result r = rs[off];
            ss[off].arbiter(r);
            sink.record(r, 1L);
        }
    }

    /**
     * Uses the same slice as evbelix_ni_consume_final, but also resets each pair for the next
     * pass.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> sink, L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_S1__L1_S1__S1__S1_Test sampleTest, int size, int index) {
        int from = index * size / 4;
        int to   = (index + 1) * size / 4;

        for (int off = from; off < to; off++) {
            III_Result r = rs[off];
            L1_S1__L1_S1__S1__S1_Test s = ss[off];

            // consume
            s.arbiter(r);

            // reinit
            s.x1 = 0;
            // s.x1 is cleared only after arbiter has run, and the result fields are cleared only
            // after the result has been recorded.
            sink.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;

        }
    }



    /**
     * Worker for actor1 in the timed run. It handles slice 0 of each consume step and uses
     * affinity entry 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;

        L1_S1__L1_S1__S1__S1_Test test;

        public EvbelixThread_actor1(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_S1__L1_S1__S1__S1_Test test) {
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
         * Loops over passes until one runs under a WorkerSync whose stopping flag is set, then
         * returns the counter of every outcome it consumed.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> sink = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {

                // Read once per pass, so every stride in the pass checkpoints on the same instance
                // even if another worker installs a new one.
                WorkerSync sync = workerSync;
                int v = 0;
                // The worker runs its actor on one stride and then waits. v grows by 4, the party
                // count, per stride, so the k-th stride waits on 4k, for example 12 after the
                // third.
                for (int off = 0; off < size; off += strideSize) {
                    evbelix_stride_actor1(off, off + strideSize);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                // On the last pass the slice is arbitrated and recorded but not reset.
                if (sync.stopping) {
                    // Final update. Consume current items.
                    evbelix_ni_consume_final(sink, ss, rs, null, size, 0);

                    // Exiting
                    return sink;
                }

                // Consume current items
                evbelix_consume_reinit(sink, ss, rs, null, size, 0);

                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, carrying the current control.stopping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                // Every worker calls this; the winner calls it after publishing the new instance.
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on the pairs from through to-1, where to is off+strideSize from the pass
         * loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            final L1_S1__L1_S1__S1__S1_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int o = from; o < to; o++) {

                final L1_S1__L1_S1__S1__S1_Test s = ss[o];
                final III_Result r = rs[o];

                int __evbelix_trap_check = r.evbelix_trap;

                s.actor1(r);
            }
        }

        /**
         * Drops this worker's references to the shared arrays and test once its run is over.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * actor2 worker with the same pass structure as actor1's, using slice 1 and affinity entry 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;

        L1_S1__L1_S1__S1__S1_Test test;

        public EvbelixThread_actor2(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_S1__L1_S1__S1__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;

            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> sink = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {

                WorkerSync sync = workerSync;
                int v = 0;
                for (int off = 0; off < size; off += strideSize) {
                    evbelix_stride_actor2(off, off + strideSize);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                if (sync.stopping) {
                    // Final update. Consume current items.
                    evbelix_ni_consume_final(sink, ss, rs, null, size, 1);

                    // Exiting
                    return sink;
                }

                // Consume current items
                evbelix_consume_reinit(sink, ss, rs, null, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            final L1_S1__L1_S1__S1__S1_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int o = from; o < to; o++) {

                final L1_S1__L1_S1__S1__S1_Test s = ss[o];
                final III_Result r = rs[o];

                int __evbelix_trap_check = r.evbelix_trap;

                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * actor3 worker using slice 2 and affinity entry 2; its stride calls actor3 without a result.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;

        L1_S1__L1_S1__S1__S1_Test test;

        public EvbelixThread_actor3(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_S1__L1_S1__S1__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;

            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> sink = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {

                WorkerSync sync = workerSync;
                int v = 0;
                for (int off = 0; off < size; off += strideSize) {
                    evbelix_stride_actor3(off, off + strideSize);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                if (sync.stopping) {
                    // Final update. Consume current items.
                    evbelix_ni_consume_final(sink, ss, rs, null, size, 2);

                    // Exiting
                    return sink;
                }

                // Consume current items
                evbelix_consume_reinit(sink, ss, rs, null, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * This stride touches only the state objects; the results are handled during consume.
         */
        private void evbelix_stride_actor3(int from, int to) {
            final L1_S1__L1_S1__S1__S1_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int o = from; o < to; o++) {

                final L1_S1__L1_S1__S1__S1_Test s = ss[o];

                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * actor4 worker using slice 3 and affinity entry 3; like actor3's, its stride passes no
     * result.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        L1_S1__L1_S1__S1__S1_Test[] ss;
        III_Result[] rs;

        L1_S1__L1_S1__S1__S1_Test test;

        public EvbelixThread_actor4(L1_S1__L1_S1__S1__S1_Test[] ss, III_Result[] rs, L1_S1__L1_S1__S1__S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;

            this.test = test;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<III_Result> sink = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {

                WorkerSync sync = workerSync;
                int v = 0;
                for (int off = 0; off < size; off += strideSize) {
                    evbelix_stride_actor4(off, off + strideSize);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                if (sync.stopping) {
                    // Final update. Consume current items.
                    evbelix_ni_consume_final(sink, ss, rs, null, size, 3);

                    // Exiting
                    return sink;
                }

                // Consume current items
                evbelix_consume_reinit(sink, ss, rs, null, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
        }

        /**
         * Calls actor4 on each state object from through to-1.
         */
        private void evbelix_stride_actor4(int from, int to) {
            final L1_S1__L1_S1__S1__S1_Test[] ss = this.ss;
            final III_Result[] rs = this.rs;
            for (int o = from; o < to; o++) {

                final L1_S1__L1_S1__S1__S1_Test s = ss[o];

                s.actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
