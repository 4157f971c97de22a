/*
 * Runs a four-actor concurrency test on L1_L2_L1__S1__S1__S2_Test objects and tallies the
 * IIIII_Result each instance ends with into Counter objects. sanityCheck first runs every actor
 * once on a single instance. It then builds a TestResourceEstimator, which runs all actors over
 * arrays of a given size while measuring allocated bytes and elapsed time, and hands it to
 * config.adjustStrideCount. internalRun allocates strideSize * strideCount instance/result pairs,
 * starts four worker threads that each walk every slot in strides paced by a shared WorkerSync,
 * and flags control.stopping after config.time milliseconds. After each full pass a worker
 * arbitrates, records and resets only its own quarter of the slots; once a pass ends under a
 * WorkerSync built with stopping set, each worker records its quarter without reset and returns
 * its Counter.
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

/**
 * Runner typed on IIIII_Result; the four actor methods and arbiter it drives all belong to
 * L1_L2_L1__S1__S1__S2_Test.
 */
public final class L1_L2_L1__S1__S1__S2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Shared by the four workers. Each pass reads it once into a local, and whichever worker wins
     * tryStartUpdate replaces it, so volatile lets the others see the new instance at the top of
     * their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_L2_L1__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the sample given by evbelix_sanityCheck_API; t is passed as null there,
     * and only s and r are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_L1__S1__S1__S2_Test t;
        L1_L2_L1__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_L1__S1__S1__S2_Test t, L1_L2_L1__S1__S1__S2_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor1 is the only actor that takes the result object; actors 2 to 4 are called with
            // no arguments.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Clears the references so the finished thread object no longer holds the sample or
            // the result.
            s = null;
            r = null;
            t = null;
        }

    }
    /**
     * Same shape as the actor1 check thread, but calls actor2 and never reads r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_L1__S1__S1__S2_Test t;
        L1_L2_L1__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_L1__S1__S1__S2_Test t, L1_L2_L1__S1__S1__S2_Test s, IIIII_Result r) {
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
            s = null;
            r = null;
            t = null;
        }

    }
    /**
     * Same shape again, calling actor3 with no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_L1__S1__S1__S2_Test t;
        L1_L2_L1__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_L1__S1__S1__S2_Test t, L1_L2_L1__S1__S1__S2_Test s, IIIII_Result r) {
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
            s = null;
            r = null;
            t = null;
        }

    }
    /**
     * Same shape again, calling actor4 with no result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2_L1__S1__S1__S2_Test t;
        L1_L2_L1__S1__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2_L1__S1__S1__S2_Test t, L1_L2_L1__S1__S1__S2_Test s, IIIII_Result r) {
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
            s = null;
            r = null;
            t = null;
        }

    }
            private void evbelix_sanityCheck_API(Counter<IIIII_Result> cnt) throws Throwable {
                // A single instance and result are shared by all four threads, so each actor runs
                // exactly once against the same state.
                L1_L2_L1__S1__S1__S2_Test sample = new L1_L2_L1__S1__S1__S2_Test();
        IIIII_Result sr = new IIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, sample, sr);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, sample, sr);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, sample, sr);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, sample, sr);
        // All four threads are started before any join, so the actors can overlap in time.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        // Threads are joined in order 1 to 4. The first one that ended with a throwable has it
        // rethrown here, which ends the check before later threads are joined or purged.
        if (t1.throwable() != null) { throw t1.throwable(); }
t1.purge();
        t2.join();
        if (t2.throwable() != null) { throw t2.throwable(); }
t2.purge();
        t3.join();
        if (t3.throwable() != null) { throw t3.throwable(); }
t3.purge();
        t4.join();
        if (t4.throwable() != null) { throw t4.throwable(); }
t4.purge();

        // arbiter runs only after all four joins, so under the Java memory model it sees every
        // write the actors made.
        sample.arbiter(sr);
        // The single outcome goes into the caller's counter with weight 1.
        cnt.record(sr, 1);
    }
            /**
             * Runs actor1 over every slot of the estimator's arrays and reports the allocation for
             * that run.
             */
            private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
                L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // Returns the difference between getAllocatedBytes taken just before and just after
            // the loop; runWith adds it to data[0].
            long c = AllocProfileSupport.getAllocatedBytes();
                        evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - c;
        }

                                private void evbelix_check_actor1(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            // Walks slots 0 to size - 1, pairing each instance with the result at the same index.
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            // Only the arrays are dropped; size is a primitive and is kept.
            ss = null;
            rs = null;
        }

    }

    /**
     * As the actor1 thread, but calls actor2, which takes no result, so rs is stored and never
     * read in the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long c = AllocProfileSupport.getAllocatedBytes();
                        evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - c;
        }

                                private void evbelix_check_actor2(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Calls actor3 on every slot, with the same allocation measurement as the actor1 thread.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long c = AllocProfileSupport.getAllocatedBytes();
                        evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - c;
        }

                                private void evbelix_check_actor3(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Calls actor4 on every slot, with the same allocation measurement as the actor1 thread.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long c = AllocProfileSupport.getAllocatedBytes();
                        evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - c;
        }

                                private void evbelix_check_actor4(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Each runWith call performs one full run of all four actors over size fresh instances, with
     * no WorkerSync pacing between them.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Receives every outcome produced while estimating; it is the same counter given to
         * sanityCheck.
         */
        final Counter<IIIII_Result> cnt;

        public TestResourceEstimator(Counter<IIIII_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] data) {
            long start = System.nanoTime();
            // The baseline is taken before the arrays are built, so their allocation is included
            // in the delta added to data[0] at the end.
            long c = AllocProfileSupport.getAllocatedBytes();
                                    L1_L2_L1__S1__S1__S2_Test[] ss = new L1_L2_L1__S1__S1__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            // For example, size 3 builds three instance/result pairs, and each of the four threads
            // then calls its actor three times, once per index.
            for (int c2 = 0; c2 < size; c2++) {
                L1_L2_L1__S1__S1__S2_Test obj = new L1_L2_L1__S1__S1__S2_Test();
                IIIII_Result r = new IIIII_Result();
                rs[c2] = r;
                ss[c2] = obj;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();

                                                            // An interrupted join is swallowed. That thread's
                                                            // bytes are then not added to data[0] and it is not
                                                            // purged, and the code moves on to the next thread.
                                                            try {
                    t1.join();
                    data[0] += t1.result();
                    t1.purge();
                } catch (InterruptedException ignore) {}
                                    try {
                    t2.join();
                    data[0] += t2.result();
                    t2.purge();
                } catch (InterruptedException ignore) {}
                                    try {
                    t3.join();
                    data[0] += t3.result();
                    t3.purge();
                } catch (InterruptedException ignore) {}
                                    try {
                    t4.join();
                    data[0] += t4.result();
                    t4.purge();
                } catch (InterruptedException ignore) {}
                            
            // Arbitration runs only after all four join attempts, over every slot in index order.
            for (int c2 = 0; c2 < size; c2++) {
                ss[c2].arbiter(rs[c2]);
            }

            // Outcomes from estimation are recorded into cnt with weight 1, just like test
            // outcomes.
            for (int c2 = 0; c2 < size; c2++) {
                cnt.record(rs[c2], 1);
            }
                                    long current = System.nanoTime();
            long currentC = AllocProfileSupport.getAllocatedBytes();
            // data[0] gets this thread's allocation delta on top of the four worker deltas added
            // above. data[1] gets the wall time from before the arrays were built until after
            // recording.
            data[0] += currentC - c;
            data[1] += current - start;
        }
    }

    /**
     * Wraps cnt in an estimator and passes it to config.adjustStrideCount; any runWith calls made
     * there record their outcomes into cnt.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> cnt) throws Throwable {
                TestResourceEstimator re = new TestResourceEstimator(cnt);
        config.adjustStrideCount(re);
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // One slot per stride element across all strides. With strideSize 100 and strideCount 5
        // there are 500 instance/result pairs, consumed as quarters of 125.
        final int size = config.strideSize * config.strideCount;
        L1_L2_L1__S1__S1__S2_Test[] ss = new L1_L2_L1__S1__S1__S2_Test[size];
        IIIII_Result[] rs = new IIIII_Result[size];
        for (int c = 0; c < size; c++) {
            L1_L2_L1__S1__S1__S2_Test obj = new L1_L2_L1__S1__S1__S2_Test();
            IIIII_Result r = new IIIII_Result();
                        rs[c] = r;
            ss[c] = obj;
        }
        // A fresh WorkerSync with stopping false and four parties, one per worker, is published
        // before any worker starts, so each worker's first read finds it.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so a WorkerSync they build carries false until the
        // sleep below ends.
        control.stopping = false;
        if (config.localAffinity) {
            // A failed bind is swallowed, so the test still runs without affinity.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                                            }
        }
        // All four workers share ss and rs, and each is built with a null test argument.
        ArrayList<CounterThread<IIIII_Result>> list = new ArrayList<>(4);
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : list) {
            t.start();
        }
        // With config.time zero or less there is no sleep and stopping is flagged at once.
        if (config.time > 0) {
            try {
                // An interrupt ends the sleep early and is ignored; stopping is still flagged
                // below.
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers see this only through the next WorkerSync one of them builds, so each finishes
        // the pass under way and at least one more full pass before exiting.
        control.stopping = true;
        // The list is returned while the workers are still running; each thread's internalRun
        // result is its own Counter.
        return list;
    }

    /**
     * Final consume for worker c: it arbitrates and records its quarter without resetting
     * anything, since no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> cnt, L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L1__S1__S1__S2_Test test, int size, int c) {
        // The bounds use integer division of c * size, so the four quarters tile 0 to size with no
        // gap or overlap. For example, size 10 gives worker 0 indices 0 to 1, worker 1 indices 2
        // to 4, worker 2 indices 5 to 6 and worker 3 indices 7 to 9.
        int min = (c + 0) * size / 4;
        int max = (c + 1) * size / 4;
        for (int i = min; i < max; i++) {
            IIIII_Result r = rs[i];
                                            ss[i].arbiter(r);
                                                             cnt.record(r, 1);
                                                                                                }
}
    /**
     * Covers the same quarter as evbelix_ni_consume_final, but after recording each slot it puts
     * the instance fields and result fields back to zero for the next pass.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> cnt, L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L1__S1__S1__S2_Test test, int size, int c) {
        int min = (c + 0) * size / 4;
        int max = (c + 1) * size / 4;
        for (int i = min; i < max; i++) {
            IIIII_Result r = rs[i];
L1_L2_L1__S1__S1__S2_Test s = ss[i];
            // arbiter is called on the instance before x1 and x2 are cleared.
            s.arbiter(r);
            s.x1 = 0;
s.x2 = 0;
            // r is recorded before its five fields are zeroed, and the zeroing afterwards makes
            // the next pass start its results from 0.
            cnt.record(r, 1);
                                    r.r1 = 0;
r.r2 = 0;
r.r3 = 0;
r.r4 = 0;
r.r5 = 0;
        }
    }

    /**
     * Worker for actor1. As an inner class it reads config, control and workerSync from the
     * enclosing runner, and it consumes slot quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {

        L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_L1__S1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {                            
                                    return evbelix_iteration_actor1();
        }

        /**
         * Repeats passes over all slots until a pass ends under a WorkerSync whose stopping flag
         * is set, then returns the counts gathered from its quarter.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIIII_Result> cnt = new Counter<>();
            // Worker k binds to localAffinityMap[k]; this one uses entry 0.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The field is read once per pass, so every checkpoint and the stopping test in
                // the pass use the same WorkerSync even if another worker swaps the field
                // meanwhile.
                WorkerSync s = workerSync;
                int checks = 0;
                // For example, strideSize 100 and strideCount 3 give strides 0 to 99, 100 to 199
                // and 200 to 299, with checkpoint targets 4, 8 and 12.
                for (int i = 0; i < size; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    // The target rises by 4 per stride, matching the four parties given to
                    // WorkerSync.
                    checks += 4;
                    s.awaitCheckpoint(checks);
                }
                // stopping is fixed when the WorkerSync is built, so the decision to end comes
                // from the control.stopping value seen by the worker that created this instance.
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, size, 0);
                    break;
                }

                // Only this worker's quarter is reset, so slots in other quarters belong to their
                // own workers. The index passed here must match the one given to
                // evbelix_ni_consume_final.
                evbelix_consume_reinit(cnt, ss, rs, test, size, 0);
                // Only the worker whose tryStartUpdate returns true builds the next WorkerSync,
                // copying the current control.stopping into it.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker, winner or not, calls postUpdate on the old instance before the
                // loop rereads workerSync.
                s.postUpdate();
            }
            return cnt;
        }

                                        /**
                                         * Runs actor1 on slots min to max - 1, passing each slot's
                                         * result; the arrays are copied into locals for the loop.
                                         */
                                        private void evbelix_stride_actor1(int min, int max) {
            L1_L2_L1__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = min; i < max; i++) {
                L1_L2_L1__S1__S1__S2_Test s = ss[i];
                IIIII_Result r = rs[i];
                                                                int trap = r.evbelix_trap;
                s.actor1(r);
                                                                                                                            }
    }

        /**
         * Drops the shared arrays once the worker is done.
         */
        @Override
        public void purge() {
            ss =null;
rs =null;
test = null;
        }

    }
        /**
         * Worker for actor2. It is paced and finishes exactly as the actor1 worker, but it owns
         * quarter 1 and affinity entry 1.
         */
        public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {

        L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_L1__S1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {                            
                                    return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checks = 0;
                for (int i = 0; i < size; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    checks += 4;
                    s.awaitCheckpoint(checks);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, size, 1);
                    break;
                }

                // Resets quarter 1, the same index given to evbelix_ni_consume_final above.
                evbelix_consume_reinit(cnt, ss, rs, test, size, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return cnt;
        }

                                        /**
                                         * Runs actor2 on slots min to max - 1. rs is copied into a
                                         * local but not read, because actor2 takes no result.
                                         */
                                        private void evbelix_stride_actor2(int min, int max) {
            L1_L2_L1__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = min; i < max; i++) {
                L1_L2_L1__S1__S1__S2_Test s = ss[i];
                                                                s.actor2();
                                                                                                                            }
    }

        @Override
        public void purge() {
            ss =null;
rs =null;
test = null;
        }

    }
        /**
         * Worker for actor3, owning quarter 2 and affinity entry 2, with the same pass loop as the
         * actor1 worker.
         */
        public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {

        L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_L1__S1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {                            
                                    return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checks = 0;
                for (int i = 0; i < size; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    checks += 4;
                    s.awaitCheckpoint(checks);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, size, 2);
                    break;
                }

                // Resets quarter 2, matching the final consume index above.
                evbelix_consume_reinit(cnt, ss, rs, test, size, 2);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return cnt;
        }

                                        /**
                                         * Runs actor3 on slots min to max - 1; no result object is
                                         * passed.
                                         */
                                        private void evbelix_stride_actor3(int min, int max) {
            L1_L2_L1__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = min; i < max; i++) {
                L1_L2_L1__S1__S1__S2_Test s = ss[i];
                                                                s.actor3();
                                                                                                                            }
    }

        @Override
        public void purge() {
            ss =null;
rs =null;
test = null;
        }

    }
        /**
         * Worker for actor4, owning quarter 3 and affinity entry 3, with the same pass loop as the
         * actor1 worker.
         */
        public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {

        L1_L2_L1__S1__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_L1__S1__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L2_L1__S1__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {                            
                                    return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            final int size = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;

            Counter<IIIII_Result> cnt = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync s = workerSync;
                int checks = 0;
                for (int i = 0; i < size; i += strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    checks += 4;
                    s.awaitCheckpoint(checks);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, test, size, 3);
                    break;
                }

                // Resets quarter 3, the last quarter, whose upper bound is exactly size.
                evbelix_consume_reinit(cnt, ss, rs, test, size, 3);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();
            }
            return cnt;
        }

                                        /**
                                         * Runs actor4 on slots min to max - 1; no result object is
                                         * passed.
                                         */
                                        private void evbelix_stride_actor4(int min, int max) {
            L1_L2_L1__S1__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = min; i < max; i++) {
                L1_L2_L1__S1__S1__S2_Test s = ss[i];
                                                                s.actor4();
                                                                                                                            }
    }

        @Override
        public void purge() {
            ss =null;
rs =null;
test = null;
        }

    }
}
