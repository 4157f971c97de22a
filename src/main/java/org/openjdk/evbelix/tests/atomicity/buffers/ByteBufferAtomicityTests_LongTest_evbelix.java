/*
 * Runs the two actors of ByteBufferAtomicityTests.LongTest concurrently over shared arrays of
 * MyState and J_Result and tallies every J_Result outcome in Counter objects. sanityCheck first
 * runs one actor pair on a single state, then gives config.adjustStrideCount an estimator that
 * runs batches and reports allocated bytes and elapsed nanoseconds. internalRun allocates
 * strideSize * strideCount slots, creates the shared WorkerSync, starts one CounterThread per
 * actor, sleeps config.time milliseconds and then raises control.stopping. Each thread repeats
 * rounds over all strides, meeting at checkpoints, then records its half of the results. Each
 * round's WorkerSync copies control.stopping when it is created, and that flag decides whether the
 * thread reinitialises its half for another round or returns its Counter.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class ByteBufferAtomicityTests_LongTest_evbelix extends Runner<J_Result> {

    /**
     * Volatile because either actor thread may replace it between rounds, and the other thread
     * must see the new object when it next reads the field.
     */
    volatile WorkerSync workerSync;

    public ByteBufferAtomicityTests_LongTest_evbelix(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a failing actor call surfaces before any
     * stride sizing is attempted.
     */
    @SuppressWarnings("unchecked")
    public void sanityCheck(Counter<J_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the single shared state and result used by the API check; the
     * actor2 class below is its mirror.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest t;
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest t, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s, J_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            t.actor1(s, r);
        }

        /**
         * Drops the references to the test, state and result once the thread has been joined.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest t;
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s;
        J_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest t, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s, J_Result r) {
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
     * Both actors run once, on separate threads, against the same MyState and J_Result, so the
     * recorded result reflects one concurrent pair.
     */
    private void evbelix_sanityCheck_API(Counter<J_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState();
        J_Result r = new J_Result();
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest t = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest();
        VoidThread a0 = new EvbelixThread_APICheck_actor1(t, s, r);
        VoidThread a1 = new EvbelixThread_APICheck_actor2(t, s, r);
        a0.start();
        a1.start();
        a0.join();
        // An actor's Throwable is rethrown here, so the sanity check fails with the actor's own
        // error; a0 is checked before a1 is joined.
        if (a0.throwable() != null) throw a0.throwable(); else a0.purge();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable(); else a1.purge();
        // The single result is recorded with a count of 1 only after both threads have finished
        // writing it.
        counter.record(r, 1L);
    }

    /**
     * Applies actor1 to every slot of a batch and returns the change in AllocProfileSupport's
     * allocated-byte figure across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long a1, a2;
            a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        /**
         * One LongTest instance serves the whole batch; slot c pairs ls[c] with lr[c], the same
         * pairing actor2's thread uses, so both actors touch each state.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest t = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest();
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
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;

        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long a1, a2;
            a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            a2 = AllocProfileSupport.getAllocatedBytes();
            return a2 - a1;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest t = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest();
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
     * Reports what a batch of a given size costs, for config.adjustStrideCount to base stride
     * decisions on.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<J_Result> counter;

        public TestResourceEstimator(Counter<J_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds size fresh state and result pairs, runs both resource-check actors over them,
         * records every result, and adds bytes to cnts[0] and nanoseconds to cnts[1]; the values
         * accumulate with +=, so the caller's array must start at the value it expects to add to.
         */
        public void runWith(int size, long[] cnts) {
            long time1, time2, alloc1, alloc2;
            time1 = System.nanoTime();
            alloc1 = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[size];
            J_Result[] lr = new J_Result[size];
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest t = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest();
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState();
                J_Result r = new J_Result();
                lr[c] = r;
                ls[c] = s;
            }
            // Both threads receive the same arrays, so each slot is worked on by both actors
            // concurrently.
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // An interrupted join skips adding that thread's allocation figure and skips its
            // purge, but the results are still recorded below.
            try {
                a0.join();
                cnts[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a1.join();
                cnts[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Recording happens only after both threads have been joined, so each result holds
            // both actors' writes.
            for (int c = 0; c < size; c++) {
                counter.record(lr[c], 1);
            }
            time2 = System.nanoTime();
            alloc2 = AllocProfileSupport.getAllocatedBytes();
            // cnts[0] gets both the per-thread deltas above and this outer delta, which also spans
            // the array and object setup.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<J_Result> counter) throws Throwable {
        // The estimator's counter is the sanity-check counter, so results from the batches it runs
        // are recorded alongside the API check result.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Returns the started threads right after raising the stop flag, without joining them; each
     * thread's Counter comes from its own internalRun.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<CounterThread<J_Result>> internalRun() {
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest test = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest();

        // For example strideSize 4 and strideCount 3 give 12 slots, walked by each thread as three
        // strides of four.
        int len = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[len];
        J_Result[] lr = new J_Result[len];
         for (int c = 0; c < len; c++) {
            ls[c] = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState();
            lr[c] = new J_Result();
        }
        // The 2 matches the number of actor threads added below; the first sync always starts with
        // stopping false, so at least one full round runs.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);

        // Cleared before the threads start because each later WorkerSync is built from this flag;
        // a leftover true would end the run after one round.
        control.stopping = false;

        // A failed bind of this runner thread is ignored; the actor threads bind separately to
        // entries of localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<J_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ls, lr, test));
        threads.add(new EvbelixThread_actor2(ls, lr, test));

        for (CounterThread<J_Result> t : threads) {
            t.start();
        }

        // With a time of zero or less there is no sleep and the flag is raised at once, so
        // whichever round next creates a WorkerSync becomes the last.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing, exiting
            }
        }
        // Rounds in progress still finish; only a WorkerSync created after this point carries
        // stopping true.
        control.stopping = true;

        return threads;
    }

    /**
     * Final-round variant: records each result in this actor's half without resetting anything,
     * since no further round will reuse the slots.
     */
    public static void evbelix_ni_consume_final(Counter<J_Result> cnt, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest test, int len, int actor) {
        // Splits the slots by integer division: with len 7, actor 0 takes [0, 3) and actor 1 takes
        // [3, 7), so the halves never overlap and together cover every slot even for odd lengths.
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = ls[c];
            cnt.record(r, 1);
            // no consumption
        }
    }

    /**
     * Records each result in this actor's half, then gives the slot a fresh MyState and sets r1
     * back to 0 for the next round.
     */
    public static void evbelix_consume_reinit(Counter<J_Result> cnt, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls, J_Result[] lr, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest test, int len, int actor) {
        int left = actor * len / 2;
        int right = (actor + 1) * len / 2;
        for (int c = left; c < right; c++) {
            J_Result r = lr[c];
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = ls[c];
            ls[c] = new org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState();
            // Recording comes before r.r1 is cleared; reversing the two would count the reset
            // value instead of the observed one.
            cnt.record(r, 1);
            r.r1 = 0;
        }
    }

    /**
     * Runs actor1 over every slot, round after round, and returns its Counter once a round's
     * WorkerSync reports stopping.
     */
    public class EvbelixThread_actor1 extends CounterThread<J_Result> {
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        @SuppressWarnings("fallthrough")
        private Counter<J_Result> evbelix_iteration_actor1() {
            // Recomputed from config in the same way internalRun sized the arrays, so the loops
            // cover exactly the allocated slots.
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Binds to entry 0 of localAffinityMap; actor2 uses entry 1.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so all checkpoints and the stopping check in this round use
                // the same object even after the field is replaced.
                WorkerSync sync = workerSync;
                int check = 0;
                for (int start = 0; start < len; start += stride) {
                    evbelix_stride_actor1(start, start + stride);
                    // The checkpoint number grows by 2 after each stride, giving 2, 4, 6 for three
                    // strides; both threads call awaitCheckpoint with the same sequence.
                    check += 2;
                    sync.awaitCheckpoint(check);
                }
                // The stopping flag was fixed when this round's WorkerSync was created, so both
                // threads see the same value and take the same branch.
                if (sync.stopping) {
                    // Actor index 0 selects the lower half of the slots for recording.
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, test, len, 0);
                // The new WorkerSync is created only when tryStartUpdate returns true and picks up
                // the current control.stopping; postUpdate is called whether or not this thread
                // replaced the object.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Copies the fields into locals before the loop, then applies actor1 to the slots from
         * start up to end, with end exclusive.
         */
        private void evbelix_stride_actor1(int start, int end) {
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest lt = test;
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = ls[c];
                J_Result r = lr[c];
                int trap_r = r.evbelix_trap;
         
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
     * Mirror of the actor1 thread, calling actor2 and using affinity entry 1 and the upper half of
     * the slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<J_Result> {
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss;
        J_Result[] rs;
        org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ss, J_Result[] rs, org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<J_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        @SuppressWarnings("fallthrough")
        private Counter<J_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<J_Result> counter = new Counter<>();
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
                    evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
                    return counter;
                }
                // Actor index 1 selects the upper half, from len / 2 up to len, for recording and
                // reinitialising.
                evbelix_consume_reinit(counter, ss, rs, test, len, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor2 over the same slot range and in the same order as actor1's stride, so
         * both actors work on each state in the same round.
         */
        private void evbelix_stride_actor2(int start, int end) {
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.LongTest lt = test;
            org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState[] ls = ss;
            J_Result[] lr = rs;
            for (int c = start; c < end; c++) {
                org.openjdk.evbelix.tests.atomicity.buffers.ByteBufferAtomicityTests.MyState s = ls[c];
                J_Result r = lr[c];
                int trap_r = r.evbelix_trap;
         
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
