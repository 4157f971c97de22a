/*
 * Drives a four-actor concurrency test over L1_L2__S1__S1__S2_L1_Test state objects and tallies
 * the IIIII_Result outcomes in Counter instances. sanityCheck first runs each actor once on a
 * single state in four threads and arbitrates it, then hands a batch runner that measures time and
 * allocation to config.adjustStrideCount. internalRun allocates strideSize * strideCount
 * state/result pairs shared by four worker threads; each worker runs its actor over every slot
 * stride by stride, passing a WorkerSync checkpoint after each stride, then arbitrates, records
 * and resets its own quarter of the slots. The shared workerSync field and control.stopping
 * coordinate rounds and shutdown, and internalRun returns the threads while they are still
 * running.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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

public final class L1_L2__S1__S1__S2_L1_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Shared by all four workers. A worker that wins tryStartUpdate replaces it, and it is
     * volatile so the other workers read the new instance when they snapshot it at the top of
     * their next round.
     */
    volatile WorkerSync workerSync;

    /**
     * The config passed to Runner is read later as config for stride sizes, affinity, spin style
     * and run time.
     */
    public L1_L2__S1__S1__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so an actor or arbiter that throws fails the
     * check before any batch timing is attempted.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state s with the shared result r. The t field is only ever
     * given null here and is cleared in purge along with the rest.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S1__S1__S2_L1_Test t;
        L1_L2__S1__S1__S2_L1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__S1__S1__S2_L1_Test t, L1_L2__S1__S1__S2_L1_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Drops the references so the state and result are not kept reachable through a finished
         * thread object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 checker, but actor2 takes no result argument, so r is held only to
     * be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S1__S1__S2_L1_Test t;
        L1_L2__S1__S1__S2_L1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__S1__S1__S2_L1_Test t, L1_L2__S1__S1__S2_L1_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Like actor2, actor3 is called without a result, so only the state object is touched by this
     * thread.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S1__S1__S2_L1_Test t;
        L1_L2__S1__S1__S2_L1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__S1__S1__S2_L1_Test t, L1_L2__S1__S1__S2_L1_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor4 with the shared result, so actor1 and actor4 are the two actors that write into
     * r.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__S1__S1__S2_L1_Test t;
        L1_L2__S1__S1__S2_L1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__S1__S1__S2_L1_Test t, L1_L2__S1__S1__S2_L1_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * All four threads are started before any join, so the actors can overlap on the single state
     * t and result r. Joins then go in actor order and the first non-null throwable found is
     * rethrown, which leaves later threads unjoined and unpurged. The arbiter runs only after
     * every thread has been joined, and exactly one result is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__S1__S1__S2_L1_Test t = new L1_L2__S1__S1__S2_L1_Test();
        IIIII_Result r = new IIIII_Result();
        // The first argument is null because these checker threads only use s and r.
        final VoidThread a1 = new EvbelixThread_APICheck_actor1(null, t, r);
        final VoidThread a2 = new EvbelixThread_APICheck_actor2(null, t, r);
        final VoidThread a3 = new EvbelixThread_APICheck_actor3(null, t, r);
        final VoidThread a4 = new EvbelixThread_APICheck_actor4(null, t, r);

        a1.start();
        a2.start();
        a3.start();
        a4.start();

        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();

        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }
        a2.purge();

        a3.join();
        if (a3.throwable() != null) {
            throw a3.throwable();
        }
        a3.purge();

        a4.join();
        if (a4.throwable() != null) {
            throw a4.throwable();
        }
        a4.purge();

        // Runs after all four joins, so the arbiter sees whatever the four actors left in t and r.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size slots and reports, as its long result, how many bytes
     * AllocProfileSupport counted as allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S1__S1__S2_L1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation reading is taken just before the loop and subtracted just after it,
            // so only the actor calls are measured, not the thread start or purge.
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        /**
         * Slot i pairs ss[i] with rs[i], so both arrays must hold at least size non-null elements.
         */
        private void evbelix_check_actor1(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Only the arrays are cleared; size is a primitive and is left as it is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs actor2 over each slot and returns the allocated-byte delta of that loop; rs is held but
     * never read because actor2 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S1__S1__S2_L1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor2(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs actor3 over each slot and returns the allocated-byte delta of that loop; like actor2 it
     * does not touch the results.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S1__S1__S2_L1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor3(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs actor4 over each slot with its paired result and returns the allocated-byte delta of
     * that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__S1__S1__S2_L1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor4(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Performs one complete batch of c state/result pairs the way internalRun would, but on fresh
     * threads and without WorkerSync, and adds the measured cost into the caller's vals array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * vals[0] collects bytes, vals[1] collects elapsed nanoseconds. Bytes are added twice:
         * once per actor thread from its own loop, then once for the whole batch from the outer
         * reading, so vals[0] grows by the four thread deltas plus the total. For example, thread
         * deltas of 100 each and a batch total of 900 add 1300. Both entries are added to, not
         * set, so repeated calls sum up.
         */
        @Override
        public void runWith(int c, long[] vals) {
            long lastTime = System.nanoTime();
            long lastAlloc = AllocProfileSupport.getAllocatedBytes();

            // *** Allocate the required number of state objects
            L1_L2__S1__S1__S2_L1_Test[] ss = new L1_L2__S1__S1__S2_L1_Test[c];
            // With c equal to 0 the arrays are empty, every actor loop does nothing, and only the
            // fixed cost of creating and running the four threads is measured.
            IIIII_Result[] rs = new IIIII_Result[c];
            for (int t = 0; t < c; t++) {
                L1_L2__S1__S1__S2_L1_Test s = new L1_L2__S1__S1__S2_L1_Test();
                IIIII_Result r = new IIIII_Result();
                ss[t] = s;
                rs[t] = r;
            }

            // *** Create the actor threads, one per actor over all state objects
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ss, rs, c);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ss, rs, c);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor3(ss, rs, c);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor4(ss, rs, c);

            // *** Run the threads
            a0.start();
            a1.start();
            a2.start();
            a3.start();

            // *** Wait for the threads to finish and collect the resource footprint estimates
            try {
                a0.join();
                vals[0] += a0.result();
                a0.purge();
            } catch (InterruptedException e) {
                // Ignored
            }
            try {
                a1.join();
                vals[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // Ignored
            }
            try {
                a2.join();
                vals[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // Ignored
            }
            try {
                a3.join();
                vals[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // Ignored
            }

            // *** Do arbitration
            for (int t = 0; t < c; t++) {
                L1_L2__S1__S1__S2_L1_Test s = ss[t];
                IIIII_Result r = rs[t];
                s.arbiter(r);
            }

            // *** Record the results
            for (int t = 0; t < c; t++) {
                IIIII_Result r = rs[t];
                counter.record(r, 1);
            }

            // The end readings come after recording, so vals covers allocation, thread run,
            // arbitration and counting together.
            long lastTime2 = System.nanoTime();
            long lastAlloc2 = AllocProfileSupport.getAllocatedBytes();

            vals[0] += lastAlloc2 - lastAlloc;
            vals[1] += lastTime2 - lastTime;
        }
    }

    /**
     * Hands the estimator to the config, which decides when and with what c and vals to call
     * runWith.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Builds the shared arrays, resets the stop flag, starts the four workers, lets them run for
     * config.time milliseconds, then raises control.stopping and returns the list without waiting
     * for the threads to end.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Total slots per round; for example strideSize 100 and strideCount 10 give 1000
        // state/result pairs, walked by each worker as 10 strides of 100.
        int len = config.strideSize * config.strideCount;

        // *** Allocate the required number of state objects
        L1_L2__S1__S1__S2_L1_Test[] states = new L1_L2__S1__S1__S2_L1_Test[len];
        IIIII_Result[] results = new IIIII_Result[len];
        for (int t = 0; t < len; t++) {
            L1_L2__S1__S1__S2_L1_Test s = new L1_L2__S1__S1__S2_L1_Test();
            IIIII_Result r = new IIIII_Result();
            states[t] = s;
            results[t] = r;
        }

        // *** Setup the new controlling worker barrier
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle); // 4 = number of workers
        // Must be false before the threads start, otherwise the first WorkerSync a worker creates
        // would already carry the stop.
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignored
            }
        }

        // *** Create the actor threads
        ArrayList<CounterThread<IIIII_Result>> l = new ArrayList<>(4);
        // The workers are inner classes, so they read config, control and workerSync from this
        // runner. The null third argument fills their unused state field.
        l.add(new EvbelixThread_actor1(states, results, null));
        l.add(new EvbelixThread_actor2(states, results, null));
        l.add(new EvbelixThread_actor3(states, results, null));
        l.add(new EvbelixThread_actor4(states, results, null));

        // *** Run the threads
        for (CounterThread<IIIII_Result> r : l) r.start();

        // *** Let the threads run for the configured time
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Ignored
            }
        }
        control.stopping = true;

        return l;
    }

    /**
     * Final consumption for worker id in 0..3: it arbitrates and records the slots from len*id/4
     * up to len*(id+1)/4 without resetting them. With len 10 the ranges are 0..2, 2..5, 5..7 and
     * 7..10, so the four workers cover every slot exactly once even when len is not divisible by
     * four. The state argument is not used.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter,
                L1_L2__S1__S1__S2_L1_Test[] states,
                IIIII_Result[] results,
                L1_L2__S1__S1__S2_L1_Test state,
                int len, int id) {
        int off = (len * id)     / 4;
        int end = (len * (id+1)) / 4;

        for (int t = off; t < end; t++) {
            IIIII_Result r = results[t];
            states[t].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Per-round consumption over the same quarter as evbelix_ni_consume_final, followed by a reset
     * so the next round starts from zeroed fields. The arbiter runs before x1 and x2 are cleared
     * and the result is recorded before r1..r5 are cleared, so both see this round's values.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter,
                L1_L2__S1__S1__S2_L1_Test[] states,
                IIIII_Result[] results,
                L1_L2__S1__S1__S2_L1_Test state,
                int len, int id) {
        int off = (len * id)     / 4;
        int end = (len * (id+1)) / 4;

        for (int t = off; t < end; t++) {
            IIIII_Result r = results[t];
            L1_L2__S1__S1__S2_L1_Test s = states[t];
            s.arbiter(r);
            // Only x1 and x2 are cleared on the state; these are the fields this reset assumes the
            // actors change.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker 0: drives actor1 with results over every slot, round after round, and owns the first
     * quarter of the slots when consuming. Its Counter is created inside the worker and returned
     * when it stops.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L1_Test state;

        public EvbelixThread_actor1(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1__S2_L1_Test state) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.state = state;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs the actor over all strides, passing a checkpoint after each one. If the
         * round's WorkerSync is stopping, it does a final consume and returns the counter;
         * otherwise it consumes and resets its quarter, may install a new WorkerSync, and calls
         * postUpdate before the next round.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            // Each worker binds to its own entry of localAffinityMap: index 0 here, then 1, 2 and
            // 3 for the other actors.
            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[0]);


            // == Main loop ==
            while (true) {
                // The field is read once per round, so this worker uses one WorkerSync for every
                // checkpoint, the stop check and postUpdate, even if another worker replaces the
                // field in the meantime.
                WorkerSync wsync = workerSync;
                int sync = 0;

                // Actual actor
                for (int off = 0; off < len; off += stride) {
                    evbelix_stride_actor1(off, off + stride);
                    // All four workers pass the same values: 4 after the first stride, 8 after the
                    // second, and so on, reaching 4 * strideCount at the end of a round.
                    sync += 4;
                    wsync.awaitCheckpoint(sync);
                }

                // Check if someone decided to stop us
                if (wsync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 0);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, len, 0);

                // Check if someone is waiting for synchronization during state shape change
                if (wsync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                wsync.postUpdate();
            }
        }

        /**
         * Runs actor1 on slots off up to end; the caller passes end = off + stride, so these slots
         * never overlap with another stride of the same round.
         */
        private void evbelix_stride_actor1(int off, int end) {
            // The arrays are copied into locals once per stride rather than read through the
            // fields on every iteration.
            L1_L2__S1__S1__S2_L1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int t = off; t < end; t++) {
                L1_L2__S1__S1__S2_L1_Test s = ss[t];
                IIIII_Result r = rs[t];
                // read the trap field before running the actor
                int sync = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears the arrays and the unused state field so the shared slots are not kept reachable
         * through this thread object.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            state = null;
        }
};

    /**
     * Worker 1: drives actor2, which takes no result, and consumes the second quarter of the
     * slots.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L1_Test state;

        public EvbelixThread_actor2(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1__S2_L1_Test state) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.state = state;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as worker 0, with affinity index 1 and consume id 1.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[1]);


            // == Main loop ==
            while (true) {
                WorkerSync wsync = workerSync;
                int sync = 0;

                // Actual actor
                for (int off = 0; off < len; off += stride) {
                    evbelix_stride_actor2(off, off + stride);
                    sync += 4;
                    wsync.awaitCheckpoint(sync);
                }

                // Check if someone decided to stop us
                if (wsync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, len, 1);

                // Check if someone is waiting for synchronization during state shape change
                if (wsync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                wsync.postUpdate();
            }
        }

        /**
         * Only the state array is used here; rs is loaded but actor2 is called without a result.
         */
        private void evbelix_stride_actor2(int off, int end) {
            L1_L2__S1__S1__S2_L1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int t = off; t < end; t++) {
                L1_L2__S1__S1__S2_L1_Test s = ss[t];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            state = null;
        }
};

    /**
     * Worker 2: drives actor3, which takes no result, and consumes the third quarter of the slots.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L1_Test state;

        public EvbelixThread_actor3(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1__S2_L1_Test state) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.state = state;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round structure as worker 0, with affinity index 2 and consume id 2.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[2]);


            // == Main loop ==
            while (true) {
                WorkerSync wsync = workerSync;
                int sync = 0;

                // Actual actor
                for (int off = 0; off < len; off += stride) {
                    evbelix_stride_actor3(off, off + stride);
                    sync += 4;
                    wsync.awaitCheckpoint(sync);
                }

                // Check if someone decided to stop us
                if (wsync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, len, 2);

                // Check if someone is waiting for synchronization during state shape change
                if (wsync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                wsync.postUpdate();
            }
        }

        /**
         * Like actor2, this loop calls actor3 on the state alone and never touches the results.
         */
        private void evbelix_stride_actor3(int off, int end) {
            L1_L2__S1__S1__S2_L1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int t = off; t < end; t++) {
                L1_L2__S1__S1__S2_L1_Test s = ss[t];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            state = null;
        }
};

    /**
     * Worker 3: drives actor4 with results and consumes the last quarter of the slots, up to len.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__S1__S1__S2_L1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__S1__S1__S2_L1_Test state;

        public EvbelixThread_actor4(L1_L2__S1__S1__S2_L1_Test[] ss, IIIII_Result[] rs, L1_L2__S1__S1__S2_L1_Test state) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.state = state;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round structure as worker 0, with affinity index 3 and consume id 3, so together
         * the four ids cover every slot.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int len = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) AffinitySupport.bind(config.localAffinityMap[3]);


            // == Main loop ==
            while (true) {
                WorkerSync wsync = workerSync;
                int sync = 0;

                // Actual actor
                for (int off = 0; off < len; off += stride) {
                    evbelix_stride_actor4(off, off + stride);
                    sync += 4;
                    wsync.awaitCheckpoint(sync);
                }

                // Check if someone decided to stop us
                if (wsync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, len, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, len, 3);

                // Check if someone is waiting for synchronization during state shape change
                if (wsync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                wsync.postUpdate();
            }
        }

        /**
         * Mirrors the actor1 stride loop: the result's trap field is read into a local before
         * actor4 writes into that result.
         */
        private void evbelix_stride_actor4(int off, int end) {
            L1_L2__S1__S1__S2_L1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int t = off; t < end; t++) {
                L1_L2__S1__S1__S2_L1_Test s = ss[t];
                IIIII_Result r = rs[t];
                // read the trap field before running the actor
                int sync = r.evbelix_trap;
                s.actor4(r);
            }
        }

        /**
         * Clears the references once this worker has returned its counter.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            state = null;
        }
};

}
