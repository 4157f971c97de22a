/*
 * Runs one four-actor concurrency test: it checks the actors once, sizes the batch with a resource
 * estimate, then drives four worker threads over shared arrays of test states and results and
 * tallies each outcome in a Counter. sanityCheck first runs each actor method once on a single
 * state in four threads and records the arbiter's result, then hands a TestResourceEstimator to
 * the config to adjust the stride count. internalRun allocates strideSize × strideCount
 * state/result pairs, starts the workers, sleeps for the configured time and then sets the stop
 * flag. Workers step through the arrays stride by stride, meeting at checkpoints of a shared
 * WorkerSync, and after each round each worker arbitrates, records and resets its own quarter of
 * the pairs.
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

public final class L1_S2__S1__S2__S2_L2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Read at the top of every round by all four workers and replaced at a round end by the one
     * worker whose tryStartUpdate succeeds; volatile so the other workers see the replacement.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state, passing the shared result; the caller passes null for
     * t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S2__S2_L2_Test t;
        L1_S2__S1__S2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S2__S2_L2_Test t, L1_S2__S1__S2__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun(){
            s.actor1(r);
        }

        /**
         * Drops the references so the state and result are no longer held by this thread object
         * after it is joined.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once on the shared state; unlike actor1 and actor4, actor2 is not handed the
     * result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S2__S2_L2_Test t;
        L1_S2__S1__S2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S2__S2_L2_Test t, L1_S2__S1__S2__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun(){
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
     * Runs actor3 once on the shared state; like actor2, it is not handed the result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S2__S2_L2_Test t;
        L1_S2__S1__S2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S2__S2_L2_Test t, L1_S2__S1__S2__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun(){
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
     * Runs actor4 once on the shared state, passing the same result object actor1 writes into.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S2__S2_L2_Test t;
        L1_S2__S1__S2__S2_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S2__S2_L2_Test t, L1_S2__S1__S2__S2_L2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun(){
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Builds one state and one result, runs the four actors concurrently, then joins them in the
     * order 1 to 4; arbiter is called only after all four joins, and the single result is recorded
     * with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__S1__S2__S2_L2_Test s = new L1_S2__S1__S2__S2_L2_Test();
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
        // A throwing actor ends the check here, before later threads are joined or purged and
        // before arbiter runs.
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

        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs and returns the bytes allocated during that loop,
     * taken as the difference of AllocProfileSupport readings before and after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor1(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int ssize) {
            for (int s = 0; s < ssize; s++) {
                L1_S2__S1__S2__S2_L2_Test sa = ss[s];
                IIII_Result ra = rs[s];
                sa.actor1(ra);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same allocation measurement as actor1's thread, but calls actor2 on each state without a
     * result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int ssize) {
            for (int s = 0; s < ssize; s++) {
                L1_S2__S1__S2__S2_L2_Test sa = ss[s];
                sa.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same allocation measurement, calling actor3 on each state without a result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int ssize) {
            for (int s = 0; s < ssize; s++) {
                L1_S2__S1__S2__S2_L2_Test sa = ss[s];
                sa.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same allocation measurement as actor1's thread, calling actor4 with the result at the same
     * index.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int size) {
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

        private void evbelix_check_actor4(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, int ssize) {
            for (int s = 0; s < ssize; s++) {
                L1_S2__S1__S2__S2_L2_Test sa = ss[s];
                IIII_Result ra = rs[s];
                sa.actor4(ra);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Each runWith builds size fresh pairs, runs all four actors over them in parallel, then
     * arbitrates and records every result into the shared counter, so estimation runs add outcomes
     * too. stats[0] gets each actor thread's allocation delta plus this thread's delta from start
     * to end; stats[1] gets the elapsed nanoseconds of the whole call.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] stats){
            long startT = System.nanoTime();
            long startA = AllocProfileSupport.getAllocatedBytes();

            // These arrays and objects are allocated after startA is read, so they count toward
            // the delta added to stats[0] at the end.
            L1_S2__S1__S2__S2_L2_Test[] ss = new L1_S2__S1__S2__S2_L2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];

            for (int s = 0; s < size; s++) {
                L1_S2__S1__S2__S2_L2_Test sa = new L1_S2__S1__S2__S2_L2_Test();
                IIII_Result ra = new IIII_Result();
                ss[s] = sa;
                rs[s] = ra;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Each thread is joined in its own try so an interrupt while waiting on one does not
            // skip the rest; an interrupted join adds nothing to stats[0] and leaves that thread
            // unpurged.
            try {
                t1.join();
                stats[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t2.join();
                stats[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t3.join();
                stats[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t4.join();
                stats[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // ignore
            }

            // Arbitration runs only after the join attempts, so each arbiter call comes after the
            // actor threads have been waited for.
            for (int s = 0; s < size; s++) {
                L1_S2__S1__S2__S2_L2_Test sa = ss[s];
                IIII_Result ra = rs[s];
                sa.arbiter(ra);
            }

            // Each result is recorded with count 1, so one runWith adds size observations to the
            // counter.
            for (int s = 0; s < size; s++) {
                IIII_Result ra = rs[s];
                counter.record(ra, 1);
            }

            long stopT = System.nanoTime();
            long stopA = AllocProfileSupport.getAllocatedBytes();

            stats[0] += (stopA - startA);
            stats[1] += (stopT - startT);
        }
    }

    /**
     * Delegates stride-count sizing to the config, passing an estimator whose runs record into the
     * same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // One pair per index for the whole run: with strideSize 10 and strideCount 5 there are 50
        // pairs, walked as 5 strides of 10 in every round.
        int size = config.strideSize * config.strideCount;
        L1_S2__S1__S2__S2_L2_Test[] ss = new L1_S2__S1__S2__S2_L2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        for (int s = 0; s < size; s++) {
            ss[s] = new L1_S2__S1__S2__S2_L2_Test();
            rs[s] = new IIII_Result();
        }

        // Starts with stopping false; the 4 matches the four workers started below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start because a replacement WorkerSync takes its stopping
        // value from this flag at each round end.
        control.stopping = false;
        // Binding is best effort: any exception from tryBind is dropped and the run continues
        // unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // suppress
            }
        }

        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<>(4);
        // All four workers share the same two arrays and touch the same pairs by index; s is null
        // for each.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : list) {
            t.start();
        }

        // If time is 0 or less, or the sleep is interrupted, the stop flag is set at once; the
        // first WorkerSync still says false, so the workers finish round one, reinit, make a
        // replacement that carries true, and stop after round two.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // suppress
            }
        }
        // Workers see this only through the next WorkerSync created at a round end, so at least
        // one more full round runs after it is set.
        control.stopping = true;

        // The threads are not joined here and may still be running when the list is returned.
        return list;
    }

    /**
     * Splits size indices into four contiguous slices by threadId: for size 10 the slices are
     * [0,2), [2,5), [5,7) and [7,10), covering each index once with no overlap. Each pair in the
     * slice is arbitrated and recorded, and nothing is reset.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> results, L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L2_Test s, int size, int threadId) {
        int start = (threadId + 0) * size / 4;
        int end   = (threadId + 1) * size / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            ss[i].arbiter(r);
            results.record(r, 1);
        }
    }

    /**
     * Uses the same slices as evbelix_ni_consume_final; record is called after arbiter and before
     * the fields are cleared, and the state's x1 and x2 and the result's r1 to r4 are zeroed so
     * the next round starts from zeros.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> results, L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L2_Test s, int size, int threadId) {
        int start = (threadId + 0) * size / 4;
        int end   = (threadId + 1) * size / 4;
        for (int i = start; i < end; i++) {
            IIII_Result r = rs[i];
            L1_S2__S1__S2__S2_L2_Test rss = ss[i];
            rss.arbiter(r);
            rss.x1 = 0;
            rss.x2 = 0;
            results.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Inner class so it can read config and the outer workerSync field; runs actor1 over every
     * pair each round and handles slice 0 for arbitration and recording.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S2__S2_L2_Test s;

        public EvbelixThread_actor1(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {
            // stride is the total pair count, and len is the length of one stride.
            int stride = config.strideCount * config.strideSize;
            int len    = config.strideSize;
            Counter<IIII_Result> results = new Counter<>();

            if (config.localAffinity) {
                // Worker k binds to entry k of the affinity map, so with localAffinity on the map
                // needs at least four entries.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so every stride in the round uses the same sync even after
                // another worker stores a replacement.
                WorkerSync sync = workerSync;
                for (int i = 0, c = 0; i < stride; i += len, c += 4) {
                    evbelix_stride_actor1(i, i + len);
                    // The target rises by 4 per stride (4, 8, 12, ...), one step for each of the
                    // four workers passing the same point.
                    sync.awaitCheckpoint(c + 4);
                }
                // The stop check runs only after a whole round of strides. On break, the last
                // round skips reinit and is recorded once by evbelix_ni_consume_final below.
                if (sync.stopping) {
                    break;
                }
                // Slice 0 is this worker's quarter; the other three workers reset the rest, so
                // every pair is ready before the next round.
                evbelix_consume_reinit(results, ss, rs, s, stride, 0);
                // Only the worker whose tryStartUpdate succeeds makes the next WorkerSync, seeded
                // with the current control.stopping; every worker calls postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(results, ss, rs, s, stride, 0);
            return results;
        }

        private void evbelix_stride_actor1(int a, int b) {
            L1_S2__S1__S2__S2_L2_Test[] sss = ss;
            IIII_Result[] rss = rs;
            for (int i = a; i < b; i++) {
                L1_S2__S1__S2__S2_L2_Test sa = sss[i];
                IIII_Result ra = rss[i];
                // touch the result before the actor runs
                int trap = ra.evbelix_trap;
                sa.actor1(ra);
            }
        }

        /**
         * Clears the array references; the Counter already returned from internalRun is kept.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Like actor1's worker, but uses affinity entry 1 and slice 1, and calls actor2, which takes
     * no result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S2__S2_L2_Test s;

        public EvbelixThread_actor2(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int stride = config.strideCount * config.strideSize;
            int len    = config.strideSize;
            Counter<IIII_Result> results = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                for (int i = 0, c = 0; i < stride; i += len, c += 4) {
                    evbelix_stride_actor2(i, i + len);
                    sync.awaitCheckpoint(c + 4);
                }
                if (sync.stopping) {
                    break;
                }
                // Slice 1 is this worker's quarter of the arbitration and reset.
                evbelix_consume_reinit(results, ss, rs, s, stride, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(results, ss, rs, s, stride, 1);
            return results;
        }

        private void evbelix_stride_actor2(int a, int b) {
            L1_S2__S1__S2__S2_L2_Test[] sss = ss;
            IIII_Result[] rss = rs;
            for (int i = a; i < b; i++) {
                L1_S2__S1__S2__S2_L2_Test sa = sss[i];
                sa.actor2();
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
     * Like actor1's worker, but uses affinity entry 2 and slice 2, and calls actor3, which takes
     * no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S2__S2_L2_Test s;

        public EvbelixThread_actor3(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int stride = config.strideCount * config.strideSize;
            int len    = config.strideSize;
            Counter<IIII_Result> results = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                for (int i = 0, c = 0; i < stride; i += len, c += 4) {
                    evbelix_stride_actor3(i, i + len);
                    sync.awaitCheckpoint(c + 4);
                }
                if (sync.stopping) {
                    break;
                }
                // Slice 2 is this worker's quarter of the arbitration and reset.
                evbelix_consume_reinit(results, ss, rs, s, stride, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(results, ss, rs, s, stride, 2);
            return results;
        }

        private void evbelix_stride_actor3(int a, int b) {
            L1_S2__S1__S2__S2_L2_Test[] sss = ss;
            IIII_Result[] rss = rs;
            for (int i = a; i < b; i++) {
                L1_S2__S1__S2__S2_L2_Test sa = sss[i];
                sa.actor3();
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
     * Like actor1's worker, but uses affinity entry 3 and slice 3, and calls actor4, reading the
     * result's trap field first as actor1's loop does.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__S1__S2__S2_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S2__S2_L2_Test s;

        public EvbelixThread_actor4(L1_S2__S1__S2__S2_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S2__S2_L2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            int stride = config.strideCount * config.strideSize;
            int len    = config.strideSize;
            Counter<IIII_Result> results = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                for (int i = 0, c = 0; i < stride; i += len, c += 4) {
                    evbelix_stride_actor4(i, i + len);
                    sync.awaitCheckpoint(c + 4);
                }
                if (sync.stopping) {
                    break;
                }
                // Slice 3 is this worker's quarter, the last of the four contiguous ranges.
                evbelix_consume_reinit(results, ss, rs, s, stride, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            // Records slice 3 from the final round; rounds that ran reinit are already in results.
            evbelix_ni_consume_final(results, ss, rs, s, stride, 3);
            return results;
        }

        private void evbelix_stride_actor4(int a, int b) {
            L1_S2__S1__S2__S2_L2_Test[] sss = ss;
            IIII_Result[] rss = rs;
            for (int i = a; i < b; i++) {
                L1_S2__S1__S2__S2_L2_Test sa = sss[i];
                IIII_Result ra = rss[i];
                // touch the result before the actor runs
                int trap = ra.evbelix_trap;
                sa.actor4(ra);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
