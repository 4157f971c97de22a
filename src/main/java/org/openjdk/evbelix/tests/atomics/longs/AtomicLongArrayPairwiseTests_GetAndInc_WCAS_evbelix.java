/*
 * Drives two concurrent actors of AtomicLongArrayPairwiseTests.GetAndInc_WCAS over arrays of S
 * state objects and JJ_Result slots, and tallies the observed results in Counter instances. Before
 * the timed run, sanityCheck executes both actors once on a single slot and then runs a resource
 * estimator, which records its results into the same counter. internalRun builds strideSize *
 * strideCount slots, starts one CounterThread per actor, sleeps for config.time milliseconds and
 * then raises control.stopping. Each actor thread walks all slots stride by stride, meeting the
 * other thread at WorkerSync checkpoints, and then records and resets its own half of the slots
 * before the next round. The shared workerSync field carries the stop flag from control into the
 * rounds.
 */
package org.openjdk.evbelix.tests.atomics.longs;

import java.util.ArrayList;
import java.util.Objects;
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

public final class AtomicLongArrayPairwiseTests_GetAndInc_WCAS_evbelix extends Runner<JJ_Result> {

    /**
     * Both actor threads read this into a local at the start of every round. Between rounds it is
     * replaced by the thread whose tryStartUpdate succeeds, and volatile makes the replacement
     * visible to the other thread.
     */
    volatile WorkerSync workerSync;

    public AtomicLongArrayPairwiseTests_GetAndInc_WCAS_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<JJ_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndInc_WCAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor1(AtomicLongArrayPairwiseTests.GetAndInc_WCAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            t.actor1(s, r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        AtomicLongArrayPairwiseTests.GetAndInc_WCAS t;
        AtomicLongArrayPairwiseTests.S s;
        JJ_Result r;
        public EvbelixThread_APICheck_actor2(AtomicLongArrayPairwiseTests.GetAndInc_WCAS t, AtomicLongArrayPairwiseTests.S s, JJ_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            t.actor2(s, r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Both actors share one S and one JJ_Result, just as they do in a real slot, and the result is
     * recorded once with count 1. A throwable from either thread is rethrown here, so a failing
     * actor ends the check instead of producing a tally.
     */
    private void evbelix_sanityCheck_API(Counter<JJ_Result> cnt) throws Throwable {
        AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
        JJ_Result r = new JJ_Result();
        AtomicLongArrayPairwiseTests.GetAndInc_WCAS t = new AtomicLongArrayPairwiseTests.GetAndInc_WCAS();
        VoidThread actor1Thread = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread actor2Thread = new EvbelixThread_APICheck_actor2(t, s, r);
        actor1Thread.start();
        actor2Thread.start();
        actor1Thread.join();

        if (actor1Thread.throwable() != null) {
            throw actor1Thread.throwable();
        }

        // purge drops the thread's references to t, s and r once its outcome has been checked.
        actor1Thread.purge();

        actor2Thread.join();

        if (actor2Thread.throwable() != null) {
            throw actor2Thread.throwable();
        }

        actor2Thread.purge();
        cnt.record(r, 1);
    }

    /**
     * Runs actor1 over size slots and returns the difference of two
     * AllocProfileSupport.getAllocatedBytes readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor1(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            // A single test instance serves every slot, as in internalRun, where one instance is
            // shared by both actors.
            AtomicLongArrayPairwiseTests.GetAndInc_WCAS t = new AtomicLongArrayPairwiseTests.GetAndInc_WCAS();
            for (int c = 0; c < size; c++) {
                t.actor1(ls[c], lr[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirrors the actor1 resource thread but calls actor2 on the same slot arrays, so both actors
     * act on each S.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }

        private void evbelix_check_actor2(AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, int size) {
            AtomicLongArrayPairwiseTests.GetAndInc_WCAS t = new AtomicLongArrayPairwiseTests.GetAndInc_WCAS();
            for (int c = 0; c < size; c++) {
                t.actor2(ls[c], lr[c]);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs one full pass of both actors over size fresh slots. It adds allocation figures to
     * cnts[0] and elapsed nanoseconds to cnts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<JJ_Result> _cnt;
        public TestResourceEstimator(Counter<JJ_Result> cnt) {
            _cnt = cnt;
        }

        /**
         * cnts[0] receives three amounts: each actor thread's own measurement, plus the overall
         * difference alloc2 - alloc1, which also spans the array setup. cnts[1] receives time2 -
         * time1, which covers setup, both actors and recording. For size 1000, that setup is 1000
         * S objects, 1000 results and one test instance, all made before the threads start.
         */
        public void runWith(int size, long[] cnts) {
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();

            AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[size];
            JJ_Result[] lr = new JJ_Result[size];
            AtomicLongArrayPairwiseTests.GetAndInc_WCAS t = new AtomicLongArrayPairwiseTests.GetAndInc_WCAS();
            for (int c = 0; c < size; c++) {
                AtomicLongArrayPairwiseTests.S s = new AtomicLongArrayPairwiseTests.S();
                JJ_Result r = new JJ_Result();
                lr[c] = r;
                ls[c] = s;
            }

            LongThread actor1Thread = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread actor2Thread = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);

            actor1Thread.start();
            actor2Thread.start();

            // If a join is interrupted, that actor's allocation figure is not added and its thread
            // is not purged. The method still goes on to the other thread and to recording.
            try {
                actor1Thread.join();
                cnts[0] += actor1Thread.result();
                actor1Thread.purge();
            } catch (InterruptedException ignored) {
            }
            try {
                actor2Thread.join();
                cnts[0] += actor2Thread.result();
                actor2Thread.purge();
            } catch (InterruptedException ignored) {
            }
            // Every slot is recorded into the shared counter, so estimation outcomes join the
            // sanity tally.
            for (int c = 0; c < size; c++) {
                _cnt.record(lr[c], 1);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    /**
     * The estimator is built around cnt, so any outcomes produced while config.adjustStrideCount
     * exercises it are recorded there.
     */
    private void evbelix_sanityCheck_Resource(Counter<JJ_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * For example, strideSize 4 and strideCount 3 give len 12 slots, which each actor thread walks
     * in three strides of four. The returned threads may still be running; they see the stop only
     * through a WorkerSync created after control.stopping is set here.
     */
    public ArrayList<CounterThread<JJ_Result>> internalRun() {
        AtomicLongArrayPairwiseTests.GetAndInc_WCAS test = new AtomicLongArrayPairwiseTests.GetAndInc_WCAS();

        int len = config.strideSize * config.strideCount;

        AtomicLongArrayPairwiseTests.S[] ls = new AtomicLongArrayPairwiseTests.S[len];
        JJ_Result[] lr = new JJ_Result[len];

        for (int c = 0; c < len; c++) {
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            lr[c] = new JJ_Result();
        }

        // The first WorkerSync always starts with stopping false, so at least one full round runs
        // before any thread can stop.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;

        // Binding failures are ignored and the run proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<JJ_Result>> threads = new ArrayList<>(2);

        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<JJ_Result> t : threads) {
            t.start();
        }

        // When config.time is 0 or less, there is no sleep and stopping is raised at once, but the
        // first round still completes.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }

        control.stopping = true;

        return threads;
    }

    /**
     * Records this actor's half of the results without resetting anything, because no round
     * follows. It uses the same [actor*len/2, (actor+1)*len/2) split as evbelix_consume_reinit.
     */
    public static void evbelix_ni_consume_final(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndInc_WCAS test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            cnt.record(r, 1);
        }
    }

    /**
     * Records this actor's half of the slots and prepares them for the next round. For example,
     * len 7 gives actor 0 the range [0, 3) and actor 1 the range [3, 7), since 0*7/2 = 0, 7/2 = 3
     * and 14/2 = 7. The two halves meet with no gap or overlap for any len.
     */
    public static void evbelix_consume_reinit(Counter<JJ_Result> cnt, AtomicLongArrayPairwiseTests.S[] ls, JJ_Result[] lr, AtomicLongArrayPairwiseTests.GetAndInc_WCAS test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            JJ_Result r = lr[c];
            AtomicLongArrayPairwiseTests.S s = ls[c];
            // Each slot gets a new S, so the next round starts from a fresh state object, while
            // the JJ_Result object itself is reused.
            ls[c] = new AtomicLongArrayPairwiseTests.S();
            // r is recorded before r1 and r2 are zeroed, so the counted values are the ones this
            // round produced.
            cnt.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
        }
    }

    /**
     * Declared as an inner class rather than a static one because it reads config, control and
     * workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<JJ_Result> {

        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndInc_WCAS test;

        public EvbelixThread_actor1(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndInc_WCAS test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<JJ_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<JJ_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<JJ_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                // Index 0 of localAffinityMap belongs to actor1; actor2 uses index 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                // check grows by 2 after each stride, the same 2 given to WorkerSync as its worker
                // count. With three strides, the checkpoints awaited are 2, 4 and 6.
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                // sync.stopping comes from the WorkerSync this round started with, so a stop is
                // honoured only at a round boundary. The final pass then records without
                // reinitialising the slots.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 0);
                    break;
                }

                // After the last checkpoint, each thread touches only its own half, so the two
                // consume calls work on disjoint slots.
                evbelix_consume_reinit(cnt, ss, rs, test, len, 0);

                // Only the thread whose tryStartUpdate succeeds publishes the next WorkerSync,
                // copying the current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return cnt;
        }

        private void evbelix_stride_actor1(int start, int end) {
            // The fields are copied into locals once per stride call, and the loop then uses only
            // those locals.
            AtomicLongArrayPairwiseTests.GetAndInc_WCAS lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (
                    int c = start;
                    c < end;
                    c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                // Reading r.evbelix_trap and calling requireNonNull on s make a null slot fail
                // here, before actor1 runs.
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;

                lt.actor1(s, r);
            }
        }

        /**
         * Drops this thread's references to the slot arrays and the test instance.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Runs the same round loop as EvbelixThread_actor1, but it calls actor2, binds to
     * localAffinityMap[1] and consumes the upper half using actor index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<JJ_Result> {

        AtomicLongArrayPairwiseTests.S[] ss;
        JJ_Result[] rs;
        AtomicLongArrayPairwiseTests.GetAndInc_WCAS test;

        public EvbelixThread_actor2(AtomicLongArrayPairwiseTests.S[] ss, JJ_Result[] rs, AtomicLongArrayPairwiseTests.GetAndInc_WCAS test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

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

            while (true) {
                WorkerSync sync = workerSync;
                int check = 0;

                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor2(start, start + stride);
                    check += 2;
                    sync.awaitCheckpoint(check);
                }

                if (sync.stopping) {
                    // Index 1 selects the upper half, [len/2, len), the complement of actor1's
                    // share.
                    evbelix_ni_consume_final(cnt, ss, rs, test, len, 1);
                    break;
                }

                evbelix_consume_reinit(cnt, ss, rs, test, len, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }

                sync.postUpdate();
            }

            return cnt;
        }

        private void evbelix_stride_actor2(int start, int end) {
            AtomicLongArrayPairwiseTests.GetAndInc_WCAS lt = test;
            AtomicLongArrayPairwiseTests.S[] ls = ss;
            JJ_Result[] lr = rs;
            for (
                    int c = start;
                    c < end;
                    c++) {
                AtomicLongArrayPairwiseTests.S s = ls[c];
                JJ_Result r = lr[c];

                // Reading r.evbelix_trap and calling requireNonNull on s make a null slot fail
                // here, before actor2 runs.
                int trap_r = r.evbelix_trap;
                Objects.requireNonNull(s);
                int trap_s = 256;

                lt.actor2(s, r);
            }
        }

        /**
         * Drops this thread's references to the slot arrays and the test instance.
         */
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
