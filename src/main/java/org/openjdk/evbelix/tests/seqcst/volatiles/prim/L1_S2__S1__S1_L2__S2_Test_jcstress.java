/*
 * Runs a four-actor concurrency test over L1_S2__S1__S1_L2__S2_Test objects and tallies the
 * IIII_Result outcomes in counters. sanityCheck first runs each actor once on one shared object,
 * then times and measures allocation over arrays of objects through a resource estimator.
 * internalRun allocates strideSize times strideCount objects and starts four worker threads that
 * sweep the same arrays stride by stride, waiting at shared checkpoints on a WorkerSync. Between
 * rounds each worker judges, counts and zeroes its own quarter of the arrays, and one worker
 * installs a fresh WorkerSync that copies control.stopping. internalRun raises control.stopping
 * after config.time milliseconds, and workers leave after finishing a round whose sync carries
 * stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.prim;

import org.openjdk.evbelix.infra.results.IIII_Result;

/**
 * The worker classes further down are non-static, so they read config, control and workerSync from
 * this runner instance, while the check threads are static and get everything through their
 * constructors.
 */
public final class L1_S2__S1__S1_L2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIII_Result> {

    /**
     * Round barrier shared by the four workers; the worker whose tryStartUpdate returns true
     * writes a new one each round, and volatile makes that write visible to the other workers when
     * they start their next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S2__S1__S1_L2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        // If the API check throws, the method ends there and the resource check never runs.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * This thread specialization sets up the actors for API checking.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1_L2__S2_Test t;
        L1_S2__S1__S1_L2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1_L2__S2_Test t, L1_S2__S1__S1_L2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Runs actor1 once on the shared object, writing into the one result shared by all
            // four check threads.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Recycling, break down
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * This thread specialization sets up the actors for API checking.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1_L2__S2_Test t;
        L1_S2__S1__S1_L2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1_L2__S2_Test t, L1_S2__S1__S1_L2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor2 takes no result, so this thread only acts on the shared object.
            s.actor2();
        }

        @Override
        public void purge() {
            // Recycling, break down
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * This thread specialization sets up the actors for API checking.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1_L2__S2_Test t;
        L1_S2__S1__S1_L2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1_L2__S2_Test t, L1_S2__S1__S1_L2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            // Recycling, break down
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * This thread specialization sets up the actors for API checking.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        L1_S2__S1__S1_L2__S2_Test t;
        L1_S2__S1__S1_L2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1_L2__S2_Test t, L1_S2__S1__S1_L2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            // Recycling, break down
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * API Check method: this method verifies the actor API constraints,
     * and we hope to catch some errors before running at scale.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {

        // One object and one result are shared by all four threads, so this single run has the
        // actors racing on the same state.
        L1_S2__S1__S1_L2__S2_Test i = new L1_S2__S1__S1_L2__S2_Test();
        IIII_Result r = new IIII_Result();
        org.openjdk.evbelix.infra.runners.VoidThread a1 = new EvbelixThread_APICheck_actor1(null, i, r);
        org.openjdk.evbelix.infra.runners.VoidThread a2 = new EvbelixThread_APICheck_actor2(null, i, r);
        org.openjdk.evbelix.infra.runners.VoidThread a3 = new EvbelixThread_APICheck_actor3(null, i, r);
        org.openjdk.evbelix.infra.runners.VoidThread a4 = new EvbelixThread_APICheck_actor4(null, i, r);

        // All four are started before any join, so the actors may overlap.
        a1.start();
        a2.start();
        a3.start();
        a4.start();

        // Joins go in actor order; the first thread in that order with a throwable has it
        // rethrown, and the threads after it are then neither joined nor purged.
        a1.join();
        if (a1.throwable() != null) { throw a1.throwable(); }
        a1.purge();

        a2.join();
        if (a2.throwable() != null) { throw a2.throwable(); }
        a2.purge();

        a3.join();
        if (a3.throwable() != null) { throw a3.throwable(); }
        a3.purge();

        a4.join();
        if (a4.throwable() != null) { throw a4.throwable(); }
        a4.purge();

        // arbiter runs only after all four joins, so it sees every actor's writes; the one outcome
        // goes into the same counter the resource check later fills.
        i.arbiter(r);
        counter.record(r, 1L);
    }

    /**
     * Runs actor1 over every element with no checkpoints and returns the difference of
     * getAllocatedBytes taken just before and just after its loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor1(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, but calls actor2, which takes no result, so rs is held
     * but never read.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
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
     * Same as the actor1 resource thread, but calls actor3 with each element's result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor2 resource thread, but calls actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Runs one trial of the test at a given size for config.adjustStrideCount; sink[0] collects
     * allocated bytes and sink[1] elapsed nanoseconds, and both are added to rather than
     * overwritten, so repeated calls accumulate.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        final org.openjdk.evbelix.util.Counter<IIII_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] sink) {
            // The clock and the outer allocation reading start before the arrays are built, so
            // creating the arrays and objects counts toward both totals.
            long t0 = System.nanoTime();
            long beforeAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            L1_S2__S1__S1_L2__S2_Test[] ss = new L1_S2__S1__S1_L2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S2__S1__S1_L2__S2_Test t = new L1_S2__S1__S1_L2__S2_Test();
                rs[c] = new IIII_Result();
                ss[c] = t;
            }

            // All four threads share the same arrays, so every element is acted on by each actor,
            // as in the real run but without stride checkpoints.
            org.openjdk.evbelix.infra.runners.LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            org.openjdk.evbelix.infra.runners.LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            a1.start();
            a2.start();
            a3.start();
            a4.start();

            try {
                // When a join is interrupted, that thread's bytes are not added and it is not
                // purged; the remaining joins still run.
                a1.join();
                sink[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // Ignored.
            }

            try {
                a2.join();
                sink[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // Ignored.
            }

            try {
                a3.join();
                sink[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // Ignored.
            }

            try {
                a4.join();
                sink[0] += a4.result();
                a4.purge();
            } catch (InterruptedException e) {
                // Ignored.
            }

            // Judging starts only after all joins, so arbiter sees final values, and the recording
            // loop then adds size samples to the counter.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            long t1 = System.nanoTime();
            long afterAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // sink[0] ends up holding the threads' own figures plus this thread's difference; for
            // example, threads reporting 100, 0, 100 and 0 bytes and an outer difference of 5000
            // add 5200.
            sink[0] += afterAlloc - beforeAlloc;
            sink[1] += t1 - t0;
        }
    }

    /**
     * Resource check method: this method verifies the actors do not consume too much resources.
     * We hope to catch some biased actors before running at scale.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIII_Result> counter) throws Throwable {
        // The estimator records into the caller's counter, so outcomes seen while sizing are
        // counted next to the API check's single sample.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 3 give 300 elements, swept as strides
        // [0,100), [100,200) and [200,300).
        int size = config.strideSize * config.strideCount;

        L1_S2__S1__S1_L2__S2_Test[] ss = new L1_S2__S1__S1_L2__S2_Test[size];
        IIII_Result[] rs = new IIII_Result[size];
        // Each index pairs one test object with one result, and all four workers act on the same
        // index for the same element.
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S2__S1__S1_L2__S2_Test();
            rs[c] = new IIII_Result();
        }

        // The first WorkerSync always has stopping false. Each worker therefore runs at least two
        // rounds: one ending in evbelix_consume_reinit, and a final one ending in
        // evbelix_ni_consume_final.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);

        // Cleared before the workers start; in this code it is read only when a worker builds the
        // next WorkerSync between rounds.
        control.stopping = false;

        // If binding fails, the run goes on without affinity for this thread.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Swallow the exception for affinity.
            }
        }

        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result>> threads = new java.util.ArrayList<>(4);
        // ref is null here; the workers only pass it on to the consume methods, which never read
        // it.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> thread : threads) {
            thread.start();
        }

        // With time 0 or less there is no sleep, so stopping is raised right after the starts, and
        // workers keep looping until a sync built after that point carries it.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Swallow the interruption.
            }
        }

        // The threads are not joined here, so they may still be running when the list is returned.
        control.stopping = true;

        return threads;
    }

    /**
     * Splits size into four contiguous quarters by worker index c: with size 10, c=0 takes 0-1,
     * c=1 takes 2-4, c=2 takes 5-6 and c=3 takes 7-9, so every element is covered once, since each
     * end equals the next start and c=3 ends at size. (c+1)*size must fit in an int. No reset
     * follows, since this is the last round.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIII_Result> counter, L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L2__S2_Test ref, int size, int c) {
        int from = (c * size) / 4;
        int to = ((c+1) * size) / 4;
        for (int e = from; e < to; e++) {
            IIII_Result r = rs[e];
            ss[e].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between-round consumer for this worker's quarter, with the same split as
     * evbelix_ni_consume_final. It is called only after the round's final awaitCheckpoint,
     * because the quarter spans elements that all four actors have written. Each object is judged
     * and counted, then set back to zero for the next round.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIII_Result> counter, L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1__S1_L2__S2_Test ref, int size, int c) {
        int from = (c * size) / 4;
        int to = ((c+1) * size) / 4;
        for (int e = from; e < to; e++) {
            IIII_Result r = rs[e];
            L1_S2__S1__S1_L2__S2_Test t = ss[e];
            // arbiter runs before x1 and x2 are cleared, so it judges this round's state, and
            // record receives r before r1 to r4 are zeroed.
            t.arbiter(r);
            t.x1 = 0;
            t.x2 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1 with quarter index 0; it returns its own Counter holding only the outcomes
     * of the quarter it consumed each round.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1_L2__S2_Test ref;

        public EvbelixThread_actor1(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1_L2__S2_Test ref) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.ref = ref;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor1() {
            // Recomputed from config, so it matches the array length internalRun allocated as long
            // as config is unchanged.
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                // Each worker binds to its own map slot, 0 to 3 for actors 1 to 4.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Copied once per round so every checkpoint and the stopping check use the same
                // object, even after another worker replaces the field.
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;

                // kernel: iterate until we hit a slow fence, and exit on stopping
                int checkpoint = 0;
                // After k strides the target is 4k, matching the four workers given to WorkerSync;
                // with three strides the waits are for 4, 8 and 12.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                // Checked only after the last checkpoint wait, so the round's whole sweep comes
                // before its quarter is judged.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, ref, size, 0);
                    return counter;
                }

                // Optimistic consume phase is done: re-initialize partially
                evbelix_consume_reinit(counter, ss, rs, ref, size, 0);

                // The worker whose tryStartUpdate returns true builds the next sync, copying
                // control.stopping at that moment; that copy decides whether the next round is the
                // last.
                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, the winner only after it has written the new
                // sync.
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S1__S1_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int e = start; e < end; e++) {
                L1_S2__S1__S1_L2__S2_Test t = ss[e];
                IIII_Result r = rs[e];
                int trap = r.evbelix_trap;
                // actor1 writes into its element's result; of the four strides, only actor1 and
                // actor3 touch rs.
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Recycling, break down
            ss = null;
            rs = null;
            ref = null;
        }
    }

    /**
     * Worker for actor2 with quarter index 1 and affinity slot 1; its round and consume logic
     * match actor1's.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1_L2__S2_Test ref;

        public EvbelixThread_actor2(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1_L2__S2_Test ref) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.ref = ref;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;

                // kernel: iterate until we hit a slow fence, and exit on stopping
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    // Judges and counts quarter 1 one last time without resetting it.
                    evbelix_ni_consume_final(counter, ss, rs, ref, size, 1);
                    return counter;
                }

                // Optimistic consume phase is done: re-initialize partially
                evbelix_consume_reinit(counter, ss, rs, ref, size, 1);

                if (s.tryStartUpdate()) {
                    // Same hand-off as actor1: only the tryStartUpdate winner replaces workerSync.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1__S1_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int e = start; e < end; e++) {
                L1_S2__S1__S1_L2__S2_Test t = ss[e];
                // actor2 takes no result, so this stride only acts on the test objects.
                t.actor2();
            }
        }

        @Override
        public void purge() {
            // Recycling, break down
            ss = null;
            rs = null;
            ref = null;
        }
    }

    /**
     * Worker for actor3 with quarter index 2 and affinity slot 2; its round and consume logic
     * match actor1's.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1_L2__S2_Test ref;

        public EvbelixThread_actor3(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1_L2__S2_Test ref) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.ref = ref;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;

                // kernel: iterate until we hit a slow fence, and exit on stopping
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    // Judges and counts quarter 2 one last time without resetting it.
                    evbelix_ni_consume_final(counter, ss, rs, ref, size, 2);
                    return counter;
                }

                // Optimistic consume phase is done: re-initialize partially
                evbelix_consume_reinit(counter, ss, rs, ref, size, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1__S1_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int e = start; e < end; e++) {
                L1_S2__S1__S1_L2__S2_Test t = ss[e];
                IIII_Result r = rs[e];
                int trap = r.evbelix_trap;
                // Like actor1, actor3 writes into the element's own result.
                t.actor3(r);
            }
        }

        @Override
        public void purge() {
            // Recycling, break down
            ss = null;
            rs = null;
            ref = null;
        }
    }

    /**
     * Worker for actor4 with quarter index 3, the quarter that ends exactly at size, and affinity
     * slot 3.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIII_Result> {
        L1_S2__S1__S1_L2__S2_Test[] ss;
        IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1_L2__S2_Test ref;

        public EvbelixThread_actor4(L1_S2__S1__S1_L2__S2_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.prim.L1_S2__S1__S1_L2__S2_Test ref) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.ref = ref;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<IIII_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            org.openjdk.evbelix.util.Counter<IIII_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync s = workerSync;

                // kernel: iterate until we hit a slow fence, and exit on stopping
                int checkpoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }
                if (s.stopping) {
                    // Judges and counts quarter 3, the elements from 3*size/4 up to size, without
                    // resetting them.
                    evbelix_ni_consume_final(counter, ss, rs, ref, size, 3);
                    return counter;
                }

                // Optimistic consume phase is done: re-initialize partially
                evbelix_consume_reinit(counter, ss, rs, ref, size, 3);

                if (s.tryStartUpdate()) {
                    // The new sync's stopping is taken from control.stopping now, so a stop raised
                    // after this point only takes effect one round later.
                    workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // postUpdate comes last in the round, after the reset, and only then does the loop
                // read workerSync again for the next round.
                s.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S1__S1_L2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int e = start; e < end; e++) {
                L1_S2__S1__S1_L2__S2_Test t = ss[e];
                // actor4 takes no result, so this stride only acts on the test objects.
                t.actor4();
            }
        }

        @Override
        public void purge() {
            // Recycling, break down
            ss = null;
            rs = null;
            ref = null;
        }
    }

}
