/*
 * Drives the test class under a stress harness, starting with a sanity phase. That phase first
 * runs the three actors once on a shared instance to surface exceptions, then runs them over
 * arrays of a trial size so the config's stride count can be tuned. The main run allocates
 * strideSize * strideCount test/result pairs and starts one worker per actor, and the workers walk
 * the arrays stride by stride, meeting at a WorkerSync checkpoint after each stride. After a full
 * pass each worker runs the arbiter on its third of the pairs, records the outcomes and resets
 * them. Rounds repeat until a stopping flag, carried into a fresh WorkerSync, ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class L1_S2__S1_S2_L3__S3_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Barrier for the current round, shared by the runner and the three workers. It is volatile
     * because one worker replaces it between rounds, and the others must read the new instance at
     * the top of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1_S2_L3__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        // The single-instance API check runs first, so an actor that throws fails the sanity check
        // before any stride estimation starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on its own thread for the API check. owner is stored, but internalRun uses
     * only o and r, and purge drops all three references after the thread is joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1_S2_L3__S3_Test owner;
        L1_S2__S1_S2_L3__S3_Test o;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1_S2_L3__S3_Test owner, L1_S2__S1_S2_L3__S3_Test o, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.o = o;
            this.r = r;
        }

        @Override
        public void internalRun() {
            o.actor1(r);
        }

        @Override
        public void purge() {
            owner = null;
            o = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 API thread, calling actor2 with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1_S2_L3__S3_Test owner;
        L1_S2__S1_S2_L3__S3_Test o;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1_S2_L3__S3_Test owner, L1_S2__S1_S2_L3__S3_Test o, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.o = o;
            this.r = r;
        }

        @Override
        public void internalRun() {
            o.actor2(r);
        }

        @Override
        public void purge() {
            owner = null;
            o = null;
            r = null;
        }
    }

    /**
     * Same shape as the other API threads; r is held but unused, since actor3 takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1_S2_L3__S3_Test owner;
        L1_S2__S1_S2_L3__S3_Test o;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1_S2_L3__S3_Test owner, L1_S2__S1_S2_L3__S3_Test o, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.o = o;
            this.r = r;
        }

        @Override
        public void internalRun() {
            o.actor3();
        }

        @Override
        public void purge() {
            owner = null;
            o = null;
            r = null;
        }
    }

    /**
     * All three threads share one instance o and one result r, so the actors really race on the
     * same fields. Each thread is joined and its throwable rethrown in start order. The arbiter
     * reads only after every join, and the single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_S2__S1_S2_L3__S3_Test o = new L1_S2__S1_S2_L3__S3_Test();
        IIIII_Result r = new IIIII_Result();
        // owner is passed as null; these threads never read it.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, o, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, o, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, o, r);
        t1.start();
        t2.start();
        t3.start();
        t1.join();
        if (t1.throwable() != null) { throw t1.throwable(); }
        t1.purge();
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); }
        t2.purge();
        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); }
        t3.purge();
        o.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Measures allocation rather than time. internalRun returns the bytes reported by
     * AllocProfileSupport after actor1 has run over indices 0 to size-1, minus the bytes reported
     * before.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1_S2_L3__S3_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor1(L1_S2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Allocation-measuring loop for actor2, same shape as the actor1 version.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1_S2_L3__S3_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L1_S2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * Allocation-measuring loop for actor3, which ignores rs because actor3 takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1_S2_L3__S3_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_S2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Given a trial size, builds that many fresh test/result pairs and runs all three actors over
     * them in parallel, then arbitrates and records. Bytes are added into result[0] and
     * nanoseconds into result[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] result) {
            // Time and bytes are sampled before the arrays are built, so both totals include array
            // and object creation.
            long t = System.nanoTime();
            long b = AllocProfileSupport.getAllocatedBytes();
            L1_S2__S1_S2_L3__S3_Test[] ss = new L1_S2__S1_S2_L3__S3_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2__S1_S2_L3__S3_Test test = new L1_S2__S1_S2_L3__S3_Test();
                rs[c] = new IIIII_Result();
                ss[c] = test;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            // If a join here is interrupted, that thread's byte count and purge are skipped, and
            // the method moves on to the next thread.
            try {
                t1.join();
                result[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                result[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                result[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            // The arbiter runs only after all three joins, so every pair holds the writes from all
            // three actors.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }
            long t2nd = System.nanoTime();
            long b2nd = AllocProfileSupport.getAllocatedBytes();
            // result[0] thus sums each worker's own difference plus the difference measured here
            // from b to b2nd. Both slots use +=, so repeated calls accumulate.
            result[0] += b2nd - b;
            result[1] += t2nd - t;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // Whatever strideCount the config holds after this call is what internalRun multiplies by
        // strideSize.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // For example, strideSize 4 and strideCount 3 give size 12, and the workers visit strides
        // [0,4), [4,8) and [8,12). Because size is an exact multiple of strideSize, the last
        // stride never runs past the arrays.
        int size = config.strideSize * config.strideCount;
        L1_S2__S1_S2_L3__S3_Test[] ss = new L1_S2__S1_S2_L3__S3_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S2__S1_S2_L3__S3_Test();
            rs[c] = new IIIII_Result();
        }
        // o stays null; the workers receive it but index ss instead.
        L1_S2__S1_S2_L3__S3_Test o = null;
        // Three parties, one per actor. Its stopping flag is false, so the first round never ends
        // the loop.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the workers start, so each WorkerSync created at a round end carries
        // false until the timed sleep is over.
        control.stopping = false;
        // Binding failures are ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass, carry on
            }
        }
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<CounterThread<IIIII_Result>>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, o));
        threads.add(new EvbelixThread_actor2(ss, rs, o));
        threads.add(new EvbelixThread_actor3(ss, rs, o));
        for (Thread t : threads) {
            t.start();
        }
        // If time is 0 or less there is no sleep, and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Only the flag is raised here, and the threads are returned still running. The first
        // round still completes, the WorkerSync made at its end carries stopping true, and the
        // workers exit after the round that follows.
        control.stopping = true;
        return threads;
    }

    /**
     * Final-round consumer, where each worker takes the indices from a*size/3 up to (a+1)*size/3.
     * With size 10 that gives 0..2, 3..5 and 6..9, so the three slices abut and cover each index
     * exactly once even when size is not divisible by 3. Nothing is reset, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_S2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, L1_S2__S1_S2_L3__S3_Test o, int size, int a) {
        int from = a * size / 3;
        int to = (a + 1) * size / 3;
        for (int c = from; c < to; c++) {
            IIIII_Result result = rs[c];
            ss[c].arbiter(result);
            counter.record(result, 1L);
        }
    }

    /**
     * Same slicing as the final consumer. After the arbiter reads a pair, its fields are set back
     * to 0, so the next round starts from the test's initial state.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_S2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, L1_S2__S1_S2_L3__S3_Test o, int size, int a) {
        int from = a * size / 3;
        int to = (a + 1) * size / 3;
        for (int c = from; c < to; c++) {
            IIIII_Result result = rs[c];
            L1_S2__S1_S2_L3__S3_Test test = ss[c];
            test.arbiter(result);
            // reset state
            test.x1 = 0;
            test.x2 = 0;
            test.x3 = 0;
            // Recorded before the result fields are zeroed below, so the tally sees the values the
            // arbiter filled in.
            counter.record(result, 1L);
            // reset result
            result.r1 = 0;
            result.r2 = 0;
            result.r3 = 0;
            result.r4 = 0;
            result.r5 = 0;
        }
    }

    /**
     * Worker for actor1. As an inner class it reads the runner's config, control and workerSync
     * directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_S2__S1_S2_L3__S3_Test[] ss;
        IIIII_Result[] rs;
        L1_S2__S1_S2_L3__S3_Test o;

        public EvbelixThread_actor1(L1_S2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, L1_S2__S1_S2_L3__S3_Test o) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.o = o;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round runs actor1 over every stride, waiting at a checkpoint after each one, then
         * consumes slice 0 of the pairs. The counter belongs to this thread alone and is returned
         * when the loop ends.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            L1_S2__S1_S2_L3__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                // Binds to entry 0 of the affinity map; the actor2 and actor3 workers use entries
                // 1 and 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so a replacement published by another worker does not
                // change this round's checkpoints or stopping check.
                WorkerSync s = workerSync;
                for (int c = 0, w = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // w grows by 3, the worker count, per stride. With size 12 and stride 4, the
                    // targets passed are 3, 6 and 9.
                    w += 3;
                    s.awaitCheckpoint(w);
                }
                // The flag was fixed when this WorkerSync was created, so all three workers
                // holding it make the same choice.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                }
                // Only this worker's third is consumed and reset; the other workers handle slices
                // 1 and 2.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the worker for which tryStartUpdate returns true publishes the next
                // WorkerSync. It copies control.stopping at that moment, which is how the runner's
                // stop request reaches the workers one round later.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, whether or not it published the replacement.
                s.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on pairs from index from (inclusive) to index to (exclusive), each pair with
         * its own result slot.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2__S1_S2_L3__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1_S2_L3__S3_Test e = ss[c];
                IIIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                e.actor1(r);
            }
        }

        /**
         * Drops the array references once the worker is done with them.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.o = null;
        }
    }

    /**
     * Worker for actor2, with the same round structure as the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_S2__S1_S2_L3__S3_Test[] ss;
        IIIII_Result[] rs;
        L1_S2__S1_S2_L3__S3_Test o;

        public EvbelixThread_actor2(L1_S2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, L1_S2__S1_S2_L3__S3_Test o) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.o = o;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            L1_S2__S1_S2_L3__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                // Affinity entry 1, matching this worker's position in the thread list.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                for (int c = 0, w = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    w += 3;
                    s.awaitCheckpoint(w);
                }
                if (s.stopping) {
                    // Slice 1 is the middle third of the pairs.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_S2__S1_S2_L3__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1_S2_L3__S3_Test e = ss[c];
                IIIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                e.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.o = null;
        }
    }

    /**
     * Worker for actor3, with the same round structure as the actor1 worker.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_S2__S1_S2_L3__S3_Test[] ss;
        IIIII_Result[] rs;
        L1_S2__S1_S2_L3__S3_Test o;

        public EvbelixThread_actor3(L1_S2__S1_S2_L3__S3_Test[] ss, IIIII_Result[] rs, L1_S2__S1_S2_L3__S3_Test o) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.o = o;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            L1_S2__S1_S2_L3__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync s = workerSync;
                for (int c = 0, w = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    w += 3;
                    s.awaitCheckpoint(w);
                }
                if (s.stopping) {
                    // Slice 2 ends at 3*size/3, which equals size, so it also takes any remainder
                    // left by division by 3.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        /**
         * actor3 takes no result, so only ss is indexed here.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S2__S1_S2_L3__S3_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2__S1_S2_L3__S3_Test e = ss[c];
                e.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.o = null;
        }
    }
}
