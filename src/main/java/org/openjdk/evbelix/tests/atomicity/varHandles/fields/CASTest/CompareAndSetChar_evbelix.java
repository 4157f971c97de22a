/*
 * Runs the CompareAndSetChar test on two threads. sanityCheck first runs both actors once on one
 * state and rethrows any failure, then makes trial runs to size the stride count. internalRun
 * fills strideSize * strideCount paired states and results, starts one thread per actor, sleeps
 * config.time milliseconds and sets control.stopping. Each thread walks all indices in strides and
 * meets the other at WorkerSync checkpoints, then arbitrates, records and resets its own half
 * before the next round. Once the sync it holds says stopping, it consumes its half without a
 * reset and returns its counter.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.fields.CASTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZC_Result;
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

public final class CompareAndSetChar_evbelix extends Runner<ZZC_Result> {

    /**
     * Volatile because the actor that wins tryStartUpdate replaces it while the other actor may be
     * reading it at the top of its next round.
     */
    volatile WorkerSync workerSync;

    public CompareAndSetChar_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZC_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared state; the caller reads any throwable through throwable()
     * after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        CompareAndSetChar test;
        CompareAndSetChar ss;
        ZZC_Result r;

        public EvbelixThread_APICheck_actor1(CompareAndSetChar test, CompareAndSetChar ss, ZZC_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.ss = ss;
            this.r = r;
        }

        @Override
        public void internalRun() {
            ss.actor1(r);
        }

        /**
         * Drops the references so the state and result can be collected after the check.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.test = null;
            this.r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but actor2 writes r2 of the same result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        CompareAndSetChar test;
        CompareAndSetChar ss;
        ZZC_Result r;

        public EvbelixThread_APICheck_actor2(CompareAndSetChar test, CompareAndSetChar ss, ZZC_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.ss = ss;
            this.r = r;
        }

        @Override
        public void internalRun() {
            ss.actor2(r);
        }

        @Override
        public void purge() {
            this.ss = null;
            this.test = null;
            this.r = null;
        }
    }

    /**
     * Runs each actor once on one fresh state and rethrows whatever an actor threw, then runs the
     * arbiter and records the outcome once.
     */
    private void evbelix_sanityCheck_API(Counter<ZZC_Result> cnt) throws Throwable {
        // A single fresh state and result shared by both threads, so the two compareAndSet calls
        // race on one field.
        CompareAndSetChar s = new CompareAndSetChar();
        ZZC_Result r = new ZZC_Result();

        // The test argument is never read by these threads, so null is passed.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);

        // Both threads start before either join, so the calls can overlap.
        t1.start();
        t2.start();

        t1.join();
        // The throwable is checked before purge, which drops the thread's references.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();

        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();

        // Recorded once with count 1, so the sanity counter holds this outcome before any trial
        // run adds to it.
        s.arbiter1(r);
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 across size states in one pass with no checkpoints and returns the bytes it
     * allocated; only the estimator uses it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        CompareAndSetChar[] states;
        ZZC_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CompareAndSetChar[] states, ZZC_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.states = states;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns the bytes allocated while the actor loop ran.
            long max = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(states, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - max;
        }

        /**
         * Index c pairs ss[c] with rs[c]; size must not exceed the length of either array.
         */
        private void evbelix_check_actor1(CompareAndSetChar [] ss, ZZC_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                CompareAndSetChar s = ss[c];
                ZZC_Result r = rs[c];
                s.actor1(r);
            }
        }

        /**
         * Frees the arrays. The size is kept as a plain int.
         */
        @Override
        public void purge() {
            this.states = null;
            this.rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource thread that calls actor2 on the same arrays, so the two race
     * per index with no stride sync.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        CompareAndSetChar[] states;
        ZZC_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CompareAndSetChar[] states, ZZC_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.states = states;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long max = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(states, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - max;
        }

        private void evbelix_check_actor2(CompareAndSetChar [] ss, ZZC_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                CompareAndSetChar s = ss[c];
                ZZC_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.states = null;
            this.rs = null;
        }
    }

    /**
     * Trial runner used for stride sizing; its outcomes go into the sanity-check counter it was
     * given.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<ZZC_Result> cnt;

        public TestResourceEstimator(Counter<ZZC_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int sz, long[] data) {
            long max = System.nanoTime();
            long maxAlloc = AllocProfileSupport.getAllocatedBytes();

            CompareAndSetChar [] ss = new CompareAndSetChar[sz];
            ZZC_Result[] rs = new ZZC_Result[sz];
            for (int c = 0; c < sz; c++) {
                CompareAndSetChar states = new CompareAndSetChar();
                rs[c] = new ZZC_Result();
                ss[c] = states;
            }
            // Both threads get the same arrays and size, so actor1 and actor2 hit each state at
            // the same time.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, sz);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, sz);

            t1.start();
            t2.start();

            try {
                // If the join is interrupted, this thread's allocation figure is left out of
                // data[0].
                t1.join();
                data[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ex) {
                // swallow
            }
            try {
                t2.join();
                data[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ex) {
                // swallow
            }
            // Arbiters run only after both joins, so each one sees the final field value.
            for (int c = 0; c < sz; c++) {
                CompareAndSetChar s = ss[c];
                ZZC_Result r = rs[c];
                s.arbiter1(r);
            }

            // Counting happens in a separate pass after every arbiter has run, so each result is
            // complete when it is recorded.
            for (int c = 0; c < sz; c++) {
                cnt.record(rs[c], 1);
            }

            long timeSpent = System.nanoTime() - max;
            long allocSpent = AllocProfileSupport.getAllocatedBytes() - maxAlloc;

            data[0] += allocSpent;
            data[1] += timeSpent;
        }
    }

    /**
     * The estimator goes to config.adjustStrideCount, and outcomes from its runs land in cnt.
     */
    private void evbelix_sanityCheck_Resource(Counter<ZZC_Result> cnt) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(cnt);
        config.adjustStrideCount(estimator);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<CounterThread<ZZC_Result>> internalRun() {
        // Each state and its result share an index in both arrays, and both actors walk the whole
        // range.
        final int stride = config.strideSize * config.strideCount;
        final CompareAndSetChar [] ss = new CompareAndSetChar[stride];
        final ZZC_Result[] rs = new ZZC_Result[stride];

        // Initialize all states
        for (int c = 0; c < stride; c++) {
            CompareAndSetChar states = new CompareAndSetChar();
            ss[c] = states;
            rs[c] = new ZZC_Result();
        }

        // Prepare.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start, so a flag left over from an earlier run cannot end
        // this one early.
        control.stopping = false;

        // Try to bind locally.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing, just swallow exception
            }
        }

        // create threads.
        ArrayList<CounterThread<ZZC_Result>> threads = new ArrayList<>(2);
        // Actor1 is added first and actor2 second; they differ in their affinity entry and in
        // which half they consume.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        // start up threads.
        for (CounterThread<ZZC_Result> t : threads) {
            t.start();
        }

        // If time is zero or negative there is no sleep, and stopping is set right away.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing, just swallow exception
            }
        }
        // The workers pick this up only when the next WorkerSync is made, so they finish their
        // current round first.
        control.stopping = true;

        // The threads are still running when returned, since this method never joins them.
        return threads;
    }

    /**
     * Runs the arbiter and records each result in this actor's half, leaving the state and results
     * unreset because no round follows.
     */
    public static void evbelix_ni_consume_final(
        Counter<ZZC_Result> cnt,
        CompareAndSetChar [] ss,
        ZZC_Result[] rs,
        CompareAndSetChar test,
        int stride,
        int actor) {

        // Each actor drains its own half of the states, so the two never touch the same index.
        // With stride 10, actor 0 takes 0..4 and actor 1 takes 5..9; with stride 7 the split is
        // 0..2 and 3..6, so no index is dropped or shared.
        int sidx = actor * stride / 2;
        int eidx = (actor + 1) * stride / 2;
        for (int c = sidx; c < eidx; c++) {
            ZZC_Result r = rs[c];
            ss[c].arbiter1(r);
            cnt.record(r, 1);
        }
    }

    /**
     * Uses the same half split as the final consume, plus a reset so the next round starts from
     * fresh state.
     */
    public static void evbelix_consume_reinit(
        Counter<ZZC_Result> cnt,
        CompareAndSetChar [] ss,
        ZZC_Result[] rs,
        CompareAndSetChar test,
        int stride,
        int actor) {
        int sidx = actor * stride / 2;
        int eidx = (actor + 1) * stride / 2;
        // The arbiter must read the field before it is reset, and the result must be recorded
        // before its fields are cleared, or the count would see the reset values.
        for (int c = sidx; c < eidx; c++) {
            ZZC_Result r = rs[c];
            CompareAndSetChar s = ss[c];
            s.arbiter1(r);
            // Put the field back to 0 so that in the next round exactly one compareAndSet from 0
            // can succeed again.
            s.field = 0;
            cnt.record(r, 1);
            r.r1 = false;
            r.r2 = false;
            // r3 goes back to the char zero value, matching the reset field.
            r.r3 = 0x00;
        }
    }

    /**
     * An inner, non-static class, so it reads config, control and workerSync from the runner. It
     * drives actor1 over every index in each round and consumes half 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZC_Result> {

        CompareAndSetChar[] ss;
        ZZC_Result[] rs;
        CompareAndSetChar test;

        public EvbelixThread_actor1(CompareAndSetChar[] ss, ZZC_Result[] rs, CompareAndSetChar test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZC_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZC_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;

            // Private to this thread. It only ever holds outcomes from half 0 and is returned on
            // stop.
            Counter<ZZC_Result> cnt = new Counter<>();
            // Actor 1 takes the first entry of the affinity map and actor 2 takes the second.
            if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[0]); }

            while (true) {
                // Read the volatile field once per round, so the checkpoints, the stopping check
                // and the update all use the same instance even after the other actor has replaced
                // it.
                WorkerSync ws = workerSync;
                int checkpoint = 0;
                int spp = config.strideSize;
                // The end never passes stride, because stride is strideSize times strideCount.
                for (int strideStart = 0; strideStart < stride; strideStart += spp) {
                    int strideEnd = strideStart + spp;
                    // Runs actor1 on indices strideStart to strideEnd - 1.
                    evbelix_stride_actor1(strideStart, strideEnd);
                    // The checkpoint grows by 2 per stride, matching the two workers given to
                    // WorkerSync. With strideSize 100 and strideCount 4 it takes the values 2, 4,
                    // 6 and 8.
                    checkpoint += 2;
                    ws.awaitCheckpoint(checkpoint);
                }
                // Stopping is checked only after a whole round, so on exit every state has been
                // run by both actors and is then consumed without being reset.
                if (ws.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, stride, 0);
                    return cnt;
                }
                // Each actor resets only its own half, so the two consume calls never touch the
                // same index.
                evbelix_consume_reinit(cnt, ss, rs, null, stride, 0);
                // Only the thread that wins this call builds the next WorkerSync. It copies
                // control.stopping, so a stop request shows up in the following round's
                // ws.stopping.
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both actors call this, whether or not they built the new sync.
                ws.postUpdate();
            }
        }

        /**
         * Walks its stride in index order and passes each state its own result.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            CompareAndSetChar [] ss = this.ss;
            ZZC_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                CompareAndSetChar s = ss[c];
                ZZC_Result r = rs[c];
                int off = r.evbelix_trap;
                s.actor1(r);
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
     * Mirror of the actor1 thread: it uses affinity map entry 1, runs actor2 in each stride and
     * consumes half 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZC_Result> {

        CompareAndSetChar[] ss;
        ZZC_Result[] rs;
        CompareAndSetChar test;

        public EvbelixThread_actor2(CompareAndSetChar[] ss, ZZC_Result[] rs, CompareAndSetChar test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZC_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZC_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;

            Counter<ZZC_Result> cnt = new Counter<>();
            if (config.localAffinity) { AffinitySupport.bind(config.localAffinityMap[1]); }

            while (true) {
                WorkerSync ws = workerSync;
                int checkpoint = 0;
                int spp = config.strideSize;
                for (int strideStart = 0; strideStart < stride; strideStart += spp) {
                    int strideEnd = strideStart + spp;
                    evbelix_stride_actor2(strideStart, strideEnd);
                    checkpoint += 2;
                    ws.awaitCheckpoint(checkpoint);
                }
                if (ws.stopping) {
                    // On stop, half 1 is consumed without a reset and the counter is returned.
                    evbelix_ni_consume_final(cnt, ss, rs, null, stride, 1);
                    return cnt;
                }
                // Consumes and resets half 1 while actor1 handles half 0.
                evbelix_consume_reinit(cnt, ss, rs, null, stride, 1);
                if (ws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                ws.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            CompareAndSetChar [] ss = this.ss;
            ZZC_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                CompareAndSetChar s = ss[c];
                ZZC_Result r = rs[c];
                int off = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
