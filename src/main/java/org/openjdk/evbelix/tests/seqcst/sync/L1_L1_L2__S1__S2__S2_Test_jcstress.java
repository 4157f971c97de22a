/*
 * Runs a four-actor concurrency test on L1_L1_L2__S1__S2__S2_Test objects and counts the
 * IIIII_Result values that its arbiter leaves behind. sanityCheck runs each actor once on a single
 * object, then gives config an estimator that runs whole batches of a given size, so the stride
 * count can be adjusted. internalRun allocates strideSize*strideCount object/result pairs, starts
 * four workers that each run their actor over every pair, stride by stride, sleeps for config.time
 * ms and then raises control.stopping. Between passes, workers share the volatile workerSync, and
 * each worker arbitrates, records and resets its own quarter of the arrays; after the final pass
 * it records without resetting.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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
 * Runner subclass for one test; the four nested worker classes are inner classes because they read
 * config, control and workerSync from this runner.
 */
public final
class L1_L1_L2__S1__S2__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Replaced between passes by whichever worker wins tryStartUpdate and read by every worker at
     * the start of each pass; volatile so the new reference is seen by the other threads.
     */
    volatile WorkerSync workerSync;

    public L1_L1_L2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, and any actor exception it rethrows ends the check before the
     * resource estimation starts.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

// =================================== API Check ===================================

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1_L2__S1__S2__S2_Test t;
        L1_L1_L2__S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L1_L2__S1__S2__S2_Test t, L1_L1_L2__S1__S2__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor method that is handed the result object; the other three
            // take no argument.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Clearing the references after the join means this thread object no longer keeps the
            // test object and result reachable.
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 checker, but runs actor2, which takes no result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1_L2__S1__S2__S2_Test t;
        L1_L1_L2__S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L1_L2__S1__S2__S2_Test t, L1_L1_L2__S1__S2__S2_Test s, IIIII_Result r) {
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
     * Same shape as the actor1 checker, but runs actor3 with no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1_L2__S1__S2__S2_Test t;
        L1_L1_L2__S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L1_L2__S1__S2__S2_Test t, L1_L1_L2__S1__S2__S2_Test s, IIIII_Result r) {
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
     * Same shape as the actor1 checker, but runs actor4 with no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1_L2__S1__S2__S2_Test t;
        L1_L1_L2__S1__S2__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L1_L2__S1__S2__S2_Test t, L1_L1_L2__S1__S2__S2_Test s, IIIII_Result r) {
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
     * Runs one instance of all four actors against one shared object and one shared result, then
     * arbitrates and records that single outcome.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L1_L2__S1__S2__S2_Test test = new L1_L1_L2__S1__S2__S2_Test();
        IIIII_Result result = new IIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, result);

        // All four threads start before any join, so the actors can overlap on the shared object.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins happen in actor order, and each thread's exception is checked right after its
        // join, so an error from an earlier actor is rethrown before later threads are joined.
        t1.join();

        if (t1.throwable() != null) {
            throw t1.throwable();
        }
        t1.purge();
        t2.join();

        if (t2.throwable() != null) {
            throw t2.throwable();
        }
        t2.purge();
        t3.join();

        if (t3.throwable() != null) {
            throw t3.throwable();
        }
        t3.purge();
        t4.join();

        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();
        // arbiter runs only after all four joins, so it sees every actor's writes; the result is
        // then recorded with a count of 1.
        test.arbiter(result);
        counter.record(result, 1);
    }

// =================================== Resource Check ===================================

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * Shared with the other three resource threads; index i of ss is paired with index i of
         * rs.
         */
        L1_L1_L2__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The returned value is the difference in AllocProfileSupport's allocated-byte figure
            // before and after the loop.
            long startSize = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endSize = AllocProfileSupport.getAllocatedBytes();
            return endSize - startSize;
        }

        private void evbelix_check_actor1(L1_L1_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            // Requires both arrays to hold at least size entries; with size 0 the loop body never
            // runs.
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

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L1_L2__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Same allocation measurement as actor1, but around actor2 calls, which do not use rs.
            long startSize = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endSize = AllocProfileSupport.getAllocatedBytes();
            return endSize - startSize;
        }

        private void evbelix_check_actor2(L1_L1_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L1_L2__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Same allocation measurement, around actor3 calls.
            long startSize = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endSize = AllocProfileSupport.getAllocatedBytes();
            return endSize - startSize;
        }

        private void evbelix_check_actor3(L1_L1_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L1_L2__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Same allocation measurement, around actor4 calls.
            long startSize = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endSize = AllocProfileSupport.getAllocatedBytes();
            return endSize - startSize;
        }

        private void evbelix_check_actor4(L1_L1_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Runs a complete batch of size pairs through all four actors, then arbiter and counter, and
     * adds the measured cost to the caller's spent array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Results of each estimation batch are recorded here alongside the sanity results.
         */
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * spent[0] accumulates bytes and spent[1] accumulates nanoseconds; both use +=, so
         * repeated calls sum into the caller's totals.
         */
        @Override
        public void runWith(int size, long[] spent) {
            // The baselines are taken before the arrays are allocated, so the batch's own
            // allocations fall inside the measured window.
            long ms = System.nanoTime();
            long bs = AllocProfileSupport.getAllocatedBytes();

            L1_L1_L2__S1__S2__S2_Test[] ss = new L1_L1_L2__S1__S2__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];

            // Each batch uses fresh objects and results, so no state carries over from earlier
            // batches.
            for (int i = 0; i < size; i++) {
                L1_L1_L2__S1__S2__S2_Test t = new L1_L1_L2__S1__S2__S2_Test();
                IIIII_Result r = new IIIII_Result();
                ss[i] = t;
                rs[i] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, that thread's byte figure is not added and it is not
            // purged; the method carries on with the next thread.
            try {
                t1.join();
                spent[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // No matter
            }

            try {
                t2.join();
                spent[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // No matter
            }

            try {
                t3.join();
                spent[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // No matter
            }

            try {
                t4.join();
                spent[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // No matter
            }

            // Arbitration waits until every worker has been joined or skipped, so each pair's
            // result reflects all four actors.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            // After both per-thread figures and the whole-batch allocation delta are added to
            // spent[0], spent[1] gets the batch's elapsed wall time.
            long me = System.nanoTime();
            long bf = AllocProfileSupport.getAllocatedBytes();
            spent[0] += bf - bs;
            spent[1] += me - ms;
        }
    }

    /**
     * Estimation is delegated to config.adjustStrideCount, which is given the estimator to call.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the four started workers while they may still be running; each worker's counter is
     * the return value of its internalRun.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total number of pairs; for example, strideSize 100 and strideCount 4 give 400 pairs.
        int size = config.strideSize * config.strideCount;
        L1_L1_L2__S1__S2__S2_Test[] ss = new L1_L1_L2__S1__S2__S2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];

        for (int c = 0; c < size; c++) {
            ss[c] = new L1_L1_L2__S1__S2__S2_Test();
            rs[c] = new IIIII_Result();
        }

        // Four parties, one per worker, with stopping false so that the first pass is never the
        // final one.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Reset before the workers start, because a worker that replaces workerSync copies
        // control.stopping into the new WorkerSync.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                // Binding failures are ignored, so the run goes ahead without affinity.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // No matter
            }
        }

        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
        // The s argument is null for all four workers.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }


        // With config.time of 0 or less there is no sleep, and stopping is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }

        // Workers pick this up the next time one of them builds a new WorkerSync from
        // control.stopping.
        control.stopping = true;

        return threads;
    }

    /**
     * Arbitrates and records worker tid's quarter of the arrays without resetting. The bounds are
     * tid*size/4 up to (tid+1)*size/4: with size 10 the slices are 0..2, 2..5, 5..7 and 7..10,
     * which are contiguous and cover every index once.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S2__S2_Test s, int size, int tid) {
        int i = tid * size / 4;
        int max = (tid + 1) * size / 4;
        for (; i < max; i++) {
            IIIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume, but resets each object and result so the
     * next pass starts from zeroed fields.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S2__S2_Test s, int size, int tid) {
        int i = tid * size / 4;
        int max = (tid + 1) * size / 4;
        for (; i < max; i++) {
            IIIII_Result r = rs[i];
            L1_L1_L2__S1__S2__S2_Test t = ss[i];
            // The arbiter must run before x1 and x2 are zeroed so that it sees the actors' writes.
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            // Recording comes before r1 to r5 are cleared, so the counter is given the values the
            // arbiter left.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker 0: it runs actor1 over every pair each pass and owns the first quarter for consuming.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_L1_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over passes until a pass's WorkerSync reports stopping, then returns the counter
         * of everything recorded by this worker.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            // Each worker binds to its own entry in localAffinityMap; this one uses index 0.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The reference is read once per pass, so every checkpoint and the update step in
                // this pass use the same object, even after another worker replaces the field.
                WorkerSync sync = workerSync;
                int count = 0;

                // Since size is strideSize*strideCount, the loop runs exactly strideCount strides;
                // with strideSize 2 and strideCount 3 the bases are 0, 2 and 4.
                for (int base = 0; base < size; base += strideSize) {
                    evbelix_stride_actor1(base, base + strideSize);
                    // Grows by the worker count, 4, per stride, so the values passed for three
                    // strides are 4, 8 and 12.
                    count += 4;
                    sync.awaitCheckpoint(count);
                }

                // On the stopping pass this worker only arbitrates and records its slice, since no
                // further pass will reuse the objects.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, size, 0);
                    // Only a worker whose tryStartUpdate returns true builds the replacement; it
                    // takes its stopping flag from control.stopping at that moment.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every worker calls postUpdate on the old sync, whether or not it built the
                    // replacement.
                    sync.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 on each pair in [start, end), passing the result paired with each object.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L1_L2__S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1_L2__S1__S2__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Worker 1: it runs actor2 over every pair and owns the second quarter for consuming.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_L1_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            // This worker binds to localAffinityMap index 1.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int count = 0;

                // Same stride and checkpoint sequence as worker 0, so all four pass equal counts
                // per stride.
                for (int base = 0; base < size; base += strideSize) {
                    evbelix_stride_actor2(base, base + strideSize);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }

                if (sync.stopping) {
                    // tid 1 selects the second quarter, from size/4 up to 2*size/4.
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * actor2 takes no result, so only the objects in [start, end) are used.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_L1_L2__S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1_L2__S1__S2__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Worker 2: it runs actor3 over every pair and owns the third quarter for consuming.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_L1_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            // This worker binds to localAffinityMap index 2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int count = 0;

                for (int base = 0; base < size; base += strideSize) {
                    evbelix_stride_actor3(base, base + strideSize);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }

                if (sync.stopping) {
                    // tid 2 selects the slice from 2*size/4 up to 3*size/4.
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, size, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor3 on each object in [start, end); no result is passed.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_L1_L2__S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1_L2__S1__S2__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Worker 3: it runs actor4 over every pair and owns the last quarter for consuming.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L1_L2__S1__S2__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_L1_L2__S1__S2__S2_Test[] ss, IIIII_Result[] rs, L1_L1_L2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            // This worker binds to localAffinityMap index 3, so the map needs at least four
            // entries when affinity is on.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int count = 0;

                for (int base = 0; base < size; base += strideSize) {
                    evbelix_stride_actor4(base, base + strideSize);
                    count += 4;
                    sync.awaitCheckpoint(count);
                }

                if (sync.stopping) {
                    // tid 3 ends at 4*size/4, which equals size, so the last pair is always
                    // included.
                    evbelix_ni_consume_final(counter, ss, rs, s, size, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, s, size, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor4 on each object in [start, end); no result is passed.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_L1_L2__S1__S2__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L1_L2__S1__S2__S2_Test s = ss[c];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            // Drops the shared arrays once this worker is finished with them.
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }
}
