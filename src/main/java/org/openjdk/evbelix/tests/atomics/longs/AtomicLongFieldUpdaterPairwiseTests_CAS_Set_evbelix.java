/*
 * Runs a two-thread stress harness over the CAS_Set actors, where actor1 and actor2 are applied to
 * every element of shared arrays of S state objects and each element's JJ_Result is tallied in a
 * Counter. sanityCheck first runs both actors once on a single state, then hands a resource
 * estimator to config to size the stride count. internalRun allocates strideSize*strideCount
 * states and results, starts two CounterThreads, sleeps config.time milliseconds and then sets
 * control.stopping. Each worker walks the arrays stride by stride and waits on the shared
 * WorkerSync after each stride. At the end of a round each worker records its half of the results,
 * and one worker swaps in a new WorkerSync; the round whose WorkerSync reports stopping records
 * without resetting and returns the counter.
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

public final class AtomicLongFieldUpdaterPairwiseTests_CAS_Set_evbelix extends Runner<JJ_Result> {
    /**
     * Holds the barrier for the current round; volatile so that a worker reading it at the top of
     * a round sees the instance installed by whichever worker won tryStartUpdate.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_CAS_Set_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> counter) throws Throwable {
        // If the API check throws, the Throwable propagates and the resource sizing below never
        // runs.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps a single actor1 call for the API check; purge nulls the references once the thread has
     * been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.CAS_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.CAS_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.CAS_Set t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.CAS_Set t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
     * Runs actor1 and actor2 concurrently, once, on one S and one JJ_Result, then records that
     * single result with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> counter) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.CAS_Set t = new AtomicLongFieldUpdaterPairwiseTests.CAS_Set();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(t, s, r);
        t1.start();
        t2.start();
        // Actor1's failure is checked first; when it failed, the method throws without joining t2.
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
        // Recorded only after both joins, so r holds the writes of both actors.
        counter.record(r, 1L);
    }

    /**
     * Returns the bytes allocated while applying actor1 across all size elements, measured inside
     * this thread.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The result is the difference of two readings; e.g. 1000 before and 1480 after gives
            // 480.
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // A fresh CAS_Set per thread here, whereas internalRun has both workers share one
            // instance.
            AtomicLongFieldUpdaterPairwiseTests.CAS_Set t = new AtomicLongFieldUpdaterPairwiseTests.CAS_Set();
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
     * Mirror of the actor1 resource thread, applying actor2 to the same ss and rs arrays.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.CAS_Set t = new AtomicLongFieldUpdaterPairwiseTests.CAS_Set();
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
     * Handed to config.adjustStrideCount; each runWith call runs both actors over size fresh
     * elements and accumulates measurements into data.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        /**
         * data[0] sums allocated bytes and data[1] elapsed nanoseconds; both are added to rather
         * than overwritten, so repeated calls accumulate. data[0] receives each worker thread's
         * own delta plus this method's delta around the whole run.
         */
        @Override
        public void runWith(int size, long[] data) {
            long ts1 = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.CAS_Set t = new AtomicLongFieldUpdaterPairwiseTests.CAS_Set();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            t1.start();
            t2.start();
            // On interruption the join is abandoned, so that thread's allocation is not added and
            // it is not purged, but the method still continues.
            try {
                t1.join();
                data[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                data[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            // Each element is recorded with count 1, so every call adds exactly size records to
            // the sanity-check counter.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L );
            }
            long ts2 = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            data[0] += endAlloc - startAlloc;
            data[1] += ts2 - ts1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> counter) throws Throwable {
        // The estimator records into the same counter, so the sizing runs also contribute counts
        // to the sanity check.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        final AtomicLongFieldUpdaterPairwiseTests.CAS_Set test = new AtomicLongFieldUpdaterPairwiseTests.CAS_Set();
        // One state and one result per element; e.g. strideSize 100 and strideCount 40 give 4000
        // elements.
        int len = config.strideSize * config.strideCount;
        final AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        final JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // Two parties. The first argument is the same flag the workers later pass as
        // control.stopping when they replace this object; here it is false, so the first round is
        // not final.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the threads start; workers copy this value into each replacement
        // WorkerSync.
        control.stopping = false;
        // Any binding failure is ignored and the run continues without binding.
        if (config.localAffinity) { try { AffinitySupport.tryBind(); } catch (Exception e) {} }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<CounterThread<JJ_Result>>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // The first WorkerSync was built with stopping false, so workers finish at least one full
        // round. Only a WorkerSync created after the flag below is set can end the run.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ie) {
                // nothing
            }
        }
        control.stopping = true;
        // The threads are returned while they may still be running.
        return threads;
    }

    /**
     * Records each result in one half of the arrays, without resetting. ind 0 covers [0, len/2)
     * and ind 1 covers [len/2, len); for len 4000 these are 0..1999 and 2000..3999. The split does
     * not depend on which elements a thread wrote, so the two workers together record every
     * element exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.CAS_Set test, int len, int ind) {
        {
            // Multiplying before dividing keeps odd lengths covered; for len 5, ind 0 gets 0..1
            // and ind 1 gets 2..4.
            int left = ind * len / 2;
            int right = (ind + 1) * len / 2;
            for (int c = left; c < right; c++) {
                JJ_Result r = lr[c];
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                cnt.record(r, 1L);
            }
        }
    }
    /**
     * Uses the same half split, but after recording, each slot gets a new S and its result fields
     * are zeroed, so the next round starts from fresh state.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.CAS_Set test, int len, int ind) {
        {
            int left = ind * len / 2;
            int right = (ind + 1) * len / 2;
            for (int c = left; c < right; c++) {
                JJ_Result r = lr[c];
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
                // Recording happens before r1 and r2 are cleared, so the counted values are the
                // ones from this round.
                cnt.record(r, 1L);
                r.r1 = 0L;
                r.r2 = 0L;
            }
        }
    }

    /**
     * An inner class, so it reads config, control and workerSync from the enclosing runner. It
     * binds to localAffinityMap[0] and consumes half 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.CAS_Set test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.CAS_Set test) {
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
            Counter<JJ_Result> cnt = new Counter<JJ_Result>();
            if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[0]); }
            while (true) {
                // Captured once per round; the stopping check below reads this local copy, not a
                // WorkerSync another thread may have just installed.
                WorkerSync s = workerSync;
                int check = 0;
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The value grows by 2 per stride, one per party; with 40 strides the
                    // checkpoints are 2, 4, ..., 80.
                    check += 2;
                    s.awaitCheckpoint(check);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                }
                // The half is reinitialised before the swap, so the arrays are ready before the
                // next round can begin.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                // Only the thread that wins tryStartUpdate installs the new WorkerSync, which
                // carries the current control.stopping. Both threads then call postUpdate on the
                // old one.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        /**
         * Applies actor1 to elements [start, end) of the shared arrays through local copies of the
         * fields.
         */
        private void evbelix_stride_actor1(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.CAS_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                lt.actor1(s, r);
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
     * Mirror of EvbelixThread_actor1 for actor2; it binds to localAffinityMap[1] and records half
     * 1 of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.CAS_Set test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.CAS_Set test) {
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
            Counter<JJ_Result> cnt = new Counter<JJ_Result>();
            if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[1]); }
            while (true) {
                WorkerSync s = workerSync;
                int check = 0;
                for (int c = 0; c < len; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    // Must advance in step with actor1's count, since both threads pass the same
                    // checkpoint values to the shared WorkerSync.
                    check += 2;
                    s.awaitCheckpoint(check);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                }
                // Touches only half 1, so it never writes the slots actor1 is recording or
                // resetting.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongFieldUpdaterPairwiseTests.CAS_Set lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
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
