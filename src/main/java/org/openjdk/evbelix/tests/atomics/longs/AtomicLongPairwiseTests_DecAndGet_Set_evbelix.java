/*
 * Runs the two actor methods of AtomicLongPairwiseTests.DecAndGet_Set concurrently on shared
 * arrays of state and JJ_Result objects, and tallies how often each result shows up. sanityCheck
 * goes first: it runs each actor once on its own thread, then hands a TestResourceEstimator to
 * config.adjustStrideCount, which runs batches and fills in byte and time totals. internalRun
 * allocates strideSize * strideCount slots and starts one CounterThread per actor. Each worker
 * walks the arrays stride by stride, meeting the other worker at WorkerSync checkpoints after
 * every stride. After each full pass it records its half of the results and resets that half,
 * unless the pass's WorkerSync says stopping. The volatile workerSync field is the only
 * coordination state the two workers swap between passes.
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

public final class AtomicLongPairwiseTests_DecAndGet_Set_evbelix extends Runner<JJ_Result> {

    /**
     * Replaced once per pass by whichever worker wins tryStartUpdate; workers copy it into a local
     * at the start of a pass, so one pass always uses one WorkerSync even if the field changes
     * during it.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_DecAndGet_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an exception from an actor surfaces
        // before any estimation batches run.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared objects for the API check; purge drops the references after
     * the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.DecAndGet_Set t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.DecAndGet_Set t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override public void internalRun() {
            t.actor1(s, r);
        }

        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.DecAndGet_Set t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.DecAndGet_Set t, AtomicLongPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override public void internalRun() {
            t.actor2(s, r);
        }

        @Override public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * One state object and one result are shared by both actor threads, so the recorded result
     * reflects one real concurrent interleaving. thread1 is joined and checked first; if it threw,
     * that throwable propagates before thread2 is joined or purged.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {            AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.DecAndGet_Set t = new AtomicLongPairwiseTests.DecAndGet_Set();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(t, s, r);
        thread1.start();
        thread2.start();
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        // Records the single result once; the check fails only through a thrown throwable, not by
        // the value recorded.
        counter.record(r, 1);
    }

    /**
     * Runs actor1 across every slot of the given arrays and returns the bytes allocated between
     * the two AllocProfileSupport readings around that loop.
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

        @Override public long internalRun() {
            long bytesBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long bytesAfter = AllocProfileSupport.getAllocatedBytes();
            return (bytesAfter - bytesBefore);
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // A fresh DecAndGet_Set is built here, not shared with the other resource-check
            // thread; both threads still use the same ls and lr elements at each index c.
            AtomicLongPairwiseTests.DecAndGet_Set t = new AtomicLongPairwiseTests.DecAndGet_Set();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread, calling actor2 on the same slots so each index sees
     * both actors.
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

        @Override public long internalRun() {
            long bytesBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long bytesAfter = AllocProfileSupport.getAllocatedBytes();
            return (bytesAfter - bytesBefore);
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.DecAndGet_Set t = new AtomicLongPairwiseTests.DecAndGet_Set();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * Runs one batch of size slots and adds to cnts: cnts[0] gains the bytes each actor thread
         * reported plus the bytes measured across the whole call, and cnts[1] gains elapsed
         * nanoseconds. For example, threads reporting 100 and 120 bytes inside a call that
         * measured 900 bytes overall add 1120 to cnts[0].
         */
        @Override public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            // This instance is never handed to the actor threads; each of them builds its own.
            AtomicLongPairwiseTests.DecAndGet_Set t = new AtomicLongPairwiseTests.DecAndGet_Set();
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
            // If a join is interrupted, that thread's bytes are not added and it is not purged,
            // but the method still records results and adds its own totals.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // noop
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // noop
            }
            // Every slot's result is recorded once, so the counter gains exactly size entries per
            // batch.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    /**
     * adjustStrideCount decides how often and with what sizes runWith is called; this method only
     * supplies the estimator bound to counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {        config.adjustStrideCount(new AtomicLongPairwiseTests_DecAndGet_Set_evbelix.TestResourceEstimator(counter));
    }

    /**
     * The first WorkerSync is built with false for stopping, so workers finish at least one full
     * pass; later ones copy control.stopping when a worker replaces it. With config.time of 0 or
     * less there is no sleep and stopping is set right after the threads start. The returned
     * threads are still running; the caller must collect their counters.
     */
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {            AtomicLongPairwiseTests.DecAndGet_Set test = new AtomicLongPairwiseTests.DecAndGet_Set();
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Reset before the workers start, because it is copied into every WorkerSync built at a
        // pass turnover.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // noop
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // noop
            }
        }
        control.stopping = true;
        return threads;
    }
    /**
     * Records the results of actor's half of the array without resetting anything, used only on
     * the final pass. The half bounds use integer division: with len 7, actor 0 covers 0 to 3 and
     * actor 1 covers 3 to 7, so odd lengths split without overlap or gaps.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.DecAndGet_Set test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }
    /**
     * Same halving as the final consumer, but after recording it gives each slot a fresh S and
     * zeroes r1 and r2 in place, so the next pass starts from new state while reusing the result
     * objects.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.DecAndGet_Set test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.DecAndGet_Set test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.DecAndGet_Set test) {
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
         * Pass loop for actor1: run every stride, waiting at a checkpoint after each, then either
         * finish or consume and reset this worker's half and move to the next pass.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Index 0 of localAffinityMap belongs to actor1 and index 1 to actor2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass so the checkpoints, the stopping check and the update calls
                // below all use the same WorkerSync.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The checkpoint value grows by 2 per stride and restarts at 0 each pass; with
                    // strideCount 3 it takes 2, 4 and 6.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // Checked only after a full pass, so a stop request never cuts a pass short and
                // the last pass's results are all recorded.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the worker for which tryStartUpdate returns true installs the next
                // WorkerSync; both call postUpdate on the old one before starting the next pass.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }


        /**
         * Applies actor1 to slots start inclusive to end exclusive; fields are copied to locals
         * first so the loop reads no fields through this.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.DecAndGet_Set lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor1(s, r);
            }
        }

        @Override
        public void purge() {
            // Dropping the array references lets them be collected once the runner is done with
            // this thread.
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Identical to actor1's worker except that it calls actor2, binds with localAffinityMap[1] and
     * consumes the second half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.DecAndGet_Set test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.DecAndGet_Set test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        /**
         * Follows the same pass, checkpoint and turnover order as actor1; the two workers must use
         * matching stride counts for their checkpoint values to line up.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                // Consumes only indices len/2 to len, so together with actor1 every slot is
                // recorded and reset once per pass.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }


        /**
         * Applies actor2 to the same slot range that actor1 processes in its matching stride, so
         * both actors touch each slot within the same pass.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.DecAndGet_Set lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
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
