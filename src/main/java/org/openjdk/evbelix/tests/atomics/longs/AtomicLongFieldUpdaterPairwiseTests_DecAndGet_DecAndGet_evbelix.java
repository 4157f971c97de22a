/*
 * Runs a two-actor concurrency test in which actor1 and actor2 of DecAndGet_DecAndGet are applied
 * concurrently to the same S state objects, each writing into the JJ_Result at the same index, and
 * tallies outcomes in a Counter. sanityCheck first runs both actors once on one shared pair, then
 * hands a resource estimator to config.adjustStrideCount. internalRun allocates strideSize *
 * strideCount pairs, starts two worker threads, sleeps config.time milliseconds and sets
 * control.stopping. Each worker walks the arrays stride by stride, meeting the other at WorkerSync
 * checkpoints, then records and resets its half of the pairs, until it runs a pass whose
 * WorkerSync was created with stopping true.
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

public final class AtomicLongFieldUpdaterPairwiseTests_DecAndGet_DecAndGet_evbelix extends Runner<JJ_Result> {

    /**
     * Read by both workers at the start of each pass and replaced between passes; volatile so the
     * replacement written by one worker is visible to the other.
     */
    volatile WorkerSync workerSync;

    public AtomicLongFieldUpdaterPairwiseTests_DecAndGet_DecAndGet_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        // The API check runs first, so any throwable from a single execution of either actor
        // propagates before the resource estimation starts.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the given pair; purge drops the references once the caller has joined
     * the thread.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor1(AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet t;
        AtomicLongFieldUpdaterPairwiseTests.S s;
        JJ_Result r;

        public EvbelixThread_APICheck_actor2(AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet t, AtomicLongFieldUpdaterPairwiseTests.S s, JJ_Result r) {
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
     * Both threads receive the same S and the same JJ_Result, so the one recorded sample comes
     * from a single concurrent execution of both actors.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(t, s, r);
        t1.start();
        t2.start();
        t1.join();
        // t1 is joined and checked before t2; if actor1 threw, that throwable leaves the method
        // and t2 is never joined here.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        cnt.record(r, 1);
    }

    /**
     * Reports how many bytes AllocProfileSupport counts while actor1 runs over every pair,
     * returned as this thread's long result.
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
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            // Delta of two readings, e.g. 1000 before and 1480 after gives 480.
            return b - a;
        }

        private void evbelix_check_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // One test instance serves the whole loop; element c of ls is always paired with
            // element c of lr, as in the actor2 thread.
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet();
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
            long a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long b = AllocProfileSupport.getAllocatedBytes();
            return b - a;
        }

        private void evbelix_check_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet();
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
     * Estimator handed to config.adjustStrideCount; each runWith call runs both actors over size
     * fresh pairs, adding allocated bytes to cnts[0] and elapsed nanoseconds to cnts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> counter;

        public TestResourceEstimator(Counter<JJ_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] cnts) {
            // Prepare state for tight loop
            long t1 = System.nanoTime();
            long a1 = AllocProfileSupport.getAllocatedBytes();
            // Arrays and all pairs are built before the threads start, so each thread's own
            // measurement covers only its loop of actor calls.
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet t = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet();
            for (int c = 0; c < size; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = new AtomicLongFieldUpdaterPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread t1a = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread t2a = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            t1a.start();
            t2a.start();
            // If the join is interrupted, the thread's byte count is neither added to cnts[0] nor
            // is the thread purged.
            try {
                t1a.join();
                cnts[0] += t1a.result();
                t1a.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2a.join();
                cnts[0] += t2a.result();
                t2a.purge();
            } catch (InterruptedException e) {
            }
            // Runs after both joins, so every sized batch also feeds its outcomes into the same
            // counter as the API check.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            // Gather allocations
            long t2 = System.nanoTime();
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] thus collects the two thread results plus the delta read on the calling
            // thread across the whole method, including array setup and recording.
            cnts[0] += a2 - a1;
            cnts[1] += t2 - t1;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        // The estimator records into cnt, so the counter passed to sanityCheck receives all
        // estimation samples.
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet test = new AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet();
        // Total pairs per pass; e.g. strideSize 4 and strideCount 100 give 400.
        int len = config.strideSize * config.strideCount;
        AtomicLongFieldUpdaterPairwiseTests.S[] ls = new AtomicLongFieldUpdaterPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            lr[c] = new JJ_Result();
        }
        // The first WorkerSync is built for two parties with stopping false, so at least one later
        // WorkerSync, created after control.stopping is set, is needed to end the workers.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Reset before the threads start so a stop flag left from an earlier run does not leak
        // into the first replacement WorkerSync.
        control.stopping = false;
        if (config.localAffinity) {
          try {
            // Binding failures are swallowed; the test then runs without affinity on this thread.
            AffinitySupport.tryBind();
          } catch (Exception ignore) {
            // Ignore
          }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread t : threads) t.start();
        // With time zero or negative there is no sleep and stopping is set at once; workers still
        // complete every pass they have begun, because they check sync.stopping only after all
        // strides.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                /* do nothing */
            }
        }
        // Workers never read this flag directly; it reaches them only through the stopping value
        // of the next WorkerSync one of them constructs.
        control.stopping = true;
        // The threads may still be running when the list is returned.
        return threads;
    }

    /**
     * Records this actor's half of the results without resetting anything; integer division splits
     * the range so every index falls in exactly one half, e.g. len 7 gives actor 0 indices 0 to 2
     * and actor 1 indices 3 to 6.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet test, int len, int actorIndex) {
        int left = (actorIndex * len) / 2;
        int right = ((actorIndex + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            
            cnt.record(r, 1);
        }
    }

    /**
     * Same split as the final consume, but after recording each result it puts a new S in place of
     * the state and zeroes r1 and r2, so the next pass over that index starts from fresh state.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongFieldUpdaterPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet test, int len, int actorIndex) {
        int left = (actorIndex * len) / 2;
        int right = ((actorIndex + 1) * len) / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
            ls[c] = new AtomicLongFieldUpdaterPairwiseTests.S();
            
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Inner class, so it reads config, control and workerSync of the enclosing runner; works on
     * actorIndex 0 and affinity slot 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet test;

        public EvbelixThread_actor1(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet test) {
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
            Counter<JJ_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so a WorkerSync replaced during this pass only takes effect
                // on the next one.
                WorkerSync sync = workerSync;
                int check = 0;

                for (int s = 0; s < len; s += stride) {
                    evbelix_stride_actor1(s, s + stride);
                    // check grows by 2 per stride and goes to awaitCheckpoint, so both workers
                    // wait on the same sequence; e.g. 100 strides give 2, 4, up to 200.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // stopping is fixed when a WorkerSync is constructed, so this branch is taken only
                // in a pass whose sync was built after control.stopping became true.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, copying the current control.stopping; both workers then call
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * For each index c in [left, right), reads r.evbelix_trap and s.v into locals and then
         * calls actor1 on that pair; instance fields are first copied into locals.
         */
        private void evbelix_stride_actor1(int left, int right) {
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = left; c < right; c++) {
                AtomicLongFieldUpdaterPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];
                
                int trap_r = r.evbelix_trap;
                long trap_s = s.v;
                
                lt.actor1(s, r);
            }
        }

        /**
         * Drops array and test references after the thread is done; the shared arrays stay
         * referenced by the other worker until it is purged too.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Mirror of the actor1 worker with actorIndex 1 and affinity slot 1, so it records and resets
     * the upper half of the pairs.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        AtomicLongFieldUpdaterPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet test;

        public EvbelixThread_actor2(AtomicLongFieldUpdaterPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet test) {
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
         * Uses the same len, stride and checkpoint values as actor1, which keeps the two workers
         * on the same WorkerSync checkpoints each pass.
         */
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int s = 0; s < len; s += stride) {
                    evbelix_stride_actor2(s, s + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);
                // Either worker may be the one to build the next WorkerSync; the outcome of
                // tryStartUpdate decides which.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Same per-index reads as the actor1 stride, followed by actor2 on the same S and
         * JJ_Result that actor1 uses at that index.
         */
        private void evbelix_stride_actor2(int left, int right) {
            AtomicLongFieldUpdaterPairwiseTests.DecAndGet_DecAndGet lt = test;
            AtomicLongFieldUpdaterPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = left; c < right; c++) {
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
