/*
 * Drives DoubleTest with two threads in three stages. sanityCheck first runs both actors once on a
 * single instance, then hands a resource estimator to config so it can measure time and allocation
 * for stride-sized batches. internalRun fills totalStrideItems instance/result pairs, starts one
 * CounterThread per actor and sets control.stopping after config.time ms. Each worker walks every
 * stride in order and meets the other at WorkerSync checkpoints, then records and resets its half
 * of the results before the next round. The shared workerSync is swapped for a new one between
 * rounds, and that swap is how the stop flag reaches the workers.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.little.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.D_Result;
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

/**
 * Runs DoubleTest's actor1 and actor2 on two threads over arrays of fresh instances and tallies
 * each D_Result outcome in a Counter.
 */
public final class DoubleTest_evbelix extends Runner<D_Result> {

    /**
     * Both workers read this at the top of every round, and whichever worker wins tryStartUpdate
     * replaces it between rounds. It is volatile so the replacement is seen by the other worker.
     */
    volatile WorkerSync workerSync;

    public DoubleTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<D_Result> counter) throws Throwable {
        // The API check runs first, so an actor that throws ends the check before any resource
        // estimation starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        DoubleTest t;
        DoubleTest s;
        D_Result r;

        public EvbelixThread_APICheck_actor1(DoubleTest t, DoubleTest s, D_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            this.s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        DoubleTest t;
        DoubleTest s;
        D_Result r;

        public EvbelixThread_APICheck_actor2(DoubleTest t, DoubleTest s, D_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Writes actor2's reading into the shared r, which evbelix_sanityCheck_API records
            // once both threads are joined.
            this.s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs each actor once on one shared instance, rethrowing anything an actor threw, then
     * records the single result.
     */
    private void evbelix_sanityCheck_API(Counter<D_Result> counter) throws Throwable {
        DoubleTest t = new DoubleTest();
        D_Result r = new D_Result();
        // The first argument is not used by the actor threads, so null is passed.
        VoidThread jct0 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread jct1 = new EvbelixThread_APICheck_actor2(null, t, r);

        // Both threads start before either is joined, so the two actors can overlap on the single
        // instance.
        jct0.start();
        jct1.start();

        jct0.join();
        if (jct0.throwable() != null) throw jct0.throwable();
        // Purging after the throwable check drops this thread's references to the test instance
        // and the result.
        jct0.purge();

        jct1.join();
        if (jct1.throwable() != null) throw jct1.throwable();
        jct1.purge();

        // Exactly one outcome is counted per API check, with weight 1.
        counter.record(r, 1L);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        DoubleTest[] ss;
        D_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(DoubleTest[] ss, D_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns only the bytes allocated while this thread ran the actor loop.
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            // Runs actor1 over indices 0 to size-1, the same instances that the actor2 thread
            // reads at the same time.
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startBytes);
        }

        private void evbelix_check_actor1(DoubleTest[] ss, D_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        DoubleTest[] ss;
        D_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(DoubleTest[] ss, D_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startBytes);
        }

        private void evbelix_check_actor2(DoubleTest[] ss, D_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                // Each actor2 call writes into its own result rs[i], so both arrays need at least
                // size entries.
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<D_Result> counter;

        public TestResourceEstimator(Counter<D_Result> counter) {
            this.counter = counter;
        }

        /**
         * Index 0 collects bytes allocated by both workers and by this method; index 1 collects
         * this method's elapsed nanoseconds.
         */
        @Override
        public void runWith(int stride, long[] attributions) {
            long selfStart = System.nanoTime();
            long allocStart = AllocProfileSupport.getAllocatedBytes();

            // Fresh instances are made on every call, so each batch starts from default state, and
            // their allocation falls inside the measured bytes because allocStart was taken first.
            DoubleTest[] ss = new DoubleTest[stride];
            D_Result[] rs = new D_Result[stride];
            for (int i = 0; i < stride; i++) {
                DoubleTest s = new DoubleTest();
                D_Result r = new D_Result();
                ss[i] = s;
                rs[i] = r;
            }
            LongThread jct0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, stride);
            LongThread jct1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, stride);

            jct0.start();
            jct1.start();

            // If the join is interrupted, that worker's bytes are not added and it is not purged,
            // but the method carries on.
            try {
                jct0.join();
                // result() is the allocation delta that the worker returned from its internalRun.
                attributions[0] += jct0.result();
                jct0.purge();
            } catch (InterruptedException e) {
                // No-op
            }
            try {
                jct1.join();
                attributions[0] += jct1.result();
                jct1.purge();
            } catch (InterruptedException e) {
                // No-op
            }

            // Results are recorded only after both joins, so every actor2 call has finished
            // writing.
            for (int i = 0; i < stride; i++) {
                this.counter.record(rs[i], 1L);
            }

            long selfEnd = System.nanoTime();
            long allocEnd = AllocProfileSupport.getAllocatedBytes();
            attributions[0] += allocEnd - allocStart;
            // Elapsed time covers array setup, both workers and the recording loop, in
            // nanoseconds.
            attributions[1] += selfEnd - selfStart;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<D_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        // The estimator is passed in so the stride count can be tuned from measured cost.
        this.config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<D_Result>> internalRun() {
        // Every item is one DoubleTest and D_Result pair; strideSize 100 and strideCount 50 give
        // 5000 pairs.
        int totalStrideItems = config.strideSize * config.strideCount;

        // The arrays are sized once and reused by every round; reinit replaces entries in place
        // instead of reallocating the arrays.
        DoubleTest[] ss = new DoubleTest[totalStrideItems];
        D_Result[] rs = new D_Result[totalStrideItems];

        for (int i = 0; i < totalStrideItems; i++) {
            DoubleTest s = new DoubleTest();
            D_Result r = new D_Result();
            ss[i] = s;
            rs[i] = r;
        }

        // The first sync always has stopping false. Even with time 0, the workers finish this
        // round and one more before they stop.
        this.workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the workers start, so the next sync built after round one does not see a
        // stale true.
        control.stopping = false;

        // Binding is best effort; failure leaves the thread unbound.
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // No-op
            }
        }

        ArrayList<CounterThread<D_Result>> jcts = new ArrayList<>(2);
        // List order fixes the halves: the actor1 worker passes threadIdx 0 and the actor2 worker
        // passes threadIdx 1 to the consume methods.
        jcts.add(new EvbelixThread_actor1(ss, rs, null));
        jcts.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<D_Result> jct : jcts) {
            // Workers start only after all pairs exist and workerSync is set, since each reads
            // workerSync at the top of its first round.
            jct.start();
        }

        // The test runs for config.time ms; an interrupt only ends the wait early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // No-op
            }
        }

        // Workers never read this directly. It is copied into the next WorkerSync built between
        // rounds, so they stop at the end of the round that uses that sync.
        control.stopping = true;

        // Returned while the workers may still be running their last round; each one produces its
        // Counter from internalRun.
        return jcts;
    }

    /**
     * Called with the same threadIdx as evbelix_consume_reinit, so each worker's counter holds
     * only its own half of the results.
     */
    public static void evbelix_ni_consume_final(Counter<D_Result> counter, DoubleTest[] ss, D_Result[] rs, DoubleTest r, int totalStrideItems, int threadIdx) {
        // Thread 0 takes [0, total/2) and thread 1 takes [total/2, total), so together they cover
        // every index exactly once; with total 7 the halves are [0,3) and [3,7).
        int start = threadIdx      * totalStrideItems / 2;
        int end   = (threadIdx + 1) * totalStrideItems / 2;

        for (int i = start; i < end; i++) {
            D_Result r0 = rs[i];
            DoubleTest s0 = ss[i];

            counter.record(r0, 1L);
        }
    }

    /**
     * Records this round's values for one half of the arrays, then gives that half a fresh
     * DoubleTest and a zeroed result for the next round.
     */
    public static void evbelix_consume_reinit(Counter<D_Result> counter, DoubleTest[] ss, D_Result[] rs, DoubleTest r, int totalStrideItems, int threadIdx) {
        int start = threadIdx      * totalStrideItems / 2;
        int end   = (threadIdx + 1) * totalStrideItems / 2;

        for (int i = start; i < end; i++) {
            D_Result r0 = rs[i];
            DoubleTest s0 = ss[i];

            // Reinit runs only after the round's last checkpoint, when both actors have passed
            // every stride; each thread resets only its own half.
            ss[i] = new DoubleTest();
            // The result is recorded before r1 is zeroed, so the count keeps this round's value
            // and the next round starts from 0.
            counter.record(r0, 1L);
            r0.r1 = 0.0D;
        }
    }

    /**
     * An inner class, because it reads config, control and workerSync from the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<D_Result> {
        DoubleTest[] ss;
        D_Result[] rs;
        DoubleTest r;

        public EvbelixThread_actor1(DoubleTest[] ss, D_Result[] rs, DoubleTest r) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.r = r;
        }

        @Override
        public Counter<D_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<D_Result> evbelix_iteration_actor1() {
            // Computed from config the same way as in internalRun, so it matches the array length;
            // with strideSize 100 and strideCount 50 the loop below runs 50 strides.
            final int totalStrideItems = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            // One counter per worker, filled by the consume calls across every round and returned
            // at the end.
            Counter<D_Result> c = new Counter<>();

            // actor1 uses slot 0 of the affinity map and actor2 uses slot 1.
            if (config.localAffinity) {
                // Called on the worker thread itself, before its first round.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each pass is one round: run every stride against the sync read at the top, then
            // either stop, or reset state and move to the next sync.
            while (true) {
                // prepare handshake for this run
                WorkerSync sync = workerSync;
                // Restarts at 0 with each new sync; with 50 strides the targets run 2, 4 and so on
                // up to 100.
                int checkpoint = 0;

                // stride
                for (int base = 0; base < totalStrideItems; base += strideSize) {
                    // run stride
                    evbelix_stride_actor1(base, base + strideSize);

                    // stride completed
                    checkpoint += 2;
                    // The target grows by 2 per stride, the same 2 given as the worker count when
                    // each WorkerSync is built.
                    sync.awaitCheckpoint(checkpoint);
                }
                // outer loop; have we been stopped?
                if (sync.stopping)
                    break;

                // state reinit
                evbelix_consume_reinit(c, ss, rs, null, totalStrideItems, 0);

                // new handshake update
                if (sync.tryStartUpdate()) {
                    // Only one sync is built per round, by the worker for which tryStartUpdate
                    // returns true, and it takes control.stopping as it stands at that moment.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                // Both workers call postUpdate on the old sync, whether or not they built the new
                // one, before the loop reads workerSync again.
                sync.postUpdate();
            }
            // Breaking skips reinit, so the last round's results are recorded here without
            // resetting.
            evbelix_ni_consume_final(c, ss, rs, null, totalStrideItems, 0);
            // Holds this worker's half, [0, total/2), summed over every round.
            return c;
        }

        /**
         * Covers indices start to end-1. Strides never overlap, so each instance gets actor1 once
         * per round.
         */
        private void evbelix_stride_actor1(int start, int end) {
            DoubleTest[] ss = this.ss;
            D_Result[] rs = this.rs;

            for (int i = start; i < end; i++) {
                DoubleTest s = ss[i];

                s.actor1();
            }
        }

        /**
         * Drops the array references so they can be collected once the thread's counter is
         * returned.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.r = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<D_Result> {
        DoubleTest[] ss;
        D_Result[] rs;
        DoubleTest r;

        public EvbelixThread_actor2(DoubleTest[] ss, D_Result[] rs, DoubleTest r) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.r = r;
        }

        @Override
        public Counter<D_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<D_Result> evbelix_iteration_actor2() {
            final int totalStrideItems = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<D_Result> c = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // prepare handshake for this run
                WorkerSync sync = workerSync;
                int checkpoint = 0;

                // stride
                for (int base = 0; base < totalStrideItems; base += strideSize) {
                    // run stride
                    evbelix_stride_actor2(base, base + strideSize);

                    // stride completed
                    checkpoint += 2;
                    // Waits on the same sequence of targets as actor1's loop, 2 more per stride.
                    sync.awaitCheckpoint(checkpoint);
                }
                // outer loop; have we been stopped?
                if (sync.stopping)
                    break;

                // state reinit
                evbelix_consume_reinit(c, ss, rs, null, totalStrideItems, 1);

                // new handshake update
                if (sync.tryStartUpdate()) {
                    // Same rule as in actor1: only the worker that wins tryStartUpdate builds the
                    // next sync, from the current control.stopping.
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            // threadIdx 1 records the upper half, [total/2, total).
            evbelix_ni_consume_final(c, ss, rs, null, totalStrideItems, 1);
            return c;
        }

        private void evbelix_stride_actor2(int start, int end) {
            DoubleTest[] ss = this.ss;
            D_Result[] rs = this.rs;

            for (int i = start; i < end; i++) {
                DoubleTest s = ss[i];
                D_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;

                // Writes the observed value into r; reinit later records it and zeroes it.
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.r = null;
        }
    }

}
