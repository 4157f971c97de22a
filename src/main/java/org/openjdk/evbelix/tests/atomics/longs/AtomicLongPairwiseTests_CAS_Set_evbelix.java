/*
 * Runs a two-thread stress test in which one thread calls actor1 and the other calls actor2 of a
 * CAS_Set instance on the same state objects, and tallies the JJ_Result outcomes in Counters.
 * sanityCheck first runs both actors once on a single state/result pair, then hands a resource
 * estimator to the config; the estimator times trial runs and measures their allocation.
 * internalRun fills parallel arrays of states and results, starts two worker threads, sleeps for
 * the configured time and then raises control.stopping. Each worker walks the arrays stride by
 * stride, in step with the shared volatile workerSync, which is replaced once per round. Each
 * round ends by recording and resetting half the results, until a WorkerSync carrying the stop
 * flag ends the loop.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.JJ_Result;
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

public final class AtomicLongPairwiseTests_CAS_Set_evbelix extends Runner<JJ_Result> {

    /**
     * One worker replaces this at the end of each round, and both workers read it once per round
     * into a local.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_CAS_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        // The API run comes first, so a Throwable from either actor is thrown before any resource
        // estimation starts.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared objects; purge drops the references after the join so they
     * can be collected.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.CAS_Set t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.CAS_Set t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Counterpart of the actor1 API-check thread; it calls actor2 on the same t, s and r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.CAS_Set t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.CAS_Set t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor2(s, r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both threads share the same t, s and r, so r holds the combined outcome of one concurrent
     * run. Any Throwable captured by a thread is rethrown after its join, and r is recorded only
     * if neither thread failed.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.CAS_Set t = new AtomicLongPairwiseTests.CAS_Set();

        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();

        a0.join();
        if (a0.throwable() != null) throw a0.throwable();
        a0.purge();

        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();

        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over every element with its own CAS_Set instance and returns the change in the
     * allocated-byte count measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.CAS_Set t = new AtomicLongPairwiseTests.CAS_Set();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Counterpart of the actor1 resource thread; it runs actor2 over the same arrays, so each
     * element sees both actors.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.CAS_Set t = new AtomicLongPairwiseTests.CAS_Set();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Given a trial size, this builds size fresh state/result pairs, runs both actors over them on
     * two threads and records every result into cnt. It adds bytes to res[0] and nanoseconds to
     * res[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> cnt;

        public TestResourceEstimator(Counter<JJ_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] res) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];

            AtomicLongPairwiseTests.CAS_Set t = new AtomicLongPairwiseTests.CAS_Set();
            for (int c = 0; c < size; c++) {
                AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // An interrupted join is ignored, and that thread's result is then neither added nor
            // purged.
            try {
                a0.join();
                res[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a1.join();
                res[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Results are recorded only after both join attempts, so each one reflects whatever
            // both actors did to its element.
            for (int c = 0; c < size; c++) {
                cnt.record(lr[c], 1);
            }

            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // res[0] gathers the two actors' own deltas plus the delta measured around the whole
            // call, and res[1] gets the elapsed time of the call. Both use +=, so repeated calls
            // accumulate.
            res[0] += alloc2 - alloc1;
            res[1] += time2 - time1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        // The estimator records into this same sanity counter, so every trial run's results land
        // next to the API check's.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.CAS_Set test = new AtomicLongPairwiseTests.CAS_Set();

        // Total element count; for example, strideSize 100 and strideCount 4 give 400 state/result
        // pairs, walked as four strides of 100.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync carries stopping=false and is given 2, the number of actor threads
        // created below.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // This is cleared before the workers start because each replacement WorkerSync copies
        // control.stopping at the moment it is built.
        control.stopping = false;

        // Binding here is best effort: any Exception from tryBind is ignored and the run
        // continues.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        // When config.time is zero or negative there is no sleep and stopping is raised at once.
        // The workers still finish the round that uses the initial WorkerSync, whose stop flag is
        // false.
        for (CounterThread<JJ_Result> t : threads) t.start();
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;
        // The threads are not joined here; the caller receives them, possibly still running.
        return threads;
    }

    /**
     * Records this actor's half of the results without resetting anything, as the last consumption
     * before exit. The half is [actorIndex*len/2, (actorIndex+1)*len/2); for len 7, actor 0 takes
     * indices 0..2 and actor 1 takes 3..6, so together they cover every index once even when len
     * is odd.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.CAS_Set test, int len, int actorIndex) {
        int left = actorIndex * len  / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same split as the final consumer, but each element also gets a fresh state object
     * and its result's r1 and r2 set back to 0. Recording comes before the reset, so the counter
     * sees this round's values and the next round starts from untouched pairs.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.CAS_Set test, int len, int actorIndex) {
        int left = actorIndex * len  / 2;
        int right = (actorIndex + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Non-static so it can read the enclosing runner's config, control and workerSync fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.CAS_Set test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.CAS_Set test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Binds to affinity slot 0 if requested, then repeats rounds over all len elements until a
         * round's WorkerSync reports stopping, and returns this thread's own Counter.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            OUT:
            while (true) {
                // This snapshot of the volatile field serves the whole round's checkpoints, stop
                // check and postUpdate, even though the field is swapped at round ends.
                final WorkerSync sync = workerSync;
                int check = 0;
                for (int index = 0; index < len; index += stride) {
                    evbelix_stride_actor1(index, index + stride);
                    // Checkpoint numbers run 2, 4, 6 and so on, one per stride. The other actor
                    // passes the same sequence, so for strideCount 3 both call with 2, 4 and 6 in
                    // that order.
                    sync.awaitCheckpoint(check += 2);
                }

                // The stop flag comes from the snapshot, so control.stopping takes effect only in
                // the round after a new WorkerSync has been built from it.
                if (sync.stopping) {
                    AtomicLongPairwiseTests_CAS_Set_evbelix.evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    break OUT;
                } else {
                    // Each actor consumes and resets only its own half (actorIndex 0 here), so
                    // during consumption the two never touch the same element.
                    AtomicLongPairwiseTests_CAS_Set_evbelix.evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                }

                // Only a caller for which tryStartUpdate returns true installs the next
                // WorkerSync, copying the current control.stopping. Both actors then call
                // postUpdate on the old instance.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return cnt;
        }

        /**
         * Runs actor1 on each index in [left, right), pairing ls[c] with lr[c]; the actor2 thread
         * works on the same indices of the same arrays.
         */
        private void evbelix_stride_actor1(int left, int right) {
            AtomicLongPairwiseTests.CAS_Set lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = left; c < right; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
            }
        }

        /**
         * Drops the array and test references so they can be collected once the thread's work is
         * over.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Mirror of EvbelixThread_actor1: it calls actor2, binds to affinity slot 1 and consumes the
     * upper half using actorIndex 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.CAS_Set test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.CAS_Set test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<JJ_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // Same round structure as actor1, so both threads pass identical checkpoint sequences
            // and reach the round-end update together.
            OUT:
            while (true) {
                final WorkerSync sync = workerSync;
                int check = 0;
                for (int index = 0; index < len; index += stride) {
                    evbelix_stride_actor2(index, index + stride);
                    sync.awaitCheckpoint(check += 2);
                }

                if (sync.stopping) {
                    AtomicLongPairwiseTests_CAS_Set_evbelix.evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    break OUT;
                } else {
                    AtomicLongPairwiseTests_CAS_Set_evbelix.evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return cnt;
        }

        private void evbelix_stride_actor2(int left, int right) {
            AtomicLongPairwiseTests.CAS_Set lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;

            for (int c = left; c < right; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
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
