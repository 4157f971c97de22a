/*
 * Runs a two-thread stress harness over many CompareAndSetInt instances. At each index one thread
 * calls actor1 and the other calls actor2 on the same instance. Afterwards arbiter1 fills the
 * paired ZZI_Result and a Counter tallies the outcome. sanityCheck first runs one instance on real
 * threads, then hands a TestResourceEstimator to config.adjustStrideCount. internalRun allocates
 * strideSize * strideCount instance/result pairs, starts both workers, sleeps for config.time
 * milliseconds and raises control.stopping. The workers meet at a WorkerSync checkpoint after
 * every stride; each then consumes and refills its own half of the arrays, and one installs a
 * fresh WorkerSync.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.little.CASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZI_Result;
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
 * The two worker classes are inner classes, so they read config, control and workerSync from this
 * runner instance.
 */
public final class CompareAndSetInt_evbelix extends Runner<ZZI_Result> {
    /**
     * Volatile so that a WorkerSync swapped in by one worker at the end of a pass is seen by the
     * other worker when it rereads the field at the top of its loop.
     */
    volatile WorkerSync workerSync;

    public CompareAndSetInt_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZI_Result> totalCount) throws Throwable {
        // The API check runs before the resource check, so a throwable from actor1, actor2 or
        // arbiter1 surfaces before any stride sizing is attempted.
        evbelix_sanityCheck_API(totalCount);
        evbelix_sanityCheck_Resource(totalCount);
    }

    /**
     * Runs actor1 once on the single shared instance; the caller reads any failure through
     * throwable() after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CompareAndSetInt t;
        CompareAndSetInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor1(CompareAndSetInt t, CompareAndSetInt s, ZZI_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 API thread but calls actor2 on the shared instance.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CompareAndSetInt t;
        CompareAndSetInt s;
        ZZI_Result r;

        public EvbelixThread_APICheck_actor2(CompareAndSetInt t, CompareAndSetInt s, ZZI_Result r) {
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

    /**
     * Drives one instance through both actors on real threads and records exactly one result.
     * Actor1's failure is checked before actor2 is joined, so when both fail only actor1's
     * throwable is thrown.
     */
    private void evbelix_sanityCheck_API(Counter<ZZI_Result> totalCount) throws Throwable {
        CompareAndSetInt t = null;
        CompareAndSetInt s = new CompareAndSetInt();
        ZZI_Result r = new ZZI_Result();

        VoidThread a1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(t, s, r);

        a1.start();
        a2.start();

        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();

        // arbiter1 runs only after both joins have returned, so it observes the state left by both
        // actors.
        s.arbiter1(r);
        totalCount.record(r, 1);
    }

    /**
     * Measures allocation during one pass of actor1 over the first size entries; internalRun
     * returns the difference between the byte counts read before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        private void evbelix_check_actor1(CompareAndSetInt[] casis, ZZI_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                CompareAndSetInt s = casis[i];
                ZZI_Result r = rs[i];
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
     * Same as the actor1 resource thread but calls actor2 on each entry.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        private void evbelix_check_actor2(CompareAndSetInt[] casis, ZZI_Result[] rs, int count) {
            for (int i = 0; i < count; i++) {
                CompareAndSetInt s = casis[i];
                ZZI_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config trial-run a given capacity: it builds capacity pairs, runs both actors in
     * full, arbitrates and records every result, then adds bytes to ds[0] and elapsed nanoseconds
     * to ds[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZI_Result> counter;

        public TestResourceEstimator(Counter<ZZI_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int capacity, long[] ds) {
            long t1 = System.nanoTime();
            long m1 = AllocProfileSupport.getAllocatedBytes();

            // Every slot gets a fresh instance and result; with capacity 0 the loops do nothing,
            // but both threads are still started and joined.
            CompareAndSetInt[] casis = new CompareAndSetInt[capacity];
            ZZI_Result[] rs = new ZZI_Result[capacity];
            for (int c = 0; c < capacity; c++) {
                CompareAndSetInt s = null;
                ZZI_Result r = null;

                s = new CompareAndSetInt();
                r = new ZZI_Result();

                casis[c] = s;
                rs[c] = r;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(casis, rs, capacity);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(casis, rs, capacity);

            a1.start();
            a2.start();

            // If a join is interrupted, that thread's allocation is not added and it is not
            // purged, but the method still goes on to arbitration.
            try {
                a1.join();
                ds[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                a2.join();
                ds[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Results go into the counter that sanityCheck passed in, so trial runs count toward
            // the total.
            for (int c = 0; c < capacity; c++) {
                CompareAndSetInt s = casis[c];
                ZZI_Result r = rs[c];
                s.arbiter1(r);
            }

            for (int c = 0; c < capacity; c++) {
                ZZI_Result r = rs[c];
                counter.record(r, 1);
            }

            long t2 = System.nanoTime();
            long m2 = AllocProfileSupport.getAllocatedBytes();

            // ds[0] receives both the per-thread deltas added above and this whole-call delta;
            // ds[1] receives wall time for the same span.
            ds[0] += (m2 - m1);
            ds[1] += (t2 - t1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZI_Result> totalCount) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(totalCount);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<ZZI_Result>> internalRun() {
        // CAPACITY is the number of independent instances per pass; for example, strideSize 4 and
        // strideCount 3 give 12 pairs, handled as three strides of four.
        final int CAPACITY = config.strideSize * config.strideCount;
        CompareAndSetInt[] casis = new CompareAndSetInt[CAPACITY];
        ZZI_Result[] rs = new ZZI_Result[CAPACITY];
        for (int c = 0; c < CAPACITY; c++) {
            CompareAndSetInt s = null;
            ZZI_Result r = null;

            s = new CompareAndSetInt();
            r = new ZZI_Result();

            casis[c] = s;
            rs[c] = r;
        }

        // Two parties for the two workers; false stands where later syncs are built from
        // control.stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Cleared before the threads start, since workers copy control.stopping into each new
        // WorkerSync they install.
        control.stopping = false;
        // Binding failures are swallowed, so the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<ZZI_Result>> threads = new ArrayList(2);

        threads.add(new EvbelixThread_actor1(casis, rs, null));
        threads.add(new EvbelixThread_actor2(casis, rs, null));

        for (CounterThread<ZZI_Result> t : threads) {
            t.start();
        }

        // Even with no sleep, at least one full pass completes, because the first WorkerSync is
        // built with false and workers check only the stopping value held by the sync in use.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // The threads are returned while still running; each ends only after a pass whose
        // WorkerSync was built after this assignment.
        control.stopping = true;
        return threads;
    }

    /**
     * Arbitrates and records worker f's half of the arrays without refilling it; this is the last
     * pass. The range is count*f/2 up to count*(f+1)/2: with count 7, worker 0 takes 0..2 and
     * worker 1 takes 3..6, so the halves meet exactly even for an odd count.
     */
    public static void evbelix_ni_consume_final(Counter<ZZI_Result> counter, CompareAndSetInt[] casis, ZZI_Result[] rs, CompareAndSetInt test, int count, int f) {
        int half = count * f / 2;
        int next = count * (f + 1) / 2;
        for (int c = half; c < next; c++) {
            ZZI_Result r = rs[c];
            casis[c].arbiter1(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same half split as evbelix_ni_consume_final, but each arbitrated slot gets a new
     * CompareAndSetInt and cleared result fields, so the next pass starts fresh without
     * reallocating the result array.
     */
    public static void evbelix_consume_reinit(Counter<ZZI_Result> counter, CompareAndSetInt[] casis, ZZI_Result[] rs, CompareAndSetInt test, int count, int f) {
        int half = count * f / 2;
        int next = count * (f + 1) / 2;
        for (int c = half; c < next; c++) {
            ZZI_Result r = rs[c];
            casis[c].arbiter1(r);
            // Replaced after arbiter1 has read it, so actors in the next pass never see state from
            // this round.
            casis[c] = new CompareAndSetInt();
            counter.record(r, 1);

            // reset the result for the next round
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0;
        }
    }

    /**
     * Applies actor1 to every slot stride by stride and returns its tallies once a pass ends with
     * stopping set.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZI_Result> {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        CompareAndSetInt test;

        public EvbelixThread_actor1(CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor1() {
            // Recomputed from config, so it must match the array length chosen in internalRun.
            final int CAPACITY = config.strideSize * config.strideCount;
            final int STRIDE_SIZE = config.strideSize;
            Counter<ZZI_Result> counter = new Counter<ZZI_Result>();
            // Fixed at 0 for this worker; it selects the affinity map entry and the lower half of
            // the arrays for consumption.
            int threadNum = 0;

            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[threadNum]);

            while (true) {
                // Read once per pass, so every checkpoint in the pass uses the same sync.
                WorkerSync sync = workerSync;
                int nextJob = 0;

                for (int c = 0; c < CAPACITY; c += STRIDE_SIZE) {
                    evbelix_stride_actor1(c, c + STRIDE_SIZE);
                    // The target grows by 2 per stride, the number of workers, and starts again
                    // from 0 with each new sync.
                    nextJob += 2;

                    sync.awaitCheckpoint(nextJob);
                }

                // Consumption happens only after the last checkpoint of the pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, CAPACITY, threadNum);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, CAPACITY, threadNum);

                    // Only the worker for which tryStartUpdate returns true builds the next sync.
                    // It copies control.stopping at that moment, which is how the stop request
                    // from internalRun reaches the workers.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }

                    // Called by both workers, including the one that did not build the new sync.
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 on slots start to end-1; actor2 handles the same indexes in the other worker
         * during the matching stride.
         */
        private void evbelix_stride_actor1(int start, int end) {
            CompareAndSetInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                CompareAndSetInt s = ss[c];
                ZZI_Result r = rs[c];

                // trap: not shared
                int j_trap = r.evbelix_trap;

                s.actor1(r);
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
     * Mirrors EvbelixThread_actor1 for actor2, with thread number 1, so it takes the upper half
     * when consuming and entry 1 of the affinity map.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZI_Result> {
        CompareAndSetInt[] ss;
        ZZI_Result[] rs;
        CompareAndSetInt test;

        public EvbelixThread_actor2(CompareAndSetInt[] ss, ZZI_Result[] rs, CompareAndSetInt test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZI_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZI_Result> evbelix_iteration_actor2() {
            final int CAPACITY = config.strideSize * config.strideCount;
            final int STRIDE_SIZE = config.strideSize;
            Counter<ZZI_Result> counter = new Counter<ZZI_Result>();
            int threadNum = 1;

            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[threadNum]);

            while (true) {
                WorkerSync sync = workerSync;
                int nextJob = 0;

                for (int c = 0; c < CAPACITY; c += STRIDE_SIZE) {
                    evbelix_stride_actor2(c, c + STRIDE_SIZE);
                    nextJob += 2;

                    sync.awaitCheckpoint(nextJob);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, CAPACITY, threadNum);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, CAPACITY, threadNum);

                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }

                    sync.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            CompareAndSetInt[] ss = this.ss;
            ZZI_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                CompareAndSetInt s = ss[c];
                ZZI_Result r = rs[c];

                // trap: not shared
                int j_trap = r.evbelix_trap;

                s.actor2(r);
            }
        }

        /**
         * Drops references to the shared arrays and the test object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
