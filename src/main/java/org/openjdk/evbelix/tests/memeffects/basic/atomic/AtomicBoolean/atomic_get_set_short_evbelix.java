/*
 * Runs a two-thread stress test over arrays of atomic_get_set_short objects, each paired with a
 * ZS_Result that actor2 fills in. sanityCheck first runs both actors once on a single object. It
 * then hands a TestResourceEstimator to config.adjustStrideCount, which times and measures
 * allocation of trial runs. internalRun builds strideSize * strideCount pairs, starts one
 * CounterThread per actor, sleeps for config.time and then raises control.stopping. Each worker
 * walks the arrays stride by stride, meeting the other at WorkerSync checkpoints, then counts and
 * resets its half of the results, until a round's WorkerSync reports stopping.
 */
package org.openjdk.evbelix.tests.memeffects.basic.atomic.AtomicBoolean;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZS_Result;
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

public final class atomic_get_set_short_evbelix extends Runner<ZS_Result> {

    /**
     * Shared by both workers: each reads it at the top of every round, and whichever wins
     * tryStartUpdate replaces it, so the write must be visible across threads.
     */
    volatile WorkerSync workerSync;

    public atomic_get_set_short_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZS_Result> counter) throws Throwable {
        // The API pass runs first, so an exception thrown by an actor surfaces before any stride
        // sizing is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on target; test and result are held only so that purge can drop them.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        atomic_get_set_short test;
        atomic_get_set_short target;
        ZS_Result result;

        public EvbelixThread_APICheck_actor1(atomic_get_set_short test, atomic_get_set_short target, ZS_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.test = test;
            this.target = target;
            this.result = result;
        }

        public void internalRun() {
            target.actor1();
        }

        @Override
        public void purge() {
            test = null;
            target = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        atomic_get_set_short test;
        atomic_get_set_short target;
        ZS_Result result;

        public EvbelixThread_APICheck_actor2(atomic_get_set_short test, atomic_get_set_short target, ZS_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.test = test;
            this.target = target;
            this.result = result;
        }

        public void internalRun() {
            target.actor2(result);
        }

        @Override
        public void purge() {
            test = null;
            target = null;
            result = null;
        }
    }

    /**
     * Starts both actors on one fresh object, then joins and rethrows actor1's throwable before
     * checking actor2's. Only if both succeed is the single result recorded, with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<ZS_Result> counter) throws Throwable {
        atomic_get_set_short test = new atomic_get_set_short();
        ZS_Result r = new ZS_Result();
        // The test slot is passed as null; the threads use only target and r.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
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
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size objects and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        atomic_get_set_short[] ss;
        ZS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(atomic_get_set_short[] ss, ZS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long starting = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - starting;
        }

        private void evbelix_check_actor1(atomic_get_set_short[] ss, ZS_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2 and writes into rs[i], so rs must hold
     * at least size non-null results.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        atomic_get_set_short[] ss;
        ZS_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(atomic_get_set_short[] ss, ZS_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long starting = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - starting;
        }

        private void evbelix_check_actor2(atomic_get_set_short[] ss, ZS_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Each runWith call adds allocated bytes into res[0] and elapsed nanoseconds into res[1] for
     * one run over size fresh pairs; the estimator is driven by config.adjustStrideCount.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<ZS_Result> counter;

        public TestResourceEstimator(Counter<ZS_Result> counter) {
            this.counter = counter;
        }

        public void runWith(int size, long[] res) {
            long st = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            atomic_get_set_short[] ss = new atomic_get_set_short[size];
            ZS_Result[] rs = new ZS_Result[size];
            for (int i = 0; i < size; i++) {
                atomic_get_set_short test = new atomic_get_set_short();
                ZS_Result r = new ZS_Result();
                rs[i] = r;
                ss[i] = test;
            }
            // Both threads receive the same arrays; actor1 touches only ss, while actor2 also
            // writes rs.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            t1.start();
            t2.start();
            // If join is interrupted, that thread's byte count is not added and purge is skipped,
            // but the run continues.
            try {
                t1.join();
                res[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                res[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            // Recording happens only after both joins, so each rs[i] has already been through
            // actor2.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long time = System.nanoTime();
            long endBytes= AllocProfileSupport.getAllocatedBytes();
            // res[1] measures wall time from before the arrays were allocated until all results
            // were recorded.
            res[0] += endBytes - startBytes;
            res[1] += time - st;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZS_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    public ArrayList<CounterThread<ZS_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 5 give 500 object/result pairs, and each
        // worker walks all 500.
        int sz = config.strideSize * config.strideCount;
        atomic_get_set_short[] ss = new atomic_get_set_short[sz];
        ZS_Result[] rs = new ZS_Result[sz];
        for (int i = 0; i < sz; i++) {
            ss[i] = new atomic_get_set_short();
            rs[i] = new ZS_Result();
        }
        // Two parties, not stopping; later instances take their stopping flag from
        // control.stopping.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored, and the run proceeds without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // whatever, just go ahead
            }
        }
        ArrayList<CounterThread<ZS_Result>> threads = new ArrayList<CounterThread<ZS_Result>>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<?> t : threads) {
            t.start();
        }
        // With config.time of zero or less there is no sleep, so stopping is raised right after
        // the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // The threads are still running when this returns. A WorkerSync created after this point
        // carries stopping, so the workers exit at the end of the round that uses it.
        control.stopping = true;
        return threads;
    }

    /**
     * Records each result in this thread's half without resetting it. Integer division splits the
     * range: with sz 500, thread 0 covers 0 to 249 and thread 1 covers 250 to 499; with sz 5,
     * thread 0 gets 0 to 1 and thread 1 gets 2 to 4.
     */
    public static void evbelix_ni_consume_final(Counter<ZS_Result> counter, atomic_get_set_short[] ss, ZS_Result[] rs, atomic_get_set_short test, int sz, int threadNum) {
        int from = threadNum * sz / 2;
        int to = (threadNum + 1) * sz / 2;
        for (int i = from; i < to; i++) {
            ZS_Result r = rs[i];
            atomic_get_set_short t = ss[i];
            
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same half-range split, but swaps in a new object for every index and clears the
     * result, so the next round starts from fresh state.
     */
    public static void evbelix_consume_reinit(Counter<ZS_Result> counter, atomic_get_set_short[] ss, ZS_Result[] rs, atomic_get_set_short test, int sz, int threadNum) {
        int from = threadNum * sz / 2;
        int to = (threadNum + 1) * sz / 2;
        for (int i = from; i < to; i++) {
            ZS_Result r = rs[i];
            atomic_get_set_short t = ss[i];
            ss[i] = new atomic_get_set_short();
            
            // Recording must precede the reset, or the counter would see the cleared values
            // instead of this round's outcome.
            counter.record(r, 1);
            r.r1 = false;
            r.r2 = 0;
        }
    }

    /**
     * Inner class because it reads config, control and workerSync from the enclosing runner; it
     * binds to localAffinityMap[0] and consumes the lower half.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZS_Result> {

        atomic_get_set_short[] ss;
        ZS_Result[] rs;
        atomic_get_set_short test;

        public EvbelixThread_actor1(atomic_get_set_short[] ss, ZS_Result[] rs, atomic_get_set_short test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<ZS_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZS_Result> evbelix_iteration_actor1() {
            int sz = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<ZS_Result> counter = new Counter<ZS_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                // c grows by 2 per stride, so with 5 strides both workers call awaitCheckpoint
                // with 2, 4, 6, 8 and 10.
                for (int c = 0, current = 0; current < sz; current += stride) {
                    evbelix_stride_actor1(current, current + stride);
                    sync.awaitCheckpoint(c += 2);
                }
                // The stopping flag comes from the sync captured at the start of this round, not
                // from control.stopping directly.
                if (sync.stopping) {
                    // The final round counts without reinitialising and leaves the loop; the
                    // counter then becomes the thread's result.
                    evbelix_ni_consume_final(counter, ss, rs, null, sz, 0);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, sz, 0);
                }
                // Only the winner builds the next WorkerSync, capturing control.stopping at that
                // moment.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both workers call postUpdate whether or not they won tryStartUpdate.
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Local copies of the arrays are used for the loop over the half-open range [start, end).
         */
        private void evbelix_stride_actor1(int start, int end) {
            atomic_get_set_short[] ss = this.ss;
            ZS_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Drops the array references so they can be collected once the thread's counter has been
         * taken.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<ZS_Result> {

        atomic_get_set_short[] ss;
        ZS_Result[] rs;
        atomic_get_set_short test;

        public EvbelixThread_actor2(atomic_get_set_short[] ss, ZS_Result[] rs, atomic_get_set_short test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        public Counter<ZS_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors actor1's loop but binds to localAffinityMap[1] and consumes the upper half,
         * using threadNum 1.
         */
        private Counter<ZS_Result> evbelix_iteration_actor2() {
            int sz = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<ZS_Result> counter = new Counter<ZS_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                for (int c = 0, current = 0; current < sz; current += stride) {
                    evbelix_stride_actor2(current, current + stride);
                    sync.awaitCheckpoint(c += 2);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, sz, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, sz, 1);
                }
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Unlike actor1's stride, this one passes each rs[i] to actor2, which writes the outcome
         * into it.
         */
        private void evbelix_stride_actor2(int start, int end) {
            atomic_get_set_short[] ss = this.ss;
            ZS_Result[] rs = this.rs;
            for (int i = start; i < end; i++) {
                atomic_get_set_short t = ss[i];
                ZS_Result r = rs[i];
                // r.evbelix_trap is read into a local before actor2 runs on r.
                int evbelix_trap = r.evbelix_trap;
                t.actor2(r);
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
