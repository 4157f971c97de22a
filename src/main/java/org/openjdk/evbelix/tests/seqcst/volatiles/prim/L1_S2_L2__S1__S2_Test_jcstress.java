/*
 * Runs a three-thread stress test of L1_S2_L2__S1__S2_Test over arrays of state objects, each
 * paired with an IIII_Result. sanityCheck first runs each actor once on a single state, then
 * passes TestResourceEstimator to config.adjustStrideCount, which sample runs go through.
 * internalRun allocates strideSize*strideCount pairs and starts one worker per actor. Each worker
 * walks the arrays stride by stride, waiting on WorkerSync checkpoints, and then consumes its own
 * third of the pairs: the arbiter fills the result, the counter records it, and the pair is zeroed
 * for the next round. Between rounds the shared workerSync is replaced, and the stopping flag set
 * after the timed sleep reaches the workers through that replacement.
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

public final class L1_S2_L2__S1__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Volatile because every worker rereads it at the top of each round and one worker replaces it
     * between rounds; it stays null until internalRun assigns it.
     */
    volatile WorkerSync workerSync;

    public L1_S2_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs first, so an exception thrown by an actor is rethrown before any
        // resource sampling is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state for the API check; t is only stored and cleared, and
     * every caller shown passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2_L2__S1__S2_Test t;
        L1_S2_L2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2_L2__S1__S2_Test t, L1_S2_L2__S1__S2_Test s, IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 checker, but actor2 takes no result, so r is only stored and later
     * cleared.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2_L2__S1__S2_Test t;
        L1_S2_L2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2_L2__S1__S2_Test t, L1_S2_L2__S1__S2_Test s, IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape again for actor3, which also takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2_L2__S1__S2_Test t;
        L1_S2_L2__S1__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2_L2__S1__S2_Test t, L1_S2_L2__S1__S2_Test s, IIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Builds one state and one result, runs the three actors on it concurrently, and joins them in
     * start order. The first joined thread with a non-null throwable aborts the check by
     * rethrowing it, so the arbiter and record run only when all three threads ended without one.
     * That single outcome is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S2_L2__S1__S2_Test t = new L1_S2_L2__S1__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread s1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread s2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread s3 = new EvbelixThread_APICheck_actor3(null, t, r);
        s1.start();
        s2.start();
        s3.start();
        s1.join();
        if (s1.throwable() != null) { throw s1.throwable(); }
        s1.purge();
        s2.join();
        if (s2.throwable() != null) { throw s2.throwable(); }
        s2.purge();
        s3.join();
        if (s3.throwable() != null) { throw s3.throwable(); }
        s3.purge();
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over every pair for the resource sample and returns the difference of two
     * getAllocatedBytes readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2_L2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2_L2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");

            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor1(L1_S2_L2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 resource thread, applied to actor2, which takes no result
     * object.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2_L2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2_L2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");

            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor2(L1_S2_L2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement again, for actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2_L2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2_L2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");

            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long bytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - bytes;
        }

        private void evbelix_check_actor3(L1_S2_L2__S1__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs one sample round of the given size and adds its cost into results: index 0 gathers
     * allocated bytes and index 1 gathers elapsed nanoseconds. Neither index is reset here, so
     * repeated calls keep summing into the same array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            long startNs = System.nanoTime();
            long startAl = AllocProfileSupport.getAllocatedBytes();
            // The start readings are taken before these allocations, so building the arrays counts
            // toward both totals.
            L1_S2_L2__S1__S2_Test[] places = new L1_S2_L2__S1__S2_Test[size];
            IIII_Result[] results1 = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S2_Test s = new L1_S2_L2__S1__S2_Test();
                IIII_Result r = new IIII_Result();
                places[c] = s;
                results1[c] = r;
            }
            LongThread s1 = new EvbelixThread_ResourceCheck_actor1(places, results1, size);
            LongThread s2 = new EvbelixThread_ResourceCheck_actor2(places, results1, size);
            LongThread s3 = new EvbelixThread_ResourceCheck_actor3(places, results1, size);
            // All three threads share the same arrays, just as the real workers do.
            s1.start();
            s2.start();
            s3.start();
            try {
                s1.join();
                // Each thread's own allocation delta is added here, on top of the whole-method
                // delta added at the end. An interrupted join skips that thread's result and purge
                // and moves on to the next thread.
                results[0] += s1.result();
                s1.purge();
            } catch (InterruptedException e) {
            }
            try {
                s2.join();
                results[0] += s2.result();
                s2.purge();
            } catch (InterruptedException e) {
            }
            try {
                s3.join();
                results[0] += s3.result();
                s3.purge();
            } catch (InterruptedException e) {
            }
            // Arbitration waits until all three join attempts are done, so each state is read
            // after its actors have run.
            for (int c = 0; c < size; c++) {
                L1_S2_L2__S1__S2_Test t = places[c];
                IIII_Result r = results1[c];
                t.arbiter(r);
            }
            for (int c = 0; c < size; c++) {
                // Sample outcomes go into the same counter that the API check used.
                counter.record(results1[c], 1);
            }
            long endNs = System.nanoTime();
            long endAl = AllocProfileSupport.getAllocatedBytes();
            results[0] += endAl - startAl;
            results[1] += endNs - startNs;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates every pair up front, so strideSize 100 and strideCount 50 give 5000 states and
     * 5000 results, all shared by the three workers. Returns the started threads without joining
     * them, with control.stopping already set to true.
     */
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        int size = this.config.strideSize * this.config.strideCount;
        L1_S2_L2__S1__S2_Test[] places = new L1_S2_L2__S1__S2_Test[size];
        IIII_Result[] results = new IIII_Result[size];
        for (int i = 0; i < size; i++) {
            L1_S2_L2__S1__S2_Test s = new L1_S2_L2__S1__S2_Test();
            IIII_Result r = new IIII_Result();
            places[i] = s;
            results[i] = r;
        }
        // Created with stopping false and three parties before any worker starts, so each worker's
        // first read of the field finds it.
        this.workerSync = new WorkerSync(false, 3, this.config.spinLoopStyle);
        // Set before the workers start; later WorkerSync replacements copy this value to the
        // workers.
        this.control.stopping = false;
        if (this.config.localAffinity) {
            try {
                // A failed bind is swallowed and the run continues unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(3);
        // t is passed as null; the workers also pass null for t to the consume helpers.
        threads.add(new EvbelixThread_actor1(places, results, null));
        threads.add(new EvbelixThread_actor2(places, results, null));
        threads.add(new EvbelixThread_actor3(places, results, null));
        for (CounterThread thread : threads) {
            thread.start();
        }
        // When time is 0 or less, the sleep is skipped and stopping is set right away.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read this flag directly; it reaches them only as the stopping argument of
        // the next WorkerSync built after a successful tryStartUpdate.
        this.control.stopping = true;
        return threads;
    }

    /**
     * Final consume for one worker. The pairs are split into three contiguous slices by actorId,
     * so size 10 gives actor 0 indices 0 to 2, actor 1 indices 3 to 5 and actor 2 indices 6 to 9.
     * The slices never overlap, and the last one takes the remainder. Each pair is arbitrated and
     * recorded but not reset, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, L1_S2_L2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S2_Test t, int size, int actorId) {
        int startIndex = actorId * size / 3;
        int endIndex = (actorId + 1) * size / 3;
        for (int c = startIndex; c < endIndex; c++) {
            IIII_Result r = rs[c];
            L1_S2_L2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slicing as the final consume, but each pair is also zeroed for the next round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, L1_S2_L2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S2_Test t, int size, int actorId) {
        int startIndex = actorId * size / 3;
        int endIndex = (actorId + 1) * size / 3;
        for (int c = startIndex; c < endIndex; c++) {
            IIII_Result r = rs[c];
            L1_S2_L2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            // State fields are zeroed only after the arbiter has read them, so the next round's
            // actors start from 0.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // Result fields are cleared only after record, so record reads this round's values and
            // the next round starts from zeros.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1: it calls actor1 on every index during strides and consumes only slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        L1_S2_L2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L2__S1__S2_Test t;

        public EvbelixThread_actor1(L1_S2_L2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S2_Test t) {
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
         * Repeats rounds until the round's WorkerSync reports stopping, then returns this thread's
         * own counter, which holds slice 0's outcomes from every round.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int size = L1_S2_L2__S1__S2_Test_jcstress.this.config.strideSize * L1_S2_L2__S1__S2_Test_jcstress.this.config.strideCount;
            int stride = L1_S2_L2__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            WorkerSync s;
            if (L1_S2_L2__S1__S2_Test_jcstress.this.config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1; actor2 and actor3 use slots 1 and
                // 2.
                AffinitySupport.bind(L1_S2_L2__S1__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            for (; ; ) {
                // Read once per round, so the strides, the consume and the update all use the same
                // WorkerSync even after another worker replaces the field.
                s = L1_S2_L2__S1__S2_Test_jcstress.this.workerSync;
                int checkpointIndex = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The index grows by 3, the party count given to WorkerSync, after each
                    // stride; with strideSize 100 and strideCount 10 the waits are at 3, 6, and so
                    // on up to 30.
                    checkpointIndex += 3;
                    s.awaitCheckpoint(checkpointIndex);
                }
                // stopping here is the value this WorkerSync was built with, not a live read of
                // control.stopping.
                if (s.stopping) {
                    L1_S2_L2__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;
                } else {
                    L1_S2_L2__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                }
                // Only a worker for which tryStartUpdate returns true builds the next WorkerSync,
                // copying the current control.stopping into it. postUpdate is then called on the
                // old instance before the loop rereads the field.
                if (s.tryStartUpdate()) {
                    L1_S2_L2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2_L2__S1__S2_Test_jcstress.this.control.stopping, 3, L1_S2_L2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor1 on indices from through to minus one, passing each state its paired result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S2_L2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2_L2__S1__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Worker for actor2: it mirrors actor1's loop, using affinity slot 1 and consume slice 1, and
     * its strides call actor2 without a result.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        L1_S2_L2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L2__S1__S2_Test t;

        public EvbelixThread_actor2(L1_S2_L2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S2_Test t) {
            super("EvbelixThread_actor2");

            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = L1_S2_L2__S1__S2_Test_jcstress.this.config.strideSize * L1_S2_L2__S1__S2_Test_jcstress.this.config.strideCount;
            int stride = L1_S2_L2__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            WorkerSync s;
            if (L1_S2_L2__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2_L2__S1__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            for (; ; ) {
                s = L1_S2_L2__S1__S2_Test_jcstress.this.workerSync;
                int checkpointIndex = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpointIndex += 3;
                    s.awaitCheckpoint(checkpointIndex);
                }
                if (s.stopping) {
                    // The actorId passed must match this worker, so that the three slices together
                    // cover every pair exactly once.
                    L1_S2_L2__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;
                } else {
                    L1_S2_L2__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                }
                if (s.tryStartUpdate()) {
                    L1_S2_L2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2_L2__S1__S2_Test_jcstress.this.control.stopping, 3, L1_S2_L2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_S2_L2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2_L2__S1__S2_Test s = ss[c];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }

    /**
     * Worker for actor3: it mirrors the other workers, using affinity slot 2 and consume slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        L1_S2_L2__S1__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2_L2__S1__S2_Test t;

        public EvbelixThread_actor3(L1_S2_L2__S1__S2_Test[] ss, IIII_Result[] rs, L1_S2_L2__S1__S2_Test t) {
            super("EvbelixThread_actor3");

            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = L1_S2_L2__S1__S2_Test_jcstress.this.config.strideSize * L1_S2_L2__S1__S2_Test_jcstress.this.config.strideCount;
            int stride = L1_S2_L2__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            WorkerSync s;
            if (L1_S2_L2__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_S2_L2__S1__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            for (; ; ) {
                s = L1_S2_L2__S1__S2_Test_jcstress.this.workerSync;
                int checkpointIndex = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpointIndex += 3;
                    s.awaitCheckpoint(checkpointIndex);
                }
                if (s.stopping) {
                    // Slice 2 ends at size, so it also takes any remainder of the division by 3.
                    L1_S2_L2__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;
                } else {
                    L1_S2_L2__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                }
                if (s.tryStartUpdate()) {
                    L1_S2_L2__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2_L2__S1__S2_Test_jcstress.this.control.stopping, 3, L1_S2_L2__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_S2_L2__S1__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S2_L2__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        /**
         * Clears the array references after the run; the counter already returned keeps the
         * recorded outcomes.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.t = null;
        }
    }
}
