/*
 * Runs a two-thread stress test of GetAndSet_WCAS on shared S objects and tallies the JJ_Result
 * outcomes in Counters. Sanity checks run first: one actor1/actor2 pair on a single S, then a
 * resource estimator that measures allocation and time for batches of a given size. internalRun
 * fills len = strideSize * strideCount pairs of S and JJ_Result, starts one thread per actor,
 * sleeps for the configured time, then raises control.stopping. Both workers walk the same arrays
 * stride by stride and meet at WorkerSync checkpoints. Between rounds each worker records and
 * resets its own half of the results, and one of them installs the next WorkerSync.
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
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.GetAndSet_WCAS;
import org.openjdk.evbelix.tests.atomics.longs.AtomicLongFieldUpdaterPairwiseTests.S;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

@SuppressWarnings("all")
public final class AtomicLongFieldUpdaterPairwiseTests_GetAndSet_WCAS_evbelix extends Runner<JJ_Result> {
    /**
     * Shared by both workers and replaced between rounds, so it is volatile; each worker reads it
     * once at the top of a round and keeps that instance for the whole round.
     */
    volatile WorkerSync workerSync;
    public AtomicLongFieldUpdaterPairwiseTests_GetAndSet_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /*
     * ================================= Sanity Check =================================
     */
    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        // The API check runs before the resource check, so a failing actor call surfaces as a
        // thrown error before any batch sizing is attempted.
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the S and result it was given; purge drops the references so the objects
     * can be collected after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        GetAndSet_WCAS t;
        S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(GetAndSet_WCAS t, S s, JJ_Result r) { super("EvbelixThread_APICheck_actor1");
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
        GetAndSet_WCAS t;
        S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(GetAndSet_WCAS t, S s, JJ_Result r) { super("EvbelixThread_APICheck_actor2");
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
     * Runs each actor once on one shared S and one shared result, rethrows whatever either thread
     * threw, and records the single outcome in cnt.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        S s = new S();
        JJ_Result r = new JJ_Result();
        GetAndSet_WCAS t = new GetAndSet_WCAS();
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
        cnt.record(r, 1L);
    }

    /**
     * Runs actor1 over the first size elements with one GetAndSet_WCAS and returns the bytes
     * allocated on this thread during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S[] ss;
        JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(S[] ss, JJ_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // The allocation reading taken before and after the loop gives the bytes attributed to
            // the actor calls alone.
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }
        private void evbelix_check_actor1(S[] ls, JJ_Result[] lr, int size) {
            GetAndSet_WCAS t = new GetAndSet_WCAS();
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
        S[] ss;
        JJ_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(S[] ss, JJ_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }
        private void evbelix_check_actor2(S[] ls, JJ_Result[] lr, int size) {
            GetAndSet_WCAS t = new GetAndSet_WCAS();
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
     * Lets the config try a batch size: runWith builds size fresh S/result pairs, runs both actors
     * over them on two threads, records every result in the shared counter, and adds allocation to
     * cnts[0] and elapsed nanoseconds to cnts[1].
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
            S[] ls = new S[size];
            JJ_Result[] lr = new JJ_Result[size];
            GetAndSet_WCAS t = new GetAndSet_WCAS();
            for (int c = 0; c < size; c++) {
                S s = new S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // Each thread's own allocation figure is added to cnts[0] after its join, and the
            // overall delta is added again below.
            try { a0.join(); cnts[0] += a0.result(); a0.purge(); } catch (InterruptedException e) {}
            try { a1.join(); cnts[0] += a1.result(); a1.purge(); } catch (InterruptedException e) {}
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1L);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] ends up as the two per-thread figures plus the whole-run delta, which also
            // covers building the arrays and the objects in them.
            cnts[0] += alloc2 - alloc1;
            cnts[1] += time2 - time1;
        }
    }

    /**
     * The estimator is handed to the config, which uses it through adjustStrideCount to pick the
     * stride count; every result it produces also lands in cnt.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /*
     * ================================= Implementation =================================
     */
    @Override
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        GetAndSet_WCAS test = new GetAndSet_WCAS();
        // One slot per test instance; both workers index the same arrays, so len must be the same
        // value the workers compute from config.
        int len = config.strideSize * config.strideCount;
        S[] ls = new S[len];
        JJ_Result[] lr = new JJ_Result[len];
        for (int c = 0; c < len; c++) {
            ls[c] = new S();
            lr[c] = new JJ_Result();
        }
        // The first WorkerSync starts not stopping and is sized for the 2 workers; later ones are
        // created by the workers themselves.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // Binding failures are ignored, so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // ignore
            }
        }
        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));
        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }
        // With a time of zero or less the workers are started and stopping is raised at once, so
        // they finish after their first round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Workers only see this through the next WorkerSync, which copies control.stopping when it
        // is created; the current round still completes.
        control.stopping = true;
        return threads;
    }

    /*
     * ================================= Helpers =================================
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, GetAndSet_WCAS test, int len, int a) {
        // Worker a consumes [a*len/2, (a+1)*len/2); with len = 5, worker 0 gets indices 0..1 and
        // worker 1 gets 2..4, so the halves never overlap and together cover every index.
        int left = (a * len)/2;
        int right = ((a+1)*len)/2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            cnt.record(r, 1L);
        }
    }

    /**
     * Same split as evbelix_ni_consume_final, but each slot also gets a fresh S and a zeroed
     * result, so the next round starts from new state.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, S[] ls, JJ_Result[] lr, GetAndSet_WCAS test, int len, int a) {
        int left = (a * len)/2;
        int right = ((a+1)*len)/2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            S s = ls[c];
            // Replacing the S rather than resetting it keeps each round's actors working on an
            // object no earlier round has touched.
            ls[c] = new S();
            cnt.record(r, 1L);
            // The result is recorded before being cleared, so the counted values are those from
            // the round just finished.
            r.r1 = 0L;
            r.r2 = 0L;
        }
    }

    /*
     * ================================= Threads =================================
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        GetAndSet_WCAS test;
        public EvbelixThread_actor1(S[] ss, JJ_Result[] rs, GetAndSet_WCAS test) { super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Each pass over the loop is one round over all len slots; the loop exits only after a
         * round whose WorkerSync was created with stopping set.
         */
        private Counter<JJ_Result> evbelix_iteration_actor1() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker 0 takes entry 0 of the affinity map and worker 1 takes entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round so both strides and the stopping check use the same
                // WorkerSync even if the field is replaced meanwhile.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The target grows by 2 per stride, matching the two workers this WorkerSync
                    // was built for; neither worker passes a stride until the other has reached
                    // it.
                    check+=2;
                    sync.awaitCheckpoint(check);
                }
                // Stopping is fixed when the WorkerSync is created, so both workers take this
                // branch in the same round and each consumes only its own half.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // Only the worker whose tryStartUpdate succeeds installs the next WorkerSync,
                // picking up the current control.stopping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Called by both workers after the install step.
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor1(int start, int end) {
            // Fields are copied to locals so the inner loop reads them only once per stride.
            GetAndSet_WCAS lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                // read fields first so null elements fail before the actor runs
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
     * Mirror of EvbelixThread_actor1 that calls actor2, binds to affinity entry 1 and consumes the
     * upper half of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {
        S[] ss;
        JJ_Result[] rs;
        GetAndSet_WCAS test;
        public EvbelixThread_actor2(S[] ss, JJ_Result[] rs, GetAndSet_WCAS test) { super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }
        @Override
        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<JJ_Result> evbelix_iteration_actor2() {
            final int len = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<JJ_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check+=2;
                    sync.awaitCheckpoint(check);
                }
                if (sync.stopping) {
                    // Index 1 selects the upper half, from len/2 to len.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    // Whichever worker wins installs the replacement; the other just passes
                    // through postUpdate.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }
        private void evbelix_stride_actor2(int start, int end) {
            GetAndSet_WCAS lt = test;
            S[] ls = ss;
            JJ_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                S s = ls[c];
                JJ_Result r = lr[c];
                // read fields first so null elements fail before the actor runs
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
