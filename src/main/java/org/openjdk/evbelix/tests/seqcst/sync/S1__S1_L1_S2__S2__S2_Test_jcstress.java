/*
 * Drives a four-actor concurrency test on S1__S1_L1_S2__S2__S2_Test objects and tallies each
 * III_Result outcome in a Counter. sanityCheck first runs the actors once on a single object,
 * rethrowing any actor failure, then hands a ResourceEstimator to config.adjustStrideCount so that
 * batches of objects can be run while allocated bytes and elapsed nanoseconds are totalled.
 * internalRun builds size = strideSize * strideCount objects with matching results, starts one
 * CounterThread per actor, sleeps for config.time milliseconds and then raises control.stopping.
 * The four workers share the volatile workerSync: they walk the arrays stride by stride, wait at
 * cumulative checkpoints, and then each settles one quarter of the indices through arbiter before
 * the next round.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

/**
 * Harness for org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L1_S2__S2__S2_Test
 */
public final class S1__S1_L1_S2__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<III_Result> {

    public S1__S1_L1_S2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<III_Result> $evbelix_cnt0) throws Throwable {

        // The API check runs before the resource check, so a test whose actors throw fails on one
        // object before any batch is sized or allocated.
        this.evbelix_sanityCheck_API($evbelix_cnt0);
        this.evbelix_sanityCheck_Resource($evbelix_cnt0);
    }

    /**
     * Set by internalRun and then replaced between rounds by whichever worker wins tryStartUpdate;
     * it is volatile so that each worker's read at the top of a round sees the latest instance.
     */
    volatile WorkerSync workerSync;


    /**
     * One-shot thread for the API check. evbelix_sanityCheck_API passes null for t, and actor1
     * takes no result, so only s is used by internalRun.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L1_S2__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_L1_S2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L1_S2__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Same shape as the actor1 API-check thread, but it hands the shared result to actor2.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L1_S2__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_L1_S2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L1_S2__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Of the four actors, only actor2 is given the result object.
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }

    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L1_S2__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_L1_S2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L1_S2__S2__S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L1_S2__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L1_S2__S2__S2_Test s;
        III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1_L1_S2__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L1_S2__S2__S2_Test s, III_Result r) {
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
            t = null;
            s = null;
            r = null;
        }

    }

    /**
     * Runs every actor once against a single fresh test object and one shared result, so the four
     * actors race on the same fields as in a real round, but only once.
     */
    private void evbelix_sanityCheck_API(Counter<III_Result> $evbelix_cnt0) throws Throwable {
        S1__S1_L1_S2__S2__S2_Test obj = new org.openjdk.evbelix.tests.seqcst.sync.S1__S1_L1_S2__S2__S2_Test();
        III_Result result = new III_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, obj, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, obj, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, obj, result);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, obj, result);

        // All four threads are started before any join so that the actors can run at the same
        // time.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins happen in actor order. The first thread that recorded a throwable aborts the check
        // by rethrowing it, and the later threads are then left unjoined and unpurged.
        t1.join();  if (t1.throwable() != null) throw t1.throwable(); t1.purge();
        t2.join();  if (t2.throwable() != null) throw t2.throwable(); t2.purge();
        t3.join();  if (t3.throwable() != null) throw t3.throwable(); t3.purge();
        t4.join();  if (t4.throwable() != null) throw t4.throwable(); t4.purge();

        // arbiter runs only after all four joins, so every actor has finished; the single outcome
        // is then recorded with a count of 1.
        obj.arbiter(result);
        $evbelix_cnt0.record(result, 1);

    }


    /**
     * Resource-check worker that runs actor1 on each of the size objects and returns the bytes
     * allocated during that loop as its LongThread result. The other three ResourceCheck classes
     * differ only in the actor they call.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The allocation readings bracket only the actor loop, so thread construction and
            // array setup are not counted here; runWith measures those itself.
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Drops the array references once the thread is done; size is a primitive and is left as
         * is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, int size) {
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
     * Adapter handed to config.adjustStrideCount. Each runWith call performs one full batch of
     * size objects and adds its cost into the caller's counters array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<III_Result> cnt;

        public TestResourceEstimator(Counter<III_Result> cnt) {
            this.cnt = cnt;
        }

        /**
         * counters[0] accumulates bytes allocated and counters[1] accumulates elapsed nanoseconds.
         * Both are added to, not overwritten, so repeated calls sum. Outcomes from these batches
         * are also recorded into the same Counter that sanityCheck received.
         */
        @Override
        public void runWith(int size, long[] counters) {
            long before = System.nanoTime();
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            S1__S1_L1_S2__S2__S2_Test[] ss = new S1__S1_L1_S2__S2__S2_Test[size];
            III_Result[] rs = new III_Result[size];
            // Each slot gets its own test object and result, so the four actors only contend with
            // each other at the same index c, never across indices.
            for (int c = 0; c < size; c++) {
                S1__S1_L1_S2__S2__S2_Test t = new S1__S1_L1_S2__S2__S2_Test();
                III_Result r = new III_Result();
                rs[c] = r;
                ss[c] = t;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);


            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join is ignored. That thread's allocation is not added and it is not
            // purged, and the method goes on to the next thread.
            try {
                t1.join();
                counters[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t2.join();
                counters[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t3.join();
                counters[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t4.join();
                counters[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // pass
            }


            // All arbiters run after every join, and all records come after all arbiters; with
            // size 3, three arbiter calls happen before the first of three record calls.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                cnt.record(rs[c], 1);
            }

            long after = System.nanoTime();
            long endAllocs = AllocProfileSupport.getAllocatedBytes();

            // The delta measured on the calling thread, from before array setup to after
            // recording, is added on top of the four per-thread deltas already added above.
            counters[0] += (endAllocs - startAllocs);
            // Elapsed time spans the whole batch: setup, the four threads, arbiter and recording.
            counters[1] += (after - before);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<III_Result> $evbelix_cnt0) throws Throwable {
        ResourceEstimator e = new TestResourceEstimator($evbelix_cnt0);
        // The estimator is only handed over here; config.adjustStrideCount decides how often
        // runWith is called and with which sizes.
        config.adjustStrideCount(e);
    }

    @Override
    public java.util.ArrayList<CounterThread<III_Result>> internalRun() {
        // Each worker recomputes the same product, so these arrays match the workers' loops. With
        // strideSize 2 and strideCount 3, size is 6 and each worker waits at three checkpoints per
        // round.
        int size = config.strideSize * config.strideCount;
        S1__S1_L1_S2__S2__S2_Test[] ss = new S1__S1_L1_S2__S2__S2_Test[size];
        III_Result[] rs = new III_Result[size];
        for (int c = 0; c < size; c++) {
            S1__S1_L1_S2__S2__S2_Test t = new S1__S1_L1_S2__S2__S2_Test();
            III_Result r = new III_Result();
            rs[c] = r;
            ss[c] = t;
        }
        // The value 4 matches the four threads added below and the step of checkPoint in each
        // worker; the first round's sync starts with stopping false.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // The flag is cleared before the workers start, because each WorkerSync built between
        // rounds copies its current value.
        control.stopping = false;
        if (config.localAffinity) {
            // A failed bind is ignored and the run continues unbound.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }
        java.util.ArrayList<CounterThread<III_Result>> threads = new java.util.ArrayList<CounterThread<III_Result>>(4);
        // Every worker gets null for s and works only from the shared arrays.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<III_Result> t : threads) {
            t.start();
        }
        // With time 0 or less, the main thread does not sleep and raises stopping straight away.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        // Raising the flag does not end a round in progress. It is only copied into the next
        // WorkerSync that a worker creates, so workers complete another full round under a sync
        // whose stopping is true before they settle and exit.
        control.stopping = true;
        return threads;
    }

    /**
     * Final settle for one actor's quarter: arbiter and then record, with no reset because no
     * round follows. actorCount picks [actorCount*size/4, (actorCount+1)*size/4); with size 10 the
     * quarters are 0-2, 2-5, 5-7 and 7-10 (end exclusive). They tile the array with no gap or
     * overlap because each end equals the next start.
     */
    public static void evbelix_ni_consume_final(Counter<III_Result> cnt, S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S2__S2__S2_Test s, int size, int actorCount) {
        int actorStart = actorCount * size / 4;
        int actorEnd = (actorCount + 1) * size / 4;
        for (int c = actorStart; c < actorEnd; c++) {
            III_Result r = rs[c];

            ss[c].arbiter(r);

            cnt.record(r, 1);
        }
    }

    /**
     * Between-round settle using the same index split as evbelix_ni_consume_final. It also returns
     * each object and result in the quarter to zeroed fields for the next round.
     */
    public static void evbelix_consume_reinit(Counter<III_Result> cnt, S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S2__S2__S2_Test s, int size, int actorCount) {
        int actorStart = actorCount * size / 4;
        int actorEnd = (actorCount + 1) * size / 4;
        for (int c = actorStart; c < actorEnd; c++) {
            III_Result r = rs[c];
            S1__S1_L1_S2__S2__S2_Test t = ss[c];

            t.arbiter(r);
            // Test fields are zeroed only after arbiter, so the next round starts from zero
            // without changing what arbiter saw.
            t.x1 = 0;
            t.x2 = 0;

            // Recording happens before r1..r3 are cleared; if the order were reversed, the counter
            // would receive the cleared values.
            cnt.record(r, 1);

            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    /**
     * Worker for actor1. Each round runs actor1 over the whole array in strides, waiting at a
     * checkpoint after each stride, then settles quarter 0. It then either exits, if this round's
     * sync was stopping, or resets that quarter and moves to a fresh WorkerSync.
     */
    public class EvbelixThread_actor1 extends CounterThread<III_Result> {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1_S2__S2__S2_Test s;

        public EvbelixThread_actor1(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun(){
            return evbelix_iteration_actor1();
        }

        private Counter<III_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<III_Result> cnt = new Counter<>();
            // Binds to entry 0 of localAffinityMap; the other workers use entries 1, 2 and 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The volatile field is read once per round into a local, so every checkpoint, the
                // stopping test and postUpdate in this round use the same instance even after
                // another worker publishes a replacement.
                WorkerSync sync = workerSync;
                int checkPoint = 0;
                // Because size is strideSize * strideCount, c steps exactly strideCount times and
                // c + stride never passes size.
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // checkPoint rises by 4, the worker count, per stride; with strideCount 3 the
                    // waits are at 4, 8 and 12.
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                // stopping was fixed when this round's sync was created, so all four workers reach
                // the same decision for the round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 0);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, size, 0);
                    // Only the worker for which tryStartUpdate returns true publishes the next
                    // sync, which copies control.stopping as it stands at that moment.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // Every worker calls postUpdate on the old sync, winner or not, before looping
                    // back to read workerSync again.
                    sync.postUpdate();
                }
            }
            return cnt;
        }

        /**
         * Each call covers one stride, [start, end), of the shared arrays; in the same round the
         * other three workers run their actors over the same indices.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1_L1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor1();
            }
        }
        /**
         * Clears the array references held by a finished worker.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1. It passes rs[c] to actor2 and settles quarter
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<III_Result> {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1_S2__S2__S2_Test s;

        public EvbelixThread_actor2(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun(){
            return evbelix_iteration_actor2();
        }

        /**
         * Same loop as actor1's, except that it uses affinity index 1 and actorCount 1, which
         * settles indices size/4 up to 2*size/4.
         */
        private Counter<III_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkPoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 1);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, size, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return cnt;
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1__S1_L1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                // The object and the result come from the same index c, so actor2 writes into the
                // result that arbiter later reads for that object.
                S1__S1_L1_S2__S2__S2_Test s = ss[c];
                III_Result r = rs[c];
                // touch the result before the actor writes to it
                int marker = r.evbelix_trap;
                s.actor2(r);
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, settling quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<III_Result> {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1_S2__S2__S2_Test s;

        public EvbelixThread_actor3(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun(){
            return evbelix_iteration_actor3();
        }

        /**
         * Same loop with affinity index 2 and actorCount 2, settling indices 2*size/4 up to
         * 3*size/4.
         */
        private Counter<III_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkPoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 2);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, size, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return cnt;
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1_L1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor3();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    /**
     * Same round structure as EvbelixThread_actor1, settling quarter 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<III_Result> {
        S1__S1_L1_S2__S2__S2_Test[] ss;
        III_Result[] rs;
        S1__S1_L1_S2__S2__S2_Test s;

        public EvbelixThread_actor4(S1__S1_L1_S2__S2__S2_Test[] ss, III_Result[] rs, S1__S1_L1_S2__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun(){
            return evbelix_iteration_actor4();
        }

        /**
         * Same loop with affinity index 3 and actorCount 3, which settles the last quarter, ending
         * at size.
         */
        private Counter<III_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            final Counter<III_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkPoint = 0;
                for (int c = 0; c < size; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkPoint += 4;
                    sync.awaitCheckpoint(checkPoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, size, 3);
                    break;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, size, 3);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return cnt;
        }

        /**
         * actor4 takes no result, so only ss[c] is touched per index.
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1__S1_L1_S2__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor4();
            }
        }
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
