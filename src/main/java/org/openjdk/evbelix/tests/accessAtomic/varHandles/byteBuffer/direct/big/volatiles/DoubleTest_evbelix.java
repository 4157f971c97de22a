/*
 * Runs DoubleTest's actor1 and actor2 at the same time over many instance/result pairs and tallies
 * the outcomes. sanityCheck runs both actors once on a single instance. It then hands a
 * TestResourceEstimator to config.adjustStrideCount, and each sizing run records its outcomes as
 * well. internalRun allocates strideSize × strideCount pairs, publishes the first WorkerSync,
 * starts the two workers, sleeps config.time ms and raises control.stopping. Each worker walks all
 * pairs stride by stride, waiting at a checkpoint after each stride, then records and resets its
 * own half. It returns its Counter once a round's sync reports stopping.
 */
package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles;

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
 * Runs DoubleTest.actor1 and DoubleTest.actor2 on two threads over arrays of instances and counts
 * the D_Result outcomes.
 */
public final class DoubleTest_evbelix extends Runner<D_Result> {

    /**
     * One worker replaces this between rounds, and both workers read it at the start of each
     * round, so it must be volatile.
     */
    volatile WorkerSync workerSync;

    /**
     * Passes config to Runner. Every method here reads config and the inherited control.
     */
    public DoubleTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-run API check goes first, so a failing actor throws before any timed resource
     * runs start. Both checks feed the same result counter.
     */
    @Override
    public void sanityCheck(Counter<D_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

/*
 ********************************************************************************
 ******************************* API sanity checks ******************************
 ********************************************************************************
 */

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest t;
        DoubleTest s;
        D_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest t, DoubleTest s, D_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Any failure from actor1 reaches the caller through throwable() after join.
            s.actor1();
        }

        @Override
        public void purge() {
            // Drops the references so the test objects can be collected once the thread is done.
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 receives r so the outcome can be recorded
     * afterwards.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest t;
        DoubleTest s;
        D_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest t, DoubleTest s, D_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs one instance once on two threads to check that both actors complete. A throwable from
     * thread1 is rethrown before thread2 is joined.
     */
    private void evbelix_sanityCheck_API(Counter<D_Result> result) throws Throwable {
        DoubleTest s = new DoubleTest();
        D_Result r = new D_Result();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, s, r);
        // Both start before either join, so the two actors can run on the same instance at once.
        thread1.start();
        thread2.start();
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        // Reached only when thread1 finished without a throwable, since the throw above leaves the
        // method first.
        thread1.purge();
        // thread2 is joined only after thread1 passed, so r is recorded below only after actor2
        // has returned.
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        // The single outcome is counted once, like any other trial.
        result.record(r, 1L);
    }

/*
 ********************************************************************************
 ***************************** Resource sanity checks ***************************
 ********************************************************************************
 */

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * Shared with the actor2 check thread. Both walk the same instances index by index.
         */
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss;
        D_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss, D_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // This figure covers only the actor loop, not the array setup done by the caller.
            long startAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long dAllocatedBytes = AllocProfileSupport.getAllocatedBytes() - startAllocatedBytes;
            return dAllocatedBytes;
        }

        private void evbelix_check_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss, D_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // With size 0 the loop does nothing, and the returned figure covers only the two
                // allocation reads.
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            // Clears the shared arrays from this thread after its allocation has been read.
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss;
        D_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss, D_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            // Measured the same way as the actor1 thread, so the two figures can be summed into
            // totals[0].
            evbelix_check_actor2(ss, rs, size);
            long dAllocatedBytes = AllocProfileSupport.getAllocatedBytes() - startAllocatedBytes;
            return dAllocatedBytes;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss, D_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // rs[c] belongs to ss[c], so each outcome lands in its own trial's result.
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Sizing harness. Each runWith call builds size fresh pairs and runs both actors across them
     * once. It adds allocated bytes to totals[0] and elapsed nanoseconds to totals[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        /**
         * Receives every outcome of every sizing run, so outcomes seen while sizing are kept too.
         */
        final Counter<D_Result> result;

        public TestResourceEstimator(Counter<D_Result> result) {
            this.result = result;
        }

        @Override
        public void runWith(int size, long[] totals) {
            // The clock starts before the arrays are allocated, so totals[1] includes setup and
            // thread start, not only the actor loops.
            long startTime = System.nanoTime();
            long startAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[size];
            D_Result[] rs = new D_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest t = new DoubleTest();
                D_Result r = new D_Result();
                ss[c] = t;
                rs[c] = r;
            }
            // Both threads get the same arrays, and index c of ss pairs with index c of rs.
            LongThread thread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            thread1.start();
            thread2.start();
            try {
                thread1.join();
                // If the join is interrupted, this thread's allocation is not added and it is not
                // purged.
                totals[0] += thread1.result();
                thread1.purge();
            } catch (InterruptedException e) {
            }
            // thread2 is still joined even if thread1's join was interrupted, because the catch
            // above swallows the interrupt.
            try {
                thread2.join();
                totals[0] += thread2.result();
                thread2.purge();
            } catch (InterruptedException e) {
            }
            // Every outcome of this run is also recorded into result.
            for (int c = 0; c < size; c++) {
                D_Result r = rs[c];
                result.record(r, 1L);
            }
            long endTime = System.nanoTime();
            long endAllocatedBytes = AllocProfileSupport.getAllocatedBytes();
            // Adds the allocation reported in the calling thread for the whole run, on top of the
            // two actor threads' figures.
            totals[0] += (endAllocatedBytes - startAllocatedBytes);
            // For example, a run from 1000 ns to 5000 ns adds 4000 to totals[1].
            totals[1] += (endTime - startTime);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<D_Result> result) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(result);
        // config.adjustStrideCount calls runWith on this estimator, and each call records its
        // outcomes.
        config.adjustStrideCount(est);
    }

    /*
 ********************************************************************************
 ********************************* Per-test config ******************************
 ********************************************************************************
 */

    @Override
    public ArrayList<CounterThread<D_Result>> internalRun() {
        // Each index c pairs one DoubleTest with its own D_Result, so totalStride independent
        // trials run per round. For example, strideSize 4 and strideCount 3 give 12 pairs.
        int totalStride = config.strideSize * config.strideCount;
        // The length is totalStride, which each worker also uses as its loop limit.
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss = new org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[totalStride];
        D_Result[] rs = new D_Result[totalStride];
        for (int c = 0; c < totalStride; c++) {
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest t = new DoubleTest();
            D_Result r = new D_Result();
            ss[c] = t;
            rs[c] = r;
        }
        // Two workers share this sync. It starts with stopping false, so at least one more sync is
        // built before the run can end.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Cleared before the workers start, so the first replacement sync does not stop the run
        // too early.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // nothing to do: affinity is optional
            }
        }

        // Capacity 2 matches the two workers and the 2 parties given to WorkerSync.
        ArrayList<CounterThread<D_Result>> threads = new ArrayList<>(2);

        // The workers receive null for t. Their loops work only from ss and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));

        threads.add(new EvbelixThread_actor2(ss, rs, null));

        // Workers start only after workerSync is set, because each reads it first thing in every
        // round.
        for (CounterThread<D_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep, and stopping is requested at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // nothing to do here
            }
        }

        // The workers finish their current rounds and stop once a sync built after this point is
        // in use.
        control.stopping = true;

        // Returned while still running. Each thread's Counter is produced when its final round
        // ends.
        return threads;
    }

    /**
     * Records this thread's half at the end of the last round and leaves the instances in place,
     * so nothing is allocated for a round that will not run.
     */
    public static void evbelix_ni_consume_final(Counter<D_Result> result,
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss,
        D_Result[] rs,
        DoubleTest r,
        int totalStride,
        int threadIndex) {
        // Multiplying before dividing splits odd totals without losing an index. With totalStride
        // 5, thread 0 takes [0,2) and thread 1 takes [2,5).
        int threadFrom = threadIndex * totalStride / 2;
        int threadTo = (threadIndex + 1) * totalStride / 2;
        // The range can be empty. With totalStride 1, thread 0 gets [0,0) and records nothing,
        // while thread 1 gets [0,1).
        for (int c = threadFrom; c < threadTo; c++) {
            D_Result r_r = rs[c];
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest r_t = ss[c];
            result.record(r_r, 1L);
        }
    }

    /**
     * Called between rounds. It records this thread's half and prepares those slots for the next
     * round.
     */
    public static void evbelix_consume_reinit(Counter<D_Result> result,
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss,
        D_Result[] rs,
        DoubleTest r,
        int totalStride,
        int threadIndex) {
        // This uses the same split as evbelix_ni_consume_final, so the two threads together cover
        // every index exactly once.
        int threadFrom = threadIndex * totalStride / 2;
        int threadTo = (threadIndex + 1) * totalStride / 2;
        for (int c = threadFrom; c < threadTo; c++) {
            D_Result r_r = rs[c];
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest r_t = ss[c];
            // A fresh DoubleTest and a zeroed r1 make the next round start from the same state as
            // the first.
            ss[c] = new DoubleTest();
            // Recorded before r1 is zeroed below, so this round's value is counted first.
            result.record(r_r, 1L);
            r_r.r1 = 0.0D;
        }
    }

    /**
     * Worker for actor1 that also records the lower half of the results. As an inner class, it
     * reads the runner's config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<D_Result> {

        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss;
        D_Result[] rs;
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest t;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss, D_Result[] rs, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<D_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats rounds until a sync reports stopping, then returns a Counter holding only
         * indices 0 up to totalStride / 2.
         */
        private Counter<D_Result> evbelix_iteration_actor1() {
            int totalStride = config.strideSize * config.strideCount;
            int localStride = config.strideSize;
            // Local to this thread until returned, so the other worker never records into it.
            Counter<D_Result> result = new Counter<>();

            // Actor1 binds to slot 0 of the affinity map and actor2 to slot 1.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read the volatile field once per round so every checkpoint and the stopping
                // check use one instance, even after the field is replaced.
                WorkerSync workerSync = DoubleTest_evbelix.this.workerSync;
                // Reset at the start of every round, to go with the sync read at the top of the
                // loop.
                int checkpoint = 0;
                // totalStride is a whole multiple of localStride, so ic + localStride never passes
                // the array end. With 4 and 12, the strides are [0,4), [4,8) and [8,12).
                for (int ic = 0; ic < totalStride; ic += localStride) {
                    // actor1 runs on every index of the stride, including those the other thread
                    // records. The half split applies only to recording.
                    evbelix_stride_actor1(ic, ic + localStride);
                    // The checkpoint rises by the worker count (2) per stride, so with strideCount
                    // 3 the checkpoints awaited are 2, 4 and 6.
                    checkpoint += 2;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    // This is the last round, so results are recorded without replacing the
                    // instances.
                    evbelix_ni_consume_final(result, ss, rs, null, totalStride, 0);
                    return result;
                } else {
                    // This thread records and resets only its own half of the indices before the
                    // next round. It runs after the round's last checkpoint, when neither actor
                    // still uses them.
                    evbelix_consume_reinit(result, ss, rs, null, totalStride, 0);
                    // Only the thread for which tryStartUpdate returns true publishes the next
                    // WorkerSync. Both threads call postUpdate.
                    if (workerSync.tryStartUpdate()) {
                        // The new WorkerSync takes control.stopping as it is now. A stop request
                        // is therefore seen one round later, when the next round's sync reports
                        // stopping.
                        DoubleTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    // Both threads reach this call each non-final round, whether or not they
                    // published the new sync.
                    workerSync.postUpdate();
                }
            }
        }

        /**
         * Runs actor1 over [ic, localEnd). The end is exclusive, so strides such as [0,4) and
         * [4,8) meet without overlap.
         */
        private void evbelix_stride_actor1(int ic, int localEnd) {
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss = this.ss;
            D_Result[] rs = this.rs;
            for (int c = ic; c < localEnd; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            // Drops the arrays so they can be collected after the run ends.
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Mirror of the actor1 worker. It runs actor2 with each index's result, binds to affinity map
     * entry 1 and records the upper half.
     */
    public class EvbelixThread_actor2 extends CounterThread<D_Result> {

        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss;
        D_Result[] rs;
        org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest t;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss, D_Result[] rs, org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<D_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * With totalStride 12, this thread records and resets indices 6 to 11 each round.
         */
        private Counter<D_Result> evbelix_iteration_actor2() {
            int totalStride = config.strideSize * config.strideCount;
            int localStride = config.strideSize;
            Counter<D_Result> result = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Read once per round, as in actor1, so every checkpoint and the stopping check
                // below use the same instance.
                WorkerSync workerSync = DoubleTest_evbelix.this.workerSync;
                int checkpoint = 0;
                for (int ic = 0; ic < totalStride; ic += localStride) {
                    evbelix_stride_actor2(ic, ic + localStride);
                    checkpoint += 2;
                    workerSync.awaitCheckpoint(checkpoint);
                }
                if (workerSync.stopping) {
                    // Index 1 selects the upper half, from totalStride / 2 up to totalStride.
                    evbelix_ni_consume_final(result, ss, rs, null, totalStride, 1);
                    return result;
                } else {
                    evbelix_consume_reinit(result, ss, rs, null, totalStride, 1);
                    // Either worker may publish. The new sync copies control.stopping as it stands
                    // at this moment.
                    if (workerSync.tryStartUpdate()) {
                        DoubleTest_evbelix.this.workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }

        /**
         * Passes rs[c] with each instance, so actor2's outcome for index c goes to its own result.
         */
        private void evbelix_stride_actor2(int ic, int localEnd) {
            org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest[] ss = this.ss;
            D_Result[] rs = this.rs;
            for (int c = ic; c < localEnd; c++) {
                org.openjdk.evbelix.tests.accessAtomic.varHandles.byteBuffer.direct.big.volatiles.DoubleTest t = ss[c];
                D_Result r = rs[c];
                int preTrapable = r.evbelix_trap;
                t.actor2(r);
            }
        }

        /**
         * Clears all three references. The arrays stay reachable through the other worker until it
         * is purged too.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
