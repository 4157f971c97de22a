/*
 * Runs a two-thread stress test on FullFenceString. One worker calls actor1 and the other calls
 * actor2 on the same array of FullFenceString instances, and each call writes into a paired
 * LL_Result whose outcomes are tallied in Counter objects. sanityCheck first runs a single pair
 * once so exceptions surface, then lets config.adjustStrideCount size the strides through a
 * ResourceEstimator. internalRun allocates strideSize*strideCount pairs, starts both workers,
 * sleeps for config.time and then raises control.stopping. The workers share a volatile WorkerSync
 * and call awaitCheckpoint after every stride; each round they record and reset their own half of
 * the results until a WorkerSync created after the stop flag ends the loop.
 */
package org.openjdk.evbelix.tests.fences.varHandles.StoreLoadFenceTest;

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

public final class FullFenceString_evbelix extends Runner<LL_Result> {

    /**
     * Volatile so that a worker reading it at the start of a round sees the instance installed by
     * the other worker at the end of the previous round.
     */
    volatile WorkerSync workerSync;

    public FullFenceString_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LL_Result> result) throws Throwable {
        // The API check runs before the resource check, so a FullFenceString that throws fails
        // fast, before the estimator builds arrays of n pairs.
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the single shared instance; the outcome lands in the LL_Result that
     * actor2 also receives.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        FullFenceString test;
        FullFenceString string;
        LL_Result res;

        public EvbelixThread_APICheck_actor1(FullFenceString t, FullFenceString s, LL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            test = t;
            string = s;
            res = r;
        }

        @Override
        public void internalRun() {
            string.actor1(res);
        }

        @Override
        public void purge() {
            test = null;
            string = null;
            res = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        FullFenceString test;
        FullFenceString string;
        LL_Result res;

        public EvbelixThread_APICheck_actor2(FullFenceString t, FullFenceString s, LL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            test = t;
            string = s;
            res = r;
        }

        @Override
        public void internalRun() {
            string.actor2(res);
        }

        @Override
        public void purge() {
            test = null;
            string = null;
            res = null;
        }
    }

    /**
     * Both threads get the same FullFenceString and the same LL_Result, so the one recorded
     * outcome reflects both actors on one instance. If t1 threw, its throwable is rethrown before
     * t2 is joined, so a failure in t1 takes precedence over one in t2.
     */
    private void evbelix_sanityCheck_API(Counter<LL_Result> result) throws Throwable {
        FullFenceString string = new FullFenceString();
sanity:
        {
            LL_Result r = new LL_Result();
            VoidThread t1 = new EvbelixThread_APICheck_actor1(null, string, r);
            VoidThread t2 = new EvbelixThread_APICheck_actor2(null, string, r);

            t1.start();
            t2.start();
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

            // Records one sample with count 1, after both threads are joined, so r holds the
            // writes of both actors.
            result.record(r, 1L);
        }
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        FullFenceString[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(FullFenceString[] s, LL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            ss = s;
            rs = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns the allocation difference measured around the actor loop, which
            // TestResourceEstimator adds into result[0].
            long startAllocation = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocation;
        }

        /**
         * Walks indices 0 to size-1 of the arrays that actor2 walks concurrently, so pair c is
         * touched by both threads with no coordination per stride.
         */
        private void evbelix_check_actor1(FullFenceString[] ss, LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                FullFenceString string = ss[c];
                LL_Result r = rs[c];
                string.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        FullFenceString[] ss;
        LL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(FullFenceString[] s, LL_Result[] r, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            ss = s;
            rs = r;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocation = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAllocation;
        }

        private void evbelix_check_actor2(FullFenceString[] ss, LL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                FullFenceString string = ss[c];
                LL_Result r = rs[c];
                string.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config try a given number n of pairs and report its cost: result[0] accumulates
     * allocated bytes and result[1] accumulates elapsed nanoseconds.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LL_Result> result;

        public TestResourceEstimator(Counter<LL_Result> result) {
            this.result = result;
        }

        /**
         * The result parameter is the cost array and shadows the Counter field, which is reached
         * as this.result.
         */
        @Override
        public void runWith(int n, long[] result) {
            long startTime = System.nanoTime();
            long startAllocation = AllocProfileSupport.getAllocatedBytes();

            // All n pairs are built before either thread starts, so construction is not counted in
            // the workers' own allocation deltas.
            FullFenceString[] ss = new FullFenceString[n];
            LL_Result[] rs = new LL_Result[n];
            for (int c = 0; c < n; c++) {
                FullFenceString string = new FullFenceString();
                LL_Result r = new LL_Result();

                rs[c] = r;
                ss[c] = string;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);

            t1.start();
            t2.start();

            // If a join is interrupted, that worker's allocation is not added and it is not
            // purged; the estimate then continues with the other worker.
            try {
                t1.join();
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }

            // Every pair is recorded after both joins, so each LL_Result carries the writes of
            // both actors.
            for (int c = 0; c < n; c++) {
                this.result.record(rs[c], 1L);
            }

            long endTime = System.nanoTime();
            long endAllocation = AllocProfileSupport.getAllocatedBytes();

            // Adds the difference read on this thread across the whole run on top of the
            // per-worker deltas added above; result[1] gets the wall time from array setup through
            // recording.
            result[0] += (endAllocation - startAllocation);
            result[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LL_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }

    @Override
    public ArrayList<CounterThread<LL_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 pairs, processed as four strides
        // of 100.
        int size = config.strideSize * config.strideCount; // total size
        FullFenceString[] ss = new FullFenceString[size];
        LL_Result[] rs = new LL_Result[size];

        for (int c = 0; c < size; c++) {
            FullFenceString string = new FullFenceString();
            LL_Result r = new LL_Result();

            rs[c] = r;
            ss[c] = string;
        }

        // Create state workholders
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        control.stopping = false;

        // Any exception from tryBind is ignored, so the run continues without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<LL_Result>> threads = new ArrayList<>(2);

        // Both workers get the same arrays; the third argument, test, is null for both.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        // Kick the workers to start the party!
        for (CounterThread<?> t : threads) {
            t.start();
        }

        // Let the iterations proceed for a while
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Once the sleep ends, the flag takes effect only after a worker builds the next
        // WorkerSync from it and both workers finish that round, so the returned threads may still
        // be running.
        control.stopping = true;

        return threads;
    }

    /**
     * Records worker t's half without clearing anything, since no further round follows. With size
     * 10, t=0 covers indices 0 to 4 and t=1 covers 5 to 9. An odd size still leaves no gap: size 7
     * gives [0,3) and [3,7).
     */
    public static void evbelix_ni_consume_final(Counter<LL_Result> counter, FullFenceString[] ss, LL_Result[] rs, FullFenceString test, int size, int t) {
        int from = t * size / 2;
        int to   = (t + 1) * size / 2;
        for (int c = from; c < to; c++) {
            LL_Result r = rs[c];
            FullFenceString string = ss[c];
            counter.record(r, 1L);
        }
    }

    /**
     * Same half split as the final pass, but each result is recorded before its fields are
     * cleared. Clearing x, field, r1 and r2 to null means the next round starts every pair from
     * the same state.
     */
    public static void evbelix_consume_reinit(Counter<LL_Result> counter, FullFenceString[] ss, LL_Result[] rs, FullFenceString test, int size, int t) {
        int from = t * size / 2;
        int to   = (t + 1) * size / 2;
        for (int c = from; c < to; c++) {
            LL_Result r = rs[c];
            FullFenceString string = ss[c];
            string.x = null;
            string.field = null;
            counter.record(r, 1L);
            r.r1 = null;
            r.r2 = null;
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<LL_Result> {
        FullFenceString[] ss;
        LL_Result[] rs;
        FullFenceString test;

        public EvbelixThread_actor1(FullFenceString[] ss, LL_Result[] rs, FullFenceString test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Worker 0's loop: it runs every stride in order, and it returns its Counter only when the
         * WorkerSync read at the start of a round reports stopping.
         */
        private Counter<LL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stepping = config.strideSize;
            Counter<LL_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per round, so the stride checkpoints and the stopping test
                // use the same instance even if the field is replaced meanwhile.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stepping) {
                    evbelix_stride_actor1(c, c + stepping);
                    // The checkpoint grows by 2 per stride (2, 4, 6 for three strides), and both
                    // workers pass the same sequence to awaitCheckpoint.
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    FullFenceString_evbelix.evbelix_ni_consume_final(result, ss, rs, null, size, 0);
                    return result;
                }
                FullFenceString_evbelix.evbelix_consume_reinit(result, ss, rs, null, size, 0);
                // Only when tryStartUpdate returns true does this worker install the next
                // WorkerSync; its stopping comes from control.stopping at that moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int from, int to) {
            FullFenceString[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                FullFenceString string = ss[c];
                LL_Result result = rs[c];
                int trap = result.evbelix_trap;
                string.actor1(result);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<LL_Result> {
        FullFenceString[] ss;
        LL_Result[] rs;
        FullFenceString test;

        public EvbelixThread_actor2(FullFenceString[] ss, LL_Result[] rs, FullFenceString test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirror of the actor1 loop: it binds to localAffinityMap[1] and consumes half 1, which is
         * the upper half of the arrays.
         */
        private Counter<LL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stepping = config.strideSize;
            Counter<LL_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < size; c += stepping) {
                    evbelix_stride_actor2(c, c + stepping);
                    checkpoint += 2;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    FullFenceString_evbelix.evbelix_ni_consume_final(result, ss, rs, null, size, 1);
                    return result;
                }
                FullFenceString_evbelix.evbelix_consume_reinit(result, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            FullFenceString[] ss = this.ss;
            LL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                FullFenceString string = ss[c];
                LL_Result result = rs[c];
                int trap = result.evbelix_trap;
                // Pair c here is the same pair that actor1 processes, so the two actors race on
                // each FullFenceString and LL_Result within a stride.
                string.actor2(result);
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
