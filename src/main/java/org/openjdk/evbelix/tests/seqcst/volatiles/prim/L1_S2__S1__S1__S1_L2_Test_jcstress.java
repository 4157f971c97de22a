/*
 * Runs four actor methods of L1_S2__S1__S1__S1_L2_Test concurrently over arrays of shared test
 * objects and tallies the IIII_Result outcome of each object in a Counter. sanityCheck first runs
 * a single object through the actors on plain threads, then runs a sized batch whose allocation
 * and time costs are handed to config.adjustStrideCount. internalRun builds strideSize *
 * strideCount object/result pairs, starts four CounterThreads, sleeps for config.time and then
 * sets control.stopping. Within each round the workers move through strides together, meeting at
 * WorkerSync checkpoints. Each worker then judges and records its own quarter of the arrays, and
 * one worker installs the WorkerSync for the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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
 * Runner specialised to four-int results; the inner worker classes are non-static so they read
 * this runner's config, control and workerSync directly.
 */
public final class L1_S2__S1__S1__S1_L2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Barrier for the current round, shared by all four workers; volatile so that a replacement
     * written by one worker between rounds is seen by the others when they reread it at the top of
     * their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S1__S1_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }


    /**
     * The API check runs first, so an exception thrown by any actor propagates out before any
     * resource estimation is attempted.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 exactly once on s with the shared result r; t is always passed null by
     * evbelix_sanityCheck_API, and purge drops all three references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1__S1_L2_Test t;
        L1_S2__S1__S1__S1_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S1_L2_Test t, L1_S2__S1__S1__S1_L2_Test s, IIII_Result r) {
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
     * Runs actor2 once on s; unlike actor1 and actor4 this actor is called without the result
     * object.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1__S1_L2_Test t;
        L1_S2__S1__S1__S1_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S1_L2_Test t, L1_S2__S1__S1__S1_L2_Test s, IIII_Result r) {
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
     * Runs actor3 once on s, also without the result object.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1__S1_L2_Test t;
        L1_S2__S1__S1__S1_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S1_L2_Test t, L1_S2__S1__S1__S1_L2_Test s, IIII_Result r) {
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
     * Runs actor4 once on s with the shared result r, the second of the two actors that receive
     * it.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1__S1_L2_Test t;
        L1_S2__S1__S1__S1_L2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S1_L2_Test t, L1_S2__S1__S1__S1_L2_Test s, IIII_Result r) {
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
     * Pushes one fresh test object through all four actors at once, then judges and records that
     * single outcome, so a broken actor or arbiter fails before the timed run starts.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2__S1__S1__S1_L2_Test t = new L1_S2__S1__S1__S1_L2_Test();
        IIII_Result r = new IIII_Result();

        VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, t, r);


        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();


        // Joins in actor order and throws the first stored throwable it meets; if actor1 failed,
        // actors 2 to 4 are neither joined nor purged before the throw.
        actor1.join();
        if (actor1.throwable() != null) throw actor1.throwable();
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) throw actor2.throwable();
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) throw actor3.throwable();
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) throw actor4.throwable();
        actor4.purge();

        // arbiter runs only after all four joins, so it sees every write the actors made to t and
        // r.
        t.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over objects 0 to size-1 and returns the bytes allocated by this thread during
     * that loop, for example 400 when the counter reads 1000 before and 1400 after.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }


        private void evbelix_check_actor1(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same allocation measurement as the actor1 variant, but calls actor2, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }


        private void evbelix_check_actor2(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same allocation measurement, calling actor3 for each of the size objects.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }


        private void evbelix_check_actor3(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same allocation measurement, calling actor4 with the matching result object.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }


        private void evbelix_check_actor4(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Measures what one batch of size objects costs: runWith adds bytes to result[0] and elapsed
     * nanoseconds to result[1], adding to rather than overwriting what is already there.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] result) {
            final long startTimeNanos = System.nanoTime();
            final long startMemBytes = AllocProfileSupport.getAllocatedBytes();

            // Every pair is allocated before any thread starts, so the actor threads' own byte
            // counts do not include this setup.
            L1_S2__S1__S1__S1_L2_Test[] ss = new L1_S2__S1__S1__S1_L2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S1__S1_L2_Test s = new L1_S2__S1__S1__S1_L2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // An interrupted join is ignored: that actor's bytes are not added, it is not purged,
            // and the method goes on to the next actor.
            try {
                actor1.join();
                result[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                actor2.join();
                result[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                actor3.join();
                result[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                actor4.join();
                result[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // pass
            }

            // All arbiter calls come after all joins, and the outcomes go into the counter given
            // by sanityCheck, so estimation runs add to the same tally as the API check.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                IIII_Result r = rs[c];
                counter.record(r, 1L);
            }

            final long endTimeNanos = System.nanoTime();
            final long endMemBytes = AllocProfileSupport.getAllocatedBytes();

            result[0] += endMemBytes - startMemBytes;
            result[1] += endTimeNanos - startTimeNanos;
        }

    }


    /**
     * The estimator is handed to the config, which decides how often to call runWith and with
     * which sizes.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Sets up the timed run and returns the four threads while they are still running.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example strideSize 100 and strideCount 40 give 4000 object/result pairs, shared by
        // all four workers.
        int ssSize = config.strideSize * config.strideCount;
        L1_S2__S1__S1__S1_L2_Test[] ss = new L1_S2__S1__S1__S1_L2_Test[ssSize];
        IIII_Result[] rs = new IIII_Result[ssSize];
        for (int c = 0; c < ssSize; c++) {
            L1_S2__S1__S1__S1_L2_Test s = new L1_S2__S1__S1__S1_L2_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The first argument is the slot that later receives control.stopping; it is false here so
        // the first round is not a final one, and 4 matches the number of workers.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Must be reset before the threads start, because workers copy control.stopping into each
        // new WorkerSync they create.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failed bind is ignored and the run continues without affinity.
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // pass
            }
        }

        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }

        // A non-positive config.time skips the sleep, so stopping is set at once and the workers
        // finish after the round that follows.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        // Workers do not read this flag during a round; it reaches them only through the next
        // WorkerSync a worker builds, so the run ends at a round boundary.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records one quarter of the arrays without resetting them, for the last round. The
     * quarters for seq k and k+1 share a boundary, so they cover 0..ssSize-1 with no gap or
     * overlap. For example, ssSize 10 gives 0-1, 2-4, 5-6 and 7-9. The products are int, so 4 *
     * ssSize must fit in an int. The t parameter is not read.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S1_L2_Test t, int ssSize, int consumerSeq) {
        int start = consumerSeq * ssSize / 4;
        int end = (consumerSeq + 1) * ssSize / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1L);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final, but it also returns each pair to its
     * starting state so the arrays can be reused in the next round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S1_L2_Test t, int ssSize, int consumerSeq) {
        int start = consumerSeq * ssSize / 4;
        int end = (consumerSeq + 1) * ssSize / 4;
        for (int c = start; c < end; c++) {
            IIII_Result r = rs[c];
            L1_S2__S1__S1__S1_L2_Test s = ss[c];
            s.arbiter(r);
            // x1 and x2 are cleared only after arbiter has run on this object, so the arbiter
            // still sees the values the actors left.
            s.x1 = 0;
            s.x2 = 0;
            // Recording must precede the zeroing of r1 to r4 below; in the other order every
            // outcome would be recorded as all zeros.
            counter.record(r, 1L);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
    /**
     * Worker for actor1. It is bound to localAffinityMap[0] when local affinity is on, and it owns
     * quarter 0 of the arrays when results are consumed.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S1_L2_Test t;

        public EvbelixThread_actor1(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S1_L2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }


        /**
         * Loops over rounds, and the counter gathers outcomes from every round this worker
         * consumes. Each round walks all strides, pausing at a checkpoint after each one, then
         * consumes quarter 0. After that it either returns (final round) or resets its quarter and
         * may install the next barrier.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int ssSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Kept in a local so every checkpoint, the stopping test and postUpdate in this
                // round use the same barrier, even if another worker replaces workerSync
                // meanwhile.
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                // ssSize is an exact multiple of stride, so i + stride never passes the array end;
                // three strides give checkpoints 4, 8 and 12.
                for (int i = 0; i < ssSize; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping comes from the control.stopping value captured when this round's
                // WorkerSync was built.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, ssSize, 0);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, ssSize, 0);
                    // When tryStartUpdate returns true, this worker builds the next round's
                    // barrier, carrying the current control.stopping so the next round becomes the
                    // last one once the deadline has passed.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                }
                // Reached only on the non-final path; the final round returns before calling
                // postUpdate.
                sync.postUpdate();
            }
        }

        /**
         * Applies actor1 to each index in [start, end) with the matching result object, using
         * array references held in locals.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S1__S1__S1_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1__S1_L2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references so the objects can be collected once the runner has taken
         * this thread's counter.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * Worker for actor2, using affinity slot 1 and consumer quarter 1; otherwise its round
     * structure matches actor1's.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S1_L2_Test t;

        public EvbelixThread_actor2(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S1_L2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }


        /**
         * Same round loop as actor1's, with 1 as the consumer sequence in both the final and the
         * reset consumption.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int ssSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Local copy of the barrier for the whole round, as in actor1.
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < ssSize; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, ssSize, 1);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, ssSize, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor2 to every object in [start, end); this actor never touches the result
         * array.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1__S1__S1_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1__S1_L2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * Worker for actor3, using affinity slot 2 and consumer quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S1_L2_Test t;

        public EvbelixThread_actor3(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S1_L2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }


        /**
         * Same round loop, with quarter 2 consumed on both the final and the reset path.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int ssSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                // Local copy of the barrier for the whole round, as in actor1.
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < ssSize; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, ssSize, 2);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, ssSize, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor3 to every object in [start, end), without the result object.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1__S1__S1_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1__S1_L2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
    /**
     * Worker for actor4, using affinity slot 3 and the last quarter, which ends exactly at ssSize.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1__S1__S1_L2_Test t;

        public EvbelixThread_actor4(L1_S2__S1__S1__S1_L2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1__S1_L2_Test t) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }


        /**
         * Same round loop, with quarter 3 consumed on both the final and the reset path.
         */
        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int ssSize = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                // Local copy of the barrier for the whole round, as in actor1.
                final WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < ssSize; i += stride) {
                    evbelix_stride_actor4(i, i + stride);
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, ssSize, 3);
                    return counter;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, ssSize, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                }
                sync.postUpdate();
            }
        }

        /**
         * Applies actor4 to each index in [start, end) with the matching result object.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S1__S1__S1_L2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1__S1_L2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor4(r);
            }
        }

        /**
         * Clears the references held by the actor4 worker, as the other workers' purge methods do.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }
}
