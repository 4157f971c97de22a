/*
 * Drives the float compare-and-set test. It first checks the actors on one instance and passes a
 * batch estimator to the config, then runs two threads that each apply one actor across a shared
 * array of test instances and results. The threads walk the array in strides and meet after each
 * stride at an even-numbered checkpoint of the shared WorkerSync. At the end of a round each
 * thread records its half of the array, then replaces those instances and clears their results,
 * and the caller whose tryStartUpdate succeeds installs the next WorkerSync carrying the stop
 * flag. After a round whose sync is stopping, each thread records its half one last time and
 * returns its counter.
 */
package org.openjdk.evbelix.tests.atomicity.varHandles.byteBuffer.direct.little.WeakCASContendStrongTest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.ZZF_Result;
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

public final class WeakCompareAndSetAcquireFloat_evbelix extends Runner<ZZF_Result> {

    /**
     * Shared by both actor threads and swapped between rounds. It is volatile so that a
     * replacement written by one thread is seen by the other when it next reads the field.
     */
    volatile WorkerSync workerSync;

    public WeakCompareAndSetAcquireFloat_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<ZZF_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on instance s, writing into r, in its own thread for the API check.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        WeakCompareAndSetAcquireFloat t;
        WeakCompareAndSetAcquireFloat s;
        ZZF_Result r;

        public EvbelixThread_APICheck_actor1(WeakCompareAndSetAcquireFloat t, WeakCompareAndSetAcquireFloat s, ZZF_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once on instance s, writing into r, in its own thread for the API check.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        WeakCompareAndSetAcquireFloat t;
        WeakCompareAndSetAcquireFloat s;
        ZZF_Result r;

        public EvbelixThread_APICheck_actor2(WeakCompareAndSetAcquireFloat t, WeakCompareAndSetAcquireFloat s, ZZF_Result r) {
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
     * Runs both actors at the same time on one instance and one result, then applies the arbiter
     * and records the single outcome.
     */
    private void evbelix_sanityCheck_API(Counter<ZZF_Result> counter) throws Throwable {
        WeakCompareAndSetAcquireFloat s = new WeakCompareAndSetAcquireFloat();
        ZZF_Result r = new ZZF_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1( null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2( null, s, r);
        t1.start();
        t2.start();
        t1.join();
        // t1's failure is rethrown before t2 is joined, so a fault in actor1 ends the check
        // without joining t2.
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        // Runs only after both joins, so it reads the slot after both compare-and-set attempts
        // have finished.
        s.arbiter1(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size entries and returns the difference between two
     * AllocProfileSupport readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        WeakCompareAndSetAcquireFloat[] ss;
        ZZF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(WeakCompareAndSetAcquireFloat[] ss, ZZF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(WeakCompareAndSetAcquireFloat[] ss, ZZF_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs actor2 over the first size entries and returns the difference between two allocation
     * readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        WeakCompareAndSetAcquireFloat[] ss;
        ZZF_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(WeakCompareAndSetAcquireFloat[] ss, ZZF_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(WeakCompareAndSetAcquireFloat[] ss, ZZF_Result[] rs, int size) {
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

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<ZZF_Result> counter;

        public TestResourceEstimator(Counter<ZZF_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds count fresh instances and results, runs both actors over all of them in parallel,
         * then applies the arbiter and records each outcome. measurements[0] gains bytes and
         * measurements[1] gains elapsed nanoseconds.
         */
        @Override
        public void runWith(int count, long[] measurements) {
            // Initialize states
            long started = System.nanoTime();
            // Taken before the arrays and instances are built, so their allocation counts toward
            // the total added to measurements[0] at the end.
            long memStart = AllocProfileSupport.getAllocatedBytes();
            WeakCompareAndSetAcquireFloat[] ss = new WeakCompareAndSetAcquireFloat[count];
            ZZF_Result[] rs = new ZZF_Result[count];
            for (int i = 0; i < count; i++) {
                WeakCompareAndSetAcquireFloat s = new WeakCompareAndSetAcquireFloat();
                ZZF_Result r = new ZZF_Result();

                rs[i] = r;
                ss[i] = s;
            }

            // Resource check
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            // Both threads get the same arrays, so each index i is hit by actor1 from one thread
            // and by actor2 from the other.
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            t1.start();
            t2.start();
            try {
                t1.join();
                // If the join is interrupted, this thread's reading is not added and the thread is
                // not purged.
                measurements[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t2.join();
                measurements[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
            }
            // Example: with count 3, the arbiter reads ss[0] to ss[2] into rs[0] to rs[2], and
            // three outcomes are recorded below.
            for (int i = 0; i < count; i++) {
                ss[i].arbiter1(rs[i]);
            }

            // Also sanity check the test
            for (int i = 0; i < count; i++) {
                // Each outcome is recorded with weight 1 into the counter passed to the estimator.
                counter.record(rs[i], 1);
            }

            long ended = System.nanoTime();
            long memEnd = AllocProfileSupport.getAllocatedBytes();
            // The total since memStart covers setup, both actor loops and the recording.
            measurements[0] += (memEnd - memStart);
            measurements[1] += (ended - started);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<ZZF_Result> counter) throws Throwable {
        TestResourceEstimator estimator = new TestResourceEstimator(counter);
        // Any runWith calls that adjustStrideCount makes with this estimator record their outcomes
        // into the given counter.
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<ZZF_Result>> internalRun() {
        // Example: strideSize 4 and strideCount 3 give 12 instances, walked as three strides of 4.
        int size = config.strideSize * config.strideCount;
        WeakCompareAndSetAcquireFloat[] ss = new WeakCompareAndSetAcquireFloat[size];
        ZZF_Result[] rs = new ZZF_Result[size];
        for (int i = 0; i < size; i++) {
            ss[i] = new WeakCompareAndSetAcquireFloat();
            rs[i] = new ZZF_Result();
        }

        // The first argument is the stop flag that actors read back as sync.stopping. This first
        // sync is never stopping, so each thread completes at least two rounds.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        // Cleared before the threads start. It is read only when a new WorkerSync is built between
        // rounds.
        control.stopping = false;

        // Other services
        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run goes on without it.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore, no locality
            }
        }

        ArrayList<CounterThread<ZZF_Result>> runners = new ArrayList<>(2);
        // Both threads share the same arrays. The test argument is null because each stride takes
        // its instance from ss.
        runners.add(new EvbelixThread_actor1(ss, rs, null));
        runners.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<ZZF_Result> r : runners) {
            r.start();
        }

        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        // Takes effect only through the next WorkerSync built between rounds, after which each
        // thread finishes that round and stops.
        control.stopping = true;

        // The returned threads may still be running their last round.
        return runners;
    }

    public static void evbelix_ni_consume_final(final Counter<ZZF_Result> counter,
                                                 final WeakCompareAndSetAcquireFloat[] ss,
                                                 final ZZF_Result[] rs,
                                                 final WeakCompareAndSetAcquireFloat s,
                                                 final int size,
                                                 final int id) {
        // Splits [0, size) by id: id 0 takes [0, size/2) and id 1 takes [size/2, size), so each
        // index is evaluated and recorded once. Example: for size 7, id 0 gets 0 to 2 and id 1
        // gets 3 to 6. Instances and results are left as they are because no round follows.
        int L = id * size / 2;
        int H = (id + 1) * size / 2;
        for (int i = L; i < H; i++) {
            final ZZF_Result r = rs[i];
            ss[i].arbiter1(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(final Counter<ZZF_Result> counter,
                                               final WeakCompareAndSetAcquireFloat[] ss,
                                               final ZZF_Result[] rs,
                                               final WeakCompareAndSetAcquireFloat s,
                                               final int size,
                                               final int id) {
        // Same split as evbelix_ni_consume_final. Here each entry is also refreshed after it is
        // recorded, so the next round starts from the state both actors expect.
        int L = id * size / 2;
        int H = (id + 1) * size / 2;
        for (int i = L; i < H; i++) {
            ZZF_Result r = rs[i];
            ss[i].arbiter1(r);
            // A new instance brings a new zero-filled buffer, so the slot holds 0 again for the
            // next round's compare-and-set attempts.
            ss[i] = new WeakCompareAndSetAcquireFloat();
            counter.record(r, 1);
            // Cleared after record, so the counter is given this round's values before they are
            // reset.
            r.r1 = false;
            r.r2 = false;
            r.r3 = 0.0f;
        }
    }

    /**
     * An inner class, so it reads config, control and workerSync of the enclosing runner. Each
     * round it applies actor1 once to every instance and then handles the lower half of the array.
     */
    public class EvbelixThread_actor1 extends CounterThread<ZZF_Result> {
        WeakCompareAndSetAcquireFloat[] ss;
        ZZF_Result[] rs;
        WeakCompareAndSetAcquireFloat test;

        public EvbelixThread_actor1(WeakCompareAndSetAcquireFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetAcquireFloat test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<ZZF_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<ZZF_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                // Binds to the first entry of localAffinityMap; actor2's thread uses the second.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round so that the whole round, including the stop check, uses one
                // sync even if the other thread replaces the field.
                WorkerSync sync = workerSync;

                // The competition is on now.
                    int checkpoint = 0;
                    // Example: size 12 and stride 4 give strides [0,4), [4,8) and [8,12) with
                    // checkpoints 2, 4 and 6. The numbering restarts each round.
                    for (int off = 0; off < size; off += stride) {
                        evbelix_stride_actor1(off, off + stride);
                        sync.awaitCheckpoint(checkpoint += 2);
                    }

                // When this round's sync was built with the stop flag set, the thread records its
                // half for the last time and leaves without reinitializing.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 0);
                    break;
                }

                // Otherwise it records and resets the lower half (id 0) for another round.
                evbelix_consume_reinit(counter, ss, rs, test, size, 0);

                // Only the caller for which tryStartUpdate returns true builds the next sync,
                // using the current control.stopping. Both threads then call postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Applies actor1 to entries L through H - 1, each instance with its own result.
         */
        private void evbelix_stride_actor1(final int L, final int H) {
            final WeakCompareAndSetAcquireFloat[] ss = this.ss;
            final ZZF_Result[] rs = this.rs;
            for (int i = L; i < H; i++) {
                WeakCompareAndSetAcquireFloat s = ss[i];
                ZZF_Result r = rs[i];
                int before = r.evbelix_trap;
                s.actor1(r);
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
     * Mirrors the actor1 thread but calls actor2, binds to localAffinityMap[1] and handles the
     * upper half (id 1) at the end of each round.
     */
    public class EvbelixThread_actor2 extends CounterThread<ZZF_Result> {
        WeakCompareAndSetAcquireFloat[] ss;
        ZZF_Result[] rs;
        WeakCompareAndSetAcquireFloat test;

        public EvbelixThread_actor2(WeakCompareAndSetAcquireFloat[] ss, ZZF_Result[] rs, WeakCompareAndSetAcquireFloat test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<ZZF_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<ZZF_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<ZZF_Result> counter = new Counter<>();
            
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Read once per round, like actor1's thread, so the stop check matches the sync
                // that the strides used.
                WorkerSync sync = workerSync;

                // The competition is on now.
                    int checkpoint = 0;
                    for (int off = 0; off < size; off += stride) {
                        evbelix_stride_actor2(off, off + stride);
                        // Uses the same checkpoint numbers as actor1's thread, so both threads
                        // step through the strides in matching order.
                        sync.awaitCheckpoint(checkpoint += 2);
                    }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, test, size, 1);
                    break;
                }

                // Records and resets the upper half (id 1) for another round.
                evbelix_consume_reinit(counter, ss, rs, test, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Applies actor2 to entries L through H - 1, the same entries that actor1's thread covers
         * in the matching stride.
         */
        private void evbelix_stride_actor2(final int L, final int H) {
            final WeakCompareAndSetAcquireFloat[] ss = this.ss;
            final ZZF_Result[] rs = this.rs;
            for (int i = L; i < H; i++) {
                WeakCompareAndSetAcquireFloat s = ss[i];
                ZZF_Result r = rs[i];
                int before = r.evbelix_trap;
                s.actor2(r);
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
