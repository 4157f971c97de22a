/*
 * Stress-runs the two actor methods of AtomicLongPairwiseTests.AddAndGet_GetAndDec on two threads
 * against shared S objects, counting each JJ_Result outcome in a Counter. sanityCheck first runs a
 * single pairing to surface exceptions. It then hands config.adjustStrideCount an estimator that
 * measures allocated bytes and elapsed time for a given batch size. internalRun allocates
 * strideSize*strideCount state/result pairs, starts two CounterThreads, sleeps for config.time
 * milliseconds and raises control.stopping. Each worker walks the arrays stride by stride, waiting
 * at WorkerSync checkpoints, then records and resets its own half of the results; the winner of
 * tryStartUpdate installs a fresh WorkerSync carrying the current stopping flag, and a worker
 * returns after the first round run under a sync that is stopping.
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

public final class AtomicLongPairwiseTests_AddAndGet_GetAndDec_evbelix extends Runner<JJ_Result> {
    /**
     * Replaced between rounds by whichever worker wins tryStartUpdate; volatile so the other
     * worker reads the replacement at the top of its next round. Its stopping value is taken from
     * control.stopping when it is built.
     */
    volatile WorkerSync workerSync;

    public AtomicLongPairwiseTests_AddAndGet_GetAndDec_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // The API run comes first, so an exception from either actor is thrown before any stride
        // sizing is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongPairwiseTests.AddAndGet_GetAndDec t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongPairwiseTests.AddAndGet_GetAndDec t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongPairwiseTests.AddAndGet_GetAndDec t;
        AtomicLongPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongPairwiseTests.AddAndGet_GetAndDec t, AtomicLongPairwiseTests.S s, JJ_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs one actor1/actor2 pair on a single fresh S and JJ_Result. a0 is joined and its
     * throwable rethrown before a1 is joined, so a failure in actor1 leaves a1 unjoined and
     * unpurged. The combined result is recorded once.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongPairwiseTests.S s = new AtomicLongPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongPairwiseTests.AddAndGet_GetAndDec t = new AtomicLongPairwiseTests.AddAndGet_GetAndDec();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        if (a0.throwable() != null) {
            throw a0.throwable();
        }
        a0.purge();
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        counter.record(r, 1);
    }

    /**
     * Returns the bytes allocated by this thread while applying actor1 to the first size pairs,
     * e.g. readings of 1000 and 1480 give 480.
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
            return a2-a1;
        }

        private void evbelix_check_actor1(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // Uses its own AddAndGet_GetAndDec instance, not the one the actor2 resource thread
            // creates; both still share the same S and result arrays.
            AtomicLongPairwiseTests.AddAndGet_GetAndDec t = new AtomicLongPairwiseTests.AddAndGet_GetAndDec();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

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
            return a2-a1;
        }

        private void evbelix_check_actor2(AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongPairwiseTests.AddAndGet_GetAndDec t = new AtomicLongPairwiseTests.AddAndGet_GetAndDec();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Lets adjustStrideCount try a batch size: runWith adds bytes to cnts[0] and nanoseconds to
     * cnts[1], accumulating with += so repeated calls sum rather than overwrite.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            new AtomicLongPairwiseTests.AddAndGet_GetAndDec();
            // All pairs exist before either thread starts, so both actors index the same S and
            // JJ_Result at each position.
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
            // If a join is interrupted, that thread's allocation is not added to cnts[0] and the
            // thread is not purged.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) { }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) { }
            // Recording happens only after both joins, so each result holds the writes of both
            // actors.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // Adds this thread's own allocation for the whole run on top of the per-thread deltas
            // already summed above.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongPairwiseTests.AddAndGet_GetAndDec test = new AtomicLongPairwiseTests.AddAndGet_GetAndDec();
        // Total pairs per round, e.g. strideSize 100 and strideCount 10 give 1000.
        int len = config.strideSize * config.strideCount;
        AtomicLongPairwiseTests.S[] ls = new AtomicLongPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // Starts not stopping and sized for the two workers created below.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // Binding failure is ignored; the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) { }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With time of zero or less the stopping flag is raised at once, without sleeping.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) { }
        }
        // Workers do not read this flag directly; they see it only through a WorkerSync built
        // after this point, so each finishes at least one more full pass over the arrays.
        control.stopping = true;
        // The threads are returned still running; each yields its Counter from internalRun when it
        // finishes.
        return threads;
    }

    /**
     * Records results in half a without resetting anything, used on the last round. Halves split
     * at (a*len)/2: len 1000 gives 0..499 for a=0 and 500..999 for a=1; len 7 gives 0..2 and 3..6,
     * so the halves cover every index once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_GetAndDec test, int len, int a) {
        int left = (a * len) / 2;
        int right = ((a+1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Same halves as the final variant, but after recording it installs a fresh S and zeroes r1
     * and r2 so the next round starts from clean state. Each thread touches only its own half, so
     * the two never write the same index here.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongPairwiseTests.AddAndGet_GetAndDec test, int len, int a) {
        int left = (a * len) / 2;
        int right = ((a+1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongPairwiseTests.S();
            cnt.record(r, 1);
            r.r1 = 0L; r.r2 = 0L;
        }
    }

    /**
     * Inner class so it can read config, control and the current workerSync of the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.AddAndGet_GetAndDec test;

        public EvbelixThread_actor1(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.AddAndGet_GetAndDec test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Actor1 takes slot 0 of the affinity map; actor2 takes slot 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per round, so a replacement installed mid-round is only
                // picked up at the next loop start.
                WorkerSync sync = workerSync;
                int check = 0;
                // check grows by 2 per stride, e.g. strideCount 3 waits at checkpoints 2, 4 and 6
                // in turn.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // stopping comes from the sync captured for this round, not from control.stopping.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                // Consumption of this round's half happens before the sync update, so the reset
                // data is in place before the next round begins.
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the winner of tryStartUpdate builds the replacement, while both workers
                // call postUpdate on the old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor1 to each pair in [start, end) using locals copied from the fields.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongPairwiseTests.AddAndGet_GetAndDec lt = test;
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
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Mirrors the actor1 worker, calling actor2, binding to affinity slot 1 and consuming half 1
     * of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongPairwiseTests.AddAndGet_GetAndDec test;

        public EvbelixThread_actor2(AtomicLongPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongPairwiseTests.AddAndGet_GetAndDec test) {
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
            // Both workers derive the same len and stride from config, so their stride loops reach
            // the same checkpoint values.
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
                    // Half 1 is the upper half, disjoint from what actor1 records with half 0.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    // Whichever worker wins builds the next sync; the flag it copies decides
                    // whether the coming round is the last.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor2 to each pair in [start, end); runs over the same indices actor1 uses for
         * the same stride.
         */
        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongPairwiseTests.AddAndGet_GetAndDec lt = test;
            AtomicLongPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                lt.actor2(s, r);
            }
        }

        /**
         * Clears references to the shared arrays and test instance.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
