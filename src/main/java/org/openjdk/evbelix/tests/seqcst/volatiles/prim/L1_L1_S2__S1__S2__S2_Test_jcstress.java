/*
 * Runs one four-actor concurrency test: four threads each call their own actor method on every
 * instance in a shared array of test objects, and each outcome is arbitrated and counted as an
 * IIII_Result. Before a run, sanityCheck runs each actor once on a single instance and then lets a
 * resource estimator time and size trial batches through config.adjustStrideCount. internalRun
 * builds the arrays, shares a WorkerSync through a volatile field, starts the workers and, after
 * config.time milliseconds, sets control.stopping. Workers walk the array in strides and wait at
 * checkpoints. At the end of each round every worker arbitrates, records and resets its own
 * quarter, until a round ends with stopping set.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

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

/**
 * Runner fixed to IIII_Result; config, which comes from the superclass, supplies the stride size
 * and count, the run time, the spin style and the affinity settings used below.
 */
public final class L1_L1_S2__S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {


    /**
     * Shared by the four workers. It is volatile so that a WorkerSync installed by one worker is
     * seen by the others when they re-read the field at the start of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L1_S2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so a throwing actor fails before the resource check builds batches
     * of instances and adjusts the stride count.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Calls actor1 once on the single sanity instance, and it is the only API check thread that
     * hands the shared result r to its actor.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1_S2__S1__S2__S2_Test t;
        L1_L1_S2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1_S2__S1__S2__S2_Test t, L1_L1_S2__S1__S2__S2_Test s, IIII_Result r) {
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
            // Runs after the join, so the thread object no longer holds the instance and result.
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, but actor2 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1_S2__S1__S2__S2_Test t;
        L1_L1_S2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1_S2__S1__S2__S2_Test t, L1_L1_S2__S1__S2__S2_Test s, IIII_Result r) {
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
     * Same shape as the actor2 check thread, calling actor3.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1_S2__S1__S2__S2_Test t;
        L1_L1_S2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1_S2__S1__S2__S2_Test t, L1_L1_S2__S1__S2__S2_Test s, IIII_Result r) {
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
     * Same shape as the actor2 check thread, calling actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1_S2__S1__S2__S2_Test t;
        L1_L1_S2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1_S2__S1__S2__S2_Test t, L1_L1_S2__S1__S2__S2_Test s, IIII_Result r) {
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
     * Runs all four actors at once on one fresh instance and one result, then arbitrates and
     * records that single outcome with count 1. Threads are joined in order 1 to 4 and the first
     * throwable found is rethrown, so in that case the later threads are neither checked nor
     * purged.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> result) throws Throwable {
        L1_L1_S2__S1__S2__S2_Test e = new L1_L1_S2__S1__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread threads1 = new EvbelixThread_APICheck_actor1(null, e, r);
        VoidThread threads2 = new EvbelixThread_APICheck_actor2(null, e, r);
        VoidThread threads3 = new EvbelixThread_APICheck_actor3(null, e, r);
        VoidThread threads4 = new EvbelixThread_APICheck_actor4(null, e, r);

        // All four threads start before any join, so the actors can overlap on the same instance.
        threads1.start();
        threads2.start();
        threads3.start();
        threads4.start();
        threads1.join();
        if (threads1.throwable() != null) {
            throw threads1.throwable();
        }
        threads1.purge();
        threads2.join();
        if (threads2.throwable() != null) {
            throw threads2.throwable();
        }
        threads2.purge();
        threads3.join();
        if (threads3.throwable() != null) {
            throw threads3.throwable();
        }
        threads3.purge();
        threads4.join();
        if (threads4.throwable() != null) {
            throw threads4.throwable();
        }
        threads4.purge();

        // arbiter runs only after all four joins have returned without a throwable, so it sees the
        // state the actors left.
        e.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Trial worker: runs actor1 over the first size entries and returns the bytes allocated
     * meanwhile, taken as the difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor1(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            // Visits every index, so all four trial threads touch each instance instead of
            // splitting the array.
            for (int c = 0; c < size; c++) {
                L1_L1_S2__S1__S2__S2_Test s = ss[c];
                s.actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * Like the actor1 trial thread, but calls actor2 with no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor2(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L1_S2__S1__S2__S2_Test s = ss[c];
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
     * Like the actor2 trial thread, calling actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor3(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L1_S2__S1__S2__S2_Test s = ss[c];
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
     * Like the actor2 trial thread, calling actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor4(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_L1_S2__S1__S2__S2_Test s = ss[c];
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
     * Used by config.adjustStrideCount to try a batch size. runWith adds allocated bytes to res[0]
     * and elapsed nanoseconds to res[1], so repeated calls add up. Outcomes of the trial runs go
     * into the counter passed to sanityCheck.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(final int size, final long res[]) {
            // The clock and the allocation mark start before the arrays are built, so setup counts
            // toward both measurements.
            long t = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();
            // Each call builds size new instances and results; size 0 gives empty arrays and
            // threads that do no work.
            L1_L1_S2__S1__S2__S2_Test[] ss = new L1_L1_S2__S1__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L1_S2__S1__S2__S2_Test e = new L1_L1_S2__S1__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = e;
                rs[c] = r;
            }

            LongThread threads1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread threads2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread threads3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread threads4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            threads1.start();
            threads2.start();
            threads3.start();
            threads4.start();
            // If a join is interrupted, that thread's bytes are not added and it is not purged,
            // but the remaining threads are still joined.
            try {
                threads1.join();
                res[0] += threads1.result();
                threads1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                threads2.join();
                res[0] += threads2.result();
                threads2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                threads3.join();
                res[0] += threads3.result();
                threads3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                threads4.join();
                res[0] += threads4.result();
                threads4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbitration starts only after every trial thread's join has returned.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            
            // publish the results
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // measure
            long e = System.nanoTime();
            // This method's own allocation delta is added on top of the per-thread deltas added
            // after each join.
            alloc = AllocProfileSupport.getAllocatedBytes() - alloc;
            res[0] += alloc;
            // Elapsed time covers setup, the four threads, arbitration and recording.
            res[1] += e - t;
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        // The config calls the estimator above with the sizes it tries.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Prepares one timed run and returns the started worker threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Each worker walks all size entries in every round. With strideSize 100 and strideCount 8
        // that is 800 instances, visited in 8 strides of 100.
        int size = config.strideSize * config.strideCount;
        L1_L1_S2__S1__S2__S2_Test[] ss = new L1_L1_S2__S1__S2__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int c = 0; c < size; c++) {
            L1_L1_S2__S1__S2__S2_Test e = new L1_L1_S2__S1__S2__S2_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = e;
            rs[c] = r;
        }

        // WorkerSync for the first round, built with false as its first argument and 4, the same
        // value as the status_step each worker adds per stride.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start; workers pass this flag into every replacement
        // WorkerSync they build.
        control.stopping = false;

        // If binding fails, the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // let's go with unbound
            }
        }

        // The list order matches the index 0 to 3 each worker uses for its affinity slot and for
        // the quarter it consumes.
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }

        // A time of zero or less skips the sleep, so stopping is set right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Only a request: workers keep going until a round ends with its WorkerSync's stopping
        // flag set.
        control.stopping = true;
        return threads;
    }

    /**
     * Same quarter split as evbelix_consume_reinit, but without resetting. It runs only in the
     * last round, when the instances are not reused.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2__S2_Test s, int size, int index) {
        // Integer bounds split the array into four touching ranges. For size 10 they are 0 to 2, 2
        // to 5, 5 to 7 and 7 to 10, covering every entry once even when size is not a multiple of
        // 4. (index + 1) * size must fit in an int.
        int begin = index * size / 4;
        int end = (index + 1) * size / 4;
        for (int c = begin; c < end; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Round-end step used while the run goes on. For the same quarter as evbelix_ni_consume_final
     * it arbitrates each instance and records its result, then zeroes x1, x2 and r1 to r4 so the
     * next round starts from zeroed fields.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2__S2_Test s, int size, int index) {
        int begin = index * size / 4;
        int end = (index + 1) * size / 4;
        for (int c = begin; c < end; c++) {
            IIII_Result r = rs[c];
            L1_L1_S2__S1__S2__S2_Test e = ss[c];
            e.arbiter(r);
            // The reset comes after arbiter and record, so the outcome recorded is the one this
            // round produced.
            e.x1 = 0;
            e.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1, bound to localAffinityMap[0] when local affinity is on. It runs actor1 on
     * every instance but consumes only quarter 0. As an inner class it reads the runner's config,
     * control and workerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int size = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            // Each finished stride raises the checkpoint target by 4, so after k strides the
            // thread waits on 4k. With 8 strides the last wait is on 32.
            int status_step = 4;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round: another worker may replace the field mid-round, and every
                // checkpoint and the stop test of this round must use the same object.
                WorkerSync s = L1_L1_S2__S1__S2__S2_Test_jcstress.this.workerSync;

                long t = 0;
                // The strides tile the array exactly because len is strideSize times strideCount.
                for (int i = 0; i < len; i += size) {
                    evbelix_stride_actor1(i, i + size);
                    t += status_step;
                    // Waits on this round's WorkerSync after every stride, passing the running
                    // target t.
                    s.awaitCheckpoint(t);
                }

                // In the stopping round the quarter is consumed without reset and the counter is
                // returned, ending the thread.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
                    return counter;
                } else {
                    // Consumes and resets only quarter 0, leaving the other quarters to the other
                    // workers.
                    evbelix_consume_reinit(counter, ss, rs, null, len, 0);
                    // Only a worker for which tryStartUpdate returns true installs the next
                    // WorkerSync, with control.stopping as its first argument. Every worker calls
                    // postUpdate on the old object, whether it won or not.
                    if (s.tryStartUpdate()) {
                        WorkerSync nS = new WorkerSync(control.stopping, status_step, config.spinLoopStyle);
                        L1_L1_S2__S1__S2__S2_Test_jcstress.this.workerSync = nS;
                    }
                    s.postUpdate();
                }
            }
        }

        /**
         * Calls actor1 for each instance in from to to, handing each its own result slot.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                L1_L1_S2__S1__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int id = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the shared arrays once the runner no longer needs this thread to hold them.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
    /**
     * Same loop as the actor1 worker, with affinity slot 1, quarter 1 and actor2 called without a
     * result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int size = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            int status_step = 4;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = L1_L1_S2__S1__S2__S2_Test_jcstress.this.workerSync;

                long t = 0;
                for (int i = 0; i < len; i += size) {
                    evbelix_stride_actor2(i, i + size);
                    t += status_step;
                    s.awaitCheckpoint(t);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, len, 1);
                    if (s.tryStartUpdate()) {
                        WorkerSync nS = new WorkerSync(control.stopping, status_step, config.spinLoopStyle);
                        L1_L1_S2__S1__S2__S2_Test_jcstress.this.workerSync = nS;
                    }
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                L1_L1_S2__S1__S2__S2_Test s = ss[c];
                s.actor2();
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
     * Same loop as the actor2 worker, with affinity slot 2, quarter 2 and actor3.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int len = config.strideSize * config.strideCount;
            int size = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            int status_step = 4;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = L1_L1_S2__S1__S2__S2_Test_jcstress.this.workerSync;

                long t = 0;
                for (int i = 0; i < len; i += size) {
                    evbelix_stride_actor3(i, i + size);
                    t += status_step;
                    s.awaitCheckpoint(t);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, len, 2);
                    if (s.tryStartUpdate()) {
                        WorkerSync nS = new WorkerSync(control.stopping, status_step, config.spinLoopStyle);
                        L1_L1_S2__S1__S2__S2_Test_jcstress.this.workerSync = nS;
                    }
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                L1_L1_S2__S1__S2__S2_Test s = ss[c];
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
     * Same loop as the actor2 worker, with affinity slot 3, quarter 3 and actor4.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_L1_S2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_L1_S2__S1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_L1_S2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_L1_S2__S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int len = config.strideSize * config.strideCount;
            int size = config.strideSize;

            Counter<IIII_Result> counter = new Counter<>();

            int status_step = 4;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = L1_L1_S2__S1__S2__S2_Test_jcstress.this.workerSync;

                long t = 0;
                for (int i = 0; i < len; i += size) {
                    evbelix_stride_actor4(i, i + size);
                    t += status_step;
                    s.awaitCheckpoint(t);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, len, 3);
                    if (s.tryStartUpdate()) {
                        WorkerSync nS = new WorkerSync(control.stopping, status_step, config.spinLoopStyle);
                        L1_L1_S2__S1__S2__S2_Test_jcstress.this.workerSync = nS;
                    }
                    s.postUpdate();
                }
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            L1_L1_S2__S1__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                L1_L1_S2__S1__S2__S2_Test s = ss[c];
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
